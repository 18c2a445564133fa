/*
 * Stand-in for play-services-maps' Marker, not the library's code: a marker that the GoogleMap
 * stand-in keeps, at the position of the options it was added with.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
    }

    public final LatLng getPosition() {
        return position;
    }
}
