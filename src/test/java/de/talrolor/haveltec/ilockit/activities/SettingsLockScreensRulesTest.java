/*
 * Checks rules shared by several lock settings screens. With the lock disconnected, each screen
 * disables a key control and shows the not-connected snackbar. Screens that were paused, stopped
 * and resumed must still react to the lock going away. Both the up arrow and back must lead to
 * SettingsActivity while finishing the screen. Screens and their controls are kept in parallel
 * lists matched by index, so an entry added to one list needs its partner at the same place in the
 * other.
 */
package de.talrolor.haveltec.ilockit.activities;

import static de.talrolor.haveltec.ilockit.activities.Screens.open;
import static de.talrolor.haveltec.ilockit.activities.Screens.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

/** The rules that the settings screens of the lock share. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLockScreensRulesTest {

    @Before
    public void connect() throws Exception {
        SetUpLock.connect();
        // a taught key fob, so that the key fob screen shows its controls
        SharedPreferencesManager.getInstance().saveKeyFobIsSetUp(true);
    }

    @Test
    public void withTheLockDisconnectedTheControlsAreDisabledAndASnackbarShows() {
        // The lock is disconnected, and the looper idled so the state change is delivered, before
        // any screen opens, so each screen starts already disconnected.
        SetUpLock.device().disconnect();
        ShadowLooper.idleMainLooper();

        List<Class<? extends Activity>> screens = Arrays.asList(SettingsSharingActivity.class, SettingsSoundsActivity.class,
                SettingsBatteryOptimizationActivity.class, SettingsKeyFobActivity.class);
        int[] controls = {R.id.settingsBtnCreateCode, R.id.settingsSwLockingSound,
                R.id.activity_settings_reconnect_automatic_reconnect_switch, R.id.activity_settings_key_fob_sw};
        // Index i pairs screens.get(i) with controls[i]. The loop runs over controls, so both
        // lists must have the same length.
        for (int i = 0; i < controls.length; i++) {
            Activity screen = open(screens.get(i));
            assertFalse(screen.getLocalClassName(), screen.findViewById(controls[i]).isEnabled());
            assertEquals(screen.getString(R.string.snackbar_settings_not_connected_text), snackbar(screen));
        }
    }

    @Test
    public void aScreenLeftAndReturnedToStillHearsTheLockGo() {
        List<Class<? extends Activity>> screens = Arrays.asList(SettingsSharingActivity.class, SettingsSoundsActivity.class,
                SettingsBatteryOptimizationActivity.class, SettingsKeyFobActivity.class, SettingsAlarmActivity.class,
                SettingsAutoModeActivity.class, SettingsMyILockItActivity.class);
        int[] controls = {R.id.settingsBtnCreateCode, R.id.settingsSwLockingSound,
                R.id.activity_settings_reconnect_automatic_reconnect_switch, R.id.activity_settings_key_fob_sw,
                R.id.settingsSwAlarm, R.id.settingsSwAutoUnlock, R.id.activity_settings_my_i_lock_it_change_personal_code_btn};
        List<Activity> returnedTo = new ArrayList<>();
        for (Class<? extends Activity> screen : screens) {
            // Each screen goes through a full leave-and-return cycle before the disconnect. The
            // check therefore covers listeners that must survive pause, stop, restart and resume.
            returnedTo.add(Robolectric.buildActivity(screen).setup().pause().stop().restart().start().resume().get());
        }

        // The disconnect comes only after all seven screens are back in front, and a single idle
        // delivers it to all of them.
        SetUpLock.device().disconnect();
        ShadowLooper.idleMainLooper();

        for (int i = 0; i < controls.length; i++) {
            Activity screen = returnedTo.get(i);
            assertFalse(screen.getLocalClassName(), screen.findViewById(controls[i]).isEnabled());
        }
    }

    @Test
    public void upAndBackLeadToTheSettings() {
        List<Class<? extends BaseActivity>> screens = Arrays.asList(SettingsSharingActivity.class, SettingsSoundsActivity.class,
                SettingsBatteryOptimizationActivity.class, SettingsKeyFobActivity.class, SettingsMiscActivity.class);
        for (Class<? extends BaseActivity> screen : screens) {
            BaseActivity up = open(screen);
            // Up is simulated as a click on the home menu item; back is simulated through
            // onBackPressed on a second, fresh instance.
            shadowOf(up).clickMenuItem(android.R.id.home);
            assertLeftFor(SettingsActivity.class, up);

            BaseActivity back = open(screen);
            back.onBackPressed();
            assertLeftFor(SettingsActivity.class, back);
        }
    }

    /**
     * Passes only if the screen's next started activity is the given class and the screen is
     * finishing.
     */
    private static void assertLeftFor(Class<?> next, Activity screen) {
        assertEquals(next.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
