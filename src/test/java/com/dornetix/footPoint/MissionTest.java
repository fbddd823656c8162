/*
 * End-to-end Robolectric tests of the missions tab, run against the stub server held in the
 * inherited server field. Each test signs in through signInFromStart, walks the screens with the
 * MissionTab helpers (finding a fragment by its tag, then waiting for server text), and checks
 * views, started intents and the server's per-call request logs. Some tests reset, stop or replace
 * that server. Holding the server's monitor in a synchronized block keeps it from answering until
 * the block ends, which is how these tests arrange late or missing answers.
 */
package com.dornetix.footPoint;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dornetix.footPoint.host.Host;
import com.dornetix.footPoint.stub.StubServer;
import com.dornetix.footPoint.stub.User;
import com.dornetix.footPoint.ui.BrandNameActivity;
import com.dornetix.footPoint.ui.BrandNameOpenActivity;
import com.dornetix.footPoint.ui.LoginActivity;
import com.dornetix.footPoint.ui.MainActivity;
import com.dornetix.footPoint.ui.WebViewActivity;
import com.dornetix.footPoint.ui.mission.MissionFragment2;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.ui.widget.calendar.RollcallCalendarView;
import com.dornetix.footPoint.util.AppPrefs;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static com.dornetix.footPoint.MissionTab.cell;
import static com.dornetix.footPoint.MissionTab.missions;
import static com.dornetix.footPoint.MissionTab.openCategory;
import static com.dornetix.footPoint.MissionTab.shown;
import static com.dornetix.footPoint.MissionTab.vendors;
import static com.dornetix.footPoint.MissionTab.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The missions tab: from the app's start (sign in, main screen, tab 0) against the stub server. */
public class MissionTest extends AppSession {

    /** Taps the toolbar's back arrow. */
    private static void back(MainActivity main) {
        // Clicks every ImageButton child of the toolbar, which here is the navigation arrow; if
        // the toolbar has none, nothing is clicked.
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    /**
     * A finger pulls the grid down from its top and lets go; the spinner starts. The layout calls
     * its refresh listener (the fragment) when the spinner's view animation ends, which this host
     * never reports (no View.onAnimationEnd under Robolectric), so the test calls it then.
     */
    private static void pull(Fragment fragment, int swipeId) {
        // The events go straight to the layout, so the fragment's view must already be laid out
        // with a real width.
        SwipeRefreshLayout swipe = fragment.getView().findViewById(swipeId);
        float x = swipe.getWidth() / 2f;
        // Touch starts 10 px from the top, at the horizontal centre.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Forty moves of 30 px each (y = 30 … 1200) give a drag of 1190 px, far past the distance
        // at which the layout arms a refresh.
        for (int y = 30; y <= 1200; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        // Proves the gesture itself armed the refresh before the listener is invoked by hand; the
        // cast below fails if the fragment does not implement OnRefreshListener.
        assertTrue(swipe.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
    }

    /**
     * Drawables loaded from the same resource share one ConstantState, so equal states identify
     * the resource; a view with no drawable throws a NullPointerException here.
     */
    private static boolean showsDrawable(ImageView view, int id) {
        return view.getDrawable().getConstantState()
                .equals(ContextCompat.getDrawable(view.getContext(), id).getConstantState());
    }

    /**
     * The home tab's categories come from the server and its banner opens only an ad that is
     * running now.
     */
    @Test
    public void homeShowsServerCategoriesAndOpensTheCurrentAd() throws Exception {
        MainActivity main = signInFromStart();
        MissionFragment2 home = (MissionFragment2) shown(main, "MissionFragment5");
        // Waits for a server-fed label first, so the single snapshot below already holds every
        // label checked in the loop.
        waitForText(main, "天天領銀幣");
        String screen = Host.describe(main);
        for (String text : new String[] {"任務", "活動任務", "展場任務", "百貨商場", "觀光任務", "每日簽到", "SHOPPING"}) {
            assertTrue(text, screen.contains(text));
        }
        final ImageView banner = home.getView().findViewById(R.id.missison_ad);
        // The banner image arrives asynchronously; a click before it loads would not show which ad
        // was chosen.
        assertTrue(Host.waitFor(() -> banner.getDrawable() != null, 10000));

        // Of the three ads only the first runs now (one has ended, one starts later): every banner
        // picked, also each time the tab comes back into view, opens that ad's page.
        for (int i = 0; i < 8; i++) {
            // Telling the fragment it is visible again makes it pick a banner anew, so eight
            // rounds check that no pick lands on the ended or the later ad.
            home.setUserVisibleHint(true);
            banner.performClick();
            // getNextStartedActivity consumes the intent, so each round reads only the page its
            // own click started.
            Intent page = shadowOf(main).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(server.baseUrl() + "page/ad-festival", page.getStringExtra("url"));
            assertEquals("足跡音樂節", page.getStringExtra("title"));
            // Only the first round starts the web screen, to check that the title and URL extras
            // reach its toolbar and WebView.
            if (i == 0) {
                Activity web = Host.start(page);
                assertEquals("足跡音樂節", ((TextView) web.findViewById(R.id.toolbar_title)).getText().toString());
                assertEquals(server.baseUrl() + "page/ad-festival",
                        shadowOf((WebView) web.findViewById(R.id.wv_webview)).getLastLoadedUrl());
            }
        }
    }

    @Test
    public void categoryListsVendorsRefreshesAndShowsTheNewsPopup() throws Exception {
        MainActivity main = signInFromStart();
        // Two log entries, each "name;seconds:"; the second carries the larger time, so newest
        // first it must head the popup's log rows.
        AppPrefs.setMissionLog(main, "走進音樂節;1797000000:服務台掃一掃;1797003600:");
        // Set to "true" here; opening the news popup must turn it back to "false".
        AppPrefs.setNotificationReadFlag(main, "true");
        final GridView grid = openCategory(main, R.id.ib3_mission_fragment, "足跡百貨 板橋店");
        assertEquals("百貨商場", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        View xinyi = cell(grid, R.id.tv_name_mission_channel, "足跡百貨 信義店");
        // Gold 1, silver 30 and the address come from the stub's vendor record for this branch.
        assertEquals("1", ((TextView) xinyi.findViewById(R.id.tv_mc_gold_number)).getText().toString());
        assertEquals("30", ((TextView) xinyi.findViewById(R.id.tv_mc_silver_number)).getText().toString());
        assertEquals("台北市信義區松高路11號",
                ((TextView) xinyi.findViewById(R.id.tv_address_mission_channel)).getText().toString());

        // Pull the grid down: the vendors are fetched again and shown again.
        Fragment channels = shown(main, "MissionChannelFragment");
        // Fetched before the pull so the spinner can be watched going off afterwards.
        final SwipeRefreshLayout swipe = channels.getView().findViewById(R.id.swipe_mission_channel);
        pull(channels, R.id.swipe_mission_channel);
        // The first vendorList request came from opening the category; the second is the pull's
        // reload.
        assertTrue(Host.waitFor(() -> server.log("vendorList").size() == 2, 10000));
        // Two cells, because this category holds two vendors in the stub.
        assertTrue(Host.waitFor(() -> !swipe.isRefreshing() && grid.getChildCount() == 2, 10000));
        // The reload asks for the same category, id 3, as the tile opened.
        assertEquals("3", server.log("vendorList").get(1).params.getString("category_id"));
        cell(grid, R.id.tv_name_mission_channel, "足跡百貨 板橋店");

        // The news button: the coin row with the user's points, then the mission log, newest first.
        main.findViewById(R.id.ib_menu_item_more).performClick();
        assertEquals("false", AppPrefs.getNotificationReadFlag(main));
        // The tap records the button's screen position in this static; a positive x shows it was
        // measured before the popup was placed.
        assertTrue(MainActivity.menuButtonLocation.x > 0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView rows = popup.getContentView().findViewById(R.id.lv_popup);
        List<String> texts = new ArrayList<String>();
        // getView with no view to recycle builds every row, including rows that would be off
        // screen.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            texts.add(((TextView) rows.getAdapter().getView(i, null, rows)).getText().toString());
        }
        User user = server.user("100001");
        // Row 0 is popup_coin formatted with the signed-in user's gold and silver points, read
        // back from the stub's user.
        assertEquals(main.getString(R.string.popup_coin, String.valueOf(user.goldpoint), String.valueOf(user.silverpoint)),
                texts.get(0));
        // Rows 1 and 2 are the two log entries in newest-first order.
        assertEquals(texts.subList(1, 3), java.util.Arrays.asList("服務台掃一掃", "走進音樂節"));
    }

    /**
     * Each mission cell shows a type mark and opens a screen chosen by whether the mission is open
     * yet.
     */
    @Test
    public void vendorListsItsMissionsWithMarksAndOpensThem() throws Exception {
        MainActivity main = signInFromStart();
        GridView grid = missions(main, R.id.ib2_mission_fragment, "世貿展覽一館", "新品發表會");
        assertEquals("世貿展覽一館", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());

        // Opened ten minutes ago (a walk-in mission): its type mark, no day count; it opens the mission.
        View walk = cell(grid, R.id.tv_name_channel_list, "逛展覽");
        assertTrue(showsDrawable((ImageView) walk.findViewById(R.id.iv_channel_list_type), R.drawable.v2_icon_walkin_s));
        // INVISIBLE keeps the day count's space in the cell while hiding it.
        assertEquals(View.INVISIBLE, walk.findViewById(R.id.tv_channel_day).getVisibility());
        assertEquals("15", ((TextView) walk.findViewById(R.id.tv_cl_silver_number)).getText().toString());
        walk.findViewById(R.id.iv_channel_list).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // An open mission starts BrandNameActivity, whose extras carry the mission's id, name,
        // vendor, icon URL, silver and open time.
        assertEquals(BrandNameActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2001", open.getStringExtra("mission_id"));
        assertEquals("逛展覽", open.getStringExtra("name"));
        assertEquals("世貿展覽一館", open.getStringExtra("goto"));
        assertEquals(server.baseUrl() + "image/mission-2001.png", open.getStringExtra("icon_url"));
        assertEquals(15, open.getIntExtra("silverpoint", -1));
        // The open time is passed on unchanged from the server's mission record.
        assertEquals(server.mission("2001").getLong("open_time"), open.getLongExtra("open_time", 0));

        // Opens in three days: the countdown mark with its days; it opens the countdown screen.
        View later = cell(grid, R.id.tv_name_channel_list, "新品發表會");
        assertTrue(showsDrawable((ImageView) later.findViewById(R.id.iv_channel_list_type), R.drawable.v2_icon_day_s));
        TextView days = later.findViewById(R.id.tv_channel_day);
        assertEquals(View.VISIBLE, days.getVisibility());
        later.findViewById(R.id.iv_channel_list).performClick();
        Intent countdown = shadowOf(main).getNextStartedActivity();
        assertEquals(BrandNameOpenActivity.class.getName(), countdown.getComponent().getClassName());
        assertEquals("2002", countdown.getStringExtra("mission_id"));
        // The days shown on the cell must equal the opendate extra, which is positive for a
        // mission that opens later.
        assertEquals(Integer.parseInt(days.getText().toString()), countdown.getIntExtra("opendate", -1));
        assertTrue(countdown.getIntExtra("opendate", -1) > 0);
        // runnabledate is 0 because the countdown here is to opening, not to the next daily run.
        assertEquals(0, countdown.getIntExtra("runnabledate", -1));
        assertEquals(2, countdown.getIntExtra("goldpoint", -1));
    }

    /**
     * A daily mission played today counts down to tomorrow, and a token the server no longer knows
     * sends the user back to sign-in.
     */
    @Test
    public void dailyMissionDoneTodayCountsDownAndARefusedTokenSignsOut() throws Exception {
        MainActivity main = signInFromStart();
        // The walk-in mission was finished earlier today (as the beacon service reports it).
        User user = server.user("100001");
        // The same request body a beacon scan would send: token, mission, the stub's authcode for
        // this user, and the beacon's major and minor.
        JSONObject play = new JSONObject().put("user_access_token", user.token()).put("mission_id", "1001")
                .put("authcode", server.authcode("1001", user.id)).put("major", "10001").put("minor", "1");
        // Played straight against the server, so the app learns of it only from the next mission
        // list.
        assertTrue(server.call("missionPlay", play).getBoolean("status"));

        GridView grid = missions(main, R.id.ib1_mission_fragment, "足跡音樂節", "掃描舞台條碼");

        View daily = cell(grid, R.id.tv_name_channel_list, "走進音樂節");
        // Finished today, so it runs again in one day.
        assertEquals("1", ((TextView) daily.findViewById(R.id.tv_channel_day)).getText().toString());
        daily.findViewById(R.id.iv_channel_list).performClick();
        Intent countdown = shadowOf(main).getNextStartedActivity();
        assertEquals(BrandNameOpenActivity.class.getName(), countdown.getComponent().getClassName());
        // For a daily mission the countdown uses runnabledate (1) and leaves opendate at 0;
        // runnable_time lies after the server's clock.
        assertEquals(1, countdown.getIntExtra("runnabledate", -1));
        assertEquals(0, countdown.getIntExtra("opendate", -1));
        assertTrue(countdown.getLongExtra("runnable_time", 0) > server.now());

        View scan = cell(grid, R.id.tv_name_channel_list, "掃描舞台條碼");
        assertTrue(showsDrawable((ImageView) scan.findViewById(R.id.iv_channel_list_type), R.drawable.v2_icon_scan_s));
        scan.findViewById(R.id.iv_channel_list).performClick();
        // A scan mission opens the ordinary mission screen.
        assertEquals(BrandNameActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The server forgets the session: the next mission list is refused and the user signs in again.
        server.reset();
        back(main);
        // Back on the vendor grid, tapping the vendor requests its mission list again with the
        // stale token.
        cell(vendors(main, "足跡音樂節"), R.id.tv_name_mission_channel, "足跡音樂節").findViewById(R.id.iv_mission_channel).performClick();
        Activity login = Host.next(main, 10000);
        assertTrue(login instanceof LoginActivity);
        // The default here is true, so this passes only if the intent sets "auto" to false
        // explicitly.
        assertFalse(login.getIntent().getBooleanExtra("auto", true));
        // The main screen is closed, not left under the sign-in screen.
        assertTrue(main.isFinishing());
        assertEquals("登入已過期，請重新登入", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The info screen shows the vendor's server fields and a map marker, falling back when
     * coordinates are missing.
     */
    @Test
    public void vendorDetailsShowServerFieldsAndAMarker() throws Exception {
        MainActivity main = signInFromStart();
        GridView vendors = openCategory(main, R.id.ib3_mission_fragment, "足跡百貨 信義店");
        cell(vendors, R.id.tv_name_mission_channel, "足跡百貨 信義店").findViewById(R.id.iv_mission_channel_info).performClick();
        Fragment info = shown(main, "MissionInfoFragment");
        // The phone number is the last text to arrive, so the snapshot below holds all fields.
        waitForText(main, "02-8780-0001");
        View view = info.getView();
        String screen = Host.describe(main);
        for (String text : new String[] {"足跡百貨 信義店", "台北市信義區松高路11號", server.baseUrl() + "page/vendor-31",
                "信義商圈的百貨公司，服務台可掃描任務條碼。"}) {
            assertTrue(text, screen.contains(text));
        }
        // This vendor has no service time, so its row is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.ll_service_time_mission_info).getVisibility());
        GoogleMap map = map(info);
        Marker marker = map.getMarkers().get(0);
        assertEquals("足跡百貨 信義店", marker.getTitle());
        assertEquals("台北市信義區松高路11號", marker.getSnippet());
        // Marker position is the vendor's server coordinates; the tolerance is 1e-9 degrees.
        assertEquals(25.0395, marker.getPosition().latitude, 1e-9);
        assertEquals(121.5670, marker.getPosition().longitude, 1e-9);
        assertEquals(15f, map.getCameraZoom(), 0f);
        assertTrue(map.isMyLocationEnabled());

        // A branch without coordinates and without a website: Taipei 101 on the map, no website row.
        back(main);
        // The Banqiao branch has no website and no usable coordinates in the default catalogue.
        cell(vendors(main, "足跡百貨 板橋店"), R.id.tv_name_mission_channel, "足跡百貨 板橋店").findViewById(R.id.iv_mission_channel_info).performClick();
        info = shown(main, "MissionInfoFragment");
        waitForText(main, "02-2960-0002");
        assertEquals(View.GONE, info.getView().findViewById(R.id.ll_office_website_mission_info).getVisibility());
        marker = map(info).getMarkers().get(0);
        // With no coordinates the marker falls back to the Taipei 101 title and its latitude
        // 25.033611.
        assertEquals(main.getString(R.string.taipei_101), marker.getTitle());
        assertEquals(25.033611, marker.getPosition().latitude, 1e-9);
    }

    private static GoogleMap map(Fragment info) throws Exception {
        final SupportMapFragment mapFragment =
                (SupportMapFragment) info.getChildFragmentManager().findFragmentById(R.id.map_mission_info);
        // One-element array, because the callback lambda may only capture an effectively final
        // variable.
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        // The marker is added after the map arrives, so the wait is for both the callback and a
        // first marker.
        assertTrue(Host.waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty(), 10000));
        return map[0];
    }

    /** The days marked signed on the calendar pages the pager holds. */
    private static List<String> signedDays(Fragment monthly) {
        List<String> days = new ArrayList<String>();
        // The pager may hold several month pages at once; only RollcallCalendarView children are
        // searched.
        ViewGroup pager = monthly.getView().findViewById(R.id.vviewPager);
        for (int p = 0; p < pager.getChildCount(); p++) {
            if (pager.getChildAt(p) instanceof RollcallCalendarView) {
                collectSigned((ViewGroup) pager.getChildAt(p), days);
            }
        }
        return days;
    }

    /**
     * Depth-first through the page: every selected leaf is taken as a day cell, so a selected leaf
     * that is not a TextView fails the cast.
     */
    private static void collectSigned(ViewGroup group, List<String> days) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                collectSigned((ViewGroup) child, days);
            } else if (child.isSelected()) {
                days.add(((TextView) child).getText().toString());
            }
        }
    }

    /**
     * Signing in on the calendar credits 5 silver once, marks today, and a swipe up turns the
     * month.
     */
    @Test
    public void signingInTodayCreditsSilverOnceAndMarksToday() throws Exception {
        MainActivity main = signInFromStart();
        shown(main, "MissionFragment5").getView().findViewById(R.id.ib5_mission_fragment).performClick();
        final Fragment monthly = shown(main, "MonthlyFragment");
        // The server's message for tomorrow's reward is the sign that the calendar data has
        // arrived.
        waitForText(main, "明天可領5銀幣喔！");
        LocalDate today = LocalDate.now();
        assertEquals("每日簽到", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("5", ((TextView) monthly.getView().findViewById(R.id.today_silverpoint_monthly)).getText().toString());
        // Nothing is marked before today's sign-in.
        assertTrue(signedDays(monthly).isEmpty());
        final User user = server.user("100001");
        // Silver before signing, to compare after the credit and after the refused second try.
        final int silver = user.silverpoint;

        monthly.getView().findViewById(R.id.sign_monthly).performClick();
        // The app stores the new balance as a string; it must reach the old balance plus 5.
        assertTrue(Host.waitFor(() -> String.valueOf(silver + 5).equals(AppPrefs.getSilverPoint(main)), 10000));
        assertEquals(silver + 5, user.silverpoint);
        // The stub records days as LocalDate strings (yyyy-MM-dd).
        assertTrue(user.rollcallDays.contains(today.toString()));
        assertTrue(Host.describe(ShadowDialog.getLatestDialog()).contains("簽到成功"));
        // Exactly one marked cell, today's day of month, across all pages the pager holds.
        assertEquals(java.util.Collections.singletonList(String.valueOf(today.getDayOfMonth())), signedDays(monthly));

        // A second try the same day is refused by the server, with its message.
        ShadowDialog.getLatestDialog().dismiss();
        // The client sends a second request; refusing it is left to the server.
        monthly.getView().findViewById(R.id.sign_monthly).performClick();
        assertTrue(Host.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.isShowing() && Host.describe(dialog).contains("今天已經簽到過了，明天再來喔！");
        }, 10000));
        assertEquals(silver + 5, user.silverpoint);
        // Both tries reached the server, and the balance above shows only the first was credited.
        assertEquals(2, server.log("rollcallPlay").size());

        // Swiping the calendar up shows the next month.
        ShadowDialog.getLatestDialog().dismiss();
        final TextView month = monthly.getView().findViewById(R.id.tv_current_month);
        // The month title is year, dot, month with no zero padding, so month 3 shows as "3".
        assertEquals(today.getYear() + "." + today.getMonthValue(), month.getText().toString());
        View pager = monthly.getView().findViewById(R.id.vviewPager);
        float x = pager.getWidth() / 2f;
        // An upward fling: down at y 300, moves every 20 px up to y 20 at times (300 - y) / 4,
        // i.e. 5 to 70 ms, then up at 80 ms.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 300, 0));
        for (int y = 280; y >= 20; y -= 20) {
            pager.dispatchTouchEvent(MotionEvent.obtain(0, (300 - y) / 4, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, x, 20, 0));
        final LocalDate next = today.plusMonths(1);
        // Waits while frames run, so the page change animation can finish and update the title.
        assertTrue(Host.waitForFrames(main,
                () -> month.getText().toString().equals(next.getYear() + "." + next.getMonthValue()), 5000));
    }

    /**
     * The older menu, reached from the toolbar menu item, opens vendors, the calendar and bingo.
     */
    @Test
    public void olderMenuOpensVendorsTheCalendarAndBingo() throws Exception {
        MainActivity main = signInFromStart();
        shown(main, "MissionFragment5");
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_mission_menu));
        Fragment menu = shown(main, "MissionFragment");
        // The menu keeps the first category once its answer is in: the server has logged the
        // request before it answers, so the test waits for the menu's loading spinner to go.
        assertTrue(Host.waitFor(() -> server.log("categoryList").size() == 2 && ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof LoadingDialog && d.isShowing()), 10000));

        // Vendors of the first category, fetched by the vendor screen itself; a pull reloads them.
        menu.getView().findViewById(R.id.ib_department).performClick();
        Fragment channels = shown(main, "MissionChannelFragment");
        vendors(main, "足跡音樂節");
        // The vendor screen asked for category 1 on its own.
        assertEquals("1", server.log("vendorList").get(0).params.getString("category_id"));
        pull(channels, R.id.swipe_mission_channel);
        SwipeRefreshLayout swipe = channels.getView().findViewById(R.id.swipe_mission_channel);
        // The pull's reload is the second vendorList request; the spinner must stop afterwards.
        assertTrue(Host.waitFor(() -> server.log("vendorList").size() == 2 && !swipe.isRefreshing(), 10000));
        waitForText(main, "台北市信義區松壽路1號");

        back(main);
        shown(main, "MissionFragment").getView().findViewById(R.id.ib_everyday).performClick();
        shown(main, "MonthlyFragment");
        waitForText(main, "明天可領5銀幣喔！");
        assertEquals(main.getString(R.string.mission_everyday),
                ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());

        back(main);
        shown(main, "MissionFragment").getView().findViewById(R.id.ib_activity).performClick();
        // The bingo screen is checked only for having a background.
        assertNotNull(shown(main, "BingoFragment").getView().getBackground());
    }

    /** No loading dialog of the app is on screen. */
    private static boolean noLoadingDialog() {
        // The shown-dialogs list also keeps dialogs already dismissed, so each one is checked for
        // still showing.
        return ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing());
    }

    @Test
    public void olderMenuVendorsComeOnAPullAfterATimeoutAndItsMenuSurvivesAnAnswerThatIsNotJson() throws Exception {
        MainActivity main = signInFromStart();
        shown(main, "MissionFragment5");
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_mission_menu));
        Fragment menu = shown(main, "MissionFragment");
        // Two categoryList requests must be logged and their loading dialog gone before the menu
        // is used.
        assertTrue(Host.waitFor(() -> server.log("categoryList").size() == 2 && noLoadingDialog(), 10000));

        // The vendor screen's own first load gets no answer in time (the server is busy past the
        // client's 10 s timeout): the grid stays empty; a pull then loads the vendors.
        Fragment channels;
        // Holding the server's lock keeps the stub from answering the vendor screen's first
        // request until the block ends.
        synchronized (server) {
            menu.getView().findViewById(R.id.ib_department).performClick();
            channels = shown(main, "MissionChannelFragment");
            // Up to 20 s, so the client's 10 s timeout has run out and its loading dialog has
            // closed.
            assertTrue(Host.waitFor(() -> noLoadingDialog(), 20000));
        }
        // The timed-out load left no vendor cells.
        assertEquals(0, ((GridView) channels.getView().findViewById(R.id.gv_mission_channel)).getChildCount());
        pull(channels, R.id.swipe_mission_channel);
        vendors(main, "足跡音樂節");

        // A proxy in front of the server answers with its own HTML page: the menu's loading dialog
        // still goes.
        back(main);
        shown(main, "MissionFragment");
        // Stopping the stub frees its port so the proxy can take it, and the app's base URL
        // reaches the proxy unchanged.
        server.stop();
        int port = java.net.URI.create(server.baseUrl()).getPort();
        com.sun.net.httpserver.HttpServer proxy =
                com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", port), 0);
        // Synchronized, because the proxy's handler adds from its own thread while the test reads
        // here.
        final List<String> asked = java.util.Collections.synchronizedList(new ArrayList<String>());
        proxy.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // Status 502 with the exact body length, so the client reads a complete HTML page
            // rather than JSON.
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        proxy.start();
        try {
            // Reopening the menu makes it ask for categories again, now from the proxy.
            assertTrue(shadowOf(main).clickMenuItem(R.id.action_mission_menu));
            shown(main, "MissionFragment");
            // The request reached the proxy, and the menu's loading dialog closed anyway.
            assertTrue(Host.waitFor(() -> asked.contains("/api/categoryList") && noLoadingDialog(), 10000));
        } finally {
            proxy.stop(0);
            // A fresh stub replaces the stopped one, so later uses of the server field meet a
            // running server.
            server = StubServer.start();
        }
    }

    /**
     * With only three categories the fourth tile sends no request, and an empty latitude falls
     * back to Taipei 101.
     */
    @Test
    public void aFourthTileWithoutACategoryDoesNothingAndAVendorWithoutLatitudeIsShownAtTaipei101() throws Exception {
        // The server's catalogue has three categories, and the Banqiao branch's latitude is empty.
        JSONObject catalog = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get(StubServer.DEFAULT_CATALOG)), java.nio.charset.StandardCharsets.UTF_8));
        JSONArray categories = catalog.getJSONArray("categories");
        // Index 4 goes first, so index 3 still names the intended entry when it is removed.
        categories.remove(4);
        categories.remove(3);
        JSONArray vendorList = catalog.getJSONArray("vendors");
        for (int i = 0; i < vendorList.length(); i++) {
            if ("32".equals(vendorList.getJSONObject(i).getString("id"))) {
                // Both coordinates become empty strings for the Banqiao branch, id 32.
                vendorList.getJSONObject(i).put("latitude", "").put("longitude", "");
            }
        }
        java.nio.file.Path file = java.nio.file.Files.createTempFile("catalog", ".json");
        java.nio.file.Files.write(file, catalog.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The stub reads its catalogue path from this property when it is reset.
        System.setProperty("footpoint.catalog", file.toString());
        try {
            server.reset();
        } finally {
            // Cleared and deleted even if the reset fails, so later resets load the default
            // catalogue again.
            System.clearProperty("footpoint.catalog");
            java.nio.file.Files.delete(file);
        }

        MainActivity main = signInFromStart();
        Fragment home = shown(main, "MissionFragment5");
        waitForText(main, "百貨商場");
        home.getView().findViewById(R.id.ib4_mission_fragment).performClick();
        // Lets all queued work run, so any request the tap would send is logged before the check.
        Host.idle();
        // The fourth tile has no category behind it, so no vendor list is asked for.
        assertTrue(server.log("vendorList").isEmpty());
        assertTrue(noLoadingDialog());

        GridView vendors = openCategory(main, R.id.ib3_mission_fragment, "足跡百貨 板橋店");
        cell(vendors, R.id.tv_name_mission_channel, "足跡百貨 板橋店").findViewById(R.id.iv_mission_channel_info).performClick();
        Fragment info = shown(main, "MissionInfoFragment");
        waitForText(main, "02-2960-0002");
        // An empty latitude takes the same Taipei 101 fallback as a missing one.
        Marker marker = map(info).getMarkers().get(0);
        assertEquals(main.getString(R.string.taipei_101), marker.getTitle());
        assertEquals(25.033611, marker.getPosition().latitude, 1e-9);
    }

    /**
     * The main screen is left and destroyed while its first requests are still unanswered; the
     * late answers must not crash it.
     */
    @Test
    public void leavingTheMainScreenBeforeItsTabsAreAnsweredIsNoCrash() throws Exception {
        Activity login = Host.next(Host.launch(), 10000);
        assertTrue(login instanceof LoginActivity);
        // Waits until the sign-in screen has started the main screen, then takes that intent to
        // build the main screen by hand.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent start = shadowOf(login).getNextStartedActivity();
        // The main screen asks for the missions' and the gifts' categories; the user leaves it
        // (back) before the answers come.
        synchronized (server) {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, start).setup();
            Host.idle();
            main.get().onBackPressed();
            assertTrue(main.get().isFinishing());
            // The full pause, stop, destroy sequence, so the answers arrive after onDestroy.
            main.pause().stop().destroy();
        }
        // Once the lock is released the stub answers; each tab asked exactly once.
        await(() -> server.log("categoryList").size() == 1 && server.log("giftCategory").size() == 1);
        // Only lets 1.5 s pass so the late answers reach the destroyed screen; the result is
        // ignored, and any crash there fails the test.
        Host.waitFor(() -> false, 1500);
    }
}
