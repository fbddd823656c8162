// Stand-in for the Facebook SDK's CallbackManager (sign-in service, not served here): only the members the app calls.
package com.facebook;

import android.content.Intent;

/**
 * Where a screen forwards its activity results. The stand-in starts no sign-in activity (the
 * result is posted straight to the registered callback by LoginManager), so there is never a
 * result of its own to handle here.
 */
public interface CallbackManager {

    /** Returns whether the result belonged to a Facebook request; here never. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
