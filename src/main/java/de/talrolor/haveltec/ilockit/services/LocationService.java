/*
 * Saves a lock state with a location fix attached. onStartCommand goes foreground on Android O and
 * later, builds a Lock.Lockstate from the intent extras and hands it to setUp, which requests
 * updates from MyLocationManager. The callback saves the state with the newest coordinates at the
 * fifth counted result. It saves without coordinates when location becomes unavailable, the
 * provider client is null or the counter reaches ten. Every one of these paths stops the service.
 */
package de.talrolor.haveltec.ilockit.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.location.MyLocationManager;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.AddLockstate;
import de.talrolor.haveltec.ilockit.util.Converters;

public class LocationService extends Service {

    private final static String LOG_TAG = LocationService.class.getCanonicalName();

    /**
     * Fixed ID passed to startForeground, so repeated starts update one notification rather than
     * adding more.
     */
    private final static int NOTIFICATION_FOREGROUND_ID = 1133;

    /**
     * Counts location results across callbacks; it is reset to 0 whenever a branch saves the
     * state.
     */
    private int locationCounter = 0;

    private Context context;

    private Bundle bundle;

    /**
     * Kept from the last start intent that carried extras; a start without extras reuses it, and
     * it stays null if none has carried any.
     */
    private Lock.Lockstate lockstate;

    private SharedPreferencesManager sharedPreferencesManager;



    @Override
    public void onCreate() {
        super.onCreate();
        // setUp does nothing while context is null; Android runs onCreate before onStartCommand,
        // so it is set by then.
        context = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On O and later the service is put in the foreground before any other work; earlier
        // versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground();
        }

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        if (intent != null && intent.getExtras() != null) {
            bundle = intent.getExtras();
            // "LOCKSTATE_TIME" holds a long timestamp that Converters turns into a ZonedDateTime;
            // the MAC and the state come from the same bundle.
            lockstate = new Lock.Lockstate(bundle.getString("LOCKSTATE_MAC"),
                    bundle.getInt("LOCKSTATE_STATE"),
                    Converters.fromTimestampToZonedDateTime(bundle.getLong("LOCKSTATE_TIME")));
        }

        // setUp runs even when this intent had no extras, using whatever lockstate was stored
        // before.
        setUp(lockstate);

        // Restarted after its process was killed, the service gets its last intent again, so the
        // lock state is not lost.
        return START_REDELIVER_INTENT;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startForeground() {

        // Creating a channel whose ID already exists is allowed, so this can run on every start
        // command.
        String channelId = "NOTIFY_CHANNEL_02_ID";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = new NotificationChannel(
                channelId,
                "FOREGROUND_CHANNEL",
                NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setSmallIcon(R.drawable.ilockit_app_drawer_alpha)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.forground_service_text))
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        startForeground(NOTIFICATION_FOREGROUND_ID, notification);
    }

    /**
     * Builds a new MyLocationManager on every call; the callback below refers to it when removing
     * its own updates.
     */
    private void setUp(Lock.Lockstate lockstate) {
        if (context != null) {
            MyLocationManager myLocationManager = new MyLocationManager(context);
            if (myLocationManager.fusedLocationProviderClient != null) {
                Log.d(LOG_TAG, "searchForLocation: FUSED LOCATION PROVIDER != NULL");
                myLocationManager.getLocationUpdates(new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        locationCounter = locationCounter + 1;
                        Log.d(LOG_TAG, "onLocationResult:\nlat: " + locationResult.getLastLocation().getLatitude() + " long: " + locationResult.getLastLocation().getLongitude());
                        // This test comes before the null test and the five-result test, so at a
                        // count of ten the state is saved without coordinates and the search ends.
                        if (locationCounter >= 10) {
                            locationCounter = 0;
                            Log.d(LOG_TAG, "onLocationResult: TIME OUT NO RESULTS");
                            AddLockstate addTask = new AddLockstate();
                            addTask.execute(lockstate);
                            // "this" is the anonymous callback, so only this request's updates are
                            // removed before the service stops.
                            myLocationManager.fusedLocationProviderClient.removeLocationUpdates(this);
                            stopSelf();
                        } else {
                            if (locationResult == null) {
                                Log.d(LOG_TAG, "onLocationResult: RESULT IS NULL");
                                return;
                            }

                            // At the fifth counted result, the last location in the batch is used.
                            // In a LocationResult that is the newest fix. Its coordinates are
                            // written into lockstate before the save task runs, and they are also
                            // stored as the GPS preference.
                            if (locationCounter >= 5) {
                                locationCounter = 0;
                                Location location = locationResult.getLocations().get(locationResult.getLocations().size() - 1);
                                Log.d(LOG_TAG, "onLocationResult=> lat: " + location.getLatitude() + " long: " + location.getLongitude());
                                Log.d(LOG_TAG, "onLocationResult: STOP UPDATES");
                                AddLockstate addTask = new AddLockstate();
                                lockstate.setLongitude(location.getLongitude());
                                lockstate.setLatitude(location.getLatitude());
                                addTask.execute(lockstate);
                                sharedPreferencesManager.saveGPS(location.getLatitude(), location.getLongitude());
                                myLocationManager.fusedLocationProviderClient.removeLocationUpdates(this);
                                stopSelf();
                            }
                        }
                    }

                    @Override
                    public void onLocationAvailability(LocationAvailability locationAvailability) {
                        Log.d(LOG_TAG, "onLocationAvailability: " + locationAvailability.isLocationAvailable());
                        // Once location is reported unavailable, the search ends at once and the
                        // state is saved without coordinates.
                        if (!locationAvailability.isLocationAvailable()) {
                            AddLockstate addTask = new AddLockstate();
                            addTask.execute(lockstate);
                            myLocationManager.fusedLocationProviderClient.removeLocationUpdates(this);
                            stopSelf();
                        }
                    }
                });
            } else {
                // With no fused provider client there is nothing to wait for, so the state is
                // saved without coordinates and the service stops.
                Log.d(LOG_TAG, "searchForLocation: FUSED LOCATION PROVIDER == NULL");
                AddLockstate addTask = new AddLockstate();
                addTask.execute(lockstate);
                stopSelf();
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
