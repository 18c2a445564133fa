/*
 * Checks the alarm settings screen against the simulated set-up lock. Each test covers one of
 * these: the single byte each control writes to the alarm characteristics, the value kept in the
 * first stored Settings, which controls are shown or enabled, and where Up and Back lead. Tests
 * that touch the lock call SetUpLock.connect before opening the screen. Screens helpers idle the
 * main looper after each action, so writes and saves have landed when the assertions run.
 */
package de.talrolor.haveltec.ilockit.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import com.idevicesinc.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.model.Settings;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsAlarmActivityTest {

    /**
     * The tests read back the first entry of the stored settings list.
     */
    private static Settings stored() {
        return SharedPreferencesManager.getInstance().loadSettings().get(0);
    }

    /**
     * ALARM_CONFIG must carry exactly one byte holding expected.
     */
    private static void assertConfig(int expected) {
        assertArrayEquals(new byte[]{(byte) expected}, SetUpLock.received(Constants.ALARM_CONFIG));
    }

    @Test
    public void alarmSwitchWritesAlarmAndStoresIt() throws Exception {
        SetUpLock.connect();
        SettingsAlarmActivity activity = Screens.open(SettingsAlarmActivity.class);

        // The first click turns the alarm on: byte 1 goes to ALARM, the flag is stored, and the
        // sensitivity bar appears.
        Screens.click(activity, R.id.settingsSwAlarm);
        assertArrayEquals(new byte[]{1}, SetUpLock.received(Constants.ALARM));
        assertTrue(stored().isAlarm());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsSbAlarmSensitivity).getVisibility());

        Screens.click(activity, R.id.settingsSwAlarm);
        assertArrayEquals(new byte[]{0}, SetUpLock.received(Constants.ALARM));
        assertFalse(stored().isAlarm());
    }

    /**
     * Bar progress p writes 2 to the power p+1: progress 0 gives 2 and progress 3 gives 16, stored
     * as sensitivity 4. Mute adds 1 and pre-alert adds 32.
     */
    @Test
    public void alarmConfigIsTwoToTheLevelPlusOneForMutePlus32ForPreAlert() throws Exception {
        SetUpLock.connect();
        SettingsAlarmActivity activity = Screens.open(SettingsAlarmActivity.class);
        Screens.click(activity, R.id.settingsSwAlarm);

        Screens.slide(activity, R.id.settingsSbAlarmSensitivity, 0);
        assertConfig(2);
        Screens.slide(activity, R.id.settingsSbAlarmSensitivity, 3);
        assertConfig(16);
        assertEquals(4, stored().getAlarmSensitivity());

        // Mute sets the lowest bit, so level 16 becomes 17.
        Screens.click(activity, R.id.settingsSwMuteAlarm);
        assertConfig(16 + 1);
        assertTrue(stored().isMuteAlarm());
    }

    @Test
    public void muteAndPreAlertExcludeEachOther() throws Exception {
        SetUpLock.connect();
        SettingsAlarmActivity activity = Screens.open(SettingsAlarmActivity.class);
        Screens.click(activity, R.id.settingsSwAlarm);
        Switch mute = activity.findViewById(R.id.settingsSwMuteAlarm);
        Switch preAlert = activity.findViewById(R.id.settingsSwAlert);

        Screens.click(activity, R.id.settingsSwMuteAlarm);
        // Without a slide, the default sensitivity gives 8. Turning on pre-alert after mute clears
        // mute, giving 8 + 32 = 40.
        Screens.click(activity, R.id.settingsSwAlert);
        assertConfig(8 + 32);
        assertFalse(mute.isChecked());
        assertTrue(stored().isPreAlert());
        assertFalse(stored().isMuteAlarm());

        // Turning mute back on clears pre-alert, giving 8 + 1 = 9.
        Screens.click(activity, R.id.settingsSwMuteAlarm);
        assertConfig(8 + 1);
        assertFalse(preAlert.isChecked());
        assertFalse(stored().isPreAlert());
    }

    @Test
    public void preAlertIsOnlyForPlusLocks() throws Exception {
        SetUpLock.connect();
        // Queues the reply for the firmware-version read. The assertions below rely on this reply
        // making pre-alert unavailable.
        SetUpLock.play(Constants.FIRMWARE_VERSION, (byte) 24, (byte) 2, (byte) 0);
        // Reading the version before the screen opens lets the screen build its controls for that
        // firmware.
        MyBleManager.getInstance().readFirmwareVersion();
        ShadowLooper.idleMainLooper();
        SettingsAlarmActivity activity = Screens.open(SettingsAlarmActivity.class);
        Screens.click(activity, R.id.settingsSwAlarm);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsSwMuteAlarm).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settingsSwAlert).getVisibility());
    }

    @Test
    public void doNotDisturbModeDisablesTheAlarmControls() throws Exception {
        SetUpLock.connect();
        // Do-not-disturb is stored before the screen opens, so every alarm control starts
        // disabled.
        SharedPreferencesManager.getInstance().saveDoNotDisturbMode(true);
        SettingsAlarmActivity activity = Screens.open(SettingsAlarmActivity.class);

        assertFalse(activity.findViewById(R.id.settingsSwAlarm).isEnabled());
        assertFalse(activity.findViewById(R.id.settingsSbAlarmSensitivity).isEnabled());
        assertFalse(activity.findViewById(R.id.settingsSwMuteAlarm).isEnabled());
        assertFalse(activity.findViewById(R.id.settingsSwAlert).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_settings_alarm_do_not_disturb_mode_tv).getVisibility());

        // the lock goes and comes back: do-not-disturb still holds the controls
        SetUpLock.device().disconnect();
        // waitFor gives up quietly after ten seconds, so the assertions after each wait are what
        // fail if the state never arrives.
        Screens.waitFor(() -> SetUpLock.device().is(BleDeviceState.DISCONNECTED));
        MyBleManager.getInstance().reConnect(false);
        Screens.waitFor(() -> SetUpLock.device().is(BleDeviceState.INITIALIZED));
        assertTrue(SetUpLock.device().is(BleDeviceState.INITIALIZED));
        // Reconnecting must not enable the alarm switch while do-not-disturb is on.
        assertFalse(activity.findViewById(R.id.settingsSwAlarm).isEnabled());
    }

    @Test
    public void disconnectDisablesTheControlsAndShowsTheSnackbar() throws Exception {
        SetUpLock.connect();
        SettingsAlarmActivity activity = Screens.open(SettingsAlarmActivity.class);

        SetUpLock.device().disconnect();
        // Polls until the screen reacts to the lost connection, then expects every control
        // disabled and the not-connected snackbar text shown.
        Screens.waitFor(() -> !activity.findViewById(R.id.settingsSwAlarm).isEnabled());
        assertFalse(activity.findViewById(R.id.settingsSwAlarm).isEnabled());
        assertFalse(activity.findViewById(R.id.settingsSwAlert).isEnabled());
        assertTrue(Screens.shows(activity, R.string.snackbar_settings_not_connected_text));
    }

    @Test
    public void upAndBackLeadToSettings() throws Exception {
        // Up and Back each run on a fresh screen, and both must start SettingsActivity.
        assertArrayEquals(new Class<?>[]{SettingsActivity.class, SettingsActivity.class},
                Screens.upAndBack(SettingsAlarmActivity.class));
    }
}
