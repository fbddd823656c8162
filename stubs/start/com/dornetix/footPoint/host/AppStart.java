// The start command (README): brings the stub server up, then plays the Android host under
// Robolectric: launches the manifest's launcher activity, then each activity the app starts in
// turn, and prints what each screen shows. Not part of the app.
package com.dornetix.footPoint.host;

import android.app.Activity;
import android.app.Dialog;

import com.dornetix.footPoint.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Host.prepare();
            Activity screen = Host.launch();
            for (int step = 0; screen != null && step < 10; step++) {
                print(screen);
                screen = Host.next(screen, Long.getLong("footpoint.wait", 15000));
            }
        } finally {
            server.stop();
        }
    }

    private static void print(Activity screen) {
        System.out.println("===== " + screen.getClass().getSimpleName() + " =====");
        System.out.print(Host.describe(screen));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("----- dialog -----");
            System.out.print(Host.describe(dialog));
        }
    }
}
