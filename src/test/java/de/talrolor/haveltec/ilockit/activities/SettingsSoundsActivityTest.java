/*
 * Checks the sound settings screen. Switching the locking sound off sends a tone mode byte to the
 * lock's TON characteristic, stores the three sound flags and shows an info dialog. The stored
 * firmware version decides which sound switches are visible, and do-not-disturb mode disables
 * them. Each test changes SharedPreferencesManager before opening the screen and checks the screen
 * right after it opens.
 */
package de.talrolor.haveltec.ilockit.activities;

import static de.talrolor.haveltec.ilockit.activities.Screens.click;
import static de.talrolor.haveltec.ilockit.activities.Screens.dialog;
import static de.talrolor.haveltec.ilockit.activities.Screens.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.model.Settings;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsSoundsActivityTest {

    private SharedPreferencesManager preferences;

    @Before
    public void connect() throws Exception {
        SetUpLock.connect();
        preferences = SharedPreferencesManager.getInstance();
    }

    @Test
    public void lockingSoundOffWritesTonMode1AndShowsTheInfo() {
        SettingsSoundsActivity screen = open(SettingsSoundsActivity.class);

        click(screen, R.id.settingsSwLockingSound);

        // mode 1: warning sound on, locking sound off, unlocking sound off
        assertArrayEquals(new byte[]{1}, SetUpLock.received(Constants.TON));
        Settings stored = preferences.loadSettings().get(0);
        assertFalse(stored.isLockingSound());
        assertTrue(stored.isWarningSound());
        assertFalse(stored.isUnlockingSound());
        assertNotNull(dialog(screen, "TAG_LOCKING_SOUND_INFO"));
    }

    @Test
    public void theFirmwareVersionDecidesWhichSoundsShow() {
        // At firmware 14 the warning and locking switches show but the unlocking one is hidden; at
        // 11 the warning and locking switches are hidden too.
        preferences.saveFirmwareVersionPlus(14);
        SettingsSoundsActivity screen = open(SettingsSoundsActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.settingsSwWarningSound).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.settingsSwLockingSound).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.settingsSwUnlockingSound).getVisibility());

        preferences.saveFirmwareVersionPlus(11);
        // A new screen is opened after saving 11, so the second set of checks sees a screen
        // started with that version.
        screen = open(SettingsSoundsActivity.class);
        assertEquals(View.GONE, screen.findViewById(R.id.settingsSwWarningSound).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.settingsSwLockingSound).getVisibility());
    }

    @Test
    public void doNotDisturbModeDisablesTheSoundSwitches() {
        // With do-not-disturb on, all three switches are expected disabled and the notice text
        // shown.
        preferences.saveDoNotDisturbMode(true);
        SettingsSoundsActivity screen = open(SettingsSoundsActivity.class);

        assertFalse(screen.findViewById(R.id.settingsSwWarningSound).isEnabled());
        assertFalse(screen.findViewById(R.id.settingsSwLockingSound).isEnabled());
        assertFalse(screen.findViewById(R.id.settingsSwUnlockingSound).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_settings_sounds_do_not_disturb_mode_tv).getVisibility());
    }
}
