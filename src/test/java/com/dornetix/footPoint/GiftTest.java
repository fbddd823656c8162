/*
 * Robolectric tests that drive the app's gifts tab from a signed-in start against the stub server,
 * checking both what the screens show and what the server recorded. Each test calls mainScreen
 * first. It signs in, stores the stub server's account record in the user field, sets that
 * record's gold and silver points, and relaunches to the main screen. The helpers then tap the
 * category tabs, gift cells, dialog buttons and form fields, and wait by polling for up to 10
 * seconds. Assertions read the gift grid of the fragment tagged "GiftFragment", the user record,
 * lastGift (the newest entry of user.gifts) and the server's per-request log.
 */
package com.dornetix.footPoint;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.dornetix.footPoint.host.Host;
import com.dornetix.footPoint.stub.StubServer;
import com.dornetix.footPoint.stub.User;
import com.dornetix.footPoint.ui.AddNewAddressActivity;
import com.dornetix.footPoint.ui.CommonGiftActivity;
import com.dornetix.footPoint.ui.CommonGiftChangedActivity;
import com.dornetix.footPoint.ui.DonateGiftActivity;
import com.dornetix.footPoint.ui.DonateGiftChangedActivity;
import com.dornetix.footPoint.ui.LineGiftChangedActivity;
import com.dornetix.footPoint.ui.MainActivity;
import com.dornetix.footPoint.ui.PersonalInformationActivity;
import com.dornetix.footPoint.ui.SendGiftActivity;
import com.dornetix.footPoint.ui.SendGiftAddressActivity;
import com.dornetix.footPoint.ui.SendGiftChangedActivity;
import com.dornetix.footPoint.ui.mission.GiftFragment;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.util.AppUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static com.dornetix.footPoint.ProfileTest.gateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gifts tab: from the app's start, signed in, against the stub server. */
public class GiftTest extends AppSession {

    /**
     * The stub server's live record for account 100001, set by mainScreen. Tests change it
     * directly, for points, phone validation or redeems, so that later server answers reflect the
     * change; lastGift reads it, so mainScreen must have run first.
     */
    private User user;

    /** Signs in, lets the account hold these points on the server, and opens the app again. */
    private MainActivity mainScreen(int gold, int silver) throws Exception {
        // The points are written after sign-in and before the relaunch, so the main screen's first
        // load already reads them (7 gold shows as "7").
        signInFromStart();
        user = server.user("100001");
        user.goldpoint = gold;
        user.silverpoint = silver;
        // Host.next waits up to 10 s for the screen that the fresh launch starts, and the cast
        // requires that screen to be the main screen.
        return (MainActivity) Host.next(Host.launch(), 10000);
    }

    /**
     * Shared 10-second poll used by every wait in this class; callers wrap it in assertTrue so a
     * timeout fails the test.
     */
    private static boolean until(Callable<Boolean> condition) throws Exception {
        return Host.waitFor(condition, 10000);
    }

    /** Taps the gifts tab and waits for its catalogue to show. */
    private Fragment giftTab(final MainActivity main) throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager_main);
        PagerSlidingTabStrip strip = (PagerSlidingTabStrip) main.findViewById(R.id.tabs_main);
        // Picks the tab by its title rather than by position, so reordering the pager's pages does
        // not break the helper.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // The strip's first child holds one tab view per page in adapter order, so adapter
            // index i is also the index of the tab view to click.
            if ("禮物".equals(pager.getAdapter().getPageTitle(i))) {
                ((ViewGroup) strip.getChildAt(0)).getChildAt(i).performClick();
            }
        }
        // Returns only after at least one gift cell has a name, so callers can read the grid at
        // once.
        assertTrue(until(() -> !giftNames(main).isEmpty()));
        return main.getSupportFragmentManager().findFragmentByTag("GiftFragment");
    }

    /** The gift cells the grid shows. */
    private static List<View> cells(MainActivity main) {
        // The list comes back empty, not as an exception, while the fragment or its view does not
        // exist yet, so polling conditions can call this before the tab loads.
        List<View> cells = new ArrayList<View>();
        Fragment gifts = main.getSupportFragmentManager().findFragmentByTag("GiftFragment");
        if (gifts != null && gifts.getView() != null) {
            ViewGroup grid = gifts.getView().findViewById(R.id.gv_redeem_gift);
            // Only the grid's current child views are collected, which are the cells the GridView
            // has laid out.
            for (int i = 0; i < grid.getChildCount(); i++) {
                cells.add(grid.getChildAt(i));
            }
        }
        return cells;
    }

    /**
     * Gift names in grid order; cell 0 is the first gift of the current category.
     */
    private static List<String> giftNames(MainActivity main) {
        List<String> names = new ArrayList<String>();
        for (View cell : cells(main)) {
            names.add(text(cell, R.id.tv_gift_name));
        }
        return names;
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private static String text(Activity in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /** Taps a category tab of the gifts tab and waits for its gifts. */
    private static void category(final MainActivity main, Fragment gifts, int tab, String... names) throws Exception {
        // The tab index counts from 0, so index 1 is the second category.
        TabHost tabs = gifts.getView().findViewById(R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(tab).performClick();
        final List<String> expected = Arrays.asList(names);
        // Compares the whole ordered list, so the wait lasts until the previous category's cells
        // are fully replaced; for example, the names "足跡保溫瓶","足跡帆布袋" must appear in exactly that
        // order.
        assertTrue(until(() -> giftNames(main).equals(expected)));
    }

    /** Taps a gift's picture and waits for its details from the server. */
    private CommonGiftActivity openGift(MainActivity main, String name) throws Exception {
        // Clicks the picture of each cell whose name matches, because the picture view is the one
        // that opens the gift.
        for (View cell : cells(main)) {
            if (text(cell, R.id.tv_gift_name).equals(name)) {
                cell.findViewById(R.id.iv_gift_img).performClick();
            }
        }
        // The gift screen comes up before its details arrive, so the name field is polled until
        // the server's answer fills it.
        final CommonGiftActivity gift = (CommonGiftActivity) Host.next(main, 10000);
        assertTrue(until(() -> text(gift, R.id.gift_name_common_gift).length() > 0));
        return gift;
    }

    /** The dialog on top, and a tap on its button. */
    private static Dialog dialog() {
        // Also asserts that the newest dialog is still showing, so callers do not press a dialog
        // that has already closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Works only on support-library AlertDialogs; Host.idle runs the work the button posts, such
     * as the network call or the next dialog.
     */
    private static void press(Dialog dialog, int which) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        Host.idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * The most recent gift record on the server; it throws if nothing was redeemed, so call it
     * only after a redemption.
     */
    private User.GiftRecord lastGift() {
        return user.gifts.get(user.gifts.size() - 1);
    }

    @Test
    public void giftsTabListsTheCatalogueByCategoryWithThePoints() throws Exception {
        // 7 gold and 30 silver; the header fields must echo exactly these numbers.
        MainActivity main = mainScreen(7, 30);
        Fragment gifts = giftTab(main);

        TabHost tabs = gifts.getView().findViewById(R.id.tabhost);
        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertEquals("7", text(gifts.getView(), R.id.tv_gold_gift));
        assertEquals("30", text(gifts.getView(), R.id.tv_silver_gift));
        // The first category lists two gifts in this order: cell 1 costs 1 gold and cell 0 costs
        // 50 silver.
        assertEquals(Arrays.asList("音樂節紀念桌布", "超商咖啡兌換券"), giftNames(main));
        assertEquals("1", text(cells(main).get(1), R.id.tv_gift_gold_number));
        assertEquals("50", text(cells(main).get(0), R.id.tv_gift_silver_number));

        category(main, gifts, 1, "足跡保溫瓶", "足跡帆布袋");
        // The second tab (index 1) maps to category_id "2" in the latest giftList request.
        assertEquals("2", server.log("giftList").get(server.log("giftList").size() - 1).params.getString("category_id"));
    }

    @Test
    public void redeemingTakesThePointsAndShowsTheSerialAndPassword() throws Exception {
        // Three gold and a validated phone are enough to redeem the 1-gold coffee voucher; the
        // validation is set after launch because the server checks it at redeem time.
        MainActivity main = mainScreen(3, 0);
        user.cellphoneValided = true;
        giftTab(main);
        final CommonGiftActivity gift = openGift(main, "超商咖啡兌換券");
        assertEquals("中杯美式咖啡一杯", text(gift, R.id.gift_detail_common_gift));
        assertEquals("1", text(gift, R.id.goldpoint_common_gift));
        assertTrue(text(gift, R.id.gift_time_common_gift).contains(" ~ "));

        // The redeem button first shows a confirmation naming the gift, and only the positive
        // button sends the request.
        gift.findViewById(R.id.change_common_gift).performClick();
        assertTrue(Host.describe(dialog()).contains("超商咖啡兌換券"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Activity result = Host.next(gift, 10000);

        assertTrue(result instanceof LineGiftChangedActivity);
        // 3 − 1 = 2 gold remain on the server.
        assertEquals(2, user.goldpoint);
        // For this gift type, serial 0 is shown as the serial and serial 1 as the password.
        List<String> serials = lastGift().serials;
        assertEquals(serials.get(0), text(result, R.id.gift_serial_common_gift_change));
        assertEquals(serials.get(1), text(result, R.id.gift_password_common_gift_change));
        assertEquals(AppUtils.formatDate(lastGift().expireTime), text(result, R.id.gift_time_common_gift_change));
        // The copy button puts the password on the clipboard and also toasts it.
        result.findViewById(R.id.gift_copy_password_common_gift_change).performClick();
        ClipboardManager clipboard = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(serials.get(1), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(serials.get(1), ShadowToast.getTextOfLatestToast());
        final Activity screen = result;
        // The locally saved gold point count catches up to the server's value, "2", after the
        // result screen opens.
        assertTrue(until(() -> "2".equals(AppPrefs.getGoldPoint(screen))));

        // Going back from the result screen also finishes the gift screen, so the user returns to
        // the list.
        Host.back(result, gift);
        assertTrue(gift.isFinishing());
    }

    @Test
    public void eachGiftTypeOpensItsScreenAndASerialGiftItsResult() throws Exception {
        MainActivity main = mainScreen(10, 100);
        // Records g1 (the wallpaper's gift id, as the picture test passes it) in the account's
        // redeems before the tab loads.
        user.redeems.add("g1");
        Fragment gifts = giftTab(main);
        CommonGiftActivity gift = openGift(main, "音樂節紀念桌布");
        gift.findViewById(R.id.change_common_gift).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Activity result = Host.next(gift, 10000);
        assertTrue(result instanceof CommonGiftChangedActivity);
        assertEquals(lastGift().serials.get(0), text(result, R.id.gift_serial_common_gift_change));
        assertEquals(1, lastGift().serials.size());
        // The wallpaper costs 50 silver: 100 − 50 = 50 remain, and it yields exactly one serial.
        assertEquals(50, user.silverpoint);

        // Each row pairs a gift name with the screen its redeem button must start; the first two
        // are in category tab 1 and the donation in tab 2.
        String[][] routes = {{"足跡保溫瓶", SendGiftAddressActivity.class.getName()},
                {"足跡帆布袋", SendGiftActivity.class.getName()}, {"捐一份營養午餐", DonateGiftActivity.class.getName()}};
        category(main, gifts, 1, "足跡保溫瓶", "足跡帆布袋");
        for (String[] route : routes) {
            if (route[0].equals("捐一份營養午餐")) {
                category(main, gifts, 2, "捐一份營養午餐");
            }
            gift = openGift(main, route[0]);
            gift.findViewById(R.id.change_common_gift).performClick();
            // Reads the started intent from the shadow instead of following the screen, so the
            // gift screen stays in front for the next row.
            assertEquals(route[1], shadowOf(gift).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aGiftIsRefusedWithoutThePointsOrABoundPhoneOrItsMission() throws Exception {
        MainActivity main = mainScreen(0, 0);
        giftTab(main);
        CommonGiftActivity gift = openGift(main, "音樂節紀念桌布");
        // With 0 points the wallpaper's redeem button is not even shown.
        assertEquals(View.INVISIBLE, gift.findViewById(R.id.change_common_gift).getVisibility());

        user.cellphoneValided = true;
        gift = openGift(main, "超商咖啡兌換券");
        gift.findViewById(R.id.change_common_gift).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        final CommonGiftActivity poor = gift;
        // With 0 gold the server refuses the 1-gold coffee, and its message appears in a new
        // dialog.
        assertTrue(until(() -> Host.describe(ShadowDialog.getLatestDialog()).contains("點數不足，無法兌換")));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // Dismissing the refusal opens no screen.
        assertNull(shadowOf(poor).getNextStartedActivity());

        user.goldpoint = 5;
        // Now the points suffice but the phone is not bound, so the refusal is the binding message
        // instead.
        user.cellphoneValided = false;
        gift.findViewById(R.id.change_common_gift).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(until(() -> Host.describe(ShadowDialog.getLatestDialog()).contains(StubServer.BIND_CELLPHONE)));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // Here the negative button leads to the personal-information screen, where the phone can
        // be bound.
        assertEquals(PersonalInformationActivity.class.getName(),
                shadowOf(gift).getNextStartedActivity().getComponent().getClassName());
        // A refused redemption leaves the points and the gift list untouched.
        assertEquals(5, user.goldpoint);
        assertTrue(user.gifts.isEmpty());
    }

    @Test
    public void shippingToASavedAddressAddedOnTheWay() throws Exception {
        // The bottle takes all 5 gold (5 → 0 at the end) and leads to the saved-address list.
        MainActivity main = mainScreen(5, 0);
        category(main, giftTab(main), 1, "足跡保溫瓶", "足跡帆布袋");
        CommonGiftActivity gift = openGift(main, "足跡保溫瓶");
        gift.findViewById(R.id.change_common_gift).performClick();
        final SendGiftAddressActivity addresses = (SendGiftAddressActivity) Host.next(gift, 10000);

        addresses.findViewById(R.id.rl_add_send_gift_address).performClick();
        final Activity add = Host.next(addresses, 10000);
        assertTrue(add instanceof AddNewAddressActivity);
        type(add, R.id.et_receiver_add_new_address, "王小明");
        type(add, R.id.et_phone_number_add_new_address, "0912345678");
        type(add, R.id.et_zip_code_add_new_address, "110");
        type(add, R.id.et_address_add_new_address, "台北市信義區松高路1號");
        add.findViewById(R.id.iv_add_new_address).performClick();
        // Saving finishes the add screen without starting another, and the server stores the
        // address at index 0.
        assertTrue(until(() -> add.isFinishing()));
        assertNull(shadowOf(add).getNextStartedActivity());
        assertEquals("王小明", user.addresses.get(0).name);

        Host.back(add, addresses);
        final ListView list = (ListView) addresses.findViewById(R.id.lv_send_gift_address);
        // On return the list reloads from the server and must hold the one new address.
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        addresses.findViewById(R.id.btnShow).performClick();
        assertTrue(Host.describe(dialog()).contains("台北市信義區松高路1號"));
        // The confirmation quotes the chosen address, and its positive button redeems.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Activity result = Host.next(addresses, 10000);

        assertTrue(result instanceof SendGiftChangedActivity);
        assertEquals("王小明", text(result, R.id.gift_receive_common_gift_change));
        assertEquals("0912345678", text(result, R.id.gift_phone_common_gift_change));
        assertEquals(lastGift().serials.get(0), text(result, R.id.gift_number_common_gift_change));
        assertEquals("台北市信義區松高路1號", lastGift().noteAddress);
        // After redeeming, both back steps close screens: the result screen returns to and
        // finishes the address list, which returns to and finishes the gift screen.
        assertEquals(0, user.goldpoint);
        Host.back(result, addresses);
        assertTrue(addresses.isFinishing());
        Host.back(addresses, gift);
        assertTrue(gift.isFinishing());
    }

    @Test
    public void shippingToATypedAddress() throws Exception {
        // The bag drops gold from 3 to 0 and opens the typed-address form.
        MainActivity main = mainScreen(3, 0);
        category(main, giftTab(main), 1, "足跡保溫瓶", "足跡帆布袋");
        CommonGiftActivity gift = openGift(main, "足跡帆布袋");
        gift.findViewById(R.id.change_common_gift).performClick();
        Activity form = Host.next(gift, 10000);
        assertTrue(form instanceof SendGiftActivity);

        type(form, R.id.edit_input_name_send_gift, "陳大文");
        type(form, R.id.edit_input_phone_send_gift, "0987654321");
        // Only name and phone are filled in, so the form's check stops before the confirmation
        // dialog.
        form.findViewById(R.id.confirm_send_gift).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        type(form, R.id.edit_input_address_send_gift, "高雄市前鎮區中華五路789號");
        form.findViewById(R.id.confirm_send_gift).performClick();
        // Once the address is filled in, the confirmation quotes the receiver.
        assertTrue(Host.describe(dialog()).contains("陳大文"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Activity result = Host.next(form, 10000);

        assertTrue(result instanceof SendGiftChangedActivity);
        assertEquals("高雄市前鎮區中華五路789號", text(result, R.id.gift_address_common_gift_change));
        assertEquals("足跡帆布袋", text(result, R.id.gift_name_common_gift_change));
        assertEquals("陳大文", lastGift().noteName);
        assertEquals(0, user.goldpoint);
        Host.back(result, form);
        assertTrue(form.isFinishing());
    }

    @Test
    public void donatingInAChosenName() throws Exception {
        // 0 gold and 120 silver: one donation takes 100 silver, leaving 20, and adds 100 to
        // donatedSilverpoint.
        MainActivity main = mainScreen(0, 120);
        category(main, giftTab(main), 2, "捐一份營養午餐");
        CommonGiftActivity gift = openGift(main, "捐一份營養午餐");
        gift.findViewById(R.id.change_common_gift).performClick();
        Activity donate = Host.next(gift, 10000);

        type(donate, R.id.edit_input_name_donate_gift, "林家小朋友");
        donate.findViewById(R.id.confirm_donate_gift).performClick();
        assertTrue(Host.describe(dialog()).contains("將以「林家小朋友」名義捐助捐一份營養午餐"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Activity result = Host.next(donate, 10000);

        assertTrue(result instanceof DonateGiftChangedActivity);
        // The result screen shows the donor's name in its time field.
        assertEquals("林家小朋友", text(result, R.id.gift_time_common_gift_change));
        assertEquals(lastGift().serials.get(0), text(result, R.id.gift_serial_common_gift_change));
        assertEquals("林家小朋友", lastGift().noteName);
        assertEquals(1, server.log("donateGift").size());
        assertEquals(20, user.silverpoint);
        assertEquals(100, user.donatedSilverpoint);
        Host.back(result, donate);
        assertTrue(donate.isFinishing());
    }

    @Test
    public void withNoNetworkAtTheStartTheGiftsTabStaysEmptyAndTheUserStaysSignedIn() throws Exception {
        // The login screen must have started the main screen before the server is stopped, so only
        // the tabs' first requests meet a dead server.
        Activity login = Host.next(Host.launch(), 10000);
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        server.stop();
        try {
            // A 5-second wait for the main screen, since sign-in already completed before the
            // server stopped.
            MainActivity main = (MainActivity) Host.next(login, 5000);
            // every tab's first request fails (connection refused, after the client's retries)
            assertTrue(Host.waitFor(() -> ShadowDialog.getShownDialogs().stream()
                    .noneMatch(d -> d instanceof LoadingDialog && d.isShowing()), 20000));
            // A condition that is never true, so this always lets the app run for the full 3 s
            // before the checks.
            Host.waitFor(() -> false, 3000);
            // The gifts fragment is never created, and the user is neither signed out nor sent to
            // another screen.
            assertNull(main.getSupportFragmentManager().findFragmentByTag("GiftFragment"));
            assertFalse(main.isFinishing());
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            // Restarts so the server field again holds a running stub.
            server = StubServer.start();
        }
    }

    @Test
    public void aListAnsweredAfterTheNextTabIsPickedKeepsToItsOwnTab() throws Exception {
        MainActivity main = mainScreen(7, 30);
        Fragment gifts = giftTab(main);
        TabHost tabs = gifts.getView().findViewById(R.id.tabhost);
        // Baseline count, so the loop below can see the second tab's request arrive.
        int asked = server.log("giftList").size();
        // The user picks the second tab, and its list is on the way when the third tab is picked.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        // Real-time busy wait, up to 10 s, for that request to reach the server, then 500 ms more
        // so its answer is in flight.
        long end = System.currentTimeMillis() + 10000;
        while (server.log("giftList").size() == asked && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(500);
        // The third tab is picked and checked while the test holds the server object's monitor.
        synchronized (server) {
            tabs.getTabWidget().getChildTabViewAt(2).performClick();
            // GiftFragment's static arrays show that a list answer has been parsed.
            assertTrue(until(() -> GiftFragment.donateGifts.length() > 0 || GiftFragment.lineGifts.length() > 0));
            // the third tab's grid has nothing yet: the second tab's gifts are not shown under it
            assertEquals(0, ((android.widget.GridView) gifts.getView().findViewById(R.id.gv_redeem_gift)).getAdapter().getCount());
            // The parsed donation array holds 2 entries at this point, while the grid still shows
            // 0 cells.
            assertEquals(2, GiftFragment.donateGifts.length());
        }
        // Afterwards the third tab settles on its own single gift, and the second tab can still be
        // selected normally.
        assertTrue(until(() -> giftNames(main).equals(Arrays.asList("捐一份營養午餐"))));
        category(main, gifts, 1, "足跡保溫瓶", "足跡帆布袋");
    }

    /**
     * The screens set the picture as the view background, so a picture counts as shown only if
     * that background is a BitmapDrawable with a bitmap.
     */
    private static boolean showsPicture(View image) {
        Drawable background = image.getBackground();
        return background instanceof BitmapDrawable && ((BitmapDrawable) background).getBitmap() != null;
    }

    @Test
    public void giftScreensAreUpBeforeTheirPictureArrives() throws Exception {
        mainScreen(5, 5);
        final byte[] png;
        // One real PNG from the stub server is served as every gift picture.
        try (InputStream in = new URL(server.baseUrl() + "image/gift-g1-content.png").openStream()) {
            png = in.readAllBytes();
        }
        // a picture host that answers once the screen is up, or after 10 seconds
        final Map<String, CountDownLatch> screenUp = new ConcurrentHashMap<String, CountDownLatch>();
        final Map<String, Boolean> answeredAfterScreenUp = new ConcurrentHashMap<String, Boolean>();
        HttpServer pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pictures.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                // Records true when the latch opened within 10 s, or false after the timeout; on
                // interrupt nothing is recorded and the picture is still sent.
                answeredAfterScreenUp.put(path, screenUp.get(path).await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        // Each request gets its own thread, so one request blocked on its latch does not stall the
        // others.
        pictures.setExecutor(Executors.newCachedThreadPool());
        pictures.start();
        String host = "http://127.0.0.1:" + pictures.getAddress().getPort() + "/";
        try {
            // Each row holds the screen class, the extra key that carries the picture URL
            // (icon_url for the gift screen, content_url for the result screens) and the image
            // view to check.
            Object[][] screens = {{CommonGiftActivity.class, "icon_url", R.id.gift_image_common_gift},
                    {CommonGiftChangedActivity.class, "content_url", R.id.gift_image_common_gift_change},
                    {LineGiftChangedActivity.class, "content_url", R.id.gift_image_common_gift_change},
                    {DonateGiftChangedActivity.class, "content_url", R.id.gift_image_common_gift_change},
                    {SendGiftChangedActivity.class, "content_url", R.id.gift_image_common_gift_change}};
            for (Object[] screen : screens) {
                // For example "/CommonGiftActivity.png"; substring(1) drops the slash because host
                // already ends with one.
                String path = "/" + ((Class<?>) screen[0]).getSimpleName() + ".png";
                screenUp.put(path, new CountDownLatch(1));
                Activity shown = Host.start(new Intent(app, (Class<?>) screen[0]).putExtra("gift_id", "g1")
                        .putExtra("name", "音樂節紀念桌布").putExtra((String) screen[1], host + path.substring(1))
                        .putExtra("arrSerial", new String[] {"FP-0001"}));
                // The latch opens only after Host.start returns, so a recorded true proves the
                // picture request was still open when the screen came up; a screen that waited for
                // its picture before starting would leave the handler to time out and record
                // false.
                screenUp.get(path).countDown();
                final View image = shown.findViewById((Integer) screen[2]);
                assertTrue(until(() -> showsPicture(image)));
                // The path is the message, so a failure names the screen.
                assertEquals(path, Boolean.TRUE, answeredAfterScreenUp.get(path));
            }
        } finally {
            pictures.stop(0);
        }
    }

    @Test
    public void aDonationOrAShipmentWithoutASerialStillShowsItsResult() throws Exception {
        // Only the signed-in session is needed; both result screens are started directly with an
        // empty serial array.
        mainScreen(0, 0);
        Activity donated = Host.start(new Intent(app, DonateGiftChangedActivity.class).putExtra("name", "捐一份營養午餐")
                .putExtra("donate", "林家小朋友").putExtra("arrSerial", new String[0]));
        assertEquals("捐一份營養午餐", text(donated, R.id.gift_name_common_gift_change));
        assertEquals("林家小朋友", text(donated, R.id.gift_time_common_gift_change));

        Activity shipped = Host.start(new Intent(app, SendGiftChangedActivity.class).putExtra("name", "足跡帆布袋")
                .putExtra("receive", "陳大文").putExtra("arrSerial", new String[0]));
        assertEquals("陳大文", text(shipped, R.id.gift_receive_common_gift_change));
        // With no serial, the shipment screen shows the send_gift_number string instead.
        assertEquals(shipped.getString(R.string.send_gift_number), text(shipped, R.id.gift_number_common_gift_change));
    }

    @Test
    public void redeemingWithoutANetworkHidesTheLoaderAndKeepsTheScreen() throws Exception {
        MainActivity main = mainScreen(5, 0);
        user.cellphoneValided = true;
        Fragment gifts = giftTab(main);
        // Both the coffee screen and the bag's form are open before the server stops, so each
        // tries its request against a dead server.
        CommonGiftActivity coffee = openGift(main, "超商咖啡兌換券");
        category(main, gifts, 1, "足跡保溫瓶", "足跡帆布袋");
        CommonGiftActivity bag = openGift(main, "足跡帆布袋");
        bag.findViewById(R.id.change_common_gift).performClick();
        Activity form = Host.next(bag, 10000);
        server.stop();

        coffee.findViewById(R.id.change_common_gift).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        final Dialog redeeming = ShadowDialog.getLatestDialog();
        assertTrue(redeeming instanceof LoadingDialog);
        // The loader shown by the redeem request must close by itself, and the screen stays
        // without starting another.
        assertTrue(until(() -> !redeeming.isShowing()));
        assertNull(shadowOf(coffee).getNextStartedActivity());
        assertFalse(coffee.isFinishing());

        type(form, R.id.edit_input_name_send_gift, "陳大文");
        type(form, R.id.edit_input_phone_send_gift, "0987654321");
        type(form, R.id.edit_input_address_send_gift, "高雄市前鎮區中華五路789號");
        form.findViewById(R.id.confirm_send_gift).performClick();
        // The same holds for the shipment form's send request.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        final Dialog sending = ShadowDialog.getLatestDialog();
        assertTrue(sending instanceof LoadingDialog);
        assertTrue(until(() -> !sending.isShowing()));
        assertNull(shadowOf(form).getNextStartedActivity());
        assertFalse(form.isFinishing());
    }

    /** Text is measured as on a device (native graphics), so long lines wrap. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theAddressListShowsLongAddressesWholeAndAnErrorPageDoesNotBlockIt() throws Exception {
        // Three saved addresses, "100001-1" to "100001-3", each with an address long enough to
        // wrap over several lines.
        MainActivity main = mainScreen(5, 0);
        for (int i = 1; i <= 3; i++) {
            User.Address address = new User.Address("100001-" + i);
            address.name = "王小明" + i;
            address.cellphone = "091234567" + i;
            address.address = "新北市板橋區文化路一段188巷44號12樓之" + i + "，足跡大樓管理室代收，請於平日上午九點至下午六點之間送達";
            user.addresses.add(address);
        }
        category(main, giftTab(main), 1, "足跡保溫瓶", "足跡帆布袋");
        CommonGiftActivity gift = openGift(main, "足跡保溫瓶");
        gift.findViewById(R.id.change_common_gift).performClick();
        SendGiftAddressActivity addresses = (SendGiftAddressActivity) Host.next(gift, 10000);
        final ListView list = (ListView) addresses.findViewById(R.id.lv_send_gift_address);
        // All three rows are laid out and the third one's bottom is within the list's height, so
        // the wrapped rows fit on screen.
        assertTrue(until(() -> list.getAdapter() != null && list.getChildCount() == 3
                && list.getChildAt(2).getBottom() <= list.getHeight()));
        // The third address appears whole in the screen's text.
        assertTrue(Host.describe(addresses).contains(user.addresses.get(2).address));

        // the server is down behind a gateway that answers with its error page
        HttpServer down = gateway(server, 502, "<html><body><h1>502 Bad Gateway</h1></body></html>");
        try {
            // Returning to the address list triggers a reload, which shows a loader that must
            // close after the error page while the list stays open.
            Host.returnTo(addresses, null);
            final Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading instanceof LoadingDialog);
            assertTrue(until(() -> !loading.isShowing()));
            assertFalse(addresses.isFinishing());
        } finally {
            down.stop(0);
        }
    }
}
