/*
 * Each test starts from a lock that the @Before method has connected the way the app's service
 * does. It waits until the device is INITIALIZED and the firmware read has stored a hardware
 * version. The tests then change the lock's characteristics, drop the lock or swap in a device
 * that never answers. They check the stored versions, isConnected, the automatic reconnect and the
 * key fob update callback.
 */
package de.talrolor.haveltec.ilockit.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.enums.KeyFobFirmwareStatuses;
import de.talrolor.haveltec.ilockit.interfaces.BleKeyFobFirmwareCallback;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * MyBleManager against the stand-in lock 02:00:00:00:00:01, whose FIRMWARE_VERSION holds
 * [24, 2, 24]: firmware 24, hardware 2, plus firmware 24.
 */
@RunWith(RobolectricTestRunner.class)
public class MyBleManagerTest {

    private MyBleManager myBleManager;
    private SharedPreferencesManager prefs;

    @Before
    public void connectToSavedLock() {
        // The app's onCreate has run startInit; set-up has saved the lock's MAC. As BleService
        // does: init, the device of the saved MAC, then reConnect.
        prefs = SharedPreferencesManager.getInstance();
        prefs.saveMac("02:00:00:00:00:01");
        myBleManager = MyBleManager.getInstance();
        myBleManager.init(RuntimeEnvironment.getApplication());
        StartApplication.setDevice(myBleManager.device);
        myBleManager.reConnect(false);
        // Connecting alone is not enough: the firmware read that stores the hardware version lands
        // later, and the nonzero value shows it has.
        idleUntil(() -> StartApplication.getDevice().is(BleDeviceState.INITIALIZED) && prefs.loadHardwareVersion() != 0);
    }

    @Test
    public void connectingStoresFirmwareAndHardwareOfPlusLock() {
        assertEquals(2, prefs.loadHardwareVersion());
        assertTrue(prefs.loadIsILockItPlus());
        assertEquals(24, prefs.loadFirmwareVersionPlus());
    }

    @Test
    public void readFirmwareVersionOfPlainLockStoresPlainFirmware() {
        // A third byte of 0 makes the lock plain rather than Plus, so [21, 1, 0] must store
        // firmware 21, hardware 1 and Plus false.
        StartApplication.getDevice().write(Constants.SERVICE, Constants.FIRMWARE_VERSION, new byte[]{21, 1, 0}, e -> { });
        myBleManager.readFirmwareVersion();
        // Waiting for hardware 1 instead of the earlier 2 shows that the new read has landed.
        idleUntil(() -> prefs.loadHardwareVersion() == 1);

        assertFalse(prefs.loadIsILockItPlus());
        assertEquals(21, prefs.loadFirmwareVersion());
    }

    @Test
    public void isConnectedFollowsTheLockAway() {
        assertTrue(myBleManager.isConnected());
        StartApplication.getDevice().disconnect();
        idleUntil(() -> StartApplication.getDevice().is(BleDeviceState.DISCONNECTED));
        assertFalse(myBleManager.isConnected());
    }

    @Test
    @Config(instrumentedPackages = "de.talrolor.haveltec.ilockit.ble")
    public void automaticReconnectGivesUpWhenItsIntervalHasPassed() {
        prefs.saveAutomaticReconnect(true);
        prefs.saveReconnectInterval(1);
        // A device at an address nothing answers, so the reconnect can never succeed.
        BleDevice away = myBleManager.manager.newDevice("02:00:00:00:00:09");
        StartApplication.setDevice(away);
        myBleManager.reConnect(false);
        // 70 seconds of looper time must run the reconnect out against the saved interval of 1,
        // leaving the device disconnected and no longer connecting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertTrue(away.is(BleDeviceState.DISCONNECTED));
        assertFalse(away.is(BleDeviceState.CONNECTING_OVERALL));
    }

    @Test
    public void keyFobUpdateWithTheFobOutOfReachReportsAnError() {
        KeyFobFirmwareStatuses[] error = {null};
        myBleManager.keyFobPlusFirmwareUpdate(new BleKeyFobFirmwareCallback() {
            @Override
            public void onSuccess(int version, byte slot, boolean newFirmwareSlot) {
            }

            @Override
            public void onError(KeyFobFirmwareStatuses status) {
                error[0] = status;
            }
        }, 4661);
        idleUntil(() -> error[0] != null);
        assertEquals(KeyFobFirmwareStatuses.SOME_ERROR, error[0]);
    }

    /**
     * Idles the main looper in steps of 100 ms, up to 300 steps or 30 s of looper time, and fails
     * if done is still false.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }
}
