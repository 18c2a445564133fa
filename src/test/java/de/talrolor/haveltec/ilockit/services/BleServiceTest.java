/*
 * Starts BleService from SplashActivity with smart battery saving on and a step detector present.
 * It then checks that a step event reconnects a lock that stayed disconnected. The sensor shadow
 * delivers the step to the listeners registered with the sensor manager. Five-second main-looper
 * idles let the connection work run in simulated time.
 */
package de.talrolor.haveltec.ilockit.services;

import static de.talrolor.haveltec.ilockit.Phone.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.idevicesinc.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.Phone;
import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.activities.SplashActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

    @Test
    public void splashStartsTheServiceAndAStepWhileDisconnectedReconnects() throws Exception {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Adds the step detector that getDefaultSensor returns below and that a listener can
        // register for.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
        // smart battery saving chosen in the settings: the service then reconnects on the phone's steps
        SharedPreferencesManager.getInstance().saveBatteryOptimization(true);
        SetUpLock.connect();

        Robolectric.buildActivity(SplashActivity.class).create();
        // Creating the splash activity is enough for the service to have been started.
        assertNotNull(Phone.startedService(BleService.class));

        SetUpLock.device().disconnect();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Confirms the lock does not come back by itself within five seconds, so the later
        // reconnect is owed to the step.
        assertFalse(SetUpLock.device().is(BleDeviceState.INITIALIZED));

        Sensor stepDetector = sensors.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepDetector)
                .setValues(new float[]{1}).setTimestamp(1).build());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertTrue(SetUpLock.device().is(BleDeviceState.INITIALIZED));
    }
}
