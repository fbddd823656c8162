/*
 * Picks the newest last-known fix across enabled providers without asking for fresh updates,
 * reverse-geocodes it into one English address line stored through AppPrefs, and passes the fix to
 * a callback. Everything runs on the calling thread, and the callback is called at the end of
 * requestLocation with null when nothing was found. The static helpers then work on the saved
 * address text.
 */
package com.dornetix.footPoint.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 取得一次位置：取各定位來源最新的已知位置，沒有權限或沒有位置時回傳 null。
 * 取得位置時反查地址存入 AppPrefs.setLocation，優惠券頁依地址的郵遞區號選預設地區。
 */
public class LocationHelper {

    public interface LocationCallback {
        void onLocation(Location location);
    }

    public void requestLocation(Context context, LocationCallback callback) {
        Location best = null;
        // Either fine or coarse permission is enough; with neither, best stays null and the
        // callback still runs.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                // getProviders(true) lists only enabled providers; a SecurityException part way
                // through keeps whatever best was found so far.
                for (String provider : manager.getProviders(true)) {
                    Location location = manager.getLastKnownLocation(provider);
                    // The newest fix wins by timestamp regardless of accuracy; on equal times the
                    // provider listed first is kept.
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            } catch (SecurityException e) {
                AppUtils.logError("LocationHelper", e.toString());
            }
        }
        if (best != null) {
            saveAddress(context, best);
        }
        callback.onLocation(best);
    }

    /**
     * 以英文反查地址（台灣地址的郵遞區號在最後，如 "..., Taipei City, Taiwan 110"）並存起來。
     */
    private static void saveAddress(Context context, Location location) {
        try {
            List<Address> found = new Geocoder(context, Locale.ENGLISH)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null) {
                AppPrefs.setLocation(context, found.get(0).getAddressLine(0));
            }
        } catch (IOException e) {
            AppUtils.logError("LocationHelper", e.toString());
        }
    }

    /**
     * 存下的地址，最後的郵遞區號只留前三碼（3+3 碼的新郵遞區號亦然），呼叫端取最後三個字元判斷地區。
     */
    public static String parseAddress(String location) {
        String address = location.trim();
        int start = address.length();
        // Walks back over the trailing digits: for "Taipei City, Taiwan 110012" start lands on the
        // first 1, six digits follow, and the result ends in "110"; three or fewer trailing
        // digits, or none, return the trimmed text unchanged.
        while (start > 0 && Character.isDigit(address.charAt(start - 1))) {
            start--;
        }
        if (address.length() - start > 3) {
            return address.substring(0, start + 3);
        }
        return address;
    }

    public static boolean hasTaiwanAddress(String location) {
        return location.contains("Taiwan") || location.contains("台灣") || location.contains("臺灣");
    }
}
