/*
 * Checks the time gates in Check against times stored in SharedPreferencesManager. lastUpdate
 * returns true when a device is set and at least seven days have passed since the stored check,
 * and a true result stores a new check time. lastRating shows the rating dialog once fourteen days
 * have passed since the stored check. Each gate is probed one minute before its limit and exactly
 * at it, so the exact limit counts as due.
 */
package de.talrolor.haveltec.ilockit.util;

import android.app.Activity;

import com.idevicesinc.sweetblue.BleManager;

import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CheckTest {

    private final SharedPreferencesManager preferences = SharedPreferencesManager.getInstance();

    @Test
    public void updateCheckRunsOnceAWeekWithALock() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without a device the check is false and stores no time.
        assertFalse(Check.lastUpdate(activity));
        assertEquals(0, preferences.loadLastUpdateCheck());

        // A device built from the set-up lock's MAC is enough for this gate; it is not connected.
        StartApplication.setDevice(BleManager.get(activity).newDevice(SetUpLock.MAC));
        assertTrue(Check.lastUpdate(activity));
        // The true result just stored the current time, so an immediate repeat is false.
        assertFalse(Check.lastUpdate(activity));
        // One minute short of seven days is still too early.
        preferences.saveLastUpdateCheck(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7) + TimeUnit.MINUTES.toMillis(1));
        assertFalse(Check.lastUpdate(activity));
        preferences.saveLastUpdateCheck(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7));
        assertTrue(Check.lastUpdate(activity));
    }

    @Test
    public void ratingWaitsFourteenDaysFromTheFirstCheck() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Check.lastRating(activity);
        // The first call stores the time from which the fourteen days count.
        assertTrue(preferences.loadLastRatingCheck() > 0);
        preferences.saveLastRatingCheck(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(14) + TimeUnit.MINUTES.toMillis(1));
        Check.lastRating(activity);
        // Idled so that a dialog shown by the call would already be in the fragment manager when
        // looked up.
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_RATING"));
        preferences.saveLastRatingCheck(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(14));
        Check.lastRating(activity);
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_RATING"));
    }
}
