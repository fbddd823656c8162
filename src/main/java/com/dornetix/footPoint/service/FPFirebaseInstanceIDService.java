/*
 * Keeps the latest Firebase instance ID token in a public static field, refreshed each time
 * Firebase reports a new token, and logs it through the debug logger.
 */
package com.dornetix.footPoint.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dornetix.footPoint.util.AppUtils;

public class  FPFirebaseInstanceIDService extends FirebaseInstanceIdService{

    private static final String TAG = FPFirebaseInstanceIDService.class.getSimpleName();

    /**
     * Empty until the first refresh callback runs; any class can read or overwrite it.
     */
    public static String token = "";

    @Override
    public void onTokenRefresh() {
        token = FirebaseInstanceId.getInstance().getToken();

        AppUtils.logDebug(TAG, "Firebase_token:" + token);

    }

}
