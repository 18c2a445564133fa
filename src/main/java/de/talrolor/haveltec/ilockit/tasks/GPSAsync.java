/*
 * Gets one location fix, saves it to shared preferences, and reports progress through an
 * AsyncTaskCallback. onPreExecute runs on the UI thread: it checks location permission, registers
 * the listener for each enabled provider (network first, then GPS), and fills the location field
 * from the last known fix. doInBackground waits 25 seconds and then turns that field into a
 * LatLng, taking the GPS provider's last known fix after the wait when there is one.
 * onPostExecute saves the result and calls stopGPS to unregister the listener.
 */
package de.talrolor.haveltec.ilockit.tasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import de.talrolor.haveltec.ilockit.interfaces.AsyncTaskCallback;
import de.talrolor.haveltec.ilockit.listener.MyLocationListener;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class GPSAsync extends AsyncTask<Void, Void, LatLng> {

    private final static String LOG_TAG = GPSAsync.class.getName();

    private AsyncTaskCallback asyncTaskCallback;
    /**
     * Set only in doInBackground. It stays null if permission is missing or if building it throws,
     * and onPostExecute treats null as "no fix".
     */
    private LatLng latLng;

    private Context context;
    private boolean isNetworkEnabled = false;
    private boolean isGpsEnabled = false;
    private LocationManager mLocationManager;
    private MyLocationListener myLocationListener;
    /**
     * Filled from getLastKnownLocation in onPreExecute, where the GPS provider is asked only while
     * this is still null, and again from the GPS provider after the wait.
     */
    private Location location;
    private AlertDialog alertDialog;
    private SharedPreferencesManager sharedPreferencesManager;

    public GPSAsync(Context context, AsyncTaskCallback asyncTaskCallback) {
        this.context = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        myLocationListener = new MyLocationListener();
        this.asyncTaskCallback = asyncTaskCallback;
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
    }

    @Override
    protected void onPreExecute() {
        // The start callback fires before the permission check, so callers see a start even when
        // the task is cancelled right after.
        asyncTaskCallback.asyncTaskStarted();
        // Either fine or coarse permission is enough. The task cancels only when both are missing,
        // and after cancel(true) AsyncTask calls onCancelled instead of onPostExecute.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(LOG_TAG, "onPreExecute: NO PERMISSIONS");
            asyncTaskCallback.asyncTaskCanceled();
            stopGPS();
            cancel(true);
        } else {
            isGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // With neither provider enabled, no listener is registered and location stays null, so
            // the task ends with a null result.
            if (isNetworkEnabled || isGpsEnabled) {
                // Network is tried first, so when both providers have a last known fix the network
                // one is kept and GPS is never read.
                if (isNetworkEnabled) {
                    // A minimum time of 0 and a minimum distance of 0 ask the provider for every
                    // update it produces.
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            0,
                            0, myLocationListener);
                    if (mLocationManager != null) {
                        if (location == null) {
                            location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                    }
                }
                if (isGpsEnabled) {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            0,
                            0, myLocationListener);
                    if (mLocationManager != null) {
                        if (location == null) {
                            location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected LatLng doInBackground(Void... voids) {
        // Checked again on the worker thread. When both permissions are missing, the callback is
        // told of cancellation from this thread and latLng stays null.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            asyncTaskCallback.asyncTaskCanceled();
        } else {
            synchronized (this) {
                try {
                    // The thread sleeps 25 seconds while holding this object's monitor. The
                    // listener's updates meanwhile renew the GPS provider's last known fix, which
                    // replaces location when there is one.
                    Thread.sleep(25000);
                    Location newest = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (newest != null) {
                        location = newest;
                    }
                    // If location is still null, getLatitude throws a NullPointerException. The
                    // catch below logs it and latLng stays null.
                    latLng = new LatLng(location.getLatitude(), location.getLongitude());
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.toString());
                }
            }
        }
        return latLng;
    }

    @Override
    protected void onPostExecute(LatLng result) {
        super.onPostExecute(result);
        asyncTaskCallback.asyncTaskFinished();
        // Only a non-null result is written to preferences. Both branches call stopGPS so the
        // listener is always removed.
        if (result != null) {
            sharedPreferencesManager.saveGPS(result.latitude, result.longitude);
            stopGPS();
        } else {
            Log.e("LockGPSData", "LATLNG IS NULL");
            stopGPS();
        }
    }

    /**
     * Besides unregistering the listener, this reports asyncTaskCanceled. On a normal finish the
     * callback therefore gets asyncTaskFinished followed by asyncTaskCanceled.
     */
    private void stopGPS() {
        mLocationManager.removeUpdates(myLocationListener);
        asyncTaskCallback.asyncTaskCanceled();
    }

}
