/*
 * Reads the running app's versionName from PackageManager, for display.
 */
package com.dornetix.footPoint.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 取得本 App 的版本名稱（顯示用）。
 */
public class AppVersion {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.logError("AppVersion", e.toString());
            // If the app's own package cannot be found, the error is logged and an empty string
            // returned instead of throwing.
            return "";
        }
    }
}
