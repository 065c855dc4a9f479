package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' OnMapReadyCallback (Maps is Google's service, not reachable here).
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
