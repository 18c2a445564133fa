/*
 * Stand-in for play-services-maps' BitmapDescriptorFactory, not the library's code, whose marker
 * images are made by Google Play services, absent here. A default marker is described by its hue
 * alone, held in the library's own BitmapDescriptor.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.dynamic.ObjectWrapper;

public final class BitmapDescriptorFactory {

    public static final float HUE_ORANGE = 30.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(ObjectWrapper.wrap(hue));
    }
}
