/*
 * Checks the reconnect and battery optimisation screen. On the default SDK level, only the
 * interval spinner is offered, and each selection stores a number of minutes. On a faked pre-P
 * device with an accelerometer, both switches appear, and turning either one on turns the other
 * off. Before each test a lock is connected and the preferences singleton is cached.
 */
package de.talrolor.haveltec.ilockit.activities;

import static de.talrolor.haveltec.ilockit.activities.Screens.click;
import static de.talrolor.haveltec.ilockit.activities.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsBatteryOptimizationActivityTest {

    /**
     * The preferences singleton, read back by every test to check what the screen saved.
     */
    private SharedPreferencesManager preferences;

    @Before
    public void connect() throws Exception {
        SetUpLock.connect();
        preferences = SharedPreferencesManager.getInstance();
    }

    @Test
    public void theIntervalSpinnerSavesTheIntervalInMinutes() {
        SettingsBatteryOptimizationActivity screen = open(SettingsBatteryOptimizationActivity.class);
        Spinner interval = screen.findViewById(R.id.activity_settings_reconnect_reconnect_interval_sp);
        // from Android P on, automatic reconnect is always on and the battery optimisation is not offered
        assertEquals(View.GONE, screen.findViewById(R.id.activity_settings_battery_optimization_sw).getVisibility());
        assertEquals(View.VISIBLE, interval.getVisibility());

        // Selections reach the listener on the main looper, hence the idle before reading.
        // Position 2 stores 120 minutes.
        interval.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(120, preferences.loadReconnectInterval());

        // Position 8 stores 0, and automatic reconnect stays on.
        interval.setSelection(8);
        ShadowLooper.idleMainLooper();
        assertEquals(0, preferences.loadReconnectInterval());
        assertTrue(preferences.loadAutomaticReconnect());
    }

    @Test
    public void automaticReconnectAndBatteryOptimisationExcludeEachOther() {
        // a phone before Android P with an accelerometer, where the app left battery optimisation on
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        // Gives the shadow SensorManager an accelerometer before the screen opens.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The starting state is reconnect off and battery optimisation on, so each click below
        // flips a pair.
        preferences.saveAutomaticReconnect(false);
        preferences.saveBatteryOptimization(true);
        SettingsBatteryOptimizationActivity screen;
        // SDK_INT is faked only while the screen is created. The finally block resets it to
        // VANILLA_ICE_CREAM even if opening throws.
        try {
            screen = open(SettingsBatteryOptimizationActivity.class);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        Switch reconnect = screen.findViewById(R.id.activity_settings_reconnect_automatic_reconnect_switch);
        Switch optimisation = screen.findViewById(R.id.activity_settings_battery_optimization_sw);

        // Turning reconnect on stores it and clears battery optimisation in both the preference
        // and the switch.
        click(screen, R.id.activity_settings_reconnect_automatic_reconnect_switch);
        assertTrue(preferences.loadAutomaticReconnect());
        assertFalse(preferences.loadIsBatteryOptimization());
        assertFalse(optimisation.isChecked());

        // Turning optimisation on switches reconnect off and hides the interval spinner.
        click(screen, R.id.activity_settings_battery_optimization_sw);
        assertTrue(preferences.loadIsBatteryOptimization());
        assertFalse(preferences.loadAutomaticReconnect());
        assertFalse(reconnect.isChecked());
        assertEquals(View.GONE, screen.findViewById(R.id.activity_settings_reconnect_reconnect_interval_sp).getVisibility());
    }
}
