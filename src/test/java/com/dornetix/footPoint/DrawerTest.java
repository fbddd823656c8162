/*
 * Drives the drawer-menu screens and push handling under Robolectric, each test starting from a
 * main screen reached through signInFromStart and opening a screen with openMenu. Checks are made
 * on views, started intents, toasts and the records the StubServer keeps for user "100001". The
 * helpers row and text build one list row from its adapter and read a TextView inside it.
 * finishMission calls the server directly so the mission history has an entry to show. The server
 * is shared through the inherited server field, and a test that stops it stores a newly started
 * one before returning.
 */
package com.dornetix.footPoint;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dornetix.footPoint.host.Host;
import com.dornetix.footPoint.service.FPFirebaseInstanceIDService;
import com.dornetix.footPoint.service.FPFirebaseMessagingService;
import com.dornetix.footPoint.stub.StubServer;
import com.dornetix.footPoint.stub.User;
import com.dornetix.footPoint.ui.AboutActivity;
import com.dornetix.footPoint.ui.AboutFootpointActivity;
import com.dornetix.footPoint.ui.CheckAPPActivity;
import com.dornetix.footPoint.ui.FeedbackActivity;
import com.dornetix.footPoint.ui.MainActivity;
import com.dornetix.footPoint.ui.MessageActivity;
import com.dornetix.footPoint.ui.NotificationContentActivity;
import com.dornetix.footPoint.ui.WebViewActivity;
import com.dornetix.footPoint.ui.widget.NotificationAdapter;
import com.dornetix.footPoint.util.AppPrefs;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's screens and push messages, from the launcher activity, against the stub server. */
public class DrawerTest extends AppSession {

    /**
     * Asks the adapter for a fresh view with no recycled view, so the row reflects the adapter's
     * current data even if the ListView has not laid out its children in the test.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * An unknown id makes findViewById return null and throws NullPointerException, and a non-text
     * view throws ClassCastException; either one fails the test instead of returning a wrong
     * value.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Finishes a mission on the server for the given user with the body the app would send: the
     * user's token, the mission id, the authcode the server derives from that mission and user id,
     * and the scanned barcode.
     */
    private void finishMission(User user, String id, String barcode) throws Exception {
        JSONObject body = new JSONObject().put("user_access_token", user.token()).put("mission_id", id)
                .put("authcode", server.authcode(id, user.id)).put("barcode", barcode);
        // The history tests depend on this entry, so the test stops here unless the reply's status
        // is true.
        assertTrue(server.call("missionFinish", body).getBoolean("status"));
    }

    /**
     * The messages list merges the mission log kept in preferences with the news from the server,
     * and opening a news item marks it read both on screen and on the server.
     */
    @Test
    public void messagesListNewsAndLogAndOpeningOneMarksItRead() throws Exception {
        MainActivity main = signInFromStart();
        // One log entry, a title and a value separated by ';' and ending in ':', gives the single
        // log row that heads the list.
        AppPrefs.setMissionLog(main, "服務台掃一掃;1700000000:");
        Activity messages = openMenu(main, R.string.menu_message);
        assertTrue(messages instanceof MessageActivity);
        final ListView list = messages.findViewById(R.id.lv_notification_list);
        // The news arrives asynchronously, so rows are built only after the count reaches 3: one
        // log row plus two news rows.
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("服務台掃一掃", text(row(list, 0), R.id.tv_title_item_notification));
        View news = row(list, 1);
        assertEquals("足跡音樂節開跑", text(news, R.id.tv_title_item_notification));
        // A news item that has not been opened shows its unread dot.
        assertEquals(View.VISIBLE, news.findViewById(R.id.v_unread_item_notification).getVisibility());
        // Showing the list stores the read flag in preferences as the string "true".
        assertEquals("true", AppPrefs.getNotificationReadFlag(main));

        // Position 1 and id 1 tap the first news row, which opens the content screen.
        list.performItemClick(news, 1, 1);
        Activity content = Host.next(messages, 5000);
        assertTrue(content instanceof NotificationContentActivity);
        // The page URL is the server's base URL plus "page/news-" and the news id.
        assertEquals(server.baseUrl() + "page/news-1",
                shadowOf((WebView) content.findViewById(R.id.wv_notification_content)).getLastLoadedUrl());
        final User user = server.user("100001");
        // The read report reaches the server asynchronously, so the check waits on the user's
        // readNews set.
        await(() -> user.readNews.contains("1"));

        // Opened again, the list shows the item read.
        final ListView again = openMenu(main, R.string.menu_message).findViewById(R.id.lv_notification_list);
        // A newly opened list rebuilds from the server: news 1 now has an invisible dot and news 2
        // is still unread.
        await(() -> again.getAdapter().getCount() == 3);
        // The adapter stores its ViewHolder as the row's tag, which gives the item id and the dot
        // directly.
        NotificationAdapter.ViewHolder read = (NotificationAdapter.ViewHolder) row(again, 1).getTag();
        assertEquals("1", read.id);
        assertEquals(View.INVISIBLE, read.unreadDot.getVisibility());
        assertEquals(View.VISIBLE, row(again, 2).findViewById(R.id.v_unread_item_notification).getVisibility());

        // With no network the item still opens its page.
        server.stop();
        // With the server stopped, tapping the second news row must still open its page.
        again.performItemClick(row(again, 2), 2, 2);
        // The list's context is the second messages activity, and the content screen is started
        // from it.
        Activity offline = Host.next((Activity) again.getContext(), 5000);
        assertTrue(offline instanceof NotificationContentActivity);
        // The condition never holds, so this is a fixed 1000 ms wait that lets any failed network
        // work finish before the URL is read.
        Host.waitFor(() -> false, 1000);
        assertEquals(server.baseUrl() + "page/news-2",
                shadowOf((WebView) offline.findViewById(R.id.wv_notification_content)).getLastLoadedUrl());
        // Stores a running server in the shared field so the session does not keep the stopped
        // one.
        server = StubServer.start();
    }

    /**
     * One finished mission must show as one history row with its title, its gold and silver
     * rewards, and today's date.
     */
    @Test
    public void missionHistoryListsTheMissionsFinished() throws Exception {
        MainActivity main = signInFromStart();
        // Mission 3101, finished with its counter barcode, is the only history entry for user
        // 100001.
        finishMission(server.user("100001"), "3101", "FP-3101-COUNTER");
        Activity messages = openMenu(main, R.string.menu_message);
        ViewPager pager = messages.findViewById(R.id.pager_message);
        // The messages pager has two pages, and the second page's title is the second entry of
        // message_item_list.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(messages.getResources().getStringArray(R.array.message_item_list)[1], pager.getAdapter().getPageTitle(1));
        // Moving to page 1 creates the history list, whose adapter can still be null at first; the
        // wait checks for null before reading the count.
        pager.setCurrentItem(1);
        final ListView list = messages.findViewById(R.id.lv_sell_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = row(list, 0);
        assertEquals("服務台掃一掃", text(row, R.id.tv_info_item_mission));
        assertEquals("+1", text(row, R.id.tv_gold_item_mission));
        assertEquals("+30", text(row, R.id.tv_silver_item_mission));
        // The date cell must match the text todayInTaiwan returns.
        assertEquals(todayInTaiwan(), text(row, R.id.tv_date_item_mission));
    }

    /**
     * The about screen shows version "1.0", two rows open AboutFootpointActivity with their URLs,
     * and the rating row opens the store and closes the screen.
     */
    @Test
    public void aboutShowsVersionOpensItsPagesAndTheStore() throws Exception {
        MainActivity main = signInFromStart();
        Activity about = openMenu(main, R.string.menu_about);
        assertTrue(about instanceof AboutActivity);
        assertEquals("1.0", text(about.getWindow().getDecorView(), R.id.tv_version_about));

        // Each tapped row starts a new activity, which Host.next returns.
        about.findViewById(R.id.rl_about_footpoint_about).performClick();
        Activity page = Host.next(about, 5000);
        assertTrue(page instanceof AboutFootpointActivity);
        assertEquals(about.getString(R.string.about_footpoint), text(page.getWindow().getDecorView(), R.id.toolbar_title));
        assertEquals(AppPrefs.aboutUrl, shadowOf((WebView) page.findViewById(R.id.webview_about)).getLastLoadedUrl());

        // The terms row opens the same kind of page, loaded with serviceUrl instead of aboutUrl.
        about.findViewById(R.id.rl_trems_of_service_about).performClick();
        page = Host.next(about, 5000);
        assertEquals(AppPrefs.serviceUrl, shadowOf((WebView) page.findViewById(R.id.webview_about)).getLastLoadedUrl());

        // The rating row starts an ACTION_VIEW intent for marketUrl and finishes the about screen.
        about.findViewById(R.id.rl_score_about).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(AppPrefs.marketUrl, store.getDataString());
        assertTrue(about.isFinishing());
    }

    /**
     * Two parallel arrays pair each menu title with the URL its WebViewActivity must load; the
     * toolbar must show the menu's own text.
     */
    @Test
    public void faqAndTeachingPagesLoad() throws Exception {
        MainActivity main = signInFromStart();
        int[] titles = {R.string.menu_faq, R.string.menu_teach};
        String[] urls = {AppPrefs.faqUrl, AppPrefs.teachUrl};
        for (int i = 0; i < titles.length; i++) {
            Activity page = openMenu(main, titles[i]);
            assertTrue(page instanceof WebViewActivity);
            assertEquals(main.getString(titles[i]), text(page.getWindow().getDecorView(), R.id.toolbar_title));
            assertEquals(urls[i], shadowOf((WebView) page.findViewById(R.id.wv_webview)).getLastLoadedUrl());
        }
    }

    /**
     * Name and email are prefilled from the signed-in account, and after sending, the screen
     * closes and the server records all four fields.
     */
    @Test
    public void feedbackReachesTheServerAndCloses() throws Exception {
        final Activity feedback = openMenu(signInFromStart(), R.string.menu_feedback);
        assertTrue(feedback instanceof FeedbackActivity);
        assertEquals("TesterFootpoint", text(feedback.getWindow().getDecorView(), R.id.edit_name_feedback));
        assertEquals("tester@example.com", text(feedback.getWindow().getDecorView(), R.id.edit_mail_feedback));
        ((EditText) feedback.findViewById(R.id.edit_cellphone_feedback)).setText("0912345678");
        ((EditText) feedback.findViewById(R.id.edit_question_feedback)).setText("簽到的銀幣何時入帳？");
        feedback.findViewById(R.id.rl_send_feedback).performClick();
        // The screen finishing and the request reaching the server are separate events, so each is
        // waited for on its own.
        await(feedback::isFinishing);
        final User user = server.user("100001");
        await(() -> !user.feedback.isEmpty());
        // The user's first recorded feedback must carry each field as entered.
        User.Feedback sent = user.feedback.get(0);
        assertEquals("TesterFootpoint", sent.name);
        assertEquals("tester@example.com", sent.email);
        assertEquals("0912345678", sent.cellphone);
        assertEquals("簽到的銀幣何時入帳？", sent.content);
    }

    /**
     * Each case empties or breaks one field and must be refused with its own toast, with nothing
     * sent to the server.
     */
    @Test
    public void feedbackRefusesEachInvalidFieldWithItsMessage() throws Exception {
        Activity feedback = openMenu(signInFromStart(), R.string.menu_feedback);
        int[] fields = {R.id.edit_name_feedback, R.id.edit_mail_feedback, R.id.edit_cellphone_feedback, R.id.edit_question_feedback};
        // The columns follow the order of fields: name, email, cellphone, question. Case by case:
        // empty name, empty email, email without a domain, a number starting 08, a nine-digit
        // number, an empty question.
        String[][] cases = {
                {"", "tester@example.com", "0912345678", "問題"},
                {"王小明", "", "0912345678", "問題"},
                {"王小明", "tester@", "0912345678", "問題"},
                {"王小明", "tester@example.com", "0812345678", "問題"},
                {"王小明", "tester@example.com", "091234567", "問題"},
                {"王小明", "tester@example.com", "0912345678", ""}};
        // Paired by index with the cases: the two email cases share one message and the two
        // cellphone cases share another.
        int[] messages = {R.string.feedback_please_input_name, R.string.feedback_input_currect_format,
                R.string.feedback_input_currect_format, R.string.personal_cellpone_input_currect_cellphone_number,
                R.string.personal_cellpone_input_currect_cellphone_number, R.string.feedback_please_input_content};
        for (int c = 0; c < cases.length; c++) {
            for (int f = 0; f < fields.length; f++) {
                ((EditText) feedback.findViewById(fields[f])).setText(cases[c][f]);
            }
            feedback.findViewById(R.id.rl_send_feedback).performClick();
            // Runs the work the click posted so that the toast exists before it is read.
            Host.idle();
            assertEquals(feedback.getString(messages[c]), ShadowToast.getTextOfLatestToast());
            // A refusal leaves the screen open, so the next case reuses the same fields.
            assertFalse(feedback.isFinishing());
        }
        // The short sleep gives any stray request time to reach the server before the log of
        // feedbackPlay calls is checked to be empty.
        Thread.sleep(300);
        assertTrue(server.log("feedbackPlay").isEmpty());
    }

    /**
     * Each check button reports a state that is fine with a toast and otherwise starts the system
     * step that fixes it.
     */
    @Test
    public void deviceCheckReportsAndAsksForWhatIsMissing() throws Exception {
        Activity check = openMenu(signInFromStart(), R.string.menu_checkapp);
        assertTrue(check instanceof CheckAPPActivity);
        Context app = RuntimeEnvironment.getApplication();

        // Bluetooth: off asks to turn it on, on says so.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off, the button starts the system's ACTION_REQUEST_ENABLE request.
        check.findViewById(R.id.btn_bluetooth_checkapp).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(check).getNextStartedActivity().getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        check.findViewById(R.id.btn_bluetooth_checkapp).performClick();
        assertEquals("\u85cd\u82bd\u5df2\u958b\u555f", ShadowToast.getTextOfLatestToast());
        // A null intent proves that nothing was started once Bluetooth was on.
        assertEquals(null, shadowOf(check).getNextStartedActivity());

        // Permissions: all granted says so; one missing is asked for.
        check.findViewById(R.id.btn_permission_checkapp).performClick();
        assertEquals("\u5df2\u7372\u53d6\u6240\u6709\u6b0a\u9650", ShadowToast.getTextOfLatestToast());
        // Denying CAMERA on the application makes the next check find a missing permission, and
        // the request it makes must include CAMERA.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        check.findViewById(R.id.btn_permission_checkapp).performClick();
        assertEquals("\u5c1a\u672a\u7372\u53d6\u6b0a\u9650", ShadowToast.getTextOfLatestToast());
        assertTrue(java.util.Arrays.asList(shadowOf(check).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));

        // Network: connected says so; with no network and Wi-Fi off, Wi-Fi is turned on and its settings open.
        check.findViewById(R.id.btn_internet_chcekapp).performClick();
        assertEquals("\u7db2\u8def\u9023\u7dda\u6b63\u5e38", ShadowToast.getTextOfLatestToast());
        // A null active network makes the device look offline; with Wi-Fi also off, the check
        // turns Wi-Fi on and opens the Wi-Fi settings component.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        check.findViewById(R.id.btn_internet_chcekapp).performClick();
        assertTrue(wifi.isWifiEnabled());
        assertEquals("com.android.settings.wifi.WifiSettings",
                shadowOf(check).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sign-in must send the Firebase token to the server, and a push with a notification part must
     * post one notification whose tap opens the main screen.
     */
    @Test
    public void pushMessageNotifiesAndOpensTheMainScreen() throws Exception {
        signInFromStart();
        // The token registered at sign-in is stored on the server as the user's pushToken.
        assertEquals(FPFirebaseInstanceIDService.token, server.user("100001").pushToken);
        assertTrue(FPFirebaseInstanceIDService.token.length() > 0);

        FPFirebaseMessagingService service = Robolectric.buildService(FPFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        service.onMessageReceived(new RemoteMessage("footpoint", null)); // a data-only push shows nothing
        // The empty manager shows that nothing was posted.
        assertEquals(0, shadowOf(manager).size());
        service.onMessageReceived(new RemoteMessage("footpoint", new RemoteMessage.Notification("FootPoint", "新任務上線了")));
        // The notification is read back by id 0, so the service must post it with that id.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("FootPoint", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("新任務上線了", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The saved intents of the notification's PendingIntent are read; the last one is launched
        // and must be the main screen showing the first tab's title.
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        Activity opened = Host.start(opens[opens.length - 1]);
        assertTrue(opened instanceof MainActivity);
        assertEquals(opened.getResources().getStringArray(R.array.title_item_list)[0],
                text(opened.getWindow().getDecorView(), R.id.toolbar_title));
    }
}
