// Stand-in for the Android host (Robolectric plays it): launches the activities the app starts,
// grants what a user would grant, and reads back what a screen shows. Not part of the app.
package com.dornetix.footPoint.host;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Point;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.service.FPFirebaseInstanceIDService;
import com.dornetix.footPoint.service.FootPointBeaconService;
import com.dornetix.footPoint.ui.BrandNameActivity;
import com.dornetix.footPoint.ui.BrandNameSubActivity;
import com.dornetix.footPoint.ui.CropImageActivity;
import com.dornetix.footPoint.ui.LoginActivity;
import com.dornetix.footPoint.ui.MainActivity;
import com.dornetix.footPoint.ui.PersonalInformationActivity;
import com.dornetix.footPoint.ui.SubMissionImageActivity;
import com.dornetix.footPoint.ui.SubMissionMediaActivity;
import com.dornetix.footPoint.ui.mission.ChannelListFragment;
import com.dornetix.footPoint.ui.mission.CouponFragment;
import com.dornetix.footPoint.ui.CouponNameActivity;
import com.dornetix.footPoint.ui.mission.FriendFragment;
import com.dornetix.footPoint.ui.mission.GiftFragment;
import com.dornetix.footPoint.ui.widget.calendar.RollcallCalendarView;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.SecurePrefs;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    public static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /** The screens the host started and has not destroyed, with their life-cycle controllers. */
    private static final Map<Activity, ActivityController<? extends Activity>> SCREENS =
            new IdentityHashMap<Activity, ActivityController<? extends Activity>>();
    /** The screens started for a result whose result has not been handed back yet. */
    private static final List<ShadowActivity.IntentForResult> ASKED = new ArrayList<ShadowActivity.IntentForResult>();

    private Host() {
    }

    /**
     * A fresh install on a device: the app's process starts anew (see newProcess), the permissions
     * are granted and analytics sends nothing.
     */
    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        SCREENS.clear();
        ASKED.clear();
        try {
            newProcess(app);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(PERMISSIONS);
        GoogleAnalytics.getInstance(app).setDryRun(true);
        // The phone's media store, which the platform asks when a file goes to another app.
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(PhoneMediaStore.class).create(media);
        // This device has no network: what the app fetches from hosts other than the stub server
        // (Facebook pictures, sample media) goes to a closed local port; loopback stays direct.
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "9");
        }
        // An installed package is signed; the host gives this one a (debug) signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {0x30, 0x03, 0x02, 0x01, 0x01})};
        // The push service hands a new install its token through the app's instance-id service.
        Intent tokenEvent = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(tokenEvent, 0)) {
            try {
                Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                Robolectric.buildService(type, tokenEvent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return app;
    }

    /**
     * A new process of the app. All tests run in one JVM, where the static fields of the app's
     * classes, of the libraries and of the stand-ins keep what earlier tests left in them (the
     * receivers of finished screens, the count of resumed screens, managers made for an earlier
     * application): each goes back to the value it has when its class is first loaded.
     */
    private static void newProcess(Application app) throws ReflectiveOperationException {
        // the app's classes
        set(SecurePrefs.class, "instance", null);
        set(BeaconApplication.class, "resumedActivities", 0);
        AppPrefs.missionReportEnabled = false;
        MainActivity.isInRegion = false;
        MainActivity.currentActivity = null;
        MainActivity.headerImage = null;
        MainActivity.menuButtonLocation = new Point();
        LoginActivity.callbackManager = null;
        set(BrandNameActivity.class, "fragmentFinished", false);
        set(BrandNameSubActivity.class, "initialized", false);
        set(SubMissionImageActivity.class, "loadingDialog", null);
        set(SubMissionMediaActivity.class, "loadingDialog", null);
        SubMissionMediaActivity.stopPosition = 0;
        set(ChannelListFragment.class, "needUpdate", false);
        RollcallCalendarView.signInFlags = new boolean[32];
        GiftFragment.redeemGifts = new JSONArray();
        GiftFragment.donateGifts = new JSONArray();
        GiftFragment.lineGifts = new JSONArray();
        GiftFragment.specialGifts = new JSONArray();
        set(FriendFragment.class, "headerHeight", 0);
        set(PersonalInformationActivity.class, "photoFileName", "");
        PersonalInformationActivity.cellphoneAuthenticated = false;
        PersonalInformationActivity.cellphoneNumber = null;
        set(CropImageActivity.class, "bitmap", null);
        CropImageActivity.screenWidth = 0;
        CropImageActivity.screenHeight = 0;
        FPFirebaseInstanceIDService.token = "";
        FootPointBeaconService.pendingRequest = false;
        FootPointBeaconService.serviceRunning = false;
        set(FootPointBeaconService.class, "requestPending", false);
        for (String name : new String[] {"targetMajor", "targetMinor", "compareValue", "platformFixed"}) {
            set(FootPointBeaconService.class, name, 0);
        }
        for (String name : new String[] {"loadedNorth", "loadedCentral", "loadedSouth", "loadedOther"}) {
            set(CouponFragment.class, name, false);
        }
        CouponFragment.northCoupons = new JSONArray();
        CouponFragment.centralCoupons = new JSONArray();
        CouponFragment.southCoupons = new JSONArray();
        CouponFragment.otherCoupons = new JSONArray();
        set(CouponFragment.class, "categoryId", "1");
        set(CouponFragment.class, "areaIndex", -1);
        set(CouponFragment.class, "keyword", "");
        set(CouponNameActivity.class, "pendingRefresh", false);
        set(FootPointBeaconService.class, "compareOperator", "");
        set(FootPointBeaconService.class, "distancePrefix", "");
        // the libraries
        set(LocalBroadcastManager.class, "mInstance", null);
        set(BeaconManager.class, "sInstance", null);
        set(Beacon.class, "sDistanceCalculator", null);
        // The application's onCreate has run for this test already and found the image loader of
        // an earlier one (init is then ignored): the loader is set up again as that onCreate does.
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        // the stand-ins of the sign-in and push services
        set(AccessToken.class, "current", null);
        ((List<?>) field(AccessToken.class, "trackers").get(null)).clear();
        set(LoginManager.class, "instance", null);
        set(FirebaseInstanceId.class, "instance", null);
        ShareDialog.lastShownContent = null;
    }

    private static java.lang.reflect.Field field(Class<?> type, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        field(type, name).set(null, value);
    }

    /** The launcher activity named in the manifest, started as the home screen would start it. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        main.setClassName(app, found.get(0).activityInfo.name);
        return start(main);
    }

    /** Starts the activity an intent names, through its whole start-up. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        controller.setup();
        SCREENS.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /**
     * The user leaves the top screen (it finished itself, or back is pressed): the host destroys
     * it and brings back the screen below, handing it the result of the top one when it was
     * started for a result, and resuming it.
     */
    public static void back(Activity top, Activity below) {
        if (!top.isFinishing()) {
            top.onBackPressed();
        }
        idle();
        ActivityController<? extends Activity> topController = SCREENS.remove(top);
        if (topController != null) {
            topController.pause().stop().destroy();
        }
        ActivityController<? extends Activity> belowController = SCREENS.get(below);
        belowController.pause();
        ShadowActivity.IntentForResult asked;
        while ((asked = shadowOf(below).getNextStartedActivityForResult()) != null) {
            ASKED.add(asked);
        }
        for (ShadowActivity.IntentForResult request : ASKED) {
            if (request.intent == top.getIntent()) {
                ASKED.remove(request);
                shadowOf(below).callOnActivityResult(request.requestCode, shadowOf(top).getResultCode(),
                        shadowOf(top).getResultIntent());
                break;
            }
        }
        belowController.resume();
        idle();
    }

    /** Waits (running the main looper) until the activity starts another one, and starts it. */
    public static Activity next(final Activity from, long timeoutMs) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        }, timeoutMs);
        if (started[0] == null || started[0].getComponent() == null) {
            return null;
        }
        return start(started[0]);
    }

    /**
     * The user is back on the screen below after the one on top closed, as the system plays it:
     * the screen below is paused, gets the result the closed one set (RESULT_CANCELED when it set
     * none) if it started that one for a result (pass null when it did not), and is resumed.
     */
    public static void returnTo(Activity below, Activity closed) {
        android.app.Instrumentation instrumentation = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        instrumentation.callActivityOnPause(below);
        if (closed != null) {
            shadowOf(below).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        }
        instrumentation.callActivityOnResume(below);
        idle();
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application servicesApp;
    private static int startId;

    /**
     * One of the app's own services as Android keeps it in the app's process: created now, and
     * from then on a bindService to it hands the connection this service's binder, and
     * runServices() hands it the start commands the app sends.
     */
    public static <T extends Service> T service(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        if (servicesApp != app) {
            services.clear();
            servicesApp = app;
        }
        ServiceController<T> controller = Robolectric.buildService(type).create();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                controller.get().onBind(intent));
        services.put(type.getName(), controller);
        return controller.get();
    }

    /** Hands each start command the app sent since the last call to its service made by service(). */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller =
                    servicesApp == app && started.getComponent() != null ? services.get(started.getComponent().getClassName()) : null;
            if (controller != null) {
                controller.withIntent(started).startCommand(0, ++startId);
            }
        }
        idle();
    }

    /** The device's running tasks (ActivityManager.getRunningTasks): the app's task, this screen on top. */
    public static void runningTask(Activity top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = top.getComponentName();
        task.topActivity = top.getComponentName();
        task.numActivities = 1;
        ActivityManager manager = (ActivityManager) top.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    /** The device's media player plays every sound and video the app hands it, each this long. */
    public static void mediaPlays(final int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(durationMs, 0);
            }
        });
    }

    /** The screen's window gets the input focus, as the device gives it to the window in front. */
    public static void focus(Activity screen) {
        screen.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        idle();
    }

    /** The user presses the home button: every screen still in front is paused and stopped. */
    public static void home() throws Exception {
        // Robolectric reports the screens' stages to androidx.test's lifecycle monitor (test class path only).
        Class<?> registry = Class.forName("androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry");
        Class<?> stage = Class.forName("androidx.test.runner.lifecycle.Stage");
        Object monitor = registry.getMethod("getInstance").invoke(null);
        Collection<?> resumed = (Collection<?>) monitor.getClass().getMethod("getActivitiesInStage", stage)
                .invoke(monitor, stage.getField("RESUMED").get(null));
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        for (Object screen : new ArrayList<Object>(resumed)) {
            instrumentation.callActivityOnPause((Activity) screen);
            instrumentation.callActivityOnStop((Activity) screen);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time is up; tells which. */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // the device's clock moves on as it waits, so timers and animations run too
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** As waitFor, while the screen draws its frames (scrolls and slides move on draw). */
    public static boolean waitForFrames(final Activity screen, final Callable<Boolean> condition, long timeoutMs) throws Exception {
        final android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
        return waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                screen.getWindow().getDecorView().draw(canvas);
                return condition.call();
            }
        }, timeoutMs);
    }

    /** The texts a screen shows, one per line, in layout order. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    public static String describe(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
