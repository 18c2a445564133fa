/*
 * Stand-in for play-services-maps' CameraUpdate, not the library's code: the position the camera
 * is to take, which the GoogleMap stand-in takes over.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }
}
