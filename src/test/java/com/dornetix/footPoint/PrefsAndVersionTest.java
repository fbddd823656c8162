/*
 * Robolectric tests for two rules that launch and sign-in depend on. AppPrefs keeps account
 * values, such as the token and gold points, readable through its getters but absent as plain text
 * from the raw preferences file, and clearing one value with null leaves the others in place.
 * AppUtils.compareVersions compares dotted versions part by part as numbers, and when all shared
 * parts are equal the version with more parts ranks higher.
 */
package com.dornetix.footPoint;

import android.content.Context;
import android.content.SharedPreferences;

import com.dornetix.footPoint.host.Host;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The rules launch and sign-in rest on: stored account values, and the version comparison. */
@RunWith(RobolectricTestRunner.class)
public class PrefsAndVersionTest {

    @Test
    public void accountValuesRoundTripEncryptedAndNullClears() {
        Context context = Host.prepare();
        // A fresh context from Host.prepare has no token stored, so the getter returns null rather
        // than an empty string.
        assertNull(AppPrefs.getToken(context));
        AppPrefs.setToken(context, "secret-token");
        AppPrefs.setGoldPoint(context, "120");
        assertEquals("secret-token", AppPrefs.getToken(context));
        // getUserAccessToken reads the same stored value that setToken wrote.
        assertEquals("secret-token", AppPrefs.getUserAccessToken(context));
        assertEquals("120", AppPrefs.getGoldPoint(context));

        SharedPreferences raw = context.getSharedPreferences("footpoint_prefs", Context.MODE_PRIVATE);
        // The test reads the preferences file "footpoint_prefs" directly and checks that the
        // string form of every entry lacks the plaintext token.
        assertFalse(raw.getAll().toString().contains("secret-token"));

        AppPrefs.setToken(context, null);
        assertNull(AppPrefs.getToken(context));
        assertEquals("120", AppPrefs.getGoldPoint(context));
    }

    @Test
    public void versionsCompareByNumberThenLength() {
        assertEquals(1, AppUtils.compareVersions("1.0.3", "1.0"));
        assertEquals(1, AppUtils.compareVersions("1.10", "1.9"));
        // Parts compare as numbers, so a leading zero makes no difference: 02 equals 2.
        assertEquals(0, AppUtils.compareVersions("1.02", "1.2"));
        // Every shared part is equal, so the extra trailing part decides, and "1.2.0" ranks above
        // "1.2" even though that part is zero.
        assertEquals(-1, AppUtils.compareVersions("1.2", "1.2.0"));
        assertEquals(0, AppUtils.compareVersions("1.0", "1.0"));
    }
}
