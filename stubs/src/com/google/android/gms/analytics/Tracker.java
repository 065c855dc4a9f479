package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (Analytics is Google's server, not reachable here): each
 * hit is written to the log with the tracking id and the current screen name.
 */
public class Tracker {

    // One handler per process; it reports through the tracker that last enabled reporting.
    private static Tracker sExceptionTracker;
    private static boolean sExceptionHandlerSet;

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /**
     * While enabled, uncaught exceptions are logged as exception hits before the previous handler
     * gets them.
     */
    public void enableExceptionReporting(boolean enable) {
        synchronized (Tracker.class) {
            if (enable) {
                sExceptionTracker = this;
            } else if (sExceptionTracker == this) {
                sExceptionTracker = null;
            }
            if (enable && !sExceptionHandlerSet) {
                final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable e) {
                        Tracker tracker;
                        synchronized (Tracker.class) {
                            tracker = sExceptionTracker;
                        }
                        if (tracker != null) {
                            Map<String, String> hit = new HashMap<>();
                            hit.put("&t", "exception");
                            hit.put("&exd", thread.getName() + ": " + e);
                            hit.put("&exf", "1");
                            tracker.send(hit);
                        }
                        if (previous != null) {
                            previous.uncaughtException(thread, e);
                        }
                    }
                });
                sExceptionHandlerSet = true;
            }
        }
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
