package com.dornetix.footPoint;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dornetix.footPoint.ui.MainActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 應用程式：GA 追蹤器、圖片載入器的預設設定，並記錄是否有畫面在前景、是哪一個（信標服務據此決定用通知或對話框，對話框放在那個畫面上）。
 */
public class BeaconApplication extends Application {

    private static int resumedActivities = 0;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivities++;
                MainActivity.currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                resumedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (MainActivity.currentActivity == activity) {
                    MainActivity.currentActivity = null;
                }
            }
        });
    }

    public static boolean isActivityVisible() {
        return resumedActivities > 0;
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
}
