package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (Analytics is Google's server, not reachable here): each
 * hit is written to the log with the tracking id and the current screen name.
 */
public class Tracker {

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        Log.i(GoogleAnalytics.TAG, mTrackingId + " exception reporting " + (enable ? "on" : "off"));
    }

    /**
     * Screen views are only sent by send(); the stand-in does not watch activities.
     */
    public void enableAutoActivityTracking(boolean enable) {
        if (enable) {
            Log.i(GoogleAnalytics.TAG, "Automatic activity tracking is not done by this stand-in");
        }
    }

    public synchronized void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Log.i(GoogleAnalytics.TAG, mTrackingId + " " + params.get("&t") + " screen=" + mScreenName + " " + params);
    }
}
