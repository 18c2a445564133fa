/*
 * Location listener that GPSAsync registers with the LocationManager. GPSAsync reads the last
 * known location itself, so the callbacks only log.
 */
package de.talrolor.haveltec.ilockit.listener;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

public class MyLocationListener implements LocationListener {

    private static final String LOG_TAG = MyLocationListener.class.getName();

    @Override
    public void onLocationChanged(Location location) {
        Log.d(LOG_TAG, "onLocationChanged: " + location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
