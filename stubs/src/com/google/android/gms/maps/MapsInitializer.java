package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Maps' MapsInitializer (Maps is Google's service, not reachable here). The
 * stand-in map classes need no set-up, so initialising always succeeds.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
