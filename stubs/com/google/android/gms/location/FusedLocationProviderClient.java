/*
 * Stand-in for Google Play services' fused location client, not the library's code: Google Play
 * services is absent here. Updates are handed on to Android's own LocationManager (the GPS
 * provider, at the request's interval), and each fix reaches the callback as a LocationResult on
 * the given looper. Under Robolectric a run or test gives the fixes through ShadowLocationManager,
 * as a phone's GPS would. When updates are requested while the GPS provider is off (Android's
 * LocationManager then calls onProviderDisabled at once), or it is switched off during a request,
 * the callback's onLocationAvailability gets the library's own LocationAvailability, made here
 * through its package-private constructor, saying unavailable.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    public FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Throws Android's SecurityException when the app holds no location permission.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onProviderDisabled(String provider) {
                callback.onLocationAvailability(unavailable());
            }
        };
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, listener, looper);
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    /**
     * Its first argument is the location status; 1000 and above is unavailable.
     */
    private static LocationAvailability unavailable() {
        return new LocationAvailability(1000, 1000, 1000, SystemClock.elapsedRealtimeNanos(), null);
    }
}
