/*
 * Drives the My iLockIt settings screen against a lock connected through SetUpLock. It checks what
 * each action does to the lock database, SharedPreferencesManager, StartApplication's current
 * device and the lock itself. The actions are renaming, sending a new colour code, opening the
 * firmware dialog, factory reset, removing a lock and losing the connection. Actions that end in
 * background work are awaited with Screens.waitFor on a condition, and BLE traffic is settled by
 * idling the main looper. Each test connects on its own, as there is no shared set-up method.
 */
package de.talrolor.haveltec.ilockit.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.AddLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsMyILockItActivityTest {

    /**
     * A second lock address, added to the database so that removing the connected lock leaves
     * another one to fall back on.
     */
    private static final String OTHER_MAC = "02:00:00:00:00:02";

    private static SharedPreferencesManager preferences() {
        return SharedPreferencesManager.getInstance();
    }

    @Test
    public void renameChangesTheDatabaseAndTheShownName() throws Exception {
        SetUpLock.connect();
        SettingsMyILockItActivity activity = Screens.open(SettingsMyILockItActivity.class);

        Screens.click(activity, R.id.activity_settings_my_i_lock_it_change_name_btn);
        View dialog = Screens.dialog(activity, "TAG_CHANGE_LOCK_NAME");
        ((EditText) dialog.findViewById(R.id.dialog_fragment_change_lock_name_et)).setText("Town bike");
        dialog.findViewById(R.id.dialog_fragment_change_lock_name_accpet_btn).performClick();
        // The checks below read the database straight away, so the test waits until it returns the
        // new name.
        Screens.waitFor(() -> "Town bike".equals(lockName()));

        assertEquals("Town bike", lockName());
        assertEquals("Town bike", preferences().loadLockName());
        // Only the end of the name view is compared, as it may hold text before the name.
        assertTrue(((TextView) activity.findViewById(R.id.activity_settings_my_i_lock_it_name_tv)).getText().toString()
                .endsWith("Town bike"));
    }

    /**
     * Reads the first stored lock's name. It turns the checked exception from Screens.locks into
     * an unchecked one so it can be called inside a waitFor condition.
     */
    private static String lockName() {
        try {
            return Screens.locks().get(0).getName();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void newColourCodeIsWrittenToTheLockAndTintsTheDots() throws Exception {
        SetUpLock.connect();
        SettingsMyILockItActivity activity = Screens.open(SettingsMyILockItActivity.class);

        Screens.click(activity, R.id.activity_settings_my_i_lock_it_change_personal_code_btn);
        View dialog = Screens.dialog(activity, "TAG_COLOR_PICKER");
        // Six taps build the code digit by digit. The expected results map green to 0, blue to 1
        // and red to 2, giving "012210". That code reaches the lock as the two-digit pairs 01, 22
        // and 10, so as the bytes 1, 22, 10.
        int[] colours = {R.id.dialog_fragment_color_picker_green_iv, R.id.dialog_fragment_color_picker_blue_iv,
                R.id.dialog_fragment_color_picker_red_iv, R.id.dialog_fragment_color_picker_red_iv,
                R.id.dialog_fragment_color_picker_blue_iv, R.id.dialog_fragment_color_picker_green_iv};
        for (int colour : colours) {
            dialog.findViewById(colour).performClick();
        }
        dialog.findViewById(R.id.dialog_fragment_color_picker_transfer_code_btn).performClick();
        ShadowLooper.idleMainLooper();

        assertArrayEquals(new byte[]{1, 22, 10}, SetUpLock.received(Constants.PERSONAL_CODE));
        assertEquals("012210", preferences().loadPersCode());
        // Dot 3 holds digit 2 and so is red; dot 6 holds digit 0 and so is green.
        assertEquals(tint(activity, R.color.red),
                ((ImageView) activity.findViewById(R.id.activity_settings_my_i_lock_it_code_3_iv)).getColorFilter());
        assertEquals(tint(activity, R.color.green),
                ((ImageView) activity.findViewById(R.id.activity_settings_my_i_lock_it_code_6_iv)).getColorFilter());
    }

    /**
     * Builds the filter the screen is expected to set on a code dot. assertEquals compares it with
     * the view's filter, so both the colour and the SRC_IN mode must match.
     */
    private static PorterDuffColorFilter tint(SettingsMyILockItActivity activity, int colour) {
        return new PorterDuffColorFilter(ContextCompat.getColor(activity, colour), PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void firmwareButtonOpensTheFirmwareDialog() throws Exception {
        SetUpLock.connect();
        SettingsMyILockItActivity activity = Screens.open(SettingsMyILockItActivity.class);

        Screens.click(activity, R.id.activity_settings_my_i_lock_it_firmware_update_btn);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("TAG_FIRMWARE_UPDATE"));
    }

    @Test
    public void factoryResetWritesOthersTwoAndForgetsTheLock() throws Exception {
        SetUpLock.connect();
        // the set-up flow bonds the lock (writePersonalCode), which SetUpLock leaves out
        SetUpLock.device().bond(event -> { });
        ShadowLooper.idleMainLooper();
        SettingsMyILockItActivity activity = Screens.open(SettingsMyILockItActivity.class);

        Screens.click(activity, R.id.activity_settings_my_i_lock_it_reset_btn);
        View dialog = Screens.dialog(activity, "TAG_FACTORY_RESET");
        // The lock instance is kept before the reset so that its bond state and its presence in
        // the manager's device list can still be checked once the app lets go of it.
        BleDevice lock = SetUpLock.device();
        dialog.findViewById(R.id.dialog_fragment_alert_positive_btn).performClick();
        // The reset counts as done once the app has no current device.
        Screens.waitFor(() -> StartApplication.getDevice() == null);

        assertTrue(lock.is(BleDeviceState.UNBONDED));
        assertFalse(MyBleManager.getInstance().manager.getDevices_List().contains(lock));
        assertTrue(Screens.locks().isEmpty());
        assertNull(preferences().loadMac());
        assertNull(StartApplication.getDevice());
        assertEquals(HomeActivity.class, Screens.nextStarted(activity));
        HomeActivity home = Screens.open(HomeActivity.class);
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_activity_search_for_ilockit_btn).getVisibility());
        // A factory reset must leave the value 2 in the lock's OTHERS characteristic.
        assertArrayEquals(new byte[]{2}, othersHeldByTheLock());
    }

    /** What the lock holds in OTHERS, read through a fresh connection since the reset dropped the app's. */
    private static byte[] othersHeldByTheLock() {
        // The holder array lets the read callback pass its data out of the lambda. Each step is
        // followed by an idle so the connect and the read complete before the value is returned.
        BleDevice lock = MyBleManager.getInstance().manager.newDevice(SetUpLock.MAC);
        lock.connect((BleDevice.StateListener) event -> { });
        ShadowLooper.idleMainLooper();
        byte[][] result = new byte[1][];
        lock.read(Constants.SERVICE, Constants.OTHERS, event -> result[0] = event.data());
        ShadowLooper.idleMainLooper();
        return result[0];
    }

    @Test
    public void removeLockMakesTheNextSavedLockTheDevice() throws Exception {
        SetUpLock.connect();
        // AddLock runs as an async task; get blocks for up to ten seconds so the second lock is
        // stored before the screen opens.
        new AddLock().execute(new Lock(OTHER_MAC, "second", "012012", "NULL", 0, 0, 0, 0.0D, 0.0D, 0, 0, false, false))
                .get(10, TimeUnit.SECONDS);
        SettingsMyILockItActivity activity = Screens.open(SettingsMyILockItActivity.class);

        removeLock(activity);

        List<Lock> locks = Screens.locks();
        // Only the second lock remains, and it becomes the current device with its address and
        // name stored.
        assertEquals(1, locks.size());
        assertEquals(OTHER_MAC, locks.get(0).getId());
        assertEquals(OTHER_MAC, StartApplication.getDevice().getMacAddress());
        assertEquals(OTHER_MAC, preferences().loadMac());
        assertEquals("second", preferences().loadLockName());
        assertEquals(HomeActivity.class, Screens.nextStarted(activity));
    }

    @Test
    public void removeTheOnlyLockLeavesNoDevice() throws Exception {
        SetUpLock.connect();
        Screens.tap(Screens.open(SettingsActivity.class).findViewById(R.id.activity_settings_account_iv));
        SettingsMyILockItActivity activity = Screens.open(SettingsMyILockItActivity.class);

        removeLock(activity);

        assertTrue(Screens.locks().isEmpty());
        assertNull(StartApplication.getDevice());
        assertNull(preferences().loadMac());
        assertEquals(HomeActivity.class, Screens.nextStarted(activity));
    }

    /**
     * The remove confirmation is a plain AlertDialog rather than a tagged fragment, so it is taken
     * as the latest dialog. The wait ends when the screen finishes.
     */
    private static void removeLock(SettingsMyILockItActivity activity) throws Exception {
        Screens.click(activity, R.id.activity_settings_my_i_lock_it_remove_lock_btn);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> activity.isFinishing());
    }

    @Test
    public void disconnectDisablesTheLockButtonsAndShowsTheSnackbar() throws Exception {
        SetUpLock.connect();
        SettingsMyILockItActivity activity = Screens.open(SettingsMyILockItActivity.class);

        SetUpLock.device().disconnect();
        // The disconnect reaches the screen asynchronously, so the test waits until the reset
        // button is disabled before checking both buttons and the snackbar.
        Screens.waitFor(() -> !activity.findViewById(R.id.activity_settings_my_i_lock_it_reset_btn).isEnabled());
        assertFalse(activity.findViewById(R.id.activity_settings_my_i_lock_it_reset_btn).isEnabled());
        assertFalse(activity.findViewById(R.id.activity_settings_my_i_lock_it_change_personal_code_btn).isEnabled());
        assertTrue(Screens.shows(activity, R.string.snackbar_settings_not_connected_text));
    }

    @Test
    public void upAndBackLeadToSettings() throws Exception {
        // Screens.upAndBack is expected to report the screen reached by up and then the one
        // reached by back, both SettingsActivity.
        assertArrayEquals(new Class<?>[]{SettingsActivity.class, SettingsActivity.class},
                Screens.upAndBack(SettingsMyILockItActivity.class));
    }
}
