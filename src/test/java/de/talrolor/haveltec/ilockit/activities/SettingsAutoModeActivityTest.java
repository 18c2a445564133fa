/*
 * Checks the automatic lock and unlock settings screen against the simulated set-up lock. The
 * tests cover the flag byte the two switches write and the distance bytes the two bars write. They
 * also cover the battery optimisation dialog that turning on auto unlock may raise, and how a
 * cancel there is undone. Finally they check how do-not-disturb, a disconnect, Up and Back affect
 * the screen. Values are checked both as received by the lock and as kept in the first stored
 * Settings.
 */
package de.talrolor.haveltec.ilockit.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;
import android.view.View;
import android.widget.Switch;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.model.Settings;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsAutoModeActivityTest {

    /**
     * The tests read back the first entry of the stored settings list.
     */
    private static Settings stored() {
        return SharedPreferencesManager.getInstance().loadSettings().get(0);
    }

    @Test
    public void switchesWriteAutoOpenCloseBitsAndSeekBarsWriteDistances() throws Exception {
        SetUpLock.connect();
        SettingsAutoModeActivity activity = Screens.open(SettingsAutoModeActivity.class);

        // AUTO_OPEN_CLOSE holds one flag byte: auto lock is 1 and auto unlock is 2, so both on
        // gives 3.
        Screens.click(activity, R.id.settingsSwAutoLock);
        assertArrayEquals(new byte[]{1}, SetUpLock.received(Constants.AUTO_OPEN_CLOSE));
        assertTrue(stored().isAutoClose());
        Screens.click(activity, R.id.settingsSwAutoUnlock);
        assertArrayEquals(new byte[]{3}, SetUpLock.received(Constants.AUTO_OPEN_CLOSE));
        assertTrue(stored().isAutoOpen());

        // Progress 0 sends 6 on DISTANCE_OPEN and 5 on DISTANCE_CLOSE, while both stored distances
        // stay 0.
        Screens.slide(activity, R.id.settingsSbUnlockDistance, 0);
        assertArrayEquals(new byte[]{6}, SetUpLock.received(Constants.DISTANCE_OPEN));
        assertEquals(0, stored().getDistanceOpen());
        Screens.slide(activity, R.id.settingsSbLockDistance, 0);
        assertArrayEquals(new byte[]{5}, SetUpLock.received(Constants.DISTANCE_CLOSE));
        assertEquals(0, stored().getDistanceClose());
    }

    @Test
    public void cancellingTheBatteryOptimizationDialogTurnsAutoOpenOff() throws Exception {
        SetUpLock.connect();
        SettingsAutoModeActivity activity = Screens.open(SettingsAutoModeActivity.class);

        // Without an exemption, turning on auto unlock still writes 2 but also shows the battery
        // optimisation dialog.
        Screens.click(activity, R.id.settingsSwAutoUnlock);
        assertArrayEquals(new byte[]{2}, SetUpLock.received(Constants.AUTO_OPEN_CLOSE));
        View dialog = Screens.dialog(activity, "TAG_IGNORE_BATTERY_OPTIMIZATION");
        assertNotNull(dialog);

        dialog.findViewById(R.id.dialog_fragment_alert_negative_btn).performClick();
        // The negative button undoes the change. waitFor returns quietly on timeout, so the
        // assertions check the flag byte back at 0, the stored flag and the switch.
        Screens.waitFor(() -> !stored().isAutoOpen());
        assertArrayEquals(new byte[]{0}, SetUpLock.received(Constants.AUTO_OPEN_CLOSE));
        assertFalse(stored().isAutoOpen());
        assertFalse(((Switch) activity.findViewById(R.id.settingsSwAutoUnlock)).isChecked());
    }

    @Test
    public void noBatteryOptimizationDialogWhereTheAppIsExempt() throws Exception {
        SetUpLock.connect();
        Application application = RuntimeEnvironment.getApplication();
        // Marks the app as exempt in the shadow PowerManager, so auto unlock turns on without the
        // dialog.
        shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(application.getPackageName(), true);
        SettingsAutoModeActivity activity = Screens.open(SettingsAutoModeActivity.class);

        Screens.click(activity, R.id.settingsSwAutoUnlock);
        assertArrayEquals(new byte[]{2}, SetUpLock.received(Constants.AUTO_OPEN_CLOSE));
        // dialog returns null when no fragment carries that tag.
        assertNull(Screens.dialog(activity, "TAG_IGNORE_BATTERY_OPTIMIZATION"));
    }

    @Test
    public void doNotDisturbModeDisablesTheAutoControls() throws Exception {
        SetUpLock.connect();
        // Do-not-disturb is stored before the screen opens, so both switches start disabled and
        // the notice is shown.
        SharedPreferencesManager.getInstance().saveDoNotDisturbMode(true);
        SettingsAutoModeActivity activity = Screens.open(SettingsAutoModeActivity.class);

        assertFalse(activity.findViewById(R.id.settingsSwAutoUnlock).isEnabled());
        assertFalse(activity.findViewById(R.id.settingsSwAutoLock).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_settings_automode_do_not_disturb_mode_tv).getVisibility());
    }

    @Test
    public void disconnectDisablesTheControlsAndShowsTheSnackbar() throws Exception {
        SetUpLock.connect();
        SettingsAutoModeActivity activity = Screens.open(SettingsAutoModeActivity.class);

        SetUpLock.device().disconnect();
        // Polls until the screen reacts to the lost connection. Then the distance bars must be
        // disabled too, and the not-connected snackbar text must show.
        Screens.waitFor(() -> !activity.findViewById(R.id.settingsSwAutoUnlock).isEnabled());
        assertFalse(activity.findViewById(R.id.settingsSwAutoUnlock).isEnabled());
        assertFalse(activity.findViewById(R.id.settingsSbLockDistance).isEnabled());
        assertTrue(Screens.shows(activity, R.string.snackbar_settings_not_connected_text));
    }

    @Test
    public void upAndBackLeadToSettings() throws Exception {
        // Up and Back each run on a fresh screen, and both must start SettingsActivity.
        assertArrayEquals(new Class<?>[]{SettingsActivity.class, SettingsActivity.class},
                Screens.upAndBack(SettingsAutoModeActivity.class));
    }
}
