package com.dornetix.footPoint;

import android.app.Activity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dornetix.footPoint.host.Host;
import com.dornetix.footPoint.stub.StubServer;
import com.dornetix.footPoint.stub.User;
import com.dornetix.footPoint.ui.MainActivity;
import com.dornetix.footPoint.ui.OpenAuthenticationActivity;
import com.dornetix.footPoint.ui.SearchCouponActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J19–J23: the coupons tab, coupon details, shop details, search and activation codes, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        Host.prepare();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainActivity signIn() throws Exception {
        Activity main = Host.next(Host.next(Host.launch(), 10000), 10000);
        assertTrue(main instanceof MainActivity);
        return (MainActivity) main;
    }

    /** Taps the drawer entry with this title and returns the screen it opens. */
    private static Activity openMenu(MainActivity main, int title) throws Exception {
        ListView menu = (ListView) main.findViewById(R.id.lv_menu_drawer);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (main.getString(title).equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(null, i, i);
                return Host.next(main, 5000);
            }
        }
        throw new AssertionError("no drawer entry " + main.getString(title));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        assertTrue(Host.waitFor(condition, 10000));
    }

    /** What the window manager does for the screen in front: shows its window and gives it the input focus. */
    private static void front(Activity screen) {
        screen.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        screen.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        Host.idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void awaitToast(final String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void searchOffersSuggestionsAsTheUserTypes() throws Exception {
        Activity search = openMenu(signIn(), R.string.menu_search_coupon);
        assertTrue(search instanceof SearchCouponActivity);
        assertEquals(search.getString(R.string.search), text(search, R.id.toolbar_title));
        final AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.act_search);
        front(search);
        box.requestFocus();
        box.setText("appa");
        await(() -> box.isPopupShowing());
        assertEquals(2, box.getAdapter().getCount());
        assertEquals("appal", box.getAdapter().getItem(0));
        assertEquals("appalachia", box.getAdapter().getItem(1));
        box.setText("x");
        await(() -> !box.isPopupShowing());
    }

    @Test
    public void activationCodeIsAcceptedOnceThenUsedOrUnknownCodesAreRefused() throws Exception {
        MainActivity main = signIn();
        final Activity auth = openMenu(main, R.string.menu_activation);
        assertTrue(auth instanceof OpenAuthenticationActivity);
        assertEquals(auth.getString(R.string.info_cerification), text(auth, R.id.toolbar_title));
        ((EditText) auth.findViewById(R.id.edit_auth_code)).setText("FOOTPOINT2017");
        auth.findViewById(R.id.iv_confirm_authcode_open_auth).performClick();
        await(() -> auth.isFinishing());
        assertEquals("success", ShadowToast.getTextOfLatestToast());
        User user = server.user("100001");
        assertTrue(user.redeemCodes.contains("FOOTPOINT2017"));
        assertTrue(user.redeems.contains("g2"));

        Activity again = openMenu(main, R.string.menu_activation);
        EditText code = (EditText) again.findViewById(R.id.edit_auth_code);
        View confirm = again.findViewById(R.id.iv_confirm_authcode_open_auth);
        code.setText("FOOTPOINT2017");
        confirm.performClick();
        awaitToast("這個開通碼已經使用過了");
        code.setText("FOOTPOINT2018");
        confirm.performClick();
        awaitToast("開通碼錯誤");
        assertFalse(again.isFinishing());
        assertEquals(1, user.redeemCodes.size());
    }
}
