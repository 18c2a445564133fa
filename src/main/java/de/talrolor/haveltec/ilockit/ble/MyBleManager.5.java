/*
 * Wraps asynchronous SweetBlue reads and writes against the lock's custom GATT service and the
 * standard battery level characteristic, always targeting the device returned by
 * StartApplication.getDevice(). Each public method issues one request and handles its result in an
 * anonymous ReadWriteListener. That listener persists values through sharedPreferencesManager,
 * shows toasts on activity, refreshes home screen widgets and notifies every registered
 * BleDeviceStateCallback. readFirmwareVersion decides from the bytes it receives which further
 * reads start. Depending on the status, failures clear the manager queue, disconnect, refresh the
 * GATT database or call reConnect; context, activity, manager and sharedPreferencesManager must be
 * set before any listener fires.
 */
package de.talrolor.haveltec.ilockit.ble;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.util.Log;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDevice.ReadWriteListener;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.utils.Uuids;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Util;
import de.talrolor.haveltec.ilockit.interfaces.AsyncTaskCallback;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceStateCallback;
import de.talrolor.haveltec.ilockit.interfaces.IntroSetUpErrorCallback;
import de.talrolor.haveltec.ilockit.interfaces.StorageCallback;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.util.WidgetHelper;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MyBleManager implements StorageCallback, AsyncTaskCallback, SensorEventListener
{
    private static final String                      LOG_TAG;

    /**
     * Used here only to clear its operation queue when a read or write fails.
     */
    public       BleManager                          manager;
    public       BleDevice                           device;
    /**
     * Strings and widget checks inside the listeners are resolved from it, so it must be non-null
     * whenever a listener fires.
     */
    private      Context                             context;
    /**
     * Passed to ToastHelper for the toasts shown after successful writes.
     */
    private      Activity                            activity;
    /**
     * Only checked in the catch-all error branch of readLockState: while true, that branch just
     * logs and leaves the queue and the connection untouched.
     */
    private      boolean                             isFirmwareUpdatedStarted       = false;
    /**
     * Listeners notified of lock state and battery results; being a HashSet, a callback registered
     * twice is still notified once per event, and the order of notification is not defined.
     */
    private      Set<BleDeviceStateCallback>         bleDeviceStateCallbacks        = new HashSet<BleDeviceStateCallback>();
    /**
     * Receives colorCodeError() for every failure status of writePersonalCode except
     * FAILED_TO_SEND_OUT, so it must be set before that write completes.
     */
    private IntroSetUpErrorCallback introSetUpErrorCallback;

    private SharedPreferencesManager sharedPreferencesManager;
    private              int                         next                           = 1;


    /**
     * Reads LOCKSTATE from Constants.SERVICE and turns the status into UI updates. Listeners get
     * one updateStateButton call per read, except in two cases: a cancelled read while the device
     * is still connected, and the catch-all branch while a firmware update is flagged.
     */
    public void readLockState()
    {
        // Goes through StartApplication.getDevice() rather than the device field, so the read
        // targets whatever device the application currently holds.
        StartApplication.getDevice().read(Constants.SERVICE, Constants.LOCKSTATE, new BleDevice.ReadWriteListener()
        {
            @Override
            public void onEvent(ReadWriteEvent readWriteEvent)
            {
                Log.d(LOG_TAG,"onEvent: READ LOCKSTATE " + readWriteEvent.status());
                if (readWriteEvent.wasSuccess())
                {
                    Log.d(LOG_TAG, "LOCK STATE: " + readWriteEvent.data_byte());

                    // A zero byte picks the close-lock string and any other value the open-lock
                    // string; for example, byte 1 gives home_activity_open_lock. This one string
                    // goes to both widgets and to all callbacks.
                    String state = (readWriteEvent.data_byte() == 0 ? context.getResources().getString(R.string.home_activity_close_lock) : context.getResources().getString(R.string.home_activity_open_lock));
                    String stateText = readWriteEvent.data_byte() == 0 ? context.getString(R.string.foreground_service_connected_and_unlock_text, sharedPreferencesManager.loadLockName()) : context.getString(R.string.foreground_service_connected_and_lock_text, sharedPreferencesManager.loadLockName());

                    if(context != null)
                    {
                        // Each widget is refreshed only when the helper reports it visible, so
                        // with no widget placed no widget update runs.
                        if(WidgetHelper.isBigWidgetVisible(context))
                            updateLockControlBtnWidgetBig(state);

                        if(WidgetHelper.isSmallWidgetVisible(context))
                            updateLockControlBtnWidgetSmall(state);
                    }




                    if(bleDeviceStateCallbacks != null)
                    {
                        // Listeners receive the label together with the value read through
                        // data_int(true), so they get both the text and the raw state.
                        for(BleDeviceStateCallback bleDeviceStateCallback : bleDeviceStateCallbacks)
                            bleDeviceStateCallback.updateStateButton(true, state, readWriteEvent.data_int(true));
                    }

                }
                else if(readWriteEvent.wasCancelled())
                {
                    Log.e(LOG_TAG,"LOCK STATE DISCONNECT");

                    // A cancelled read counts as a disconnect only once the device is no longer
                    // CONNECTED; if it is still connected, nothing is reported and no reconnect
                    // starts.
                    if(StartApplication.getDevice()!= null && !StartApplication.getDevice().is(BleDeviceState.CONNECTED))
                    {

                        if(bleDeviceStateCallbacks != null)
                        {
                            for(BleDeviceStateCallback bleDeviceStateCallback : bleDeviceStateCallbacks)
                                bleDeviceStateCallback.updateStateButton(false, context.getResources().getString(R.string.home_activity_reconnect), 99);
                        }


                        // Runs after the listeners have been given the reconnect label, so the UI
                        // shows that label before reconnecting begins.
                        reConnect(false);

                    }


                }
                else if(readWriteEvent.status() == ReadWriteListener.Status.FAILED_TO_SEND_OUT)
                {

                    Log.e(LOG_TAG, "onEvent: LOCKSTATE FAILED TO SEND OUT");


                    if(bleDeviceStateCallbacks != null)
                    {
                        for(BleDeviceStateCallback bleDeviceStateCallback : bleDeviceStateCallbacks)
                            bleDeviceStateCallback.updateStateButton(false, context.getResources().getString(R.string.home_activity_reconnect), 99);
                    }

                    // Here the device the event came from is disconnected instead of starting
                    // reConnect.
                    readWriteEvent.device().disconnect();

                }
                else if(readWriteEvent.status() == ReadWriteListener.Status.NOT_CONNECTED)
                {
                    Log.e(LOG_TAG, "onEvent: LOCKSTATE NOT CONNECTED");


                    if(bleDeviceStateCallbacks != null)
                    {
                        for(BleDeviceStateCallback bleDeviceStateCallback : bleDeviceStateCallbacks)
                            bleDeviceStateCallback.updateStateButton(false, context.getResources().getString(R.string.home_activity_reconnect), 99);
                    }
                }
                else if(readWriteEvent.status() == ReadWriteListener.Status.NO_MATCHING_TARGET)
                {
                    Log.e(LOG_TAG, "onEvent: LOCKSTATE NO MATCHING TARGET");

                    if(bleDeviceStateCallbacks != null)
                    {
                        for(BleDeviceStateCallback bleDeviceStateCallback : bleDeviceStateCallbacks)
                            bleDeviceStateCallback.updateStateButton(false, context.getResources().getString(R.string.home_activity_reconnect), 99);
                    }

                    // The characteristic could not be matched, so the cached GATT database of the
                    // event's device is refreshed; no reconnect is started.
                    readWriteEvent.device().refreshGattDatabase();

                }
                else if(readWriteEvent.status() == ReadWriteListener.Status.GATT_RANDOM_EXCEPTION)
                {
                    Log.e(LOG_TAG, "onEvent: LOCKSTATE GATT RANDOM EXCEPTION");

                    if(bleDeviceStateCallbacks != null)
                    {
                        // The first argument here is true, unlike the NOT_CONNECTED,
                        // FAILED_TO_SEND_OUT and NO_MATCHING_TARGET branches, while the reconnect
                        // label and value 99 stay the same.
                        for(BleDeviceStateCallback bleDeviceStateCallback : bleDeviceStateCallbacks)
                            bleDeviceStateCallback.updateStateButton(true, context.getResources().getString(R.string.home_activity_reconnect), 99);
                    }

                }
                else
                {
                    Log.e(LOG_TAG,"onEvent: SOME READ LOCKSTATE ERROR " + readWriteEvent.status());

                    if(!isFirmwareUpdatedStarted)
                    {
                        // Queued operations are discarded before reConnect runs, so requests
                        // waiting behind this failed read do not run.
                        manager.clearQueue();

                        if(bleDeviceStateCallbacks != null)
                        {
                            for(BleDeviceStateCallback bleDeviceStateCallback : bleDeviceStateCallbacks)
                                bleDeviceStateCallback.updateStateButton(true, context.getResources().getString(R.string.home_activity_reconnect), 99);
                        }


                        reConnect(false);
                    }
                    else
                    {
                        Log.d(LOG_TAG,"onEvent: ONLY FIRMWARE UPDATE");
                    }
                }
            }
        });
    }

    /**
     * Reads the standard Battery Level characteristic by UUID alone, without a service UUID. Every
     * outcome other than success is only logged, not just cancellation.
     */
    public void readBatteryLevel() {

        StartApplication.getDevice().read(Uuids.BATTERY_LEVEL, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent readWriteEvent) {

                if (readWriteEvent.wasSuccess())
                {
                    Log.d(LOG_TAG, "onEvent: BATTERY LEVEL " + readWriteEvent.data_byte());

                    if(bleDeviceStateCallbacks != null)
                    {
                        for(BleDeviceStateCallback bleDeviceStateCallback : bleDeviceStateCallbacks)
                            bleDeviceStateCallback.batteryState(readWriteEvent.data_byte());
                    }

                    sharedPreferencesManager.saveBatteryLevel(readWriteEvent.data_int(true));

                }
                else
                {
                    Log.e(LOG_TAG,"READ BATTEY LEVEL CANCELLED");
                }
            }
        });
    }

    /**
     * Reads three bytes from FIRMWARE_VERSION. Byte 1 is always stored as the hardware version,
     * byte 2 decides the plus variant, and byte 0 is the firmware version used for non-plus locks.
     * Which follow-up reads start depends on these bytes.
     */
    public void readFirmwareVersion() {

        StartApplication.getDevice().read(Constants.SERVICE, Constants.FIRMWARE_VERSION, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent readWriteEvent) {

                if (readWriteEvent.wasSuccess())
                {
                    byte[] data = readWriteEvent.data();

                    Log.d(LOG_TAG, "onEvent: FIRMWARE " + data[0] + " " + data[1] + " " + data[2]);

                    sharedPreferencesManager.saveHardwareVersion(data[1]);

                    // Any non-zero third byte marks the plus variant; its value is then stored as
                    // the plus firmware version in place of byte 0.
                    boolean isPlus = data[2] != 0;

                    Log.d(LOG_TAG, "onEvent: " + data[2] + " " + isPlus);

                    sharedPreferencesManager.saveIsILockItPlus(isPlus);


                    if(isPlus)
                    {
                        sharedPreferencesManager.saveFirmwareVersionPlus(data[2]);

                        // A plus lock starts every follow-up read regardless of version, in this
                        // order, ending with readKeyFobPlusInformations called with null. Each is
                        // started from inside this listener.
                        readAlarmTime();
                        readPersonalCode();
                        readShareCode();
                        readKeyFobIsSetUp();
                        readKeyFobReconnectInterval();

                        readKeyFobPlusInformations(null);
                    }

                    else
                    {


                        sharedPreferencesManager.saveFirmwareVersion(data[0]);

                        // For example, bytes {21, 1, 0} store firmware 21 and skip the personal
                        // code because 1 < 2, but 21 >= 20 still starts the share code and key fob
                        // reads. Bytes {19, 2, 0} start none of them and clear the key fob
                        // settings. Bytes are signed, so values above 127 compare as negative.
                        if (data[0] >= 20 && data[1] >= 2) {
                            readPersonalCode();
                        }

                        if (data[0] >= 20) {
                            readShareCode();
                            readKeyFobIsSetUp();
                            readKeyFobReconnectInterval();
                        } else {
                            sharedPreferencesManager.removeKeyFobSettings();
                        }
                    }

                }
                else if(readWriteEvent.wasCancelled())
                {
                    // Failures only log: stored versions keep their old values and no follow-up
                    // reads start. Statuses other than cancellation and FAILED_TO_SEND_OUT are not
                    // logged at all.
                    Log.e(LOG_TAG,"READ FIRMWARE CANCELLED");
                }
                else if( readWriteEvent.status() == ReadWriteListener.Status.FAILED_TO_SEND_OUT )
                {
                    Log.d( LOG_TAG, "onEvent: FIRMWARE FAILED TO SEND OUT" );
                }

            }
        });
    }


    /**
     * Writes the personal code and, on success, stores it in its Util.formatByteCode form. With
     * tryBond set, an unbonded device is bonded with bondListener and an already bonded one goes
     * straight to setUpHW2, so exactly one of the two runs. Every failure except
     * FAILED_TO_SEND_OUT clears the manager queue and calls colorCodeError.
     */
    public void writePersonalCode(final byte[] bytes, final boolean tryBond)
    {
        StartApplication.getDevice().write(Constants.SERVICE, Constants.PERSONAL_CODE, bytes, new BleDevice.ReadWriteListener()
        {
            @Override
            public void onEvent(ReadWriteEvent readWriteEvent)
            {


                if (readWriteEvent.wasSuccess())
                {
                    Log.d(LOG_TAG, "onEvent: WRITE PERSONAL CODE SUCCESS " + Arrays.toString(bytes));


                    Log.d(LOG_TAG, "Formated code: " + Util.formatByteCode(bytes));

                    // The formatted string, not the raw byte array, is what gets persisted.
                    sharedPreferencesManager.savePersCode( Util.formatByteCode(bytes) );


                    // With tryBond false the write only stores the code; no bonding or setup
                    // follows.
                    if(tryBond)
                    {
                        if( !readWriteEvent.device().is( BleDeviceState.BONDED ) )
                        {
                            Log.d(LOG_TAG, "START BONDING AFTER WRITE SUCCESSFULLY PERSONAL CODE");

                            readWriteEvent.device().bond( bondListener );
                        }
                        else
                            setUpHW2( readWriteEvent.device() );
                    }
                }
                else if(readWriteEvent.wasCancelled())
                {
                    Log.e(LOG_TAG,"READ PERSONAL CODE CANCELLED");

                    manager.clearQueue();
                    introSetUpErrorCallback.colorCodeError();

                }
                else if(readWriteEvent.status()== ReadWriteListener.Status.FAILED_TO_SEND_OUT)
                {
                    // This status is only logged: the queue is kept and colorCodeError is not
                    // called.
                    Log.e(LOG_TAG, "onEvent: READ PERSONAL FAILED TO SEND OUT");
                }
                else if(readWriteEvent.status() == ReadWriteListener.Status.NOT_CONNECTED)
                {
                    Log.e(LOG_TAG, "onEvent: READ PERSONAL NOT CONNECTED");

                    manager.clearQueue();
                    introSetUpErrorCallback.colorCodeError();

                }
                else if(readWriteEvent.status() == ReadWriteListener.Status.NO_MATCHING_TARGET)
                {
                    Log.e(LOG_TAG, "onEvent: READ PERSONAL NO MATCHING TARGET");


                    manager.clearQueue();
                    introSetUpErrorCallback.colorCodeError();

                }
                else if(readWriteEvent.status() == ReadWriteListener.Status.GATT_RANDOM_EXCEPTION)
                {
                    Log.e(LOG_TAG, "onEvent: READ PERSONAL GATT RANDOM EXCEPTION");

                    manager.clearQueue();
                    introSetUpErrorCallback.colorCodeError();

                }
                else
                {
                    Log.e(LOG_TAG,"onEvent: SOME REREAD PERSONALAD LOCKSTATE ERROR " + readWriteEvent.status());

                    manager.clearQueue();
                    introSetUpErrorCallback.colorCodeError();
                }
            }
        });
    }


    /**
     * Writes an auto mode byte to AUTO_OPEN_CLOSE and, on success, reads the byte the event
     * reports as two flags: bit 0 sets AUTO_CLOSE and bit 1 sets AUTO_OPEN. So 0 means neither, 1
     * close only, 2 open only and 3 both; the raw value is also stored with saveAutomode.
     */
    public void autoOpenClose(final byte[] bytes)
    {
        StartApplication.getDevice().write(Constants.SERVICE, Constants.AUTO_OPEN_CLOSE, bytes, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent readWriteEvent)
            {
                // A successful event whose byte is outside 0 to 3 falls to the final else, where
                // it is logged as a write error and nothing is stored.
                if (readWriteEvent.wasSuccess() && readWriteEvent.data_byte() == 0)
                {
                    sharedPreferencesManager.saveAutomode(readWriteEvent.data_int(true));
                    sharedPreferencesManager.saveAutoLock("AUTO_OPEN", false);
                    sharedPreferencesManager.saveAutoLock("AUTO_CLOSE", false);

                    // Any exception from the toast is printed and swallowed; the preferences above
                    // have already been saved by then.
                    try
                    {
                        ToastHelper.makeToast( activity, context.getString(R.string.toast_changes_have_been_saved), 0, R.layout.custom_toast_save, R.id.custom_toast_container);

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    Log.d(LOG_TAG, "WRITE SUCCESS");
                }
                else if(readWriteEvent.wasSuccess() && readWriteEvent.data_byte() == 1)
                {
                    sharedPreferencesManager.saveAutomode(readWriteEvent.data_int(true));
                    sharedPreferencesManager.saveAutoLock("AUTO_OPEN", false);
                    sharedPreferencesManager.saveAutoLock("AUTO_CLOSE", true);

                    try
                    {
                        ToastHelper.makeToast( activity, context.getString(R.string.toast_changes_have_been_saved), 0, R.layout.custom_toast_save, R.id.custom_toast_container);

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    Log.d(LOG_TAG, "WRITE SUCCESS");
                }
                else if(readWriteEvent.wasSuccess() && readWriteEvent.data_byte() == 2)
                {
                    sharedPreferencesManager.saveAutomode(readWriteEvent.data_int(true));
                    sharedPreferencesManager.saveAutoLock("AUTO_OPEN", true);
                    sharedPreferencesManager.saveAutoLock("AUTO_CLOSE", false);

                    try
                    {
                        ToastHelper.makeToast( activity, context.getString(R.string.toast_changes_have_been_saved), 0, R.layout.custom_toast_save, R.id.custom_toast_container);

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    Log.d(LOG_TAG, "WRITE SUCCESS");
                }
                else if(readWriteEvent.wasSuccess() && readWriteEvent.data_byte() == 3)
                {
                    sharedPreferencesManager.saveAutomode(readWriteEvent.data_int(true));
                    sharedPreferencesManager.saveAutoLock("AUTO_OPEN", true);
                    sharedPreferencesManager.saveAutoLock("AUTO_CLOSE", true);

                    try
                    {
                        ToastHelper.makeToast( activity, context.getString(R.string.toast_changes_have_been_saved), 0, R.layout.custom_toast_save, R.id.custom_toast_container);

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    Log.d(LOG_TAG, "WRITE SUCCESS");
                }
                else
                {
                    Log.e(LOG_TAG,"WRITE ERROR AUTO_OPEN_CLOSE " + readWriteEvent.status());

                }
            }
        });
    }


    /**
     * Writes a distance command to DISTANCE_OPEN. On success it converts the first byte of the
     * caller's array, not the event data, into the index saved under DISTANCE_OPEN.
     */
    public void distanceOpen(final byte[]bytes)
    {
        StartApplication.getDevice().write(Constants.SERVICE, Constants.DISTANCE_OPEN, bytes, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent readWriteEvent) {

                if (readWriteEvent.wasSuccess())
                {
                    Log.d(LOG_TAG,"WRITE SUCCESS");

                    // Maps the written distance command to the stored selection index
                    int index = -1;
                    // For example, 0x06 maps to 0, 0x05 to 1, and 0x01 to 0x04 map to 2 through 5.
                    // Any other first byte leaves index at -1, which is still saved. An empty
                    // array throws here after the write has already succeeded.
                    switch (bytes[0])
                    {
                        case 0x06:
                            index = 0;
                            break;
                        case 0x01:
                            index = 2;
                            break;
                        case 0x02:
                            index = 3;
                            break;
                        case 0x03:
                            index = 4;
                            break;
                        case 0x04:
                            index = 5;
                            break;
                        case 0x05:
                            index = 1;
                            break;
                    }

                    // The toast is shown before saving and is not wrapped in a try block as in
                    // autoOpenClose, so an exception from it would skip saveDistance.
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_distance_data_transfer), 0, R.layout.custom_toast_info, R.id.custom_toast_container);

                    sharedPreferencesManager.saveDistance("DISTANCE_OPEN", index);
                }
                else
                {
                    // On failure nothing is stored and no toast is shown.
                    Log.e(LOG_TAG,"WRITE ERROR DISTANCE_OPEN " + readWriteEvent.status());

                }
            }
        });
    }


    /**
     * Follows the same flow as distanceOpen, but writes DISTANCE_CLOSE and uses its own mapping,
     * which has no 0x06 case.
     */
    public void distanceClose(final byte[]bytes)
    {
        StartApplication.getDevice().write(Constants.SERVICE, Constants.DISTANCE_CLOSE, bytes, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent readWriteEvent) {
                if (readWriteEvent.wasSuccess())
                {
                    Log.d(LOG_TAG,"WRITE SUCCESS");

                    // Maps the written distance command to the stored selection index
                    int index = -1;

                    // 0x05 maps to 0, and 0x01 to 0x04 map to indexes 1 to 4. Anything else, 0x06
                    // included, is stored as -1.
                    switch (bytes[0])
                    {
                        case 0x01:
                            index = 1;
                            break;
                        case 0x02:
                            index = 2;
                            break;
                        case 0x03:
                            index = 3;
                            break;
                        case 0x04:
                            index = 4;
                            break;
                        case 0x05:
                            index = 0;
                            break;
                    }

                    // Shown before saveDistance without a guard, so an exception from the toast
                    // would leave the stored index unchanged.
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_distance_data_transfer), 0, R.layout.custom_toast_info, R.id.custom_toast_container);

                    sharedPreferencesManager.saveDistance("DISTANCE_CLOSE", index);
                }
                else
                {
                    // A failed write stores nothing and shows no toast, so the saved index keeps
                    // its previous value.
                    Log.e(LOG_TAG,"WRITE ERROR DISTANCE_CLOSE " + readWriteEvent.status());

                }
            }
        });
    }
}
