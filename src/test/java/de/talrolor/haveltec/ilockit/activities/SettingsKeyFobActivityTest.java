/*
 * Drives the key fob settings screen under Robolectric against the lock that SetUpLock connects
 * before each test. It checks both what the screen shows and what reaches the lock and
 * SharedPreferencesManager. A fob is made to appear by writing its serial and firmware bytes into
 * the lock's key fob service. A screen opened after that shows those values and passes them on to
 * the firmware dialog. The switch and spinner tests mark the fob as set up first, then compare
 * each byte the lock received with the stored settings through assertMode.
 */
package de.talrolor.haveltec.ilockit.activities;

import static de.talrolor.haveltec.ilockit.activities.Screens.click;
import static de.talrolor.haveltec.ilockit.activities.Screens.open;
import static de.talrolor.haveltec.ilockit.activities.Screens.snackbar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.model.Settings;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsKeyFobActivityTest {

    /**
     * The singleton the screen reads and writes; the assertions compare its stored settings with
     * the bytes the lock was sent.
     */
    private SharedPreferencesManager preferences;

    @Before
    public void connect() throws Exception {
        SetUpLock.connect();
        preferences = SharedPreferencesManager.getInstance();
    }

    /** The lock reports a key fob Plus with serial bytes 34 12 05 and firmware 7. */
    private void fobPlusIsConnected() {
        // Writing this characteristic on the connected device makes the lock hold the fob data.
        // Idling the main looper lets the write and its empty callback finish before any screen is
        // opened.
        SetUpLock.device().write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_PLUS_SERIE_FW, new byte[]{0x34, 0x12, 0x05, 7}, event -> { });
        ShadowLooper.idleMainLooper();
    }

    private String text(SettingsKeyFobActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheFobSerialAndFirmwareOrTheNoFobNotice() {
        // With no fob reported, the screen shows the Plus info snackbar and hides the serial line.
        SettingsKeyFobActivity screen = open(SettingsKeyFobActivity.class);
        assertEquals(screen.getString(R.string.snackbar_hs_plus_info), snackbar(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.activity_settings_key_fob_plus_serial_num_tv).getVisibility());

        fobPlusIsConnected();
        // The screen is opened again after the fob appears. The expected serial 332340 is the
        // three bytes 34 12 05 taken lowest first, 0x051234.
        screen = open(SettingsKeyFobActivity.class);
        assertEquals(screen.getString(R.string.settings_key_fob_plus_serial_num, "332340"), text(screen, R.id.activity_settings_key_fob_plus_serial_num_tv));
        assertEquals(screen.getString(R.string.settings_key_fob_plus_firmware_version, "7"), text(screen, R.id.activity_settings_key_fob_plus_firmware_tv));
    }

    @Test
    public void autoModeOpenAndCloseWriteTheModeTable() {
        // Marking the fob as taught makes the screen show its switches.
        preferences.saveKeyFobIsSetUp(true);
        SettingsKeyFobActivity screen = open(SettingsKeyFobActivity.class);

        // Each row pairs the byte sent to KEY_FOB_AUTO_MODE with the stored flags. 0x01 is set in
        // every row, 0x02 goes with auto mode, 0x04 with auto open and 0x08 with auto close, so
        // 0x0B is 0x01 + 0x02 + 0x08. The first click yields auto mode off.
        click(screen, R.id.activity_settings_key_fob_sw);
        assertMode(0x01, false, false, false);
        click(screen, R.id.activity_settings_key_fob_sw);
        assertMode(0x03, true, false, false);
        click(screen, R.id.activity_settings_key_fob_open_sw);
        assertMode(0x07, true, true, false);
        click(screen, R.id.activity_settings_key_fob_close_sw);
        assertMode(0x0F, true, true, true);
        click(screen, R.id.activity_settings_key_fob_open_sw);
        assertMode(0x0B, true, false, true);
        // off and on again: the lock gets back the auto-close that its switch still shows
        click(screen, R.id.activity_settings_key_fob_sw);
        // Turning auto mode off sends 0x01 and clears the stored open and close flags too. Turning
        // it on again still restores 0x0B from the close switch.
        assertMode(0x01, false, false, false);
        click(screen, R.id.activity_settings_key_fob_sw);
        assertMode(0x0B, true, false, true);
    }

    /**
     * Checks the value SetUpLock reports as received on KEY_FOB_AUTO_MODE and the first stored
     * Settings. The leading true in the expected list stands for loadKeyFobIsSetUp, which must
     * stay set through every change.
     */
    private void assertMode(int mode, boolean autoMode, boolean autoOpen, boolean autoClose) {
        assertArrayEquals(new byte[]{(byte) mode}, SetUpLock.received(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE));
        Settings stored = preferences.loadSettings().get(0);
        assertEquals("mode " + mode, Arrays.asList(true, autoMode, autoOpen, autoClose),
                Arrays.asList(preferences.loadKeyFobIsSetUp(), stored.isKeyFobAutoMode(), stored.isKeyFobAutoOpen(), stored.isKeyFobAutoClose()));
    }

    @Test
    public void theIntervalSpinnerWritesTheReconnectInterval() {
        preferences.saveKeyFobIsSetUp(true);
        SettingsKeyFobActivity screen = open(SettingsKeyFobActivity.class);

        ((Spinner) screen.findViewById(R.id.activity_settings_key_fob_reconnect_interval_sp)).setSelection(1);
        // Idling the main looper lets the selection reach the screen's handler before the checks.
        // Position 1 is expected to go out as byte 1 and to be stored as interval 1.
        ShadowLooper.idleMainLooper();

        assertArrayEquals(new byte[]{1}, SetUpLock.received(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_RECONNECT_INTERVAL));
        assertEquals(1, preferences.loadKeyFobReconnectInterval());
    }

    @Test
    public void theFirmwareButtonOpensTheFirmwareDialogForTheFob() {
        fobPlusIsConnected();
        SettingsKeyFobActivity screen = open(SettingsKeyFobActivity.class);

        click(screen, R.id.activity_settings_key_fob_fw_update_btn);

        // The dialog is looked up by its fragment tag. Its arguments must carry the same serial
        // 332340 and firmware 7 that the screen shows.
        Bundle arguments = screen.getSupportFragmentManager().findFragmentByTag("TAG_FIRMWARE_UPDATE").getArguments();
        assertTrue(arguments.getBoolean("FIRMWARE_UPDATE_DIALOG_IS_KEY_FOB"));
        assertEquals(332340, arguments.getInt("FIRMWARE_UPDATE_DIALOG_KEY_FOB_SERIAL_NUM"));
        assertEquals(7, arguments.getByte("FIRMWARE_UPDATE_DIALOG_KEY_FOB_FIRMWARE_VERSION"));
    }
}
