package de.talrolor.haveltec.ilockit;

import android.app.Application;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.services.BleService;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.AddLock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the stand-in lock as the set-up flow leaves it, started again the way the app starts after a
 * set-up (StartApplication's BLE start, then BleService connecting), and the stand-in lock played as the device.
 */
public final class SetUpLock {

    public static final String MAC = "02:00:00:00:00:01";
    public static final String NAME = "ilockit";
    /** The personal code as the app stores it (Util.formatByteCode of the lock's bytes {1, 12, 20}). */
    public static final String PERSONAL_CODE = "011220";

    private SetUpLock() {
    }

    /**
     * Stores the lock in the database and the preferences as setUpHW2 does, then starts the BLE manager as
     * StartApplication does and BleService as SplashActivity does, and waits until the lock is connected.
     */
    public static Lock connect() throws Exception {
        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance();
        preferences.saveShowWelcomeIntro(false);
        preferences.saveLockName(NAME);
        preferences.savePersCode(PERSONAL_CODE);
        preferences.saveIsILockItPlus(true);
        preferences.saveAmountOfLocks(1);
        preferences.saveMac(MAC);
        preferences.saveFirstStart(false);
        Lock lock = new Lock(MAC, NAME, PERSONAL_CODE, "NULL", 0, 0, 0, 0.0D, 0.0D, 0, 0, false, false);
        lock.setILockITPlus(true);
        new AddLock().execute(lock).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();

        Application application = RuntimeEnvironment.getApplication();
        MyBleManager myBleManager = MyBleManager.getInstance();
        myBleManager.startInit(application);
        StartApplication.setDevice(myBleManager.device);
        Robolectric.buildService(BleService.class).create().startCommand(0, 1);
        for (int second = 0; second < 30 && !device().is(BleDeviceState.INITIALIZED); second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        if (!device().is(BleDeviceState.INITIALIZED)) {
            throw new IllegalStateException("the stand-in lock did not connect");
        }
        return lock;
    }

    public static BleDevice device() {
        return StartApplication.getDevice();
    }

    /** The lock notifies a new value of a characteristic of its main service. */
    public static void play(UUID characteristic, byte... value) {
        device().write(Constants.SERVICE, characteristic, value, event -> { });
        ShadowLooper.idleMainLooper();
    }

    /** The bytes that the lock holds for a characteristic: what it was last sent. */
    public static byte[] received(UUID service, UUID characteristic) {
        byte[][] result = new byte[1][];
        device().read(service, characteristic, event -> result[0] = event.data());
        ShadowLooper.idleMainLooper();
        return result[0];
    }

    public static byte[] received(UUID characteristic) {
        return received(Constants.SERVICE, characteristic);
    }
}
