/*
 * Stand-in for play-services-maps' GoogleMap, not the library's code: Google Play services, which
 * draws the map, is absent here. It draws nothing; it keeps the markers added and the camera
 * position set, which getMarkers and getCameraPosition give back. The my-location layer, which
 * alone reports location changes, is never enabled, so the listener is only kept.
 */
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
    private OnMyLocationChangeListener onMyLocationChangeListener;

    GoogleMap() {
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public final void clear() {
        markers.clear();
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Moves the camera at once: there is no map to animate.
     */
    public final void animateCamera(CameraUpdate update) {
        cameraPosition = update.cameraPosition;
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    /**
     * The markers on the map, oldest first; the library has no such call, it is how a run or a test
     * sees what the map would show.
     */
    public final List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }
}
