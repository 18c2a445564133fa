/*
 * Keeps the lock's Bluetooth link alive from the background by starting reconnects. onCreate
 * registers a receiver for the "RestartService" action and sets up the BLE manager. When battery
 * optimization is saved as on, onStartCommand attaches a step detector, or an accelerometer if
 * there is none. It also reconnects at once when a device is known and the manager is ON.
 * onSensorChanged turns a step, or an accelerometer jump, into one reconnect, guarded by a saved
 * reconnect-mode flag that this class sets but never clears. onDestroy detaches the sensor
 * listener and may broadcast "RestartService".
 */
package de.talrolor.haveltec.ilockit.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManagerState;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.receiver.RestartServiceBroadcastReceiver;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class BleService extends Service implements SensorEventListener {

    private final static String LOG_TAG = BleService.class.getCanonicalName();

    private MyBleManager myBleManager;

    private RestartServiceBroadcastReceiver restartServiceBroadcastReceiver;

    /**
     * When true, the next accelerometer sample becomes the baseline for all three axes and the
     * timestamp; it is set back to true after each detected movement, so comparison starts over
     * from a fresh sample.
     */
    private boolean isFirst = true;
    private float lastValueX = 0;
    private float lastValueY = 0;
    private float lastValueZ = 0;

    /**
     * Sensor timestamp, in nanoseconds, of the last sample that was compared; later samples are
     * only compared once at least 10 ms have passed.
     */
    private long lastTimestamp = 0;

    /**
     * Number of compared accelerometer windows; it is never reset, so only the very first window
     * in the service's life is excluded from movement counting.
     */
    private int count = 0;

    /**
     * Per-axis change between the current sample and the previously compared one, in the
     * accelerometer's m/s² units.
     */
    private float filteredValueX;
    private float filteredValueY;
    private float filteredValueZ;


    /**
     * Number of axes whose change reached 2 in the current window; any non-zero value triggers the
     * reconnect check and is then reset to 0.
     */
    private int movementCounter = 0;

    /**
     * Read from the "SERVICE_RUN_WHOLE_TIME" extra, defaulting to true when extras exist; it stays
     * false until a start intent carries extras, and while false no restart broadcast is sent on
     * destroy.
     */
    private boolean isRunningWholeTime;

    /**
     * Static flag set true at the end of every start command and false on destroy, so other
     * classes can check it without binding.
     */
    public static boolean SERVICE_RUNNING = false;

    private SensorManager sensorManager;

    private SharedPreferencesManager sharedPreferencesManager;

    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferencesManager.initializeInstance(this);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        init();
        myBleManager = MyBleManager.getInstance();

        // init(this) runs inside the try and again in finally after a fresh getInstance, so on a
        // normal path it is called twice; a NullPointerException from the first call is only
        // printed before the second call runs.
        try {
            myBleManager.init(this);
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        } finally {
            myBleManager = MyBleManager.getInstance();
            myBleManager.init(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("SERVICE", "FIRE FIRE FIRE");
        SharedPreferencesManager.initializeInstance(this);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        // The step detector is preferred at normal rate; the accelerometer is the fallback at the
        // fastest rate, because its raw samples are filtered in onSensorChanged; with neither
        // sensor the option is switched off.
        if (sharedPreferencesManager.loadIsBatteryOptimization()) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (stepSensor != null) {
                sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                if (accelerometerSensor != null) {
                    sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
                } else {
                    disableBatteryOptimization();
                }
            }
        }

        // A null intent, as the system delivers when it recreates a START_STICKY service, leaves
        // the previous isRunningWholeTime value in place.
        if (intent != null && intent.getExtras() != null) {
            isRunningWholeTime = intent.getBooleanExtra("SERVICE_RUN_WHOLE_TIME", true);
        }

        // An immediate reconnect needs the first connect to be finished, a known device and the
        // Bluetooth manager in the ON state; otherwise reconnecting waits for sensor events.
        if (!sharedPreferencesManager.loadFirstConnect() && StartApplication.getDevice() != null) {
            if (myBleManager.manager.is(BleManagerState.ON)) {
                Log.d(LOG_TAG, "######### RECONNECT FROM SERVICE ##########");
                myBleManager.reConnect(false);
            }
        }

        SERVICE_RUNNING = true;
        return START_STICKY;
    }

    /**
     * Records that no motion sensor exists, turns battery optimization off, sets the reconnect
     * interval to 0 and enables automatic reconnect, then calls setReconnectFilter on the BLE
     * manager once these values are saved.
     */
    private void disableBatteryOptimization() {
        Log.d(LOG_TAG, "disableBatteryOptimization: because sensor is not available on this phone");
        sharedPreferencesManager.saveStepSensorIsNotAvailable(true);
        sharedPreferencesManager.saveBatteryOptimization(false);
        sharedPreferencesManager.saveReconnectInterval(0);
        sharedPreferencesManager.saveAutomaticReconnect(true);
        myBleManager.setReconnectFilter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("Service", "onBind");
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SERVICE_RUNNING = false;

        Log.d(LOG_TAG, "onDestroy " + isRunningWholeTime);

        // sensorManager is only assigned when battery optimization was on, so it can be null here;
        // the resulting NullPointerException is caught and printed so the rest of onDestroy still
        // runs.
        try {
            sensorManager.unregisterListener(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The "RestartService" broadcast is sent before the receiver registered in init is
        // unregistered.
        if (isRunningWholeTime) {
            Intent broadcastIntent = new Intent("RestartService");   // SEND CALL TO RestartServiceBroadcastReceiver
            sendBroadcast(broadcastIntent);
        }

        if (restartServiceBroadcastReceiver != null) this.unregisterReceiver(restartServiceBroadcastReceiver);

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Log.d(LOG_TAG, "onSensorChanged: ");
        switch (event.sensor.getType()) {
            case Sensor.TYPE_STEP_DETECTOR:

                if (!sharedPreferencesManager.loadIsInReconnectMode()) {
                    if (StartApplication.getDevice() != null &&
                            !StartApplication.getDevice().is(BleDeviceState.INITIALIZED) &&
                            !StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
                        Log.d(LOG_TAG, "######### RECONNECT FROM SENSOR SERVICE STEPSENSOR ##########");
                        sharedPreferencesManager.saveIsInReconnectMode(true);
                        myBleManager.manager.clearQueue();
                        myBleManager.manager.pushWakeLock();
                        myBleManager.reConnect(false);
                    }
                }
                break;

            case Sensor.TYPE_ACCELEROMETER:

                if (isFirst) {
                    lastTimestamp = event.timestamp;
                    lastValueX = event.values[0];
                    lastValueY = event.values[1];
                    lastValueZ = event.values[2];
                    isFirst = false;
                }

                // Event timestamps are in nanoseconds, so 10000000 is 10 ms. With a baseline at 0
                // ms, samples at 0 and 4 ms are skipped, and a sample at 12 ms is compared and
                // becomes the new baseline.
                long timestampDifference = event.timestamp - lastTimestamp;
                Log.d(LOG_TAG, "TIMESTAMP: " + event.timestamp + " - " + lastTimestamp + " = " + timestampDifference);

                if (timestampDifference >= 10000000) {
                    lastTimestamp = event.timestamp;
                    Log.d(LOG_TAG, "###### TIMESTAMP IS BIGGER #####");
                    // Example: a last X of 0.3 and a new X of 2.8 give −2.5; its absolute value of
                    // 2.5 reaches the threshold of 2 and counts one axis.
                    filteredValueX = lastValueX - event.values[0];
                    filteredValueY = lastValueY - event.values[1];
                    filteredValueZ = lastValueZ - event.values[2];

                    Log.d(LOG_TAG, "############################# FILTERED ###########################");

                    Log.d(LOG_TAG, "onSensorChanged: FILTERED X " + filteredValueX);
                    Log.d(LOG_TAG, "onSensorChanged: FILTERED Y " + filteredValueY);
                    Log.d(LOG_TAG, "onSensorChanged: FILTERED Z " + filteredValueZ);

                    lastValueX = event.values[0];
                    lastValueY = event.values[1];
                    lastValueZ = event.values[2];

                    Log.d(LOG_TAG, "COUNT " + count);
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

                    // Any qualifying axis resets the baseline and the counter, then applies the
                    // same reconnect guard as the step branch; the next sample becomes the
                    // baseline with a difference of 0, so it is not compared.
                    if (movementCounter > 0) {
                        isFirst = true;
                        movementCounter = 0;
                        if (!sharedPreferencesManager.loadIsInReconnectMode()) {
                            if (StartApplication.getDevice() != null && !StartApplication.getDevice().is(BleDeviceState.INITIALIZED) &&
                                    !StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
                                Log.d(LOG_TAG, "######### RECONNECT FROM SENSOR SERVICE ACCELEROMETER ##########");
                                sharedPreferencesManager.saveIsInReconnectMode(true);
                                myBleManager.manager.clearQueue();
                                myBleManager.manager.pushWakeLock();
                                myBleManager.reConnect(false);
                            }
                        }
                    }

                    count = count + 1;
                }

                break;
        }

    }

    /**
     * Creates the receiver for the "RestartService" action and keeps it in a field so onDestroy
     * can unregister it.
     */
    private void init() {
        Log.d(LOG_TAG, "init: BACKGROUND");
        restartServiceBroadcastReceiver = new RestartServiceBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("RestartService");
        this.registerReceiver(restartServiceBroadcastReceiver, intentFilter);
    }
}
