/*
 * Stand-in for Google Play services' location entry point, not the library's code. The library
 * (play-services-location) is served, but its fused provider runs inside Google Play services, a
 * host program of the phone that these machines lack. The app only asks for the fused client.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
