package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' MarkerOptions: the position and title of a marker, which the MapView
 * stand-in draws (Maps is Google's service, not reachable here).
 */
public final class MarkerOptions {

    private LatLng mPosition;
    private String mTitle;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
