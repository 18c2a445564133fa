/*
 * Saves a selected lock's settings to shared preferences and makes its BLE device the
 * application-wide current device. On close it detaches all device and manager listeners and
 * disconnects. It tracks whether an async task is running, and it samples accelerometer events to
 * decide whether the phone moved. onSensorChanged compares readings taken at least 10 ms apart,
 * counts axis changes of 2 or more, writes a one-byte result through writeMovementResult and then
 * unregisters itself. setDevice needs manager and sharedPreferencesManager to be set before it is
 * called.
 */
package de.talrolor.haveltec.ilockit.ble;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.DeviceStateListener;
import com.idevicesinc.sweetblue.ManagerStateListener;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.interfaces.AsyncTaskCallback;
import de.talrolor.haveltec.ilockit.interfaces.StorageCallback;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import java.util.Arrays;

public class MyBleManager implements StorageCallback, AsyncTaskCallback, SensorEventListener {

    private static final String LOG_TAG;

    public BleDevice device;
    public BleManager manager;
    private SharedPreferencesManager sharedPreferencesManager;
    private boolean taskFinished = true; // false while an async task is running
    private SensorManager sensorManager;

    /**
     * While true, the next accelerometer event is taken as the baseline reading. It is set back to
     * true after each report so that a later session does not compare against old values.
     */
    private boolean isFirst = true;
    /**
     * Number of sampled intervals in the current session. It is compared against 50 to end a
     * session that saw no movement.
     */
    private int count = 0;


    /**
     * These hold the per-axis difference between the previous sampled reading and the current one,
     * not a smoothed value.
     */
    private float filteredValueX;
    private float filteredValueY;
    private float filteredValueZ;

    /**
     * Axis changes of at least 2 seen since the last report. One interval can add up to 3.
     */
    private int movementCounter = 0;
    private float lastValueX = 0;
    private float lastValueY = 0;
    private float lastValueZ = 0;
    private long lastTimestamp = 0;


    /**
     * Sets the device of the given lock and saves the lock's infos to shared preferences
     * @param newLock Given lock
     */
    public synchronized void setDevice(Lock newLock) {
        Log.d(LOG_TAG, "setDevice: ");

        // The lock id is used as the device address (it is also saved as the MAC). The new device
        // is stored through StartApplication, not in the device field.
        StartApplication.setDevice(manager.newDevice(newLock.getId()));
        sharedPreferencesManager.saveMac(newLock.getId());
        sharedPreferencesManager.saveLockName(newLock.getName());
        sharedPreferencesManager.savePersCode(newLock.getPersCode());
        sharedPreferencesManager.saveShareCode(newLock.getShareCode());
        sharedPreferencesManager.saveReconnectInterval(newLock.getReconnectInterval());
        sharedPreferencesManager.saveBatteryLevel(newLock.getBatteryLevel());
        sharedPreferencesManager.saveLastLockState(newLock.getLockState());
        sharedPreferencesManager.saveGPS(newLock.getGpsLat(), newLock.getGpsLong());
        sharedPreferencesManager.saveHardwareVersion(newLock.getHardwareVersion());
        sharedPreferencesManager.saveDoNotDisturbMode(newLock.isDoNotDisturbModeActivated());
        sharedPreferencesManager.saveAutomode(newLock.getSettingsAutomode());
        sharedPreferencesManager.saveSounds(newLock.getSettingsSound());
        sharedPreferencesManager.saveBatteryOptimization(newLock.isSmartBatteryOptimizationOn());
        sharedPreferencesManager.saveAutomaticReconnect(newLock.isAutomaticReconnectOn());

        // Only the value 1 turns the alarm on; any other value is saved as false.
        if (newLock.getSettingsAlarm() == 1) {
            sharedPreferencesManager.saveAlarm(true);
        } else {
            sharedPreferencesManager.saveAlarm(false);
        }

        // Firmware data goes to Plus-specific or standard keys, and the saved isILockItPlus flag
        // tells readers which set applies.
        if (newLock.isILockITPlus()) {
            Log.d(LOG_TAG, "setDevice: IS I LOCK IT PLUS");
            sharedPreferencesManager.saveFirmwareVersionPlus(newLock.getFirmwareVersion());
            sharedPreferencesManager.saveIsILockItPlus(true);
            sharedPreferencesManager.saveIsFirmwarePlusDownloaded(newLock.isFirmwareDownloaded());
        } else {
            sharedPreferencesManager.saveFirmwareVersion(newLock.getFirmwareVersion());
            sharedPreferencesManager.saveIsILockItPlus(false);
            sharedPreferencesManager.saveIsFirmwareDownloaded(newLock.isFirmwareDownloaded());
        }
        // save the firebase analytics flag to shared prefs
        sharedPreferencesManager.saveIsFirebaseAnalyticsSend(newLock.isFirebaseAnalyticsSend());
    }

    public void close() {
        // When no device is set, nothing is cleared or disconnected. Listeners are removed before
        // disconnectAll, so the state changes it causes are not passed to them.
        if (StartApplication.getDevice() != null) {

            setShowConnectionLostWhileLockIsOpenNotification(false);
            StartApplication.getDevice().setListener_State((DeviceStateListener) null);
            StartApplication.getDevice().setListener_Bond(null);
            StartApplication.getDevice().setListener_ConnectionFail(null);

            manager.setListener_DeviceState((DeviceStateListener) null);
            manager.setListener_Bond(null);
            manager.setListener_State((ManagerStateListener) null);
            manager.setListener_ConnectionFail(null);

            manager.disconnectAll();
        }
    }

    /**
     * These three callbacks keep taskFinished false from start until finish or cancel.
     */
    @Override
    public void asyncTaskFinished() {
        taskFinished = true;
    }

    @Override
    public void asnycTaskCanceled() {
        taskFinished = true;
    }

    @Override
    public void asnycTaskStarted() {
        taskFinished = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            Log.d("SENSOR", "############################# SENSOR ACCELEROMETER ###########################");
            Log.d("SENSOR", "onSensorChanged: all:" + Arrays.toString(event.values));
            Log.d("SENSOR", "########################################################");
            Log.d("SENSOR", "onSensorChanged: X: " + event.values[0]);
            Log.d("SENSOR", "########################################################");
            Log.d("SENSOR", "onSensorChanged: Y: " + event.values[1]);
            Log.d("SENSOR", "########################################################");
            Log.d("SENSOR", "onSensorChanged: Z: " + event.values[2]);

            // The baseline event gives a timestamp difference of 0, so it is never processed
            // below.
            if (isFirst) {
                lastTimestamp = event.timestamp;
                lastValueX = event.values[0];
                lastValueY = event.values[1];
                lastValueZ = event.values[2];
                isFirst = false;
            }

            long timestampDifference = event.timestamp - lastTimestamp;
            Log.d("SENSOR", "TIMESTAMP: " + event.timestamp + " - " + lastTimestamp + " = " + timestampDifference);

            // Timestamps are in nanoseconds, so the threshold is 10 ms. For example, with the
            // baseline at 0, events at 4 ms and 8 ms are skipped and an event at 12 ms is
            // processed, making 12 ms the new reference. Last values are only updated here, so
            // each difference spans at least 10 ms.
            if (timestampDifference >= 10000000) {
                lastTimestamp = event.timestamp;
                Log.d("SENSOR", "###### TIMESTAMP IS BIGGER #####");
                filteredValueX = lastValueX - event.values[0];
                filteredValueY = lastValueY - event.values[1];
                filteredValueZ = lastValueZ - event.values[2];

                Log.d("SENSOR", "############################# FILTERED ###########################");
                Log.d("SENSOR", "onSensorChanged: FILTERED X " + filteredValueX);
                Log.d("SENSOR", "onSensorChanged: FILTERED Y " + filteredValueY);
                Log.d("SENSOR", "onSensorChanged: FILTERED Z " + filteredValueZ);

                lastValueX = event.values[0];
                lastValueY = event.values[1];
                lastValueZ = event.values[2];

                Log.d("SENSOR", "COUNT " + count);
                // The difference from the interval where count is 0 is computed but not counted as
                // movement.
                if (count >= 1) {

                    if (Math.abs(filteredValueX) >= 2) {
                        movementCounter++;
                    }
                    if (Math.abs(filteredValueY) >= 2) {
                        movementCounter++;
                    }
                    if (Math.abs(filteredValueZ) >= 2) {

                        movementCounter++;

                    }


                }

                // After 50 sampled intervals (at least about 0.5 s), the session ends. It reports
                // 10 if this last interval found movement and 9 otherwise.
                if (count == 50) {
                    count = 0;
                    isFirst = true;


                    Log.d("SENSOR", "movmentCounter: " + movementCounter);

                    // Any single axis change is enough to report movement.
                    if (movementCounter > 0) {
                        byte[] movement = new byte[1];
                        movement[0] = 10;

                        writeMovementResult(movement);
                        movementCounter = 0;

                        Log.d("SENSOR", "BEWEGUNG");
                    } else {
                        byte[] movement = new byte[1];
                        movement[0] = 9;
                        Log.d("SENSOR", "KEINE BEWEGUNG");
                        writeMovementResult(movement);
                    }
                    /* Stop listening; listening has to be started again to read more sensor values. */
                    sensorManager.unregisterListener(this);
                }

                // Any movement is reported at once without waiting for 50 intervals, and listening
                // stops. When the 50-interval branch has already reported, movementCounter is 0
                // here, so nothing is written twice.
                if (movementCounter > 0) {
                    isFirst = true;
                    byte[] movement = new byte[1];
                    movement[0] = 10;

                    writeMovementResult(movement);
                    movementCounter = 0;

                    Log.d("SENSOR", "SCHON BEWEGUNG ERKANNT");
                    count = 0;
                    sensorManager.unregisterListener(this);
                }
                // This runs after either reset, so a session restarted after a report begins with
                // count 1. Its first counted difference is then measured against the new baseline.
                count++;
            }
        }

    }
}
