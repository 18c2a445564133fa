/*
 * Plays lock-state notifications from the set-up lock and checks what gets stored in three setups.
 * The setups are: location granted with fixes arriving, location granted but switched off, and no
 * permission. When permission is granted, the closing starts LocationService with the lock's MAC,
 * state and time as extras. The test builds that service from the captured intent and feeds it GPS
 * fixes through the LocationManager shadow. Phone.await polls until the stored lock state can be
 * read.
 */
package de.talrolor.haveltec.ilockit.services;

import static de.talrolor.haveltec.ilockit.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import de.talrolor.haveltec.ilockit.Phone;
import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.model.Lock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.util.concurrent.TimeUnit;

/**
 * Closing the lock with history logging on (the default) records the new lock state, with the phone's place
 * when a location permission is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Test
    public void lockClosingIsStoredWithThePlaceOfTheFifthFixAndTheServiceStops() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SetUpLock.connect();

        // State 0 followed by state 1 is a change to closed, which is what the test relies on to
        // start the recording.
        SetUpLock.play(Constants.LOCKSTATE, (byte) 0, (byte) 0, (byte) 0);
        SetUpLock.play(Constants.LOCKSTATE, (byte) 1, (byte) 0, (byte) 0);

        Intent start = Phone.startedService(LocationService.class);
        assertEquals(SetUpLock.MAC, start.getStringExtra("LOCKSTATE_MAC"));
        assertEquals(1, start.getIntExtra("LOCKSTATE_STATE", -1));
        assertTrue(start.getLongExtra("LOCKSTATE_TIME", 0) > 0);
        // The service is built from the captured intent so that the test drives its lifecycle;
        // startCommand passes flags 0 and start id 1.
        LocationService service = Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();

        ShadowService shadow = shadowOf(service);
        // The test expects the service to run in the foreground under notification id 1133 while
        // it waits for fixes.
        assertEquals(1133, shadow.getLastForegroundNotificationId());
        ShadowLocationManager gps = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        for (int fix = 1; fix <= 5; fix++) {
            // Checked before each fix, so the service must still be running after each of the
            // first four.
            assertFalse(shadow.isStoppedBySelf());
            Location location = new Location(LocationManager.GPS_PROVIDER);
            // Fix n is n thousandths of a degree off, so fix 5 gives 52.505 and 13.405, and the
            // stored place shows which fix was used.
            location.setLatitude(52.5 + fix / 1000.0);
            location.setLongitude(13.4 + fix / 1000.0);
            // The GPS gives a fix at the requested interval, 5 s: the idle below moves the clock on.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            gps.simulateLocation(location);
            // Five seconds per fix, matching the interval in the comment above, so each fix lands
            // one interval after the previous one.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        // The service stops itself only after the fifth fix.
        assertTrue(shadow.isStoppedBySelf());
        Phone.await(() -> Phone.lockstates().size() == 1);
        Lock.Lockstate stored = Phone.lockstates().get(0);
        assertEquals(1, stored.getState());
        // 52.5 + 5 / 1000.0 = 52.505, the place of the fifth fix rather than the first.
        assertEquals(52.505, stored.getLatitude(), 1e-9);
        assertEquals(13.405, stored.getLongitude(), 1e-9);
    }

    @Test
    public void withTheLocationOffTheClosedStateIsStoredOnceWithoutAPlaceAndTheServiceStops() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locationManager = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        // Both the global location switch and the GPS provider are turned off, so no fix can
        // arrive.
        locationManager.setLocationEnabled(false);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SetUpLock.connect();

        SetUpLock.play(Constants.LOCKSTATE, (byte) 0, (byte) 0, (byte) 0);
        SetUpLock.play(Constants.LOCKSTATE, (byte) 1, (byte) 0, (byte) 0);

        Intent start = Phone.startedService(LocationService.class);
        LocationService service = Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();

        // With location off, the service stops right after its start command instead of waiting
        // for fixes.
        assertTrue(shadowOf(service).isStoppedBySelf());
        Phone.await(() -> Phone.lockstates().size() == 1);
        // A further minute of simulated time shows that no second record is written late.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(1, Phone.lockstates().size());
        Lock.Lockstate stored = Phone.lockstates().get(0);
        assertEquals(1, stored.getState());
        // Zero latitude and longitude are what a state stored without a place carries.
        assertEquals(0, stored.getLatitude(), 0);
        assertEquals(0, stored.getLongitude(), 0);
    }

    @Test
    public void withoutLocationPermissionTheClosedStateIsStoredAtOnceWithoutAPlace() throws Exception {
        SetUpLock.connect();

        SetUpLock.play(Constants.LOCKSTATE, (byte) 0, (byte) 0, (byte) 0);
        SetUpLock.play(Constants.LOCKSTATE, (byte) 1, (byte) 0, (byte) 0);

        Phone.await(() -> Phone.lockstates().size() == 1);
        assertEquals(1, Phone.lockstates().get(0).getState());
        // Without the permission no LocationService is started, yet the state is still stored.
        assertNull(Phone.startedService(LocationService.class));
    }
}
