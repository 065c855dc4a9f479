/*
 * Stands in for the map view by drawing its map's markers as dots, projected around the camera
 * target, instead of loading map tiles.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for Google Maps' MapView (Maps is Google's service, not reachable here): draws a plain
 * background and, for each marker, a dot with its title, placed by a Web Mercator projection
 * around the camera target.
 */
public class MapView extends View {

    private final GoogleMap mMap = new GoogleMap(this);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mDotPaint.setColor(Color.rgb(211, 47, 47));
        mTextPaint.setColor(Color.rgb(33, 33, 33));
        mTextPaint.setTextSize(16 * mDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    // Nothing is loaded or cached by the stand-in, so the lifecycle calls have nothing to do.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /**
     * Calls the callback at once, before getMapAsync returns, whereas the Maps library calls it
     * later, once the map is ready.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(mMap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(232, 228, 216));
        double worldSize = 256 * mDensity * Math.pow(2, mMap.getCameraZoom());
        LatLng target = mMap.getCameraTarget();
        double centerX = projectX(target.longitude, worldSize);
        double centerY = projectY(target.latitude, worldSize);
        float radius = 6 * mDensity;
        for (MarkerOptions marker : mMap.getMarkers()) {
            LatLng position = marker.getPosition();
            float x = (float) (getWidth() / 2.0 + projectX(position.longitude, worldSize) - centerX);
            float y = (float) (getHeight() / 2.0 + projectY(position.latitude, worldSize) - centerY);
            canvas.drawCircle(x, y, radius, mDotPaint);
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), x, y - radius - 4 * mDensity, mTextPaint);
            }
        }
    }

    private static double projectX(double longitude, double worldSize) {
        return (longitude + 180) / 360 * worldSize;
    }

    private static double projectY(double latitude, double worldSize) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
