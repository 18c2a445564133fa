package de.talrolor.haveltec.ilockit.services;

import static de.talrolor.haveltec.ilockit.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import de.talrolor.haveltec.ilockit.Phone;
import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.constants.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

/**
 * Closing the lock with history logging on (the default) records the new lock state, with the phone's place
 * when a location permission is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Test
    public void lockClosingStartsTheLocationServiceWhichWaitsForFixes() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SetUpLock.connect();

        SetUpLock.play(Constants.LOCKSTATE, (byte) 0, (byte) 0, (byte) 0);
        SetUpLock.play(Constants.LOCKSTATE, (byte) 1, (byte) 0, (byte) 0);

        Intent start = Phone.startedService(LocationService.class);
        assertEquals(SetUpLock.MAC, start.getStringExtra("LOCKSTATE_MAC"));
        assertEquals(1, start.getIntExtra("LOCKSTATE_STATE", -1));
        assertTrue(start.getLongExtra("LOCKSTATE_TIME", 0) > 0);
        LocationService service = Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();

        ShadowService shadow = shadowOf(service);
        assertEquals(1133, shadow.getLastForegroundNotificationId());
        // It asked the fused-location client, so it neither stored the state without a place nor stopped.
        // Google Play services is absent here: the request fails inside that client and no fix ever comes.
        assertFalse(shadow.isStoppedBySelf());
        assertTrue(Phone.lockstates().isEmpty());
    }

    @Test
    public void withoutLocationPermissionTheClosedStateIsStoredAtOnceWithoutAPlace() throws Exception {
        SetUpLock.connect();

        SetUpLock.play(Constants.LOCKSTATE, (byte) 0, (byte) 0, (byte) 0);
        SetUpLock.play(Constants.LOCKSTATE, (byte) 1, (byte) 0, (byte) 0);

        Phone.await(() -> Phone.lockstates().size() == 1);
        assertEquals(1, Phone.lockstates().get(0).getState());
        assertNull(Phone.startedService(LocationService.class));
    }
}
