package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (Maps is Google's service, not reachable here): keeps the
 * markers and the camera it is given and has its MapView redraw them.
 */
public final class GoogleMap {

    private final MapView mView;
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private LatLng mCameraTarget = new LatLng(0, 0);
    private float mCameraZoom;

    GoogleMap(MapView view) {
        mView = view;
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
        mView.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        mCameraTarget = update.mTarget;
        mCameraZoom = update.mZoom;
        mView.invalidate();
    }

    List<MarkerOptions> getMarkers() {
        return mMarkers;
    }

    LatLng getCameraTarget() {
        return mCameraTarget;
    }

    float getCameraZoom() {
        return mCameraZoom;
    }
}
