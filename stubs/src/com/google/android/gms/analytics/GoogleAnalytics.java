package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Analytics' GoogleAnalytics (Analytics is Google's server, not reachable
 * here). Trackers write their hits to the log at once, so there is no dispatch queue.
 */
public class GoogleAnalytics {

    static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        Log.i(TAG, "Dispatch period " + dispatchPeriodInSeconds + " s asked; hits are logged at once");
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
