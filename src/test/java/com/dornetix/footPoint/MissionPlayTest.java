package com.dornetix.footPoint;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dornetix.footPoint.host.Host;
import com.dornetix.footPoint.service.FootPointBeaconService;
import com.dornetix.footPoint.stub.StubServer;
import com.dornetix.footPoint.stub.User;
import com.dornetix.footPoint.ui.BrandNameActivity;
import com.dornetix.footPoint.ui.BrandNameOpenActivity;
import com.dornetix.footPoint.ui.BrandNameSubActivity;
import com.dornetix.footPoint.ui.CommonGiftInfoActivity;
import com.dornetix.footPoint.ui.CustomScannerActivity;
import com.dornetix.footPoint.ui.MainActivity;
import com.dornetix.footPoint.ui.SettingActivity;
import com.dornetix.footPoint.ui.StarActivity;
import com.dornetix.footPoint.ui.SubMissionChoiceActivity;
import com.dornetix.footPoint.ui.SubMissionImageActivity;
import com.dornetix.footPoint.ui.SubMissionMediaActivity;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;
import com.google.zxing.client.android.Intents;
import com.sun.net.httpserver.HttpServer;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing a mission, from the app's start, against the stub server. */
public class MissionPlayTest extends AppSession {

    /** The app ranges this beacon UUID (FootPointBeaconService's region). */
    private static final String UUID = "46594a48-5a4f-4e4e-4952-2e434f4d0001";

    /** The category tiles of the missions tab's home: events, exhibitions, shopping. */
    private static final int EVENTS = R.id.ib1_mission_fragment;
    /**
     * Mission tile ids passed as the first argument of openMission, walkIn and tapMission.
     */
    private static final int EXHIBITIONS = R.id.ib2_mission_fragment;
    private static final int SHOPPING = R.id.ib3_mission_fragment;

    /**
     * Set by signIn; tapMission starts every mission from this screen.
     */
    private MainActivity main;
    /**
     * The running beacon service captured at sign-in; the late-connection test passes its binder
     * to the app by hand.
     */
    private FootPointBeaconService beaconService;

    @Before
    public void bluetoothAndMedia() throws Exception {
        // The phone has Bluetooth LE; the beacon library measures distances with its bundled model.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The null second argument means no model file is fetched from a URL, so distances come
        // from the bundled model.
        Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(app, null));
        Host.mediaPlays(30000);
    }

    /** Launch, sign in, main screen; the beacon service is the app's own service. */
    private MainActivity signIn() throws Exception {
        main = signInFromStart();
        // Captured here so that later tests can reach the running instance.
        beaconService = Host.service(FootPointBeaconService.class);
        final Application context = app;
        // The app's beacon service needs the beacon list; waiting up to 10 s for it in prefs
        // avoids sightings that arrive before the list exists.
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppPrefs.getBeaconList(context) != null;
            }
        }, 10000));
        // A fixed 200 ms of looper time for the rest of the start-up work.
        waitIdle(200);
        return main;
    }

    /** Missions tab: taps the category tile, the vendor, then the mission in the vendor's list; its screen opens. */
    private Activity tapMission(int tile, String vendor, String mission) throws Exception {
        // MissionTab walks tile, vendor and mission list; the row is found by its name and its
        // image is the view that opens it.
        MissionTab.cell(MissionTab.missions(main, tile, vendor, mission), R.id.tv_name_channel_list, mission)
                .findViewById(R.id.iv_channel_list).performClick();
        return Host.next(main, 10000);
    }

    /** Taps an open mission: its screen shows, in front, with the beacon service running. */
    private BrandNameActivity openMission(int tile, String vendor, String mission) throws Exception {
        // Fails unless the tapped mission opened the open-mission screen (BrandNameActivity).
        Activity opened = tapMission(tile, vendor, mission);
        assertTrue(opened instanceof BrandNameActivity);
        final BrandNameActivity screen = (BrandNameActivity) opened;
        Host.focus(screen);
        // The scan icon being shown marks the screen as laid out, with the mission's details
        // loaded; beacon sightings are sent only after this, the services run and the screen is
        // marked as the running task.
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(R.id.iv_scan_brand_name).isShown();
            }
        }, 10000));
        Host.runServices();
        Host.runningTask(screen);
        return screen;
    }

    /** The phone sees a beacon of the app's region (tx power -59 at 1 m) with this signal strength. */
    private void sight(int major, int minor, int rssi) {
        // With tx power −59 dBm at 1 m, the distance model turns the RSSI into metres: by this
        // file's own notes −50 is about half a metre (I), −60 about 1 m (N) and −85 beyond 5 m
        // (F).
        Beacon beacon = new Beacon.Builder().setId1(UUID).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
                .setTxPower(-59).setRssi(rssi).build();
        Region region = new Region("com.dornetix.footPoint", Identifier.parse(UUID), null, null);
        // Calls every ranging notifier registered with the app's BeaconManager directly, without
        // any Bluetooth scan; Host.idle then runs the dialogs or screens they post.
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
        }
        Host.idle();
    }

    /** The scanner's answer as zxing's capture activity returns it. */
    private static Intent scanned(String code) {
        // Same action and extras that zxing's capture activity returns, so the screen's result
        // handler parses it as a real scan.
        return new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, code)
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
    }

    private User user() {
        // The fb.id system property can switch the account; without it the account is 100001.
        return server.user(System.getProperty("fb.id", "100001"));
    }

    /** Waits until the screen shows this text. */
    private static boolean shows(final Activity screen, final String text, long timeoutMs) throws Exception {
        return Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Matches against the screen's whole text dump, not one view.
                return Host.describe(screen).contains(text);
            }
        }, timeoutMs);
    }

    /** Walks up to a walk-in mission's beacon; the service reports the mission and the reward screen opens. */
    private Activity walkIn(int tile, String vendor, String mission, int major, int minor, int rssi) throws Exception {
        BrandNameActivity screen = openMission(tile, vendor, mission);
        sight(major, minor, rssi);
        // Reaching the mission's beacon must open the reward screen directly.
        Activity star = Host.next(screen, 10000);
        assertTrue(star instanceof StarActivity);
        return star;
    }

    /** After the reward screen, the follow-up Q&A mission the server unlocked opens. */
    private Activity followUp(Activity star) throws Exception {
        // The reward screen starts BrandNameSubActivity and finishes; that screen then starts the
        // actual sub-mission, which is returned.
        Activity sub = Host.next(star, 10000);
        assertTrue(sub instanceof BrandNameSubActivity);
        assertTrue(star.isFinishing());
        return Host.next(sub, 10000);
    }

    /** Picks an answer of a question on the quiz screen. */
    private static void answer(Activity quiz, int question, int choice) {
        // Question and choice are 0-based child indexes of lly_test and of the question's
        // lly_answer.
        ViewGroup questions = quiz.findViewById(R.id.lly_test);
        ViewGroup answers = questions.getChildAt(question).findViewById(R.id.lly_answer);
        answers.getChildAt(choice).findViewById(R.id.lly_answer_size).performClick();
    }

    /** Waits until a text view shows exactly this text. */
    private static boolean showsText(final Activity screen, final int id, final String text) throws Exception {
        return Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(((TextView) screen.findViewById(id)).getText().toString());
            }
        }, 5000);
    }

    /**
     * In place of the app's server, one that answers every request with this status and a body
     * that is not JSON (such as a proxy's error page). Stop it when done.
     */
    private HttpServer notJson(final int status, String body) throws Exception {
        URI base = URI.create(server.baseUrl());
        // The stub is stopped and a plain HTTP server binds the same host and port, so the app's
        // unchanged base URL reaches it; the server field still refers to the stopped stub until a
        // test replaces it.
        server.stop();
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        HttpServer pages = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        pages.createContext("/", exchange -> {
            // Content type text/html and an HTML body, so the app gets a reply that is not JSON
            // with the given status.
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        pages.start();
        return pages;
    }

    /** Waits until the latest toast shows this text. */
    private static boolean toasts(final String text) throws Exception {
        return Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000);
    }

    /** Lets the main looper and the clock run for a while. */
    private static void waitIdle(long ms) throws Exception {
        // The condition is never true, so this always uses the whole time and its result is
        // ignored.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, ms);
    }

    @Test
    public void missionOpensWithItsDetailsInfoPageAndSettings() throws Exception {
        signIn();
        BrandNameActivity screen = openMission(EVENTS, "足跡音樂節", "走進音樂節");
        String shown = Host.describe(screen);
        for (String text : new String[] {"走進音樂節", "足跡音樂節", "走進會場入口", "每天都可以再來一次"}) {
            assertTrue(text, shown.contains(text));
        }
        // The mission rewards 1 gold and 10 silver; the first missionInfo request asks for mission
        // 1001.
        assertEquals("1", ((TextView) screen.findViewById(R.id.tv_gold_brand_name)).getText().toString());
        assertEquals("10", ((TextView) screen.findViewById(R.id.tv_silver_brand_name)).getText().toString());
        assertEquals("1001", server.log("missionInfo").get(0).params.getString("mission_id"));

        screen.findViewById(R.id.moredetails_brand_name).performClick();
        // The more-details link opens the info page, which loads the server's page/mission-help.
        Activity info = Host.next(screen, 5000);
        assertTrue(info instanceof CommonGiftInfoActivity);
        assertEquals(server.baseUrl() + "page/mission-help",
                shadowOf((WebView) info.findViewById(R.id.wv_common_gift_info)).getLastLoadedUrl());

        shadowOf(screen).clickMenuItem(R.id.action_news);
        // The toolbar news item opens settings, and opening a mission alone records no finished
        // mission.
        assertTrue(Host.next(screen, 5000) instanceof SettingActivity);
        assertTrue(user().missions.isEmpty());
    }

    @Test
    public void missionNotOpenYetShowsItsCountdown() throws Exception {
        signIn();
        JSONObject m = server.mission("2002");
        // A mission that is not open yet, with its opening time from the server's mission data.
        long openTime = m.getInt("open_time");
        // ChannelListFragment's day count for a mission not open yet
        String[] open = AppUtils.formatDate(openTime).split("-");
        Calendar now = Calendar.getInstance();
        // Calendar months count from 0, hence the +1.
        int days = (int) AppUtils.daysBetween(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                Integer.parseInt(open[0]), Integer.parseInt(open[1]), Integer.parseInt(open[2]));
        Activity screen = tapMission(EXHIBITIONS, "世貿展覽一館", "新品發表會");
        assertTrue(screen instanceof BrandNameOpenActivity);
        assertEquals("2002", screen.getIntent().getStringExtra("mission_id"));
        // The countdown shows the day count computed above, from today to the opening date.
        assertTrue(Host.describe(screen).contains("還有 " + days + " 天開啟"));
        assertTrue(shows(screen, "三天後開放", 10000));
        assertTrue(Host.describe(screen).contains("掃描攤位條碼"));
        // A screen that is not open yet sends neither finish nor play requests.
        assertTrue(server.log("missionFinish").isEmpty() && server.log("missionPlay").isEmpty());
    }

    /** The scan mission, and the toolbar news popup. */
    @Test
    public void scanMissionFinishesWithItsCodeOnceItsBeaconIsInRange() throws Exception {
        signIn();
        BrandNameActivity screen = openMission(EVENTS, "足跡音樂節", "掃描舞台條碼");
        ImageView scan = (ImageView) screen.findViewById(R.id.iv_scan_brand_name);
        // The scan icon stays unclickable until the mission's own beacon, 10001/1, is in range.
        assertFalse(scan.isClickable());
        sight(10001, 1, -75);
        assertTrue(scan.isClickable());

        scan.performClick();
        Activity scanner = Host.next(screen, 2000);
        assertTrue(scanner instanceof CustomScannerActivity);
        assertTrue(scanner.findViewById(R.id.zxing_barcode_scanner).isShown());
        // The request is kept so that two different scans can be answered on it.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, scanned("FP-3101-COUNTER"));
        // A code from another mission is dropped without any missionFinish request.
        waitIdle(500);
        assertTrue(server.log("missionFinish").isEmpty());

        int silver = user().silverpoint;
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, scanned("FP-1002-STAGE"));
        Activity star = Host.next(screen, 10000);
        assertTrue(star instanceof StarActivity);
        // The stage code finishes mission 1002: the server adds 20 silver, the reward screen shows
        // "x20" and the saved count matches.
        assertEquals(silver + 20, user().silverpoint);
        assertEquals("1002", user().missions.get(0).missionId);
        assertTrue(showsText(star, R.id.tv_silver_star, "x20"));
        assertEquals(String.valueOf(silver + 20), AppPrefs.getSilverPoint(app));

        // the toolbar's news badge, and its popup: the coin row, then the rewards, newest first
        screen.findViewById(R.id.ib_menu_item_more).performClick();
        // Opening the popup clears the saved news flag to "false".
        assertEquals("false", AppPrefs.getNewsFlag(app));
        ListView rows = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_popup);
        // Row 0 is the coin row, followed by the rewards newest first.
        assertEquals("coin", rows.getAdapter().getItem(0));
        assertEquals("取得1個優惠券", rows.getAdapter().getItem(1));
        assertEquals("取得1個權限", rows.getAdapter().getItem(2));
    }

    @Test
    public void walkInMissionFinishesAtItsBeacon() throws Exception {
        signIn();
        int gold = user().goldpoint;
        int silver = user().silverpoint;
        BrandNameActivity screen = openMission(EVENTS, "足跡音樂節", "走進音樂節");
        // first the user reads the mission's info page and comes back
        screen.findViewById(R.id.moredetails_brand_name).performClick();
        // Leaving for the info page and coming back must not stop the mission from reacting to its
        // beacon.
        assertTrue(Host.next(screen, 5000) instanceof CommonGiftInfoActivity);
        // Drives the full pause, stop, restart, start, resume cycle by hand, the lifecycle the
        // screen goes through when the user returns.
        Instrumentation android = ShadowInstrumentation.getInstrumentation();
        android.callActivityOnPause(screen);
        android.callActivityOnStop(screen);
        android.callActivityOnRestart(screen);
        android.callActivityOnStart(screen);
        android.callActivityOnResume(screen);
        Host.idle();
        // −60 is about 1 m, enough for this walk-in at beacon 10001/1.
        sight(10001, 1, -60);
        Activity star = Host.next(screen, 10000);
        assertTrue(star instanceof StarActivity);
        StubServer.LogEntry report = server.log("missionPlay").get(0);
        // The report carries the beacon's major, succeeds with 200 and adds 1 gold and 10 silver.
        assertEquals("10001", report.params.getString("major"));
        assertEquals(200, report.status);
        assertEquals(gold + 1, user().goldpoint);
        assertEquals(silver + 10, user().silverpoint);
        assertTrue(showsText(star, R.id.tv_gold_star, "x1"));
        assertTrue(showsText(star, R.id.tv_silver_star, "x10"));
        // After the report, the static missionReportEnabled flag reads false.
        assertFalse(AppPrefs.missionReportEnabled);
    }

    @Test
    public void rewardScreenOpensTheFollowUpQandaTheServerNamed() throws Exception {
        signIn();
        Activity star = walkIn(EVENTS, "足跡音樂節", "走進音樂節", 10001, 1, -60);
        // The server's play answer names mission 1003 as the new Q&A, which is the quiz that opens
        // next.
        JSONObject kids = server.log("missionPlay").get(0).response.getJSONObject("new_kid_missions");
        assertEquals("1003", kids.getJSONArray("qanda").getJSONObject(0).getString("mission_id"));
        Activity quiz = followUp(star);
        assertTrue(quiz instanceof SubMissionChoiceActivity);
        assertEquals("1003", quiz.getIntent().getStringExtra("mission_id"));
        assertTrue(shows(quiz, "1.音樂節在哪一區舉辦？", 2000));
        assertTrue(Host.describe(quiz).contains("再填寫2個問答就得到點數囉!"));
    }

    @Test
    public void quizSubmitsOnlyRightAnswersAndReachesTheReward() throws Exception {
        signIn();
        Activity quiz = followUp(walkIn(EVENTS, "足跡音樂節", "走進音樂節", 10001, 1, -60));
        quiz.findViewById(R.id.submit).performClick();
        // Submitting with nothing chosen only toasts that question 1 is unanswered.
        assertEquals("您第1题没有答完", ShadowToast.getTextOfLatestToast());
        answer(quiz, 0, 1);
        answer(quiz, 1, 1);
        quiz.findViewById(R.id.submit).performClick();
        // With choice 1 on both questions, one is wrong: the app toasts the remaining tries and
        // sends nothing (still one play request).
        assertEquals("有問題答錯，剩下2次機會", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.log("missionPlay").size());

        int silver = user().silverpoint;
        // Changing question 0 to choice 0 makes every answer right, and only then is the answer
        // sent.
        answer(quiz, 0, 0);
        quiz.findViewById(R.id.submit).performClick();
        Activity star = Host.next(quiz, 10000);
        assertTrue(star instanceof StarActivity);
        StubServer.LogEntry sent = server.log("missionPlay").get(1);
        assertEquals("1003", sent.params.getString("mission_id"));
        // The answer goes as a JSON array of question ids and the chosen 0-based indexes.
        assertEquals("[{\"id\":\"q1\",\"ans\":\"0\"},{\"id\":\"q2\",\"ans\":\"1\"}]", sent.params.getString("answer"));
        // Mission 1003 adds 5 silver and the quiz screen closes.
        assertEquals(silver + 5, user().silverpoint);
        assertTrue(quiz.isFinishing());
        assertTrue(showsText(star, R.id.tv_silver_star, "x5"));
    }

    @Test
    public void imageSubMissionSubmitsAfterItsCountdown() throws Exception {
        signIn();
        final Activity image = followUp(walkIn(EXHIBITIONS, "世貿展覽一館", "逛展覽", 10002, 1, -60));
        assertTrue(image instanceof SubMissionImageActivity);
        final ImageView close = image.findViewById(R.id.iv_submission_image);
        // Closing during the countdown is ignored.
        close.performClick();
        assertFalse(image.isFinishing());
        // Up to 20 s for the countdown to end and hide its timer.
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !image.findViewById(R.id.tv_timer_submission_image).isShown();
            }
        }, 20000));
        int silver = user().silverpoint;
        close.performClick();
        assertTrue(image.isFinishing());
        assertTrue(Host.next(image, 10000) instanceof StarActivity);
        StubServer.LogEntry sent = server.log("missionPlay").get(1);
        assertEquals("2003", sent.params.getString("mission_id"));
        // The image sub-mission reports mission 2003 with major "0" and adds 5 silver.
        assertEquals("0", sent.params.getString("major"));
        assertEquals(silver + 5, user().silverpoint);
    }

    @Test
    public void videoSubMissionSubmitsAfterThirtySeconds() throws Exception {
        signIn();
        Activity media = followUp(walkIn(SHOPPING, "足跡百貨 板橋店", "板橋店報到", 10003, 2, -50));
        assertTrue(media instanceof SubMissionMediaActivity);
        // The video plays the resource named in mission 3203's qanda data.
        VideoView video = media.findViewById(R.id.vv_mediaplayer);
        assertEquals(server.mission("3203").getJSONObject("qanda").getString("resource"),
                shadowOf(video).getVideoURIString());
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer()); // the player is ready
        media.findViewById(R.id.iv_mediaplayer).performClick();
        // Closing before the video has run for 30 s is ignored.
        assertFalse(media.isFinishing());
        // Advances the main looper's clock by 30 s without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        int silver = user().silverpoint;
        media.findViewById(R.id.iv_mediaplayer).performClick();
        assertTrue(Host.next(media, 10000) instanceof StarActivity);
        // After 30 s, closing reports mission 3203 and adds 5 silver.
        assertEquals("3203", server.log("missionPlay").get(1).params.getString("mission_id"));
        assertEquals(silver + 5, user().silverpoint);
    }

    @Test
    public void beaconMessageIsADialogInFrontANotificationBehindAndOncePerHour() throws Exception {
        signIn();
        // a beacon service that Android stopped earlier (it had loaded the beacon list) shows no more messages
        Robolectric.buildService(FootPointBeaconService.class).create().destroy();
        waitIdle(500);
        BrandNameActivity screen = openMission(EVENTS, "足跡音樂節", "走進音樂節");
        // Baseline count, so exactly one new dialog can be checked for.
        int dialogs = ShadowDialog.getShownDialogs().size();
        sight(10003, 1, -85); // farther than 5 m: "F"
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(Host.describe(dialog).contains("足跡百貨信義店有掃描任務"));
        android.content.Context shownOn = dialog.getContext(); // the dialog is on the mission screen in front
        // Unwraps the dialog's context through ContextWrappers down to its Activity.
        while (!(shownOn instanceof Activity)) {
            shownOn = ((android.content.ContextWrapper) shownOn).getBaseContext();
        }
        assertEquals(screen, shownOn);
        dialog.dismiss();
        sight(10003, 1, -85);
        // The same sighting right after shows no second dialog.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());

        // With the app in the background, messages become notifications instead of dialogs.
        Host.home();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        sight(10003, 1, -50); // closer than 1 m: "I"
        sight(10003, 1, -85);
        // The close and the far sighting together produce exactly one notification, the welcome
        // text.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("歡迎光臨足跡百貨信義店",
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        sight(10003, 1, -50);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // A repeat within the hour adds neither a notification nor a dialog.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    /** The rules: beacon and distance class of a walk-in */
    @Test
    public void walkInReportsOnlyAtItsOwnBeaconWithinItsDistanceClass() throws Exception {
        signIn();
        BrandNameActivity screen = openMission(SHOPPING, "足跡百貨 板橋店", "板橋店報到"); // beacon 10003/2, condition "I": closer than 1 m
        // The other beacon, even this close, and the mission's own beacon at N (about 1 m) both
        // leave the mission unreported, but the distance label is filled.
        sight(10003, 1, -50);  // another beacon, right here
        sight(10003, 2, -60);  // its beacon, about 1 m away: "N"
        waitIdle(500);
        assertTrue(server.log("missionPlay").isEmpty());
        assertTrue(((TextView) screen.findViewById(R.id.tv_distance_brand_name)).getText().length() > 0);
        // At I, the only report is sent and the reward screen opens.
        sight(10003, 2, -50);  // half a metre: "I"
        assertTrue(Host.next(screen, 10000) instanceof StarActivity);
        assertEquals(1, server.log("missionPlay").size());
        // Boundaries of the range codes: 0.5 m is I, exactly 1 m is already N, and 5 m is F.
        assertEquals("I", AppUtils.toRangeCode(0.5));
        assertEquals("N", AppUtils.toRangeCode(1.0));
        assertEquals("F", AppUtils.toRangeCode(5.0));
    }

    /** The rules: the authcode is made of the day; a refusal shows its message */
    @Test
    public void reportMadeWithAnotherDaysAuthcodeIsRefused() throws Exception {
        signIn();
        BrandNameActivity screen = openMission(EVENTS, "足跡音樂節", "掃描舞台條碼");
        sight(10001, 1, -75);
        screen.findViewById(R.id.iv_scan_brand_name).performClick();
        Host.next(screen, 2000);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The offset is in seconds: 86400 is one day, so the server's day-based authcode no longer
        // matches the phone's.
        server.setClockOffset(86400); // the server is a day ahead of the phone
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, scanned("FP-1002-STAGE"));
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && Host.describe(dialog).contains("驗證碼錯誤");
            }
        }, 10000));
        // The server answers 400; no mission is recorded and no screen opens, and only the refusal
        // dialog shows.
        assertEquals(400, server.log("missionFinish").get(0).status);
        assertTrue(user().missions.isEmpty());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** The beacon service connects only after the mission's info came, and after the user left once */
    @Test
    public void missionInfoReachesTheBeaconServiceThatConnectsLate() throws Exception {
        signIn();
        ComponentName service = new ComponentName(app, FootPointBeaconService.class);
        // bindService calls made from now on get no connection until the test connects them by
        // hand.
        shadowOf(app).declareComponentUnbindable(service); // not connected for now
        BrandNameActivity screen = openMission(EVENTS, "足跡音樂節", "走進音樂節");
        assertTrue(Host.describe(screen).contains("走進會場入口"));
        // Leaving and resuming makes the screen bind again; that later connection must still
        // receive the mission's info.
        Host.home();
        Instrumentation android = ShadowInstrumentation.getInstrumentation();
        android.callActivityOnRestart(screen);
        android.callActivityOnStart(screen);
        android.callActivityOnResume(screen);
        Host.idle();
        // now the service connects
        java.util.List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // Connects the newest bound connection with the binder of the service captured at sign-in.
        bound.get(bound.size() - 1).onServiceConnected(service, beaconService.onBind(new Intent(app, FootPointBeaconService.class)));
        Host.idle();
        sight(10001, 1, -60);
        assertTrue(Host.next(screen, 10000) instanceof StarActivity);
        // The service that connected late still reports mission 1001 at its beacon.
        assertEquals("1001", server.log("missionPlay").get(0).params.getString("mission_id"));
    }

    /** The image sub-mission: leaving and coming back, a refusal after closing, a picture that cannot be fetched. */
    @Test
    public void imageSubMissionCountsDownAgainAfterHomeAndShowsARefusal() throws Exception {
        signIn();
        final Activity image = followUp(walkIn(EXHIBITIONS, "世貿展覽一館", "逛展覽", 10002, 1, -60));
        final TextView timer = image.findViewById(R.id.tv_timer_submission_image);
        // The countdown has started once its timer text is non-empty.
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return timer.getText().length() > 0;
            }
        }, 10000));
        // the user presses home during the countdown, then comes back
        Instrumentation android = ShadowInstrumentation.getInstrumentation();
        // The user-leaving callback, then home, as a real home press does.
        android.callActivityOnUserLeaving(image);
        Host.home();
        // 10 s of looper time pass while the screen is away, then 5 s more after it resumes; by
        // then the timer must be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        android.callActivityOnRestart(image);
        android.callActivityOnStart(image);
        android.callActivityOnResume(image);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(timer.isShown());

        // Same one-day skew as before, now on the image sub-mission's report.
        server.setClockOffset(86400); // the server is a day ahead of the phone
        image.findViewById(R.id.iv_submission_image).performClick();
        assertTrue(image.isFinishing());
        assertTrue(toasts("驗證碼錯誤，請確認手機日期後再試一次"));
        // The refusal closes the screen, toasts the date hint and logs the second play request
        // with status 400.
        assertEquals(400, server.log("missionPlay").get(1).status);

        // A picture URL on a host that cannot be reached: the countdown still ends within 20 s,
        // and back then closes the screen.
        final Activity broken = Host.start(new Intent(app, SubMissionImageActivity.class)
                .putExtra("mission_id", "2003").putExtra("resource", "http://pictures.example/poster-2003.png"));
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !broken.findViewById(R.id.tv_timer_submission_image).isShown();
            }
        }, 20000));
        broken.onBackPressed();
        assertTrue(broken.isFinishing());
    }

    /** The video sub-mission: a refusal after skipping. */
    @Test
    public void videoSubMissionShowsARefusalAfterSkipping() throws Exception {
        signIn();
        Activity media = followUp(walkIn(SHOPPING, "足跡百貨 板橋店", "板橋店報到", 10003, 2, -50));
        VideoView video = media.findViewById(R.id.vv_mediaplayer);
        // Marks the player ready, runs 30 s of looper time, then makes the server one day ahead
        // before the close.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        server.setClockOffset(86400);
        media.findViewById(R.id.iv_mediaplayer).performClick();
        // The refusal closes the video screen and toasts the date hint.
        assertTrue(media.isFinishing());
        assertTrue(toasts("驗證碼錯誤，請確認手機日期後再試一次"));
    }

    /** The quiz and the reward screen: a reply that is not JSON, and a refusal, after the quiz's submit. */
    @Test
    public void repliesThatAreNotJsonOrRefusalsLeaveNoScreenStuckOrSilent() throws Exception {
        signIn();
        Activity quiz = followUp(walkIn(EVENTS, "足跡音樂節", "走進音樂節", 10001, 1, -60));
        // Both answers are right, so the submit reaches the network.
        answer(quiz, 0, 0);
        answer(quiz, 1, 1);
        HttpServer pages = notJson(502, "<html><body><h1>502 Bad Gateway</h1></body></html>");
        try {
            quiz.findViewById(R.id.submit).performClick();
            // The 502 HTML page yields the server_error toast and the quiz stays open for another
            // try.
            assertTrue(toasts(quiz.getString(R.string.server_error)));
            assertFalse(quiz.isFinishing());
            // the reward screen goes on after the error page too
            final Activity star = Host.start(new Intent(app, StarActivity.class).putExtra("gold", 1));
            assertTrue(Host.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return star.isFinishing();
                }
            }, 10000));
        } finally {
            pages.stop(0);
        }

        // a server that no longer knows the sign-in refuses, and the quiz closes with its message
        server = StubServer.start();
        quiz.findViewById(R.id.submit).performClick();
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !server.log("missionPlay").isEmpty();
            }
        }, 10000));
        // The toast repeats the refusal's own message, and the quiz closes.
        assertTrue(toasts(server.log("missionPlay").get(0).response.getString("message")));
        assertTrue(quiz.isFinishing());
    }
}
