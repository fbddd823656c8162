// Stand-in for Google Maps' OnMapReadyCallback (Play services maps, served only for AndroidX here): only the members the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
