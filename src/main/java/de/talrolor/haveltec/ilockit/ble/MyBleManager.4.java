/*
 * Keeps the app's view of one Bluetooth LE lock in step with the lock itself: it checks the
 * connection, reads its characteristics and copies the results into shared preferences. update and
 * updateWhenAlreadyConnected start reads and notification subscriptions. readSetUp starts one read
 * per configuration characteristic, and each listener turns the returned byte into preference
 * values when the result arrives. readPersonalCodeForSetUp handles the personal code during setup:
 * it stores the code, then bonds with the lock or continues setup. Registered state callbacks and
 * the intro callback hear about progress, and all reads go to the device returned by
 * StartApplication.getDevice().
 */
package de.talrolor.haveltec.ilockit.ble;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.util.Log;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerState;
import com.idevicesinc.sweetblue.ManagerStateListener;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Util;
import de.talrolor.haveltec.ilockit.interfaces.AsyncTaskCallback;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceStateCallback;
import de.talrolor.haveltec.ilockit.interfaces.IntroSetUpCallback;
import de.talrolor.haveltec.ilockit.interfaces.StorageCallback;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MyBleManager implements StorageCallback, AsyncTaskCallback, SensorEventListener {

    /**
     * Used only to look up string resources for the state button text, so it must be set before
     * any callback needs a string.
     */
    private Context context;
    private final static String LOG_TAG;

    /**
     * A HashSet, so registering the same callback twice still notifies it once. Every callback
     * gets each updateStateButton call.
     */
    private Set<BleDeviceStateCallback> bleDeviceStateCallbacks = new HashSet<>();
    /**
     * Receives the formatted personal code and the setup result from readPersonalCodeForSetUp.
     * That method calls it without a null check, so it must be set before setup reads run.
     */
    private IntroSetUpCallback introSetUpCallback;

    /**
     * Cached result of isConnected(). Only that method writes it, and only ever to true.
     */
    private boolean isConnected = false;
    private int next = 1;
    private SharedPreferencesManager sharedPreferencesManager;

    /**
     * The reads in this class go through StartApplication.getDevice(), not through this field.
     */
    public BleDevice device;
    /**
     * Needed by readPersonalCodeForSetUp, which turns the stack off and on through it and installs
     * a state listener on it.
     */
    public BleManager manager;

    /**
     * Has a side effect: when the device reports CONNECTED, it also starts a lock-state read. On
     * DISCONNECTED, or any other state, it only logs and returns whatever was cached before. The
     * device from StartApplication.getDevice() is used without a null check.
     */
    public boolean isConnected() {
        if (StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
            readLockState();
            isConnected = true;
            Log.d(LOG_TAG, "isConnected = true");
        } else if (StartApplication.getDevice().is(BleDeviceState.DISCONNECTED)) {
            Log.d(LOG_TAG, "isConnected = false");
        }
        return isConnected;
    }

    /**
     * A check without side effects, used by settings. It also returns false when there is no
     * device yet, where isConnected() would dereference a null device.
     */
    public boolean isConnectedSettings() {
        if (StartApplication.getDevice() != null && StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Starts three reads and three notification subscriptions one after another. Each call only
     * starts its operation, so the method returns before any result arrives.
     */
    public void update() {
        readLockState();
        readBatteryLevel();
        readFirmwareVersion();
        enableNotifyAlarm();
        enableNotifyLockState();
        enableNotifyOthers();
    }

    /**
     * Does nothing unless the device is INITIALIZED. In that case it runs the full setup read
     * (readSetUp) plus the same reads and subscriptions as update(), then sets every state button
     * to enabled with the initializing text and the value 99.
     */
    private void updateWhenAlreadyConnected() {
        if (StartApplication.getDevice().is(BleDeviceState.INITIALIZED)) {
            readLockState();
            readSetUp();
            enableNotifyLockState();
            enableNotifyOthers();
            enableNotifyAlarm();
            readBatteryLevel();
            readFirmwareVersion();
            // A null context or callback throws a NullPointerException here. It is printed, and
            // the loop stops, so callbacks after the failing one get no update.
            try {
                for (BleDeviceStateCallback bleState : bleDeviceStateCallbacks) {
                    bleState.updateStateButton(true, context.getString(R.string.home_activity_initilazing), 99);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a firmware read and then six characteristic reads in a row. Each read returns at
     * once, and its listener writes preferences when the result arrives. Because of this, the
     * preferences are not up to date when the method returns.
     */
    private void readSetUp() {
        Log.d(LOG_TAG, "##################################");
        Log.d(LOG_TAG, "readSetUp");
        Log.d(LOG_TAG, "##################################");

        readFirmwareVersion();

        StartApplication.getDevice().read(Constants.SERVICE, Constants.ALARM, new BleDevice.ReadWriteListener() {

            @Override
            public void onEvent(ReadWriteEvent readWriteEvent) {

                // Byte 0 clears the alarm preference only while do-not-disturb is not stored. Byte
                // 1 always clears do-not-disturb and sets the alarm.
                if (readWriteEvent.wasSuccess() && readWriteEvent.data_byte() == (byte) 0) {

                    if (!sharedPreferencesManager.loadDoNotDisturbMode()) {
                        sharedPreferencesManager.saveAlarm(false);
                    }

                    Log.d(LOG_TAG, "READ SUCCESS ALARM");

                } else if (readWriteEvent.wasSuccess() && readWriteEvent.data_byte() == (byte) 1) {

                    sharedPreferencesManager.saveDoNotDisturbMode(false);
                    sharedPreferencesManager.saveAlarm(true);

                    Log.d(LOG_TAG, "READ SUCCESS ALARM");

                } else if (readWriteEvent.wasCancelled()) {
                    Log.d(LOG_TAG, "READ ERROR ALARM " + readWriteEvent.status());
                }


            }
        });
        StartApplication.getDevice().read(Constants.SERVICE, Constants.ALARM_CONFIG, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent readWriteEvent) {

                if (readWriteEvent.wasSuccess()) {

                    // Each known byte sets three preferences together: sensitivity (1 to 4), mute
                    // and alert. For example, 0x28 stores sensitivity 3, mute false and alert
                    // true, while 0x09 stores sensitivity 3, mute true and alert false. In every
                    // case mute and alert are never both true.
                    switch (readWriteEvent.data_byte()) {

                        case (byte) 0x30:
                            sharedPreferencesManager.saveAlarmSensitivity(4);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(true);
                            break;

                        case (byte) 0x11:
                            sharedPreferencesManager.saveAlarmSensitivity(4);
                            sharedPreferencesManager.saveMuteAlarm(true);
                            sharedPreferencesManager.saveAlert(false);
                            break;

                        case (byte) 0x10:
                            sharedPreferencesManager.saveAlarmSensitivity(4);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(false);
                            break;

                        case (byte) 0x28:
                            sharedPreferencesManager.saveAlarmSensitivity(3);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(true);
                            break;

                        case (byte) 0x09:
                            sharedPreferencesManager.saveAlarmSensitivity(3);
                            sharedPreferencesManager.saveMuteAlarm(true);
                            sharedPreferencesManager.saveAlert(false);
                            break;

                        case (byte) 0x08:
                            sharedPreferencesManager.saveAlarmSensitivity(3);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(false);
                            break;

                        case (byte) 0x24:
                            sharedPreferencesManager.saveAlarmSensitivity(2);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(true);
                            break;

                        case (byte) 0x05:
                            sharedPreferencesManager.saveAlarmSensitivity(2);
                            sharedPreferencesManager.saveMuteAlarm(true);
                            sharedPreferencesManager.saveAlert(false);
                            break;

                        case (byte) 0x04:
                            sharedPreferencesManager.saveAlarmSensitivity(2);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(false);
                            break;

                        case (byte) 0x22:
                            sharedPreferencesManager.saveAlarmSensitivity(1);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(true);
                            break;

                        case (byte) 0x03:
                            sharedPreferencesManager.saveAlarmSensitivity(1);
                            sharedPreferencesManager.saveMuteAlarm(true);
                            sharedPreferencesManager.saveAlert(false);
                            break;

                        case (byte) 0x02:
                            sharedPreferencesManager.saveAlarmSensitivity(1);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(false);
                            break;

                        // Any other byte writes nothing, so the previous sensitivity, mute and
                        // alert values stay in place. The success line below is still logged.
                        default:
                            Log.e(LOG_TAG, "readAlarmConfig: Bad value read, saving nothing locally.");

                    }

                    Log.d(LOG_TAG, "readAlarmConfig " + readWriteEvent.data_byte() + ": SUCCESS");
                } else if (readWriteEvent.status() == BleDevice.ReadWriteListener.Status.TIMED_OUT) {
                    Log.e(LOG_TAG, "readAlarmConfig TIMED OUT");
                    // Because the set is assigned when the object is created, this check passes.
                    // The loop then simply does nothing if no callbacks are registered.
                    if (bleDeviceStateCallbacks != null) {
                        StartApplication.getDevice().disconnect();
                        for (BleDeviceStateCallback bleState : bleDeviceStateCallbacks) {
                            bleState.updateStateButton(false, context.getResources().getString(R.string.home_activity_reconnect), 99);
                        }
                    }

                } else {
                    Log.e(LOG_TAG, "readAlarmConfig: ERROR " + readWriteEvent.status());
                }
            }

        });
        StartApplication.getDevice().read(Constants.SERVICE, Constants.AUTO_OPEN_CLOSE, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent readWriteEvent) {

                // The byte is also stored whole as the auto mode through data_int(true). Byte 0
                // saves it only while do-not-disturb is off, but it always clears both the open
                // and close flags.
                if (readWriteEvent.wasSuccess() && readWriteEvent.data_byte() == (byte) 0) {

                    if (!sharedPreferencesManager.loadDoNotDisturbMode()) {
                        sharedPreferencesManager.saveAutomode(readWriteEvent.data_int(true));
                    }

                    sharedPreferencesManager.saveAutoLock("AUTO_OPEN", false);
                    sharedPreferencesManager.saveAutoLock("AUTO_CLOSE", false);

                    Log.d(LOG_TAG, "READ SUCCESS");

                } else if (readWriteEvent.wasSuccess() && readWriteEvent.data_byte() == (byte) 1) {

                    sharedPreferencesManager.saveDoNotDisturbMode(false);
                    sharedPreferencesManager.saveAutomode(readWriteEvent.data_int(true));
                    sharedPreferencesManager.saveAutoLock("AUTO_OPEN", false);
                    sharedPreferencesManager.saveAutoLock("AUTO_CLOSE", true);

                    // checkBatteryOptimization is called only on API level 23 (M) or higher, and
                    // only when auto open or close is on.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        checkBatteryOptimization();
                    }

                    Log.d(LOG_TAG, "READ SUCCESS");
                } else if (readWriteEvent.wasSuccess() && readWriteEvent.data_byte() == (byte) 2) {

                    sharedPreferencesManager.saveDoNotDisturbMode(false);
                    sharedPreferencesManager.saveAutomode(readWriteEvent.data_int(true));
                    sharedPreferencesManager.saveAutoLock("AUTO_OPEN", true);
                    sharedPreferencesManager.saveAutoLock("AUTO_CLOSE", false);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        checkBatteryOptimization();
                    }

                    Log.d(LOG_TAG, "READ SUCCESS");
                } else if (readWriteEvent.wasSuccess() && readWriteEvent.data_byte() == (byte) 3) {

                    sharedPreferencesManager.saveDoNotDisturbMode(false);
                    sharedPreferencesManager.saveAutomode(readWriteEvent.data_int(true));
                    sharedPreferencesManager.saveAutoLock("AUTO_OPEN", true);
                    sharedPreferencesManager.saveAutoLock("AUTO_CLOSE", true);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        checkBatteryOptimization();
                    }

                    Log.d(LOG_TAG, "READ SUCCESS");
                } else if (readWriteEvent.wasCancelled()) {
                    Log.e(LOG_TAG, "READ ERROR AUTO_OPEN_CLOSE ");
                } else {
                    Log.e(LOG_TAG, "READ ERROR AUTO_OPEN_CLOSE " + readWriteEvent.status());
                }
            }
        });
        StartApplication.getDevice().read(Constants.SERVICE, Constants.DISTANCE_OPEN, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent readWriteEvent) {

                if (readWriteEvent.wasSuccess()) {

                    // The lock's byte is stored as a different number. For example, 1 becomes 2, 4
                    // becomes 5, 5 becomes 1 and 6 becomes 0. Bytes outside 1 to 6 store nothing.
                    switch (readWriteEvent.data_byte()) {
                        case 1:
                            sharedPreferencesManager.saveDistance("DISTANCE_OPEN", 2);
                            break;
                        case 2:
                            sharedPreferencesManager.saveDistance("DISTANCE_OPEN", 3);
                            break;
                        case 3:
                            sharedPreferencesManager.saveDistance("DISTANCE_OPEN", 4);
                            break;
                        case 4:
                            sharedPreferencesManager.saveDistance("DISTANCE_OPEN", 5);
                            break;
                        case 5:
                            sharedPreferencesManager.saveDistance("DISTANCE_OPEN", 1);
                            break;
                        case 6:
                            sharedPreferencesManager.saveDistance("DISTANCE_OPEN", 0);
                            break;

                    }

                } else if (readWriteEvent.wasCancelled()) {
                    Log.e(LOG_TAG, "READ ERROR DISTANCE_OPEN");
                } else {
                    Log.e(LOG_TAG, "READ ERROR DISTANCE_OPEN " + readWriteEvent.status());
                }
            }
        });
        StartApplication.getDevice().read(Constants.SERVICE, Constants.DISTANCE_CLOSE, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent readWriteEvent) {

                if (readWriteEvent.wasSuccess()) {

                    // Unlike the open distance, bytes 1 to 4 are stored unchanged, and 5 becomes
                    // 0. Any other byte stores nothing.
                    switch (readWriteEvent.data_byte()) {
                        case 1:
                            sharedPreferencesManager.saveDistance("DISTANCE_CLOSE", 1);
                            break;
                        case 2:
                            sharedPreferencesManager.saveDistance("DISTANCE_CLOSE", 2);
                            break;
                        case 3:
                            sharedPreferencesManager.saveDistance("DISTANCE_CLOSE", 3);
                            break;
                        case 4:
                            sharedPreferencesManager.saveDistance("DISTANCE_CLOSE", 4);
                            break;
                        case 5:
                            sharedPreferencesManager.saveDistance("DISTANCE_CLOSE", 0);
                            break;
                    }

                } else if (readWriteEvent.wasCancelled()) {
                    Log.e(LOG_TAG, "READ ERROR DISTANCE_CLOSE");
                } else {
                    Log.e(LOG_TAG, "READ ERROR DISTANCE_CLOSE " + readWriteEvent.status());
                }
            }
        });
        StartApplication.getDevice().read(Constants.SERVICE, Constants.TON, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent readWriteEvent) {
                // The three sound flags start as false and are set by the switch. Each of them is
                // saved even when the byte matches no case.
                boolean error = false;
                boolean unlockingSound = false;
                boolean lockableSound = false;
                if (readWriteEvent.wasSuccess()) {
                    Log.d(LOG_TAG, "onEvent: SOUND READ SUCCESS");
                    // Worked examples: byte 5 gives unlocking true, lockable true and error false.
                    // Byte 0 gives error true and lockable true. Byte 3 leaves all three flags
                    // false, and it saves the sound value only when do-not-disturb is off. Every
                    // other case clears do-not-disturb.
                    switch (readWriteEvent.data_byte()) {
                        case 0:
                            sharedPreferencesManager.saveDoNotDisturbMode(false);
                            sharedPreferencesManager.saveSounds(readWriteEvent.data_int(true));
                            error = true;
                            lockableSound = true;
                            break;
                        case 1:
                            sharedPreferencesManager.saveDoNotDisturbMode(false);
                            sharedPreferencesManager.saveSounds(readWriteEvent.data_int(true));
                            error = true;
                            break;
                        case 2:
                            sharedPreferencesManager.saveDoNotDisturbMode(false);
                            sharedPreferencesManager.saveSounds(readWriteEvent.data_int(true));
                            lockableSound = true;
                            break;
                        case 3:
                            if(!sharedPreferencesManager.loadDoNotDisturbMode()){
                                sharedPreferencesManager.saveSounds(readWriteEvent.data_int(true));
                            }
                            break;
                        case 4:
                            sharedPreferencesManager.saveDoNotDisturbMode(false);
                            sharedPreferencesManager.saveSounds(readWriteEvent.data_int(true));
                            unlockingSound = true;
                            break;
                        case 5:
                            sharedPreferencesManager.saveDoNotDisturbMode(false);
                            sharedPreferencesManager.saveSounds(readWriteEvent.data_int(true));
                            unlockingSound = true;
                            lockableSound = true;
                            break;
                        case 6:
                            sharedPreferencesManager.saveDoNotDisturbMode(false);
                            sharedPreferencesManager.saveSounds(readWriteEvent.data_int(true));
                            unlockingSound = true;
                            error = true;
                            lockableSound = true;
                            break;
                        case 7:
                            sharedPreferencesManager.saveDoNotDisturbMode(false);
                            sharedPreferencesManager.saveSounds(readWriteEvent.data_int(true));
                            unlockingSound = true;
                            error = true;
                            break;

                    }
                    // These writes come after the switch, so a byte outside 0 to 7 resets all
                    // three flags to false.
                    sharedPreferencesManager.saveTon("TON_ERROR", error);
                    sharedPreferencesManager.saveTon("TON_LOCKABLE", lockableSound);
                    sharedPreferencesManager.saveTon("UNLOCKING_SOUND", unlockingSound);
                } else {
                    Log.e(LOG_TAG, "onEvent: TON READ ERROR " + readWriteEvent.status());
                }
            }
        });
    }

    /**
     * Used during setup. A successful read reports setup success through introSetUpCallback. A
     * NO_MATCHING_TARGET result restarts the Bluetooth stack and tries the read again.
     */
    private void readPersonalCodeForSetUp() {
        Log.d(LOG_TAG, "readPersonalCodeForSetUp: START READING");
        StartApplication.getDevice().read(Constants.SERVICE, Constants.PERSONAL_CODE, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent readWriteEvent) {

                if (readWriteEvent.wasSuccess()) {
                    Log.d(LOG_TAG, "onEvent: START UP PERSONAL CODE SUCCESS");
                    Log.d(LOG_TAG, "onEvent: " + Arrays.toString(readWriteEvent.data()));
                    // This expects the payload to have at least one byte, because read[0] is
                    // checked right after.
                    byte[] read = readWriteEvent.data();
                    Log.d(LOG_TAG, "onEvent: " + read[0]);
                    // code = 99 -> default
                    if (read[0] != 99) {
                        Log.d(LOG_TAG, "onEvent: PERSONAL CODE ALREADY SET");
                        Log.d(LOG_TAG, "onEvent: " + Util.formatByteCode(read));
                        if (sharedPreferencesManager.savePersCodeCommit(Util.formatByteCode(read))) {
                            introSetUpCallback.colorCode(Util.formatByteCode(read));
                            // A device that is not yet bonded is bonded first, and bondListener
                            // handles what follows. A device that is already bonded goes straight
                            // to setUpHW2 with the device from this event.
                            if (!StartApplication.getDevice().is(BleDeviceState.BONDED)) {
                                StartApplication.getDevice().bond(bondListener);
                            } else {
                                setUpHW2(readWriteEvent.device());
                            }
                        }
                    }
                    // This is reported after every successful read, whether the code was the
                    // default one, was committed, or failed to commit.
                    introSetUpCallback.setUpSuccess(true);

                } else if (readWriteEvent.status() == BleDevice.ReadWriteListener.Status.NO_MATCHING_TARGET) {
                    Log.e(LOG_TAG, "onEvent: READ PERSONAL CODE NO MATCHING TARGET");
                    // Turning off the stack fires the listener below. Entering OFF calls turnOn,
                    // and entering ON calls this method again. If the read keeps returning
                    // NO_MATCHING_TARGET, the off-and-on cycle keeps repeating.
                    manager.turnOff();
                    // turn bluetooth back on and read personal code
                    manager.setListener_State(new ManagerStateListener() {
                        @Override
                        public void onEvent(BleManager.StateListener.StateEvent event) {
                            if (event.didEnter(BleManagerState.ON)) {
                                Log.d(LOG_TAG, "onEvent: READ PERSONAL CODE TURN BLE ON");
                                readPersonalCodeForSetUp();
                            } else if (event.didEnter(BleManagerState.OFF)) {
                                Log.d(LOG_TAG, "onEvent: READ PERSONAL CODE TURN BLE OFF");
                                manager.turnOn();
                            }
                        }
                    });
                } else {
                    Log.e(LOG_TAG, "onEvent: READ PERSONAL CODE FAILED " + readWriteEvent.status());
                }
            }
        });
    }

    /**
     * Unlike the setup variant, it stores every successful read, including the default code. It
     * does so through savePersCode, without a commit check, a bond or any callback. Failures are
     * only logged.
     */
    private void readPersonalCode() {
        Log.d(LOG_TAG, "readPersonalCode: ");
        StartApplication.getDevice().read(Constants.SERVICE, Constants.PERSONAL_CODE, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent readWriteEvent) {

                if (readWriteEvent.wasSuccess()) {
                    Log.d(LOG_TAG, "onEvent: PERSONAL CODE SUCCESS");
                    Log.d(LOG_TAG, "onEvent: " + Arrays.toString(readWriteEvent.data()));
                    sharedPreferencesManager.savePersCode(Util.formatByteCode(readWriteEvent.data()));

                } else {
                    Log.e(LOG_TAG, "onEvent: READ PERSONAL CODE FAILED " + readWriteEvent.status());
                }
            }
        });
    }
}
