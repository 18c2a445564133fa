/*
 * Checks the settings hub. With a connected lock, each of the eight tiles is visible and opens its
 * own settings screen. Without a lock, the tiles are hidden and a prompt button leads to set-up.
 * Back returns to the home screen.
 */
package de.talrolor.haveltec.ilockit.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.SetUpLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void eachTileOpensItsScreen() throws Exception {
        // The tiles are only visible with a connected lock; the no-lock test below sees them
        // INVISIBLE.
        SetUpLock.connect();
        int[] tiles = {R.id.activity_settings_account_iv, R.id.activity_settings_automatic_lock_controll_iv,
                R.id.activity_settings_security_iv, R.id.activity_settings_share_iv, R.id.activity_settings_sounds_iv,
                R.id.activity_settings_battery_optimization_iv, R.id.activity_settings_key_fob_iv,
                R.id.activity_settings_others_iv};
        Class<?>[] screens = {SettingsMyILockItActivity.class, SettingsAutoModeActivity.class,
                SettingsAlarmActivity.class, SettingsSharingActivity.class, SettingsSoundsActivity.class,
                SettingsBatteryOptimizationActivity.class, SettingsKeyFobActivity.class, SettingsMiscActivity.class};

        // tiles and screens are parallel arrays, so index i pairs a tile with the screen its tap
        // must start.
        for (int i = 0; i < tiles.length; i++) {
            // A fresh screen for each tile means each nextStarted call sees only the intent of
            // that tile.
            SettingsActivity activity = Screens.open(SettingsActivity.class);
            assertEquals(View.VISIBLE, activity.findViewById(tiles[i]).getVisibility());
            // The tiles are driven by a touch down and up rather than performClick, as Screens.tap
            // provides.
            Screens.tap(activity.findViewById(tiles[i]));
            assertEquals(screens[i], Screens.nextStarted(activity));
        }
    }

    @Test
    public void withoutLockShowsThePromptAndItsButtonOpensTheSetUp() throws Exception {
        SettingsActivity activity = Screens.open(SettingsActivity.class);

        // Without a lock, a tile is INVISIBLE rather than GONE, and the empty-state prompt shows
        // instead.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activity_settings_account_iv).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_settings_empty_text).getVisibility());
        Screens.click(activity, R.id.activity_settings_empty_btn);
        assertEquals(IntroSetUpActivity.class, Screens.nextStarted(activity));
    }

    @Test
    public void backLeadsHome() throws Exception {
        SettingsActivity activity = Screens.open(SettingsActivity.class);
        activity.onBackPressed();
        assertEquals(HomeActivity.class, Screens.nextStarted(activity));
    }
}
