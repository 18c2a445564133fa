/*
 * Stand-in for play-services-maps' MapsInitializer, not the library's code. The library loads the
 * map's code from Google Play services, absent here; the map stand-ins need nothing loaded, so it
 * reports success (ConnectionResult.SUCCESS).
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
