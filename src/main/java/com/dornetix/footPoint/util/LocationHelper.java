package com.dornetix.footPoint.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

/**
 * 取得一次位置：取各定位來源最新的已知位置，沒有權限或沒有位置時回傳 null。
 */
public class LocationHelper {

    public interface LocationCallback {
        void onLocation(Location location);
    }

    public void requestLocation(Context context, LocationCallback callback) {
        Location best = null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                for (String provider : manager.getProviders(true)) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            } catch (SecurityException e) {
                AppUtils.logError("LocationHelper", e.toString());
            }
        }
        callback.onLocation(best);
    }
}
