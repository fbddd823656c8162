// Stand-in for the Facebook SDK's AccessToken (sign-in service, not served here): only the members the app calls.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A sign-in token of the one local account. The current token lives for the process: it is set
 * by LoginManager when a sign-in succeeds and is then seen by every screen.
 */
public final class AccessToken {

    private static final List<WeakReference<AccessTokenTracker>> trackers = new ArrayList<>();
    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Replaces the current token and tells the started trackers, on the main looper, when it
     * changed.
     */
    public static void setCurrentAccessToken(final AccessToken token) {
        final AccessToken old;
        final List<AccessTokenTracker> toNotify = new ArrayList<>();
        synchronized (AccessToken.class) {
            old = current;
            current = token;
            if (sameToken(old, token)) {
                return;
            }
            for (int i = trackers.size() - 1; i >= 0; i--) {
                AccessTokenTracker tracker = trackers.get(i).get();
                if (tracker == null) {
                    trackers.remove(i);
                } else {
                    toNotify.add(0, tracker);
                }
            }
        }
        if (toNotify.isEmpty()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AccessTokenTracker tracker : toNotify) {
                    tracker.onCurrentAccessTokenChanged(old, token);
                }
            }
        });
    }

    static synchronized void addTracker(AccessTokenTracker tracker) {
        trackers.add(new WeakReference<>(tracker));
    }

    private static boolean sameToken(AccessToken a, AccessToken b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.token.equals(b.token);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        // The token string itself is left out, as the app logs this object.
        return "{AccessToken userId:" + userId + "}";
    }
}
