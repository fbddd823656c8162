// Stand-in for the Facebook SDK's ShareDialog (share service, not served here): only the members the app calls.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareContent;

/**
 * Nothing is posted anywhere: the content shown last is kept in lastShownContent, so a test can
 * see what the user would have shared.
 */
public class ShareDialog {

    /** The content passed to the last show call, or null. Tests may reset it. */
    public static volatile ShareContent lastShownContent;

    public static void show(Activity activity, ShareContent content) {
        lastShownContent = content;
        Log.i("ShareDialog", "share shown: " + (content != null ? content.getContentUrl() : null));
    }
}
