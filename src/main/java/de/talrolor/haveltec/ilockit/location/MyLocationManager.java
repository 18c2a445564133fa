/*
 * Wraps the fused location provider to request high-accuracy location updates. The constructor
 * obtains the client only when Permissions.locationPermissions allows it; getLocationUpdates then
 * registers the given callback.
 */
package de.talrolor.haveltec.ilockit.location;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.talrolor.haveltec.ilockit.util.Permissions;

public class MyLocationManager {

    private static final String LOG_TAG = MyLocationManager.class.getName();

    public FusedLocationProviderClient fusedLocationProviderClient;
    private LocationRequest request;

    public MyLocationManager(Context mContext) {
        // Without permission, fusedLocationProviderClient stays null.
        if (Permissions.locationPermissions(mContext)) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
        }
    }

    public void getLocationUpdates(LocationCallback locationCallback) {
        Log.d(LOG_TAG, "getLocationUpdates: ");

        request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The interval is in milliseconds, so updates are requested every 5 seconds.
        request.setInterval(5 * 1000);

        try {
            // The main looper runs the callback on the UI thread. A SecurityException, for example
            // when permission is missing at call time, is printed and no updates are registered.
            fusedLocationProviderClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
