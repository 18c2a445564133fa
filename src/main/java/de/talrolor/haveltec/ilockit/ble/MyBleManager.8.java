/*
 * Drives one Bluetooth LE lock through the SweetBlue library. It writes commands to the lock's
 * OTHERS and CONTROLL characteristics and subscribes to notifications on LOCKSTATE, ALARM and
 * OTHERS. Each notified byte becomes a lock-state log entry, a widget or button update, a dialog,
 * a notification or a follow-up write. Commands always go to StartApplication.getDevice(), not to
 * the device field, so they reach whatever device the application currently holds. Registered
 * BleDeviceStateCallback listeners and an optional ProgressCallback receive the results. Shared
 * preferences hold the last lock state and whether logging is on.
 */
package de.talrolor.haveltec.ilockit.ble;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerState;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.AlarmActivity;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.interfaces.AsyncTaskCallback;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceStateCallback;
import de.talrolor.haveltec.ilockit.interfaces.ProgressCallback;
import de.talrolor.haveltec.ilockit.interfaces.StorageCallback;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.AddAlarm;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.AddLockstate;
import de.talrolor.haveltec.ilockit.util.Converters;
import de.talrolor.haveltec.ilockit.util.Notifications;
import de.talrolor.haveltec.ilockit.util.WidgetHelper;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZonedDateTime;

/**
 * factory registers this object as the storage callback, and startMovementCheck registers it as
 * the accelerometer listener, so sensor readings after a movement-check request arrive here.
 */
public class MyBleManager implements StorageCallback, AsyncTaskCallback, SensorEventListener {

    private static final String LOG_TAG;

    /**
     * Stays true until the LOCKSTATE listener sees its first successful event. While it is true,
     * an open state (byte 1) is saved but no log entry is written and no location lookup starts,
     * so the state reported on connecting is not recorded as a new event.
     */
    private boolean firstConnect = true;

    public BleManager manager;
    public BleDevice device;

    private Context context;

    private SharedPreferencesManager sharedPreferencesManager;

    private int next = 1;


    /**
     * A HashSet, so registering the same callback twice still notifies it only once per event, and
     * the order of notification is unspecified.
     */
    private Set<BleDeviceStateCallback> bleDeviceStateCallbacks = new HashSet<>();
    /**
     * May be null; every use below checks it first.
     */
    private ProgressCallback progressCallback;

    private SensorManager sensorManager;
    private Sensor sensorSpeed;

    /**
     * Drops the connection and cached data of the device with the given address, then reconnects
     * the application's device. Once it is initialized again, the method calls update(),
     * reattaches the manager-level listeners and writes the single byte 0x10 to OTHERS.
     */
    public void keyFobPlusFIrmwareUpdateSuccess(String mac) {

        final BleDevice mydevice = manager.getDevice(mac);
        mydevice.disconnect();
        mydevice.clearAllData();

        // Only entering INITIALIZED does any work here; all other state events reaching this
        // listener are ignored.
        StartApplication.getDevice().connect(new BleDevice.StateListener() {
            @Override
            public void onEvent(StateEvent e) {
                if (e.didEnter(BleDeviceState.INITIALIZED)) {
                    Log.d(LOG_TAG, "KEY FOB UPDATE SUCCESS - INITIALIZED BACK TO LOCK");

                    update();

                    // These are attached after update() has run, so the manager-level listeners
                    // are back in place before the write below triggers any new traffic.
                    manager.setListener_DeviceState(deviceStateListener);
                    manager.setListener_State(managerStateListener);

                    final byte[] data = new byte[1];
                    data[0] = (byte) 0x10;

                    StartApplication.getDevice().write(Constants.SERVICE, Constants.OTHERS, data, new BleDevice.ReadWriteListener() {
                        @Override
                        public void onEvent(ReadWriteEvent e) {
                            if (e.wasSuccess()) {
                                Log.d(LOG_TAG, "KEY FOB UPDATE SUCCESS - WRITE 16 SUCCESS");
                            } else {
                                Log.e(LOG_TAG, "KEY FOB UPDATE SUCCESS - WRITE FAILED: " + e.status());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Gets the sensor service from the context, picks the default accelerometer and registers this
     * object at the fastest rate. If there is no sensor service, it writes the fixed result byte
     * 0x09 to the lock instead.
     */
    private void startMovementCheck() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        try {
            if (sensorManager != null) {
                sensorSpeed = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            } else {
                writeMovementResult(new byte[]{0x09});

                Log.d(LOG_TAG, "KEINE BEWEGUNG DA SENSOR NULL");

            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            writeMovementResult(new byte[]{0x09});
            Log.d(LOG_TAG, "KEINE BEWEGUNG DA SENSOR NULL");
        }
        // SENSOR_DELAY_FASTEST delivers readings as often as the hardware allows, and they keep
        // coming until this listener is unregistered.
        sensorManager.registerListener(this, sensorSpeed, SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Writes the given bytes to OTHERS on the application's device. The outcome is only logged; a
     * failed write is not retried.
     */
    private void writeMovementResult(byte[] data) {
        StartApplication.getDevice().write(Constants.SERVICE, Constants.OTHERS, data, new BleDevice.ReadWriteListener() {

            @Override
            public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    Log.d(LOG_TAG, "WRITE MOVEMENT RESULT SUCCESS");

                } else {
                    Log.e(LOG_TAG, "WRITE MOVEMENT RESULT ERROR: " + e.status());
                }
            }
        });
    }

    /**
     * Starts a factory reset: it shows progress, makes this object the storage callback and writes
     * data to OTHERS. A plain success or a REMOTE_GATT_FAILURE both lead to disconnect and unbond.
     * Any other status dismisses the progress with false, and the lock stays bonded.
     */
    public void factory(final byte[] data) {
        if (progressCallback != null)
            progressCallback.showProgress(context.getResources().getString(R.string.progress_reset_lock));

        sharedPreferencesManager.setStorageCallback(this);

        // Set before the write so that the disconnect issued from the write callback reaches
        // factoryDeviceStateListener.
        StartApplication.getDevice().setListener_State(factoryDeviceStateListener);

        StartApplication.getDevice().write(Constants.SERVICE, Constants.OTHERS, data, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(final ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    Log.d(LOG_TAG, "onEvent: RESET LOCK SUCCESS");

                    // Called with false before disconnect(), so anything that reads this flag
                    // while the disconnect is handled already sees it off.
                    setShowConnectionLostWhileLockIsOpenNotification(false);

                    StartApplication.getDevice().disconnect();
                    // Unbonding removes the system pairing after the disconnect, so the reset lock
                    // has to be paired again before it can reconnect.
                    StartApplication.getDevice().unbond();


                } else if (e.status() == Status.REMOTE_GATT_FAILURE) {
                    // the lock answers a reset with REMOTE_GATT_FAILURE, so it counts as success
                    Log.d(LOG_TAG, "onEvent: RESET LOCK SUCCESS TROTZ REMOTE_GATT_FAILURE IST BEIM RESET SOO!!!!!");

                    setShowConnectionLostWhileLockIsOpenNotification(false);

                    StartApplication.getDevice().disconnect();
                    StartApplication.getDevice().unbond();
                } else {
                    if (progressCallback != null)
                        progressCallback.dismissProgress(false);

                    Log.e(LOG_TAG, "FACTORY RESET ERROR " + e.status());
                }
            }
        });
    }

    /**
     * Writes the command bytes to CONTROLL. NOT_CONNECTED is the only failure that reaches the UI.
     * Every callback then gets a disabled button with the reconnect label and state code 99, the
     * same value the lock-state handler checks for in the saved last state.
     */
    public void lockControll(byte[] b) {
        StartApplication.getDevice().write(Constants.SERVICE, Constants.CONTROLL, b, new BleDevice.ReadWriteListener() {

            @Override
            public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    Log.d(LOG_TAG, "LOCK CONTROLL SUCCESS");

                } else if (e.status() == Status.NOT_CONNECTED) {
                    Log.d(LOG_TAG, "onEvent: LOCK CONTROLL NOT CONNECTED");

                    if (bleDeviceStateCallbacks != null) {
                        for (BleDeviceStateCallback c : bleDeviceStateCallbacks) {
                            c.updateStateButton(false, context.getResources().getString(R.string.home_activity_reconnect), 99);
                        }
                    }

                } else {
                    Log.e(LOG_TAG, "WRITE ERROR LOCK_CONTROLL " + e.status());
                }
            }
        });
    }

    /**
     * Writes the single byte 0x05 to OTHERS and disconnects once the lock accepts it. The OTHERS
     * listener calls this when it receives byte 17.
     */
    public void teachNewDevice() {
        byte[] b = new byte[1];
        b[0] = (byte) 0x05;
        StartApplication.getDevice().write(Constants.SERVICE, Constants.OTHERS, b, new BleDevice.ReadWriteListener() {

            @Override
            public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    StartApplication.getDevice().disconnect();
                    Log.d(LOG_TAG, "onEvent: TEAH NEW DEVICE SUCCESS");
                } else {
                    Log.e(LOG_TAG, "onEvent: ERROR TEACH NEW DEVICE " + e.status());
                }
            }

        });
    }

    /**
     * Main dispatcher for LOCKSTATE notifications. Events shorter than three bytes skip all
     * handling except the firstConnect update at the end. Example: the saved state is 0, logging
     * is on, a location permission is granted and this is not the first event. A successful [1, x,
     * y] then saves 1, builds a Lockstate for the device address with state 1, hands it to
     * startLocationService, and sets widgets and callbacks to the open label with code 1.
     */
    private void enableNotifyLockState() {
        Log.d(LOG_TAG, "enableNotifyLockState: ");
        StartApplication.getDevice().enableNotify(Constants.SERVICE, Constants.LOCKSTATE, new BleDevice.ReadWriteListener() {

            @Override
            public void onEvent(ReadWriteEvent e) {
                // Created per event because an AsyncTask instance can only be executed once.
                AddLockstate addLockstateTask = new AddLockstate();

                Log.d(LOG_TAG, "NOTIFY LOCK STATE " + Arrays.toString(e.data()));
                if (e.data().length >= 3) {
                    Log.d(LOG_TAG, "NOTIFY LOCK STATE GREATER OR EQUAL THAN 2");
                    if (e.wasSuccess() && e.data_byte() == 0) {

                        // State 0 is logged only when logging is on and the saved state is neither
                        // 99 nor already 0, so repeated close notifications are logged once. The
                        // saved state changes only inside this check, so with logging off it keeps
                        // its old value.
                        if (sharedPreferencesManager.loadLastLockState() != 99 && sharedPreferencesManager.loadLastLockState() != 0 && sharedPreferencesManager.loadIsLogOnOff()) {
                            addLockstateTask.execute(new Lock.Lockstate(e.device().getMacAddress(), 0, ZonedDateTime.now()));
                            sharedPreferencesManager.saveLastLockState(0);
                        }

                        // Widgets are refreshed only while they are visible, and only when a
                        // context exists.
                        if (context != null) {
                            if (WidgetHelper.isBigWidgetVisible(context))
                                updateLockControlBtnWidgetBig(context.getResources().getString(R.string.home_activity_close_lock));

                            if (WidgetHelper.isSmallWidgetVisible(context))
                                updateLockControlBtnWidgetSmall(context.getResources().getString(R.string.home_activity_close_lock));
                        }


                        if (bleDeviceStateCallbacks != null) {
                            for (BleDeviceStateCallback c : bleDeviceStateCallbacks) {
                                c.updateStateButton(true, context.getResources().getString(R.string.home_activity_close_lock), 0);
                            }
                        }

                        // Dismissing with false mirrors the open branch, so either settled state
                        // ends a pending command's progress display.
                        if (progressCallback != null)
                            progressCallback.dismissProgress(false);

                    } else if (e.wasSuccess() && e.data_byte() == 1) {

                        // Unlike state 0, state 1 is saved before the firstConnect check, so a
                        // first open is remembered even though it is not logged.
                        if (sharedPreferencesManager.loadLastLockState() != 99 && sharedPreferencesManager.loadLastLockState() != 1 && sharedPreferencesManager.loadIsLogOnOff()) {
                            sharedPreferencesManager.saveLastLockState(1);

                            Lock.Lockstate ls = new Lock.Lockstate(e.device().getMacAddress(), 1, ZonedDateTime.now());

                            if (!firstConnect) {
                                // The entry is logged without location only when both fine and
                                // coarse permissions are denied. If either is granted,
                                // startLocationService receives it, and a SecurityException from
                                // that call is printed and swallowed.
                                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    Log.e(LOG_TAG, "GPS NO PERMISSION");
                                    addLockstateTask.execute(ls);
                                } else {
                                    try {
                                        startLocationService(ls);
                                    } catch (SecurityException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        }

                        if (context != null) {
                            if (WidgetHelper.isBigWidgetVisible(context))
                                updateLockControlBtnWidgetBig(context.getResources().getString(R.string.home_activity_open_lock));

                            if (WidgetHelper.isSmallWidgetVisible(context))
                                updateLockControlBtnWidgetSmall(context.getResources().getString(R.string.home_activity_open_lock));
                        }

                        if (bleDeviceStateCallbacks != null) {
                            for (BleDeviceStateCallback c : bleDeviceStateCallbacks) {
                                c.updateStateButton(true, context.getResources().getString(R.string.home_activity_open_lock), 1);
                            }
                        }

                        if (progressCallback != null)
                            progressCallback.dismissProgress(false);

                    } else if (e.wasSuccess() && e.data_byte() == 3) {
                        // States 3, 4 and 5 are logged whenever logging is on, regardless of the
                        // saved last state, and never change it. They carry lock state 0, 1 and 0
                        // with the extra codes 0x51, 0x53 and 0x52.
                        if (sharedPreferencesManager.loadIsLogOnOff())
                            addLockstateTask.execute(new Lock.Lockstate(e.device().getMacAddress(), 0, ZonedDateTime.now(), 0x51));

                        if (HomeActivity.isActivityVisible() && bleDeviceStateCallbacks != null) {
                            for (BleDeviceStateCallback c : bleDeviceStateCallbacks) {
                                c.updateStateButton(true, context.getResources().getString(R.string.home_activity_close_lock), 3);
                            }

                            // Shown as a dialog only while HomeActivity reports itself visible;
                            // otherwise a notification with the same texts is posted. State 3
                            // passes a null instruction URL, while states 4 and 5 pass help page
                            // addresses.
                            showErrorControll(context.getResources().getString(R.string.error_title_lock), context.getResources().getString(R.string.error_lock_move), null);
                        } else {
                            Notifications.showErrorControllNotification(context.getResources().getString(R.string.error_title_lock), context.getResources().getString(R.string.error_lock_move), null, context);
                        }

                        Log.d(LOG_TAG, "NOTIFY UNDEFINED LOCK_STATE");
                    } else if (e.wasSuccess() && e.data_byte() == 4) {

                        if (sharedPreferencesManager.loadIsLogOnOff())
                            addLockstateTask.execute(new Lock.Lockstate(e.device().getMacAddress(), 1, ZonedDateTime.now(), 0x53));

                        if (HomeActivity.isActivityVisible() && bleDeviceStateCallbacks != null) {
                            for (BleDeviceStateCallback c : bleDeviceStateCallbacks) {
                                c.updateStateButton(true, context.getResources().getString(R.string.home_activity_open_lock), 4);
                            }

                            showErrorControll(context.getResources().getString(R.string.error_title_lock), context.getResources().getString(R.string.error_lock_open), "https://help.example/helpdesk/lock-does-not-open/");
                        } else {
                            Notifications.showErrorControllNotification(context.getResources().getString(R.string.error_title_lock), context.getResources().getString(R.string.error_lock_open), "https://help.example/helpdesk/lock-does-not-open/", context);
                        }

                    } else if (e.wasSuccess() && e.data_byte() == 5) {
                        if (sharedPreferencesManager.loadIsLogOnOff())
                            addLockstateTask.execute(new Lock.Lockstate(e.device().getMacAddress(), 0, ZonedDateTime.now(), 0x52));

                        if (HomeActivity.isActivityVisible() && bleDeviceStateCallbacks != null) {
                            for (BleDeviceStateCallback c : bleDeviceStateCallbacks) {
                                c.updateStateButton(true, context.getResources().getString(R.string.home_activity_close_lock), 5);
                            }

                            showErrorControll(context.getResources().getString(R.string.error_title_lock), context.getResources().getString(R.string.error_lock_close), "https://help.example/helpdesk/lock-does-not-close/");
                        } else {
                            Notifications.showErrorControllNotification(context.getResources().getString(R.string.error_title_lock), context.getResources().getString(R.string.error_lock_close), "https://help.example/helpdesk/lock-does-not-close/", context);
                        }
                    } else if (e.wasSuccess() && e.data_byte() == 6) {
                        Log.d(LOG_TAG, "START MOVEMENT CHECK");

                        // State 6 is the lock asking the phone for a movement check; its answer is
                        // sent later through writeMovementResult.
                        startMovementCheck();
                    } else
                        Log.e(LOG_TAG, "NOTIFY ERROR LOCK_STATE " + e.status());
                }

                // Any successful event clears the flag, whatever its length or state byte, so
                // later opens are logged.
                if (e.wasSuccess()) {
                    firstConnect = false;
                }

            }
        });
    }

    /**
     * Byte 2 on ALARM is treated as an alarm. It is logged (when logging is on) with the current
     * time in Converters.zone, then AlarmActivity is started from the stored context and an alarm
     * notification is posted. Other successful events are only logged.
     */
    private void enableNotifyAlarm() {
        StartApplication.getDevice().enableNotify(Constants.SERVICE, Constants.ALARM, new BleDevice.ReadWriteListener() {

            @Override
            public void onEvent(ReadWriteEvent e) {
                Log.d(LOG_TAG, "NOTIFY ALARM: " + e.data_byte() + " " + e.data_int(false));

                if (e.wasSuccess() && e.data_byte() == 2) {

                    if (sharedPreferencesManager.loadIsLogOnOff()) {
                        AddAlarm addAlarmTask = new AddAlarm();
                        addAlarmTask.execute(new Lock.Alarm(StartApplication.getDevice().getMacAddress(), LocalDateTime.now().atZone(Converters.zone)));
                    }

                    Intent alarmIntent = new Intent(context, AlarmActivity.class);
                    context.startActivity(alarmIntent);

                    Notifications.showWatchAlarmNotification(context);

                } else if (e.wasSuccess()) {
                    Log.d(LOG_TAG, "NOTIFY INIT");
                }

            }

        });
    }

    /**
     * Only byte 17 on OTHERS is acted upon: it calls teachNewDevice, which answers with 0x05 and
     * then disconnects.
     */
    private void enableNotifyOthers() {
        StartApplication.getDevice().enableNotify(Constants.SERVICE, Constants.OTHERS, new BleDevice.ReadWriteListener() {

            @Override
            public void onEvent(ReadWriteEvent e) {
                Log.d(LOG_TAG, "onEvent: " + Arrays.toString(e.data()));

                if (e.wasSuccess()) {
                    if (e.data_byte() == 17) {
                        teachNewDevice();
                    }
                }

            }

        });


    }

    /**
     * True only while the SweetBlue manager is in its ON state.
     */
    public boolean isBleOn() {
        return manager.is(BleManagerState.ON);
    }

    private void showErrorControll(String title, String message, String instructionUrl) {
        // Casts the context to FragmentActivity, so callers must hold an activity context, as the
        // HomeActivity visibility check above assumes. The fixed tag lets ShowDialogHelper
        // identify this dialog.
        ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(title, message, "Okay", null, context.getString(R.string.more_infos), "INFO_LOCK_CONTROLL_ERROR", instructionUrl), (FragmentActivity) context, "TAG_INFO_LOCK_CONTROLL_ERROR");
    }

}
