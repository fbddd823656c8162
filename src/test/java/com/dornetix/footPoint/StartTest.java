/*
 * Tests that drive the app from its launcher screen through sign-in to the main screen, using the
 * `server` and `app` fields and the `signInFromStart` helper inherited from AppSession. Each test
 * starts screens with Host and reads what the app did through Robolectric shadows. It then checks
 * what the app stored and what it showed: preferences, intent extras, dialogs, toasts and the
 * server's user records. The tests cover a forced update, a denied permission, a declined privacy
 * switch, and the main screen's drawer and tabs.
 */
package com.dornetix.footPoint;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.pm.PackageManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.astuetz.PagerSlidingTabStrip;
import com.dornetix.footPoint.host.Host;
import com.dornetix.footPoint.ui.LoginActivity;
import com.dornetix.footPoint.ui.MainActivity;
import com.dornetix.footPoint.ui.MessageActivity;
import com.dornetix.footPoint.util.AppPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, sign-in and the main screen: from the launcher activity, against the stub server. */
public class StartTest extends AppSession {

    @Test
    public void launchSignsInAndReachesMainScreen() throws Exception {
        // The returned MainActivity's context is used to read AppPrefs, so the checks see what
        // sign-in stored.
        MainActivity main = signInFromStart();

        // Sign-in creates account 100001 on the server; its Facebook token is the id prefixed with
        // "fb-", so 100001 gives "fb-100001".
        com.dornetix.footPoint.stub.User user = server.user("100001");
        assertNotNull(user);
        assertEquals(user.token(), AppPrefs.getToken(main));
        assertEquals("fb-100001", AppPrefs.getFacebookToken(main));
        assertTrue(user.pushToken.length() > 0);
        // Gold points are kept in preferences as a string, so the server's number is converted
        // before comparing.
        assertEquals(String.valueOf(user.goldpoint), AppPrefs.getGoldPoint(main));
        // The "user_info" extra holds the user as a JSON string, and its id must be the server's.
        JSONObject info = new JSONObject(main.getIntent().getStringExtra("user_info"));
        assertEquals(user.id, info.getString("id"));
        // The default of false makes this fail when the extra is missing.
        assertTrue(main.getIntent().getBooleanExtra("first_login", false));
    }

    @Test
    public void storedTokenGoesStraightToMainScreen() throws Exception {
        signInFromStart();
        // This second launch comes after a sign-in, so the stored token must lead straight to
        // MainActivity within 10000 ms.
        Activity next = Host.next(Host.launch(), 10000);
        assertTrue(next instanceof MainActivity);
        assertEquals(server.user("100001").id,
                new JSONObject(next.getIntent().getStringExtra("user_info")).getString("id"));
    }

    @Test
    public void forcedUpdateStopsAtThePrompt() throws Exception {
        // The server reports version 9.0 with the forced flag, so the launch screen must not move
        // on within 3000 ms.
        server.setVersion("9.0", true);
        Activity launch = Host.launch();
        assertNull(Host.next(launch, 3000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Host.describe(dialog).contains("FootPoint有重要更新"));
    }

    @Test
    public void deniedPermissionStillGoesOnToSignIn() throws Exception {
        // Camera is denied before launch, so the launch screen's check finds it missing and asks.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Activity launch = Host.launch();
        // The system asks; the user denies the camera and allows the rest, and the dialog closes.
        assertNotNull(shadowOf(launch).getNextStartedActivity()); // the system's permission dialog
        ShadowActivity.PermissionsRequest asked = shadowOf(launch).getLastRequestedPermission();
        // The answers line up by index with the asked permissions, and only CAMERA is denied;
        // asking [CAMERA, X] gives [DENIED, GRANTED].
        int[] answers = new int[asked.requestedPermissions.length];
        for (int i = 0; i < answers.length; i++) {
            answers[i] = Manifest.permission.CAMERA.equals(asked.requestedPermissions[i])
                    ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        Instrumentation android = ShadowInstrumentation.getInstrumentation();
        // Pausing, delivering the result and resuming follows the order Android uses when its
        // permission dialog closes over the activity.
        android.callActivityOnPause(launch);
        launch.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        android.callActivityOnResume(launch);
        assertTrue(opens(LoginActivity.class));

        // The next start explains first; the user cancels the explanation.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        launch = Host.launch();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.describe(rationale).contains("是否要獲取權限"));
        // Cancelling the explanation must still lead to the login screen.
        rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(opens(LoginActivity.class));
    }

    /** Waits until the app starts this screen. */
    private boolean opens(final Class<? extends Activity> screen) throws Exception {
        // Robolectric's getNextStartedActivity removes each intent it returns, so intents for
        // other screens are dropped while polling; the result is false after 10000 ms without a
        // match.
        return Host.waitFor(() -> {
            android.content.Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName());
        }, 10000);
    }

    @Test
    public void privacySwitchOffRefusesSignIn() throws Exception {
        android.content.Intent intent = new android.content.Intent(
                org.robolectric.RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("auto", false);
        // The login screen is started on its own, not from the launcher, so the test can turn off
        // its privacy switch before clicking.
        Activity login = Host.start(intent);
        ((ToggleButton) login.findViewById(R.id.login_privacy_switch)).setChecked(false);
        ((Button) login.findViewById(R.id.facebook_login)).performClick();
        // With the switch off, the click must not leave the screen within 2000 ms, must show the
        // privacy toast and must create no server user.
        assertNull(Host.next(login, 2000));
        assertEquals(login.getString(R.string.login_data_privacy), ShadowToast.getTextOfLatestToast());
        assertNull(server.user("100001"));
    }

    @Test
    public void mainScreenShowsToolbarDrawerAndTabs() throws Exception {
        MainActivity main = signInFromStart();
        assertNotNull(main.findViewById(R.id.toolbar));
        assertTrue(main.findViewById(R.id.tabs_main) instanceof PagerSlidingTabStrip);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar);
        // The toolbar's navigation button is an ImageButton child, and clicking it should open the
        // drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        final DrawerLayout opened = drawer;
        // The drawer opens with an animation, so the check is polled while frames run, for up to
        // 10000 ms.
        assertTrue(Host.waitForFrames(main, new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return opened.isDrawerOpen(Gravity.LEFT);
            }
        }, 10000));

        // each tab shows its own title in the toolbar; on the gifts tab the 訊息 icon opens the messages
        String[] titles = main.getResources().getStringArray(R.array.title_item_list);
        // The strip's first child holds the tab views, so child i is tab i and matches titles[i].
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs_main)).getChildAt(0);
        // Each of the five tabs is clicked once, not in order, ending on tab 1, whose toolbar then
        // has the news action.
        for (int i : new int[] {4, 3, 2, 0, 1}) {
            tabs.getChildAt(i).performClick();
            // Idling lets the page change finish before the title is read.
            Host.idle();
            assertEquals(titles[i], ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        }
        main.findViewById(R.id.action_news).performClick();
        assertTrue(Host.next(main, 5000) instanceof MessageActivity);
    }
}
