// Stand-in for Google Maps' CameraUpdate (Play services maps, served only for AndroidX here): a camera change for GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A new camera target (or null to keep it) and zoom (or NaN to keep it). */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
