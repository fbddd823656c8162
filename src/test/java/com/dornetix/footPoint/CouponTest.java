/*
 * Exercises the coupons tab of the main screen and the screens it leads to, against the stub
 * server's fixed coupon data. couponTab finds the tab by its title and returns the area list; rows
 * are read by building them from the list's adapter, and dragUp sends a finger drag that should
 * load the next page. lastListRequest reads the body of the newest logged couponList request, so
 * tests check paging, area and keyword by what was sent, not only by what is shown. Answers arrive
 * asynchronously, so every check after a tap waits through await or Host.next with a timeout.
 */
package com.dornetix.footPoint;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dornetix.footPoint.host.Host;
import com.dornetix.footPoint.stub.StubServer;
import com.dornetix.footPoint.stub.User;
import com.dornetix.footPoint.ui.CouponNameActivity;
import com.dornetix.footPoint.ui.MainActivity;
import com.dornetix.footPoint.ui.MoreShopDetailActivity;
import com.dornetix.footPoint.ui.OpenAuthenticationActivity;
import com.dornetix.footPoint.ui.SearchCouponActivity;
import com.dornetix.footPoint.util.AppPrefs;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The coupons tab, coupon details, shop details, search and activation codes, against the stub server. */
public class CouponTest extends AppSession {

    /** What the window manager does for the screen in front: shows its window and gives it the input focus. */
    private static void front(Activity screen) {
        // Marking the window visible and then focused, in that order, is what lets focus-dependent
        // views such as the auto-complete popup behave as on a device.
        screen.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        screen.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        // idle runs whatever the visibility and focus changes posted.
        Host.idle();
    }

    private static String text(Activity screen, int id) {
        // Reads a text view on a screen.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        // Same read inside a single row view.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, so any position can be read,
        // laid out or not, with no recycled view mixed in.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the coupons tab of the main screen and returns its area list. */
    private static ListView couponTab(MainActivity main) {
        // Entry 2 of the tab titles is the coupons tab; the tab is found by matching that text,
        // not by its position among the tab views.
        String title = main.getResources().getStringArray(R.array.title_item_list)[2];
        // Child 0 of the tab layout holds the individual tab views.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs_main)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (title.equals(((TextView) tabs.getChildAt(i)).getText().toString())) {
                tabs.getChildAt(i).performClick();
                Host.idle();
                return (ListView) main.findViewById(R.id.listview_area_fragment_coupon);
            }
        }
        // Fails the test when no tab carries the coupons title.
        throw new AssertionError("no coupons tab");
    }

    /**
     * Picks an area from the drop-down. setSelection(int, boolean) selects as the pick does on a
     * device; Robolectric's setSelection(int) would call the listener a second time at once.
     */
    private static void pickArea(MainActivity main, int position) {
        ((Spinner) main.findViewById(R.id.spinner_fragment_coupon)).setSelection(position, false);
    }

    /**
     * Waits on the adapter's count rather than on laid-out children.
     */
    private static void awaitRows(final ListView list, final int count) throws Exception {
        await(() -> list.getAdapter().getCount() == count);
    }

    /** A finger drags the list up and lets go. */
    private static void dragUp(ListView list) {
        // All events share one down time t, as one gesture.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        // With a list 1000 px tall: down at y=800, ten moves of 20 px every 30 ms, and the finger
        // lifts at y=600 after 330 ms.
        float y = list.getHeight() * 0.8f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, y - i * 20, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x, y - 200, 0));
    }

    /** The body of the last couponList request. */
    private JSONObject lastListRequest() {
        List<StubServer.LogEntry> log = server.log("couponList");
        // Newest entry; throws if no couponList request has been logged yet.
        return log.get(log.size() - 1).params;
    }

    /** Taps a row of the list and returns the coupon screen it opens, once its details are in. */
    private static Activity openCoupon(MainActivity main, ListView list, int position, final String name) throws Exception {
        // The freshly built row is passed as the clicked view, with its position as the id.
        list.performItemClick(row(list, position), position, position);
        final Activity coupon = Host.next(main, 5000);
        assertTrue(coupon instanceof CouponNameActivity);
        // The details load after the screen opens; the toolbar title matching the name shows they
        // have arrived.
        await(() -> name.equals(text(coupon, R.id.toolbar_title)));
        return coupon;
    }

    /** Taps the use button and types the password into the dialog, then its "OK". */
    private static void enterPassword(Activity coupon, String password) {
        coupon.findViewById(R.id.iv_use_coupon_name).performClick();
        // The latest dialog is the password dialog opened by the use button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_input)).setText(password);
        // This dialog's confirm action sits on its negative button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /** The map of the shop screen, once its marker is placed. */
    private static GoogleMap map(Activity shop) throws Exception {
        // A one-element array lets the callback lambda hand the map back.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) shop).getSupportFragmentManager()
                .findFragmentById(R.id.map_shop_detail)).getMapAsync(m -> map[0] = m);
        // The map arrives through a callback; waiting for exactly one marker also checks that the
        // shop screen placed it.
        await(() -> map[0] != null && map[0].getMarkers().size() == 1);
        return map[0];
    }

    private static void awaitToast(final String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void couponsTabListsTheAreaAndTheFootpointListAndLoadsTheNextPage() throws Exception {
        MainActivity main = signInFromStart();
        // The user gets one collected coupon before the tab opens; the footpoint list shows it at
        // the end.
        server.user("100001").coupons.add("2");
        final ListView area = couponTab(main);
        awaitRows(area, 2);
        assertEquals("音樂節飲料買一送一", text(row(area, 0), R.id.tv_title_coupon_area_list));
        assertEquals("足跡音樂節", text(row(area, 0), R.id.tv_name_coupon_area_list));
        assertEquals("百貨美食街九折", text(row(area, 1), R.id.tv_title_coupon_area_list));
        // The first page asks for the area in category "1".
        assertEquals("1", lastListRequest().getString("category_id"));

        dragUp(area);
        // Dragging appends page 2's single coupon after the first two rows.
        awaitRows(area, 3);
        assertEquals("世貿展覽門票八折", text(row(area, 2), R.id.tv_title_coupon_area_list));
        assertEquals(2, lastListRequest().getInt("page"));

        pickArea(main, 1);
        await(() -> area.getAdapter().getCount() == 1
                && "板橋店停車折抵".equals(text(row(area, 0), R.id.tv_title_coupon_area_list)));
        // Picking area 1 replaces the rows and asks for category "2".
        assertEquals("2", lastListRequest().getString("category_id"));

        // This tap switches from the area list to the footpoint list, hiding the area list.
        main.findViewById(R.id.rl_fragment_coupon).performClick();
        ListView footpoint = (ListView) main.findViewById(R.id.listview_footpoint_fragment_coupon);
        awaitRows(footpoint, 1);
        assertEquals(View.VISIBLE, footpoint.getVisibility());
        assertTrue(area.getVisibility() != View.VISIBLE);
        View coupon = row(footpoint, 0);
        assertEquals("足跡百貨 信義店", text(coupon, R.id.nameTV));
        assertEquals("百貨美食街九折", text(coupon, R.id.areaTV));
        // The end date shows after a fixed label in yyyy-MM-dd form.
        assertTrue(text(coupon, R.id.tv_end_time_coupon_footpoint_list).matches("使用期限：\\d{4}-\\d{2}-\\d{2}"));
    }

    @Test
    public void pagingFollowsTheListInViewAndSwitchingListsStartsAtPageOne() throws Exception {
        MainActivity main = signInFromStart();
        // Three collected coupons: the first page shows two, the drag brings the third.
        server.user("100001").coupons.addAll(Arrays.asList("1", "2", "4"));
        ListView area = couponTab(main);
        awaitRows(area, 2);
        dragUp(area);
        awaitRows(area, 3);

        main.findViewById(R.id.rl_fragment_coupon).performClick();
        ListView footpoint = (ListView) main.findViewById(R.id.listview_footpoint_fragment_coupon);
        awaitRows(footpoint, 2);
        // Switching lists sends category "0" and restarts at page 1, although the area list had
        // reached page 2.
        assertEquals("0", lastListRequest().getString("category_id"));
        assertEquals(1, lastListRequest().getInt("page"));
        dragUp(footpoint);
        awaitRows(footpoint, 3);
        assertEquals(2, lastListRequest().getInt("page"));
        assertEquals("世貿展覽門票八折", text(row(footpoint, 2), R.id.areaTV));
    }

    @Test
    public void theTabOpensOnTheAreaOfTheStoredAddress() throws Exception {
        // the address an earlier sign-in stored from the device's location
        AppPrefs.setLocation(Host.prepare(), "No. 99, Section 3, Taiwan Blvd, Xitun District, Taichung City, Taiwan 407001");
        MainActivity main = signInFromStart();
        ListView area = couponTab(main);
        awaitRows(area, 1);
        assertEquals("板橋店停車折抵", text(row(area, 0), R.id.tv_title_coupon_area_list));
        // The spinner opens on position 1, and the very first couponList request already asks for
        // category "2".
        assertEquals(1, ((Spinner) main.findViewById(R.id.spinner_fragment_coupon)).getSelectedItemPosition());
        assertEquals("2", server.log("couponList").get(0).params.getString("category_id"));
    }

    @Test
    public void couponOpensWithDetailsAndOnlyTheRightPasswordRedeemsIt() throws Exception {
        MainActivity main = signInFromStart();
        final ListView area = couponTab(main);
        awaitRows(area, 2);
        Activity coupon = openCoupon(main, area, 0, "音樂節飲料買一送一");
        assertEquals("足跡音樂節", text(coupon, R.id.tv_shop_name_coupon_name));
        assertEquals("憑券至飲料攤兌換", text(coupon, R.id.tv_info_coupon_name));
        assertEquals("不得與其他優惠併用", text(coupon, R.id.tv_notice_coupon_name));
        assertTrue(text(coupon, R.id.tv_date_coupon_name).matches("\\d{4}-\\d{2}-\\d{2} ~ \\d{4}-\\d{2}-\\d{2}"));

        enterPassword(coupon, "0000");
        // A wrong password only gives a toast: nothing is recorded as used and the barcode stays
        // hidden.
        awaitToast("密碼錯誤，請再試一次");
        User user = server.user("100001");
        assertTrue(user.usedCoupons.isEmpty());
        assertEquals(View.GONE, coupon.findViewById(R.id.rl_barcode_coupon_name).getVisibility());

        enterPassword(coupon, "1234");
        awaitToast("兌換成功，請出示條碼");
        assertEquals(View.VISIBLE, coupon.findViewById(R.id.rl_barcode_coupon_name).getVisibility());
        // After redeeming, the button area is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, coupon.findViewById(R.id.rl_btn_coupon_name).getVisibility());
        // the number under the barcode is read back from the barcode drawn
        assertEquals(user.usedCoupons.get("1"), text(coupon, R.id.tv_number_coupon_name));

        // Back on the list, the used coupon is greyed and no longer opens.
        Host.back(coupon, main);
        // the closed screen no longer listens for beacon news
        assertFalse(LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("android.intent.action.DetectBeacon")));
        // Back on the main screen the list is reloaded; the used coupon's grey overlay shows on
        // row 0 only.
        await(() -> area.getAdapter().getCount() == 2
                && row(area, 0).findViewById(R.id.iv_transparent_grey_coupon_area).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, row(area, 1).findViewById(R.id.iv_transparent_grey_coupon_area).getVisibility());
        area.performItemClick(row(area, 0), 0, 0);
        assertEquals(main.getString(R.string.coupon_fragment_exchanged), ShadowToast.getTextOfLatestToast());
        // Tapping the used coupon gives a toast and opens nothing within 1 s.
        assertNull(Host.next(main, 1000));
    }

    @Test
    public void aPasswordSentWithoutANetworkLeavesTheCouponToUse() throws Exception {
        MainActivity main = signInFromStart();
        ListView area = couponTab(main);
        awaitRows(area, 2);
        Activity coupon = openCoupon(main, area, 0, "音樂節飲料買一送一");
        // Stopping the server before confirming makes the redeem request fail.
        server.stop();
        enterPassword(coupon, "1234");
        // The condition is never true, so this only waits 2 s for the failure to be handled; the
        // result is ignored.
        Host.waitFor(() -> false, 2000);
        assertFalse(coupon.isFinishing());
        assertEquals(View.GONE, coupon.findViewById(R.id.rl_barcode_coupon_name).getVisibility());
        // The coupon stays usable: still open, no barcode, use button visible.
        assertEquals(View.VISIBLE, coupon.findViewById(R.id.iv_use_coupon_name).getVisibility());
    }

    @Test
    public void shopDetailsShowTheVendorAndItsMapMarker() throws Exception {
        MainActivity main = signInFromStart();
        ListView area = couponTab(main);
        awaitRows(area, 2);
        Activity coupon = openCoupon(main, area, 0, "音樂節飲料買一送一");
        coupon.findViewById(R.id.moredetails_coupon_name).performClick();
        final Activity shop = Host.next(coupon, 5000);
        assertTrue(shop instanceof MoreShopDetailActivity);
        await(() -> "足跡音樂節".equals(text(shop, R.id.tv_brand_name_shop_detail)));
        assertEquals("02-2720-1111", text(shop, R.id.tv_phone_shop_detail));
        assertEquals("週五 17:00-22:00\r\n週六至週日 12:00-22:00", text(shop, R.id.tv_service_time_shop_detail));
        assertEquals("台北市信義區松壽路1號", text(shop, R.id.tv_address_shop_detail));
        GoogleMap map = map(shop);
        Marker marker = map.getMarkers().get(0);
        // The marker sits at the shop's coordinates, titled with its brand and with its address as
        // the snippet.
        assertEquals(new LatLng(25.0360, 121.5654), marker.getPosition());
        assertEquals("足跡音樂節", marker.getTitle());
        assertEquals("台北市信義區松壽路1號", marker.getSnippet());
        // The camera zoom must be exactly 15.
        assertEquals(15f, map.getCameraZoom(), 0f);
    }

    @Test
    public void aShopWithoutPlaceOrHoursShowsTaipei101AndHidesTheEmptyRows() throws Exception {
        MainActivity main = signInFromStart();
        ListView area = couponTab(main);
        awaitRows(area, 2);
        pickArea(main, 1);
        awaitRows(area, 1);
        Activity coupon = openCoupon(main, area, 0, "板橋店停車折抵");
        coupon.findViewById(R.id.moredetails_coupon_name).performClick();
        final Activity shop = Host.next(coupon, 5000);
        Marker marker = map(shop).getMarkers().get(0);
        // This shop has no place of its own, so the marker falls back to a fixed position titled
        // from a string resource.
        assertEquals(new LatLng(25.033611, 121.565), marker.getPosition());
        assertEquals(shop.getString(R.string.taipei_101), marker.getTitle());
        assertEquals("足跡百貨 板橋店", text(shop, R.id.tv_brand_name_shop_detail));
        // The empty website and hours rows are GONE while the phone row stays visible.
        assertEquals(View.GONE, shop.findViewById(R.id.ll_office_website_detail).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.ll_service_time_detail).getVisibility());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.ll_phone_detail).getVisibility());
    }

    @Test
    public void searchOffersLoadedCouponNamesAndTheTabListsThePickedOne() throws Exception {
        MainActivity main = signInFromStart();
        final ListView area = couponTab(main);
        awaitRows(area, 2);
        Activity search = openMenu(main, R.string.menu_search_coupon);
        assertTrue(search instanceof SearchCouponActivity);
        assertEquals(search.getString(R.string.search), text(search, R.id.toolbar_title));
        final AutoCompleteTextView box = search.findViewById(R.id.act_search);
        // The window must be visible and focused before the box can take focus and show
        // suggestions.
        front(search);
        box.requestFocus();
        // A search action on the empty box leaves the search screen open.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(search.isFinishing());
        box.setText("音樂");
        await(() -> box.isPopupShowing());
        // Suggestions come from the coupon titles already loaded; one title matches the typed
        // text.
        assertEquals(1, box.getAdapter().getCount());
        assertEquals("音樂節飲料買一送一", box.getAdapter().getItem(0));

        box.setListSelection(0);
        // Choosing the suggestion finishes the search screen.
        box.performCompletion();
        assertTrue(search.isFinishing());
        Host.back(search, main);
        // The main screen then lists only the chosen coupon.
        await(() -> area.getAdapter().getCount() == 1
                && "音樂節飲料買一送一".equals(text(row(area, 0), R.id.tv_title_coupon_area_list)));
        // The pager shows item 2, the coupons tab, and the request carries the title as keyword.
        assertEquals(2, ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager_main)).getCurrentItem());
        assertEquals("音樂節飲料買一送一", lastListRequest().getString("keyword"));
    }

    @Test
    public void activationCodeIsAcceptedOnceThenUsedOrUnknownCodesAreRefused() throws Exception {
        MainActivity main = signInFromStart();
        final Activity auth = openMenu(main, R.string.menu_activation);
        assertTrue(auth instanceof OpenAuthenticationActivity);
        assertEquals(auth.getString(R.string.info_cerification), text(auth, R.id.toolbar_title));
        ((EditText) auth.findViewById(R.id.edit_auth_code)).setText("FOOTPOINT2017");
        auth.findViewById(R.id.iv_confirm_authcode_open_auth).performClick();
        // An accepted code closes the screen with a "success" toast.
        await(() -> auth.isFinishing());
        assertEquals("success", ShadowToast.getTextOfLatestToast());
        User user = server.user("100001");
        assertTrue(user.redeemCodes.contains("FOOTPOINT2017"));
        // The server records the code and the item it grants.
        assertTrue(user.redeems.contains("g2"));

        Activity again = openMenu(main, R.string.menu_activation);
        EditText code = again.findViewById(R.id.edit_auth_code);
        View confirm = again.findViewById(R.id.iv_confirm_authcode_open_auth);
        code.setText("FOOTPOINT2017");
        confirm.performClick();
        // Sending the same code again is refused as already used.
        awaitToast("這個開通碼已經使用過了");
        code.setText("FOOTPOINT2018");
        confirm.performClick();
        // An unknown code is refused too, and the screen stays open.
        awaitToast("開通碼錯誤");
        assertFalse(again.isFinishing());
        // Neither refusal adds to the codes the user has redeemed.
        assertEquals(1, user.redeemCodes.size());
    }

    @Test
    public void theAreaPickedKeepsItsOwnCouponsThroughASlowAnswerAndAVisitToACoupon() throws Exception {
        MainActivity main = signInFromStart();
        final ListView area = couponTab(main);
        awaitRows(area, 2);
        final Spinner spinner = (Spinner) main.findViewById(R.id.spinner_fragment_coupon);

        // The user picks the central area and, before its coupons come, the northern one again.
        final int asked = server.log("couponList").size();
        // Both picks are made while the test holds the server's monitor, area 1 and then area 0
        // again, each followed by idle.
        synchronized (server) {
            pickArea(main, 1);
            Host.idle();
            pickArea(main, 0);
            Host.idle();
        }
        // Both requests must reach the server log.
        await(() -> server.log("couponList").size() == asked + 2);
        // A further second lets any late answer arrive; the list must still hold area 0's two
        // coupons, so the answer for area 1 has not replaced them.
        Host.waitFor(() -> false, 1000);
        assertEquals(2, area.getAdapter().getCount());
        assertEquals("音樂節飲料買一送一", text(row(area, 0), R.id.tv_title_coupon_area_list));
        assertEquals("百貨美食街九折", text(row(area, 1), R.id.tv_title_coupon_area_list));

        // Back from a coupon of the area picked, the tab still shows that area, asked again.
        pickArea(main, 1);
        await(() -> area.getAdapter().getCount() == 1
                && "板橋店停車折抵".equals(text(row(area, 0), R.id.tv_title_coupon_area_list)));
        Activity coupon = openCoupon(main, area, 0, "板橋店停車折抵");
        // Requests are counted before going back, so the wait checks that returning asks again.
        final int before = server.log("couponList").size();
        Host.back(coupon, main);
        // Returning sends a new couponList request, and the list still shows area 1's single
        // coupon.
        await(() -> server.log("couponList").size() > before && area.getAdapter().getCount() == 1
                && "板橋店停車折抵".equals(text(row(area, 0), R.id.tv_title_coupon_area_list)));
        assertEquals(1, spinner.getSelectedItemPosition());
        // The spinner and the newest request both stay on area 1, category "2".
        assertEquals("2", lastListRequest().getString("category_id"));
    }
}
