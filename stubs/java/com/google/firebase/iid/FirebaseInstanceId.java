// Stand-in for Firebase's FirebaseInstanceId (push service, not served in this era): only the members the app calls.
package com.google.firebase.iid;

import java.util.UUID;

/** The push token: made on the first getToken call and kept for the rest of the process. */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = "fcm-" + UUID.randomUUID();
        }
        return token;
    }
}
