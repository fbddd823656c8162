// Stand-in for the Facebook SDK's AccessTokenTracker (sign-in service, not served here): only the members the app calls.
package com.facebook;

/**
 * Watches the current AccessToken. A tracker is started when it is made; it is then told of every
 * change of the current token, on the main looper. Trackers are held weakly, so a tracker kept
 * by a finished screen does not stay alive because of this.
 */
public abstract class AccessTokenTracker {

    public AccessTokenTracker() {
        AccessToken.addTracker(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
                                                        AccessToken currentAccessToken);
}
