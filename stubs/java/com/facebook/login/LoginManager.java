// Stand-in for the Facebook SDK's LoginManager (sign-in service, not served here): only the members the app calls.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LocalAccount;

import java.util.Collection;

/**
 * Signs in the one local account (see LocalAccount). No sign-in screen is started: right after
 * logInWithReadPermissions, a task posted to the main looper makes the current AccessToken
 * ("fb-" + id) and hands a LoginResult to the callback registered last through registerCallback,
 * so a callback registered just after the call, as LoginActivity does, still gets it.
 */
public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = new AccessToken(LocalAccount.token(), LocalAccount.id());
                AccessToken.setCurrentAccessToken(token);
                FacebookCallback<LoginResult> target;
                synchronized (LoginManager.this) {
                    target = callback;
                }
                if (target != null) {
                    target.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public synchronized void registerCallback(CallbackManager callbackManager,
                                              FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
