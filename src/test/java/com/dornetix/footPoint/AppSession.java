package com.dornetix.footPoint;

import android.app.Activity;
import android.app.Application;
import android.widget.ListView;

import com.dornetix.footPoint.host.Host;
import com.dornetix.footPoint.stub.StubServer;
import com.dornetix.footPoint.ui.LoginActivity;
import com.dornetix.footPoint.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** What each screen test starts from (the stub server up and fresh, a fresh install), and the user's common ways. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppSession {

    protected StubServer server;
    protected Application app;

    @Before
    public void startServerAndInstall() {
        server = StubServer.start();
        server.reset();
        app = Host.prepare();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launch with no token, sign in with Facebook, reach the main screen. */
    static MainActivity signInFromStart() throws Exception {
        Activity login = Host.next(Host.launch(), 10000);
        assertTrue(login instanceof LoginActivity);
        Activity main = Host.next(login, 10000);
        assertTrue(main instanceof MainActivity);
        return (MainActivity) main;
    }

    /** Taps the drawer entry with this title and returns the screen it opens. */
    static Activity openMenu(MainActivity main, int title) throws Exception {
        ListView menu = (ListView) main.findViewById(R.id.lv_menu_drawer);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (main.getString(title).equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(null, i, i);
                return Host.next(main, 5000);
            }
        }
        throw new AssertionError("no drawer entry " + main.getString(title));
    }

    /** Today as the app shows dates (AppUtils.formatDate: Taiwan time, GMT+8), whatever the machine's zone. */
    static String todayInTaiwan() {
        return java.time.LocalDate.now(java.time.ZoneOffset.ofHours(8)).toString();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        assertTrue(Host.waitFor(condition, 10000));
    }
}
