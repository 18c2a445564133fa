/*
 * Runs Bluetooth LE work for locks through the SweetBlue BleManager: it reacts to manager power
 * states, bonding events, bond retries and device state changes, and runs a scan-then-connect
 * cycle that picks the strongest nearby device not already saved. The listener objects held in
 * fields share this instance's flags (firmware update markers, isHW2, shouldStop) and its
 * callbacks to the intro and progress screens. When a scan ends, scanAndConnectManagerListener
 * loads the saved locks with GetAllLocks. It then drops the discovered and rediscovered devices
 * whose MAC matches a saved lock, and either connects to the best remaining one or starts periodic
 * scanning again. Bond failures and used-up retries are reported through the progress and intro
 * error callbacks rather than thrown.
 *
 * Sets up and drives a single Bluetooth Low Energy connection to a lock through a shared
 * BleManager. startInit builds the manager configuration, picks a reconnect policy from saved
 * preferences and creates the device from a stored MAC address. The init overloads then reset the
 * scan list and preferences, so startInit has to run first: init(Context) dereferences manager,
 * which stays null until startInit assigns it. The state listener turns connection events into
 * device reads, callback updates and widget refreshes. Scan filters and discovery listeners choose
 * which advertising devices count, and three factories build the reconnect filters.
 *
 * Wraps a SweetBlue BleManager to find, pair with and stay connected to a lock device.
 * setBleConfig builds the manager from the shared BleManagerConfig and stored preferences, and
 * rebuilds the saved device from its MAC. connect runs first-time setup: it inspects the GATT
 * characteristics and services to choose between reading the personal code and bonding. reConnect
 * and scanReconnect restore a lost link, either by connecting directly or by scanning until the
 * stored device shows up again. The current device is shared through StartApplication, while
 * endTime, next, isHW2 and isWithoutBonding are instance state that the anonymous listeners read
 * and change across callbacks.
 *
 * Keeps the app's view of one Bluetooth LE lock in step with the lock itself: it checks the
 * connection, reads its characteristics and copies the results into shared preferences. update and
 * updateWhenAlreadyConnected start reads and notification subscriptions. readSetUp starts one read
 * per configuration characteristic, and each listener turns the returned byte into preference
 * values when the result arrives. readPersonalCodeForSetUp handles the personal code during setup:
 * it stores the code, then bonds with the lock or continues setup. Registered state callbacks and
 * the intro callback hear about progress, and all reads go to the device returned by
 * StartApplication.getDevice().
 *
 * Wraps asynchronous SweetBlue reads and writes against the lock's custom GATT service and the
 * standard battery level characteristic, always targeting the device returned by
 * StartApplication.getDevice(). Each public method issues one request and handles its result in an
 * anonymous ReadWriteListener. That listener persists values through sharedPreferencesManager,
 * shows toasts on activity, refreshes home screen widgets and notifies every registered
 * BleDeviceStateCallback. readFirmwareVersion decides from the bytes it receives which further
 * reads start. Depending on the status, failures clear the manager queue, disconnect, refresh the
 * GATT database or call reConnect; context, activity, manager and sharedPreferencesManager must be
 * set before any listener fires.
 *
 * Sends settings to the connected lock over BLE and mirrors the lock's reply into local
 * preferences. Every method issues one read or write on a characteristic under Constants.SERVICE
 * through StartApplication.getDevice() and returns at once; the result arrives later in a
 * ReadWriteListener. That listener decodes the byte the lock echoes back into flags on
 * sharedPreferencesManager, then shows a toast, dialog or notification. readAlarmTime turns stored
 * alarm offsets into timestamps and then clears them on the lock through writeAlarmTime. The
 * share-code methods also switch the buttons of the sharing screen. All methods rely on the shared
 * context, activity and sharedPreferencesManager fields being set before the first call, because
 * the callbacks use them without null checks.
 *
 * Keeps the lock's BLE characteristics and the app's stored settings and screens in step. Each
 * method issues one asynchronous read or write through the device returned by
 * StartApplication.getDevice() and acts only inside its listener callback. Confirmed results go
 * into the shared SharedPreferencesManager, toasts appear on the held activity, and share-code
 * changes also update the sharing screen's views. Key fob mode values use one byte table for both
 * reading and writing, so readKeyFobIsSetUp and writeKeyFobAutoMode must be changed together. The
 * firmware update path chains a lock write, a scan through manager, a connect and a bond before it
 * reports to the caller.
 *
 * Drives one Bluetooth LE lock through the SweetBlue library. It writes commands to the lock's
 * OTHERS and CONTROLL characteristics and subscribes to notifications on LOCKSTATE, ALARM and
 * OTHERS. Each notified byte becomes a lock-state log entry, a widget or button update, a dialog,
 * a notification or a follow-up write. Commands always go to StartApplication.getDevice(), not to
 * the device field, so they reach whatever device the application currently holds. Registered
 * BleDeviceStateCallback listeners and an optional ProgressCallback receive the results. Shared
 * preferences hold the last lock state and whether logging is on.
 *
 * Connects the app to a Bluetooth lock through the SweetBlue `BleManager` and the `BleDevice` held
 * by `StartApplication`. It writes lock settings to the device, reads the lock state for the
 * widgets, and refreshes both home-screen widget providers by broadcasting
 * `ACTION_APPWIDGET_UPDATE` intents. First-time setup builds a `Lock`, inserts it through an
 * `AddLock` task, and only in that task's completion callback saves the MAC, turns on reads and
 * notifications and starts `BleService`. `clearCallback` reloads the stored locks and restarts
 * `HomeActivity`. Almost every method uses the shared `context`, `activity` and
 * `sharedPreferencesManager` fields without null checks, so these must be set before those methods
 * are called.
 *
 * Saves a selected lock's settings to shared preferences and makes its BLE device the
 * application-wide current device. On close it detaches all device and manager listeners and
 * disconnects. It tracks whether an async task is running, and it samples accelerometer events to
 * decide whether the phone moved. onSensorChanged compares readings taken at least 10 ms apart,
 * counts axis changes of 2 or more, writes a one-byte result through writeMovementResult and then
 * unregisters itself. setDevice needs manager and sharedPreferencesManager to be set before it is
 * called.
 */
package de.talrolor.haveltec.ilockit.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDevice.ReadWriteListener;
import com.idevicesinc.sweetblue.BleDeviceConfig;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerConfig;
import com.idevicesinc.sweetblue.BleManagerState;
import com.idevicesinc.sweetblue.BleNode;
import com.idevicesinc.sweetblue.BleNodeConfig;
import com.idevicesinc.sweetblue.BleScanApi;
import com.idevicesinc.sweetblue.BondRetryFilter;
import com.idevicesinc.sweetblue.DeviceStateListener;
import com.idevicesinc.sweetblue.ManagerStateListener;
import com.idevicesinc.sweetblue.utils.BluetoothEnabler;
import com.idevicesinc.sweetblue.utils.Interval;
import com.idevicesinc.sweetblue.utils.Uuids;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.AlarmActivity;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.activities.SettingsSharingActivity;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.enums.KeyFobFirmwareStatuses;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Util;
import de.talrolor.haveltec.ilockit.interfaces.AsyncTaskCallback;
import de.talrolor.haveltec.ilockit.interfaces.BleAppWidgetCallback;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceListCallback;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceStateCallback;
import de.talrolor.haveltec.ilockit.interfaces.BleKeyFobFirmwareCallback;
import de.talrolor.haveltec.ilockit.interfaces.IntroSetUpCallback;
import de.talrolor.haveltec.ilockit.interfaces.IntroSetUpErrorCallback;
import de.talrolor.haveltec.ilockit.interfaces.ProgressCallback;
import de.talrolor.haveltec.ilockit.interfaces.StorageCallback;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.receiver.LockControlWidgetBigProvider;
import de.talrolor.haveltec.ilockit.receiver.LockControlWidgetSmallProvider;
import de.talrolor.haveltec.ilockit.services.BleService;
import de.talrolor.haveltec.ilockit.services.LocationService;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.GPSAsync;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.AddAlarm;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.AddLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.AddLockstate;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.GetAllLocks;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.RemoveLock;
import de.talrolor.haveltec.ilockit.util.Converters;
import de.talrolor.haveltec.ilockit.util.Notifications;
import de.talrolor.haveltec.ilockit.util.WidgetHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

// Manages BLE scanning, connection and bonding of locks.
/**
 * Callers reach the one shared instance through getInstance, and every field below is shared by
 * whichever screens use that instance.
 *
 * Besides managing the connection, it is also registered as a storage, async-task and sensor
 * callback, so it can be handed to those sources as a listener.
 *
 * Acts as the single place where lock settings are written and their confirmed values are stored,
 * so stored preferences only change after the lock has answered a write successfully.
 *
 * factory registers this object as the storage callback, and startMovementCheck registers it as
 * the accelerometer listener, so sensor readings after a movement-check request arrive here.
 *
 * Besides its own methods, it is the storage, async-task and sensor callback target. Apart from
 * the few checks on `context` and `activity` below, a null `context` makes the widget and dialog
 * methods throw `NullPointerException`.
 */
public class MyBleManager implements StorageCallback, AsyncTaskCallback, SensorEventListener {
    /**
     * Tag for every log line written here, taken from the class's simple name.
     */
    private static final String LOG_TAG = MyBleManager.class.getSimpleName();
    /**
     * Static slot for a shared instance; it stays null until something assigns it.
     *
     * Created on the first getInstance call and reused by all later calls.
     */
    private static MyBleManager instance = null;

    /**
     * Cached result of isConnected(). Only that method writes it.
     */
    private boolean isConnected = false;

    /**
     * Stays true until the LOCKSTATE listener sees its first successful event. While it is true,
     * an open state (byte 1) is saved but no log entry is written and no location lookup starts,
     * so the state reported on connecting is not recorded as a new event.
     */
    private boolean firstConnect = true;
    private boolean taskFinished = true; // false while an async task is running



    /**
     * Starts with library defaults and is the object setReconnectFilter edits and pushes with
     * manager.setConfig; startInit builds a separate local config for BleManager.get.
     *
     * One config object is shared by setBleConfig and setBatteryOptimization, so a change made by
     * either is pushed to the manager on the next setConfig call.
     */
    private BleManagerConfig config = new BleManagerConfig();

    /**
     * Strings and widget checks inside the listeners are resolved from it, so it must be non-null
     * whenever a listener fires.
     *
     * Used to resolve strings and system services. The share-code methods cast it to
     * SettingsSharingActivity and readAlarmTime casts it to FragmentActivity, so it must be an
     * instance of the type each caller expects.
     *
     * Must be a SettingsSharingActivity whenever disableShareCodeV1 runs, because that method
     * casts it. It is also the source for colors and strings.
     */
    private Context context;

    /**
     * Passed to ToastHelper for the toasts shown after successful writes.
     *
     * Host for the toasts. The share-code methods also check it with instanceof before handing the
     * code to the sharing screen.
     *
     * Hosts the toasts. If it is null, building a toast throws NullPointerException;
     * disableShareCodeV1 catches that and prints the stack trace.
     */
    private Activity activity;

    /**
     * Minutes handed to Interval.mins by customReconnectFilter, and forced to 0 when automatic
     * reconnect is off.
     *
     * Reset to 0 before customReconnectFilter() is built in setBatteryOptimization and
     * setBleConfig.
     */
    private int interval;

    private BleDeviceListCallback bleDeviceListCallback;
    private BleAppWidgetCallback bleAppWidgetCallback;

    /**
     * Receives the formatted personal code and the setup result from readPersonalCodeForSetUp.
     * That method calls it without a null check, so it must be set before setup reads run.
     */
    private IntroSetUpCallback introSetUpCallback;

    /**
     * May be null; both share-code writes check it before dismissing the progress indicator.
     *
     * May be null; every use below checks it first.
     */
    private ProgressCallback progressCallback;

    /**
     * Null until startInit runs, so any method that touches manager before that throws a
     * NullPointerException.
     *
     * Public so other classes can reach the same manager; setBleConfig replaces it with the
     * instance returned by BleManager.get.
     *
     * Needed by readPersonalCodeForSetUp, which turns the stack off and on through it and installs
     * a state listener on it.
     *
     * Public, so callers can reach the SweetBlue manager directly. Both setup callbacks clear its
     * discovery listener once the lock is stored.
     */
    public BleManager manager;

    /**
     * Built from the saved MAC in startInit; the listeners below act on
     * StartApplication.getDevice() rather than on this field.
     *
     * Set only when a MAC is stored; the connect paths keep their active device in
     * StartApplication, not here.
     *
     * The reads in this class go through StartApplication.getDevice(), not through this field.
     */
    public  BleDevice device;
    private Lock lock;

    /**
     * Copy of the stored MAC taken in setBleConfig; it stays null when no MAC has been saved.
     */
    private String mac;

    /**
     * Keeps the last GPS dialog so that `showGpsAlert` can tell whether one is already on screen
     * and not stack a second one.
     */
    private AlertDialog alertDialog;
    private GPSAsync gpsAsync;

    /**
     * Each of these three fields holds the filter most recently built by its factory method below.
     */
    private BleNodeConfig.DefaultReconnectFilter batteryOptimizingReconnectFilter;
    private BleNodeConfig.DefaultReconnectFilter customReconnectFilter;
    private BleNodeConfig.DefaultReconnectFilter infiniteReconnectFilter;


    /**
     * Both firmware flags must be true before bondFilter refreshes the GATT database of
     * StartApplication's device when the lock reaches CONNECTED.
     *
     * Only when this and isFirmwareUpdatedEnded are both true does entering CONNECTED refresh the
     * GATT database.
     *
     * Both firmware flags change only through the two setters below.
     */
    private boolean isFirmwareUpdatedStarted = false;
    private boolean isFirmwareUpdatedEnded = false;
    /**
     * When true, a SUCCESS event in bondListener passes the bonded device to setUpHW2; otherwise a
     * successful bond is only logged.
     *
     * True when the setup connection found the PERSONAL_CODE characteristic; it decides between
     * reading the personal code and bonding.
     */
    private boolean isHW2 = false;

    /**
     * Set when the AUTH_SERVICE service is present, and used with the app version check during
     * setup.
     */
    private boolean isWithoutBonding = false;

    /**
     * Receives colorCodeError() for every failure status of writePersonalCode except
     * FAILED_TO_SEND_OUT, so it must be set before that write completes.
     */
    private IntroSetUpErrorCallback introSetUpErrorCallback;

    /**
     * Filled only by discoveryListener and replaced by a new empty list on each init call, so
     * discoveries arriving before init would hit a null list.
     */
    public ArrayList<BleDevice> bleList;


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
     * Axis changes of at least 2 seen since the last report. One interval can add up to 3.
     */
    private int movementCounter = 0;


    //SensorManager
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private float lastValueX = 0;
    private float lastValueY = 0;
    private float lastValueZ = 0;
    private long lastTimestamp = 0;

    /**
     * These hold the per-axis difference between the previous sampled reading and the current one,
     * not a smoothed value.
     */
    private float filteredValueX;
    private float filteredValueY;
    private float filteredValueZ;

    /**
     * Wall-clock deadline in milliseconds for automatic reconnect retries; 0 means no deadline is
     * running, and a new one is only set while it is 0.
     */
    private long endTime = 0;


    /**
     * Once set, every later bond retry event stops at once and reports bondingError again, even
     * before the retry count reaches five.
     *
     * Reset to false by init(Context, Activity) but not by init(Context).
     *
     * Cleared when the device reaches BONDED during setup.
     */
    private boolean shouldStop = false;
    private int locationCounter = 0;

    /**
     * Together with mRunnable, its pending posts are cancelled when the device reaches
     * INITIALIZED.
     */
    private Handler mHandler;

    /**
     * The latest progress-timeout task and its handler; each reconnect attempt replaces both with
     * new objects.
     */
    private Runnable mRunnable;

    /**
     * Receives every value the lock confirms. Nothing is saved here until a read or write event
     * reports success.
     *
     * Receives each value the lock confirms. Callbacks overwrite the stored settings directly,
     * without comparing them to what was stored before.
     */
    private SharedPreferencesManager sharedPreferencesManager;

    /**
     * Cleared by managerStateListener while Bluetooth is turning on or turning off.
     *
     * Starts out true and is changed only through the setter at the end of the class.
     */
    private boolean showConnectionLostWhileLockIsOpenNotification = true;

    /**
     * Held in a set, so the same callback object is stored only once however often it is added.
     *
     * A HashSet, so registering the same callback twice leaves one entry; notification order
     * across callbacks is not defined.
     *
     * A HashSet, so registering the same callback twice still notifies it once. Every callback
     * gets each updateStateButton call.
     *
     * Listeners notified of lock state and battery results; being a HashSet, a callback registered
     * twice is still notified once per event, and the order of notification is not defined.
     *
     * A HashSet, so registering the same callback twice still notifies it only once per event, and
     * the order of notification is unspecified.
     */
    private Set<BleDeviceStateCallback> bleDeviceStateCallbacks = new HashSet<>();


    /**
     * Only SUCCESS does any work here, and only for HW2 locks; every failure status is just
     * logged, so no caller is told about it from this listener.
     */
    private BleDevice.BondListener bondListener = new BleDevice.BondListener() {
        @Override
        public void onEvent(BondEvent event) {
            Log.d(LOG_TAG, "##### BONDLISTENER #####");
            switch (event.status()){
                case SUCCESS:
                    Log.d(LOG_TAG, "onEvent: SUCCESS");
                    if(isHW2){
                        setUpHW2(event.device());
                    }
                    break;

                case FAILED_IMMEDIATELY:
                    Log.d(LOG_TAG, "onEvent: FAILED IMMEDIATELY");
                    break;

                case FAILED_EVENTUALLY:
                    Log.d(LOG_TAG, "onEvent: FAILED EVENTUALLY");
                    break;

                case TIMED_OUT:
                    Log.d(LOG_TAG, "onEvent: TIMED OUT");
                    break;

                case ALREADY_BONDING_OR_BONDED:
                    Log.d(LOG_TAG, "onEvent: ALREADY BONDING OR BONDED");
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Allows up to five bonding attempts while an intro callback is registered. For example,
     * attempts 1 to 4 return retry, and attempt 5 sets shouldStop, reports bondingError and
     * returns stop.
     */
    private BondRetryFilter bondRetryFilter = new BondRetryFilter() {
        @Override
        public Please onEvent(RetryEvent event) {
            Log.d(LOG_TAG, "onEvent: BONDING TRIES: " + event.retryAttempts() + " " + event.device().getName_native());
            // The error callback is wrapped in try/catch so that a failing or missing callback
            // still lets the filter return stop.
            if(shouldStop && introSetUpCallback != null){
                try{
                    introSetUpErrorCallback.bondingError();
                }catch (Exception e){
                    e.printStackTrace();
                }

                return Please.stop();
            }else if(event.retryAttempts() == 5 && introSetUpCallback != null){
                shouldStop = true;
                try{
                    introSetUpErrorCallback.bondingError();
                }catch (Exception e){
                    e.printStackTrace();
                }

                return Please.stop();
            }else{
                return Please.retry();
            }
        }
    };


    /**
     * Decides bonding per device event: every state change answers doNothing, and a bond is
     * requested only from the characteristic event below.
     */
    private BleDeviceConfig.BondFilter bondFilter = new BleDeviceConfig.BondFilter() {
        @Override
        public Please onEvent(StateChangeEvent event) {

            if(event.didEnter(BleDeviceState.DISCONNECTED)){
                Log.d(LOG_TAG, "onEvent: DISCONNECTED DO NOTHING BONDFILTER");
                  return Please.doNothing();
            }else if(event.didEnter(BleDeviceState.RECONNECTING_SHORT_TERM)){
                Log.d(LOG_TAG, "onEvent: RECONNECTING SHORT TERM BONDFILTER");
                return Please.doNothing();
            }else if(event.didEnter(BleDeviceState.RETRYING_BLE_CONNECTION)){
                Log.d(LOG_TAG, "onEvent: RETRY BLE CONNECTION BONDFILTER");
                return Please.doNothing();
            }else if(event.didEnter(BleDeviceState.CONNECTED)){
                Log.d(LOG_TAG, "onEvent: CONNECTED BONDFILTER");
                // The GATT refresh happens only after a firmware update has both started and
                // ended; on a normal connect the cached database is kept.
                if(isFirmwareUpdatedStarted && isFirmwareUpdatedEnded){
                    Log.d(LOG_TAG, "onEvent: ###### REFRESH AFTER FIRMWARE UPDATE #######");
                    StartApplication.getDevice().refreshGattDatabase();
                }
                return Please.doNothing();
            }else if(event.didEnter(BleDeviceState.INITIALIZING)){
                Log.d(LOG_TAG, "onEvent: INITIALIZING BONDFILTER");
                // Entering INITIALIZING triggers updateWhenAlreadyConnected, while bonding itself
                // still answers doNothing.
                updateWhenAlreadyConnected();
                return Please.doNothing();
            }else{
                Log.d(LOG_TAG, "onEvent: SOME STATE BONDFILTER");
                return Please.doNothing();
            }
        }

        @Override
        public Please onEvent(CharacteristicEvent event) {

            // Only a characteristic event whose UUID equals Constants.SERVICE starts a bond; all
            // other characteristics leave the bond state alone.
            if(event.charUuid().equals(Constants.SERVICE)){
                Log.d(LOG_TAG, "onEvent: SERVICE UUID TRY BOND ");
                return Please.bond(new BleDevice.BondListener() {
                    @Override
                    public void onEvent(BondEvent event) {
                        // SUCCESS only logs. Immediate failure, eventual failure, cancellation by
                        // unbond and timeout each close the progress display with false, and any
                        // other status is logged as an error.
                        if(event.status() == Status.SUCCESS){
                            Log.d(LOG_TAG, "onEvent: BONDED");

                        }else if(event.status() == Status.FAILED_IMMEDIATELY){
                            Log.d(LOG_TAG, "onEvent: BONDING FAILED IMMEDIATELY");

                            if(progressCallback != null){
                                progressCallback.dismissProgress(false);
                            }
                        }else if(event.status() == Status.FAILED_EVENTUALLY){
                            Log.d(LOG_TAG, "onEvent: BONDING FAILED EVENTUALLY");
                            Log.d(LOG_TAG, "onEvent: FAIL REASON " + event.failReason());

                            if(progressCallback != null){
                                progressCallback.dismissProgress(false);
                            }


                        }else if(event.status() == Status.CANCELLED_FROM_UNBOND){
                            Log.d(LOG_TAG, "onEvent: BONDING CANCELLED FROM UNBOND");

                            if(progressCallback != null){
                                progressCallback.dismissProgress(false);
                            }
                        }else if(event.status() == Status.TIMED_OUT){
                            Log.d(LOG_TAG, "onEvent: BONDING TIMED OUT");

                            if(progressCallback != null){
                                progressCallback.dismissProgress(false);
                            }
                        }else{
                            Log.e(LOG_TAG, "onEvent: BONDING ERROR " + event.status());
                        }

                    }
                });
            }else{
                Log.d(LOG_TAG, "onEvent: DO NOTHING");
                return Please.doNothing();
            }


        }
    };

    /**
     * Problems reported by the manager are only logged, with their suggested remedy; no recovery
     * is attempted here.
     */
    private BleManager.UhOhListener uhOhListener = new BleManager.UhOhListener() {
        @Override
        public void onEvent(UhOhEvent event) {
            Log.d(LOG_TAG, "########### UHOH EVENT ###########");
            Log.d(LOG_TAG, "onEvent: "+ event.uhOh());
            Log.d(LOG_TAG, "onEvent: "+ event.remedy());
            Log.d(LOG_TAG, "##################################");
        }
    };

    private BleManager.StateListener managerStateListener = new BleManager.StateListener() {
        @Override
        public void onEvent(StateEvent event) {
            // Only the entry into each manager state is handled, so each branch runs once per
            // transition.
            if(event.didEnter(BleManagerState.OFF)){
                Log.d(LOG_TAG, "onEvent: MANAGER OFF");
            }else if(event.didEnter(BleManagerState.TURNING_ON)){
                Log.d(LOG_TAG, "onEvent: MANAGER TURNING ON");
                // The connection-lost notice is turned off while Bluetooth turns on, and the
                // manager configuration is applied before the ON state is reached.
                setShowConnectionLostWhileLockIsOpenNotification(false);
                setBleConfig();
            }else if(event.didEnter(BleManagerState.ON)){
                Log.d(LOG_TAG, "onEvent: MANAGER ON");
                // Reconnection runs only when the application already holds a device, so a fresh
                // install with no paired lock does not try to connect.
                if(StartApplication.getDevice() != null){
                    reConnect(false);
                }
            }else if(event.didEnter(BleManagerState.TURNING_OFF)){
                setShowConnectionLostWhileLockIsOpenNotification(false);
            }

        }
    };



    /**
     * Devices seen again and devices seen for the first time are kept in separate lists and are
     * merged only after the saved locks have been removed from both.
     *
     * Collects devices reported as REDISCOVERED by scanAndConnectListener, kept free of duplicates
     * by a contains check.
     *
     * Scan bookkeeping. Both setup methods clear all three lists and set `next` back to 1 and
     * `scanCounter` back to 0, so a later scan starts from an empty state.
     */
    private ArrayList<BleDevice> rediscoveredList = new ArrayList<BleDevice>();

    /**
     * Same role as rediscoveredList but for first-time DISCOVERED events.
     */
    private ArrayList<BleDevice> discoveredList = new ArrayList<BleDevice>();

    /**
     * Candidate devices that the setup fallback walks through by position.
     */
    private ArrayList<BleDevice> finalBleList = new ArrayList<BleDevice>();
    /**
     * Counts how often scanning has ended without a connection; the third end shows the search
     * error and resets the count to zero.
     */
    private int scanCounter = 0;

    /**
     * Index into finalBleList of the next candidate to try when a setup connection fails five
     * times; it starts at 1 and rises by one after each fallback, whether or not that index
     * existed.
     */
    private int next = 1;

    /**
     * Created in startInit and setBleConfig; setUpHW1 and setUpHW2 replace it with the task that
     * registers the lock.
     */
    private AddLock add;


    private ManagerStateListener scanAndConnectManagerListener = new ManagerStateListener() {
        @Override
        public void onEvent(BleManager.StateListener.StateEvent event) {

            if(event.didEnter(BleManagerState.STARTING_SCAN)){
                Log.d(LOG_TAG, "onEvent: MANAGER STARTING SCAN");
            }else if(event.didEnter(BleManagerState.SCANNING)){
                Log.d(LOG_TAG, "onEvent: MANAGER SCANNING");
            }else if(event.didExit(BleManagerState.SCANNING)){
                // Counted on every exit from SCANNING, including exits caused by this listener
                // stopping the scan.
                scanCounter++;
                Log.d(LOG_TAG, "onEvent: MANAGER EXIT SCANNING // SCAN COUNTER: "+ scanCounter);
                // Periodic scanning is stopped first, so no new scan runs while the saved locks
                // are being loaded.
                manager.stopPeriodicScan(scanAndConnectFilter);

                // The database read runs as an AsyncTask, and the filtering and connecting happen
                // in onPostExecute once the saved locks are available.
                GetAllLocks getAllLocksTask = new GetAllLocks() {
                    @Override
                    protected void onPostExecute(List<Lock> locks) {
                        super.onPostExecute(locks);

                       // Cleared on each pass so that candidates from an earlier scan never carry
                       // over.
                       finalBleList.clear();

                        // Gathers the MACs from the merged discovered list, so that each address
                        // enters finalBleList once.
                        Set<String> seenMacs = new HashSet<>();

                        // Removes every rediscovered device whose MAC equals a saved lock's id.
                        // After a removal, i-- makes the next index point at the element that
                        // shifted down: with [A,B,C] and B saved, B is removed at 1, i returns to
                        // 0 and then 1, and C is checked.
                        for (Lock wLock: locks) {
                            for (int i = 0; i < rediscoveredList.size(); i++) {
                                if(wLock.getId().equals(rediscoveredList.get(i).getMacAddress())){
                                    try {
                                        Log.d(LOG_TAG, "DB LOCK " + wLock.getId() + " LIST LOCK " + rediscoveredList.get(i).getMacAddress());
                                        BleDevice removed = rediscoveredList.remove(i);
                                        i--;
                                        Log.d(LOG_TAG, "REMOVE REDISCOVERED DB " + removed.getName_native());
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // The same removal is applied to the first-time discoveries, so saved
                        // locks never become connection candidates.
                        for (Lock wLock: locks) {
                            for (int i = 0; i < discoveredList.size(); i++) {
                                if(wLock.getId().equals(discoveredList.get(i).getMacAddress())){
                                    try {
                                        BleDevice removed = discoveredList.remove(i);
                                        i--;
                                        Log.d(LOG_TAG, "REMOVE DISCOVERED DB " + removed.getName_native());
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // Rediscovered devices join the discovered list, which may then hold the
                        // same MAC twice; the set below removes those repeats.
                        if(!rediscoveredList.isEmpty()){
                            discoveredList.addAll(rediscoveredList);
                        }

                        for(BleDevice discoveredDevice: discoveredList){
                            Log.d(LOG_TAG, "UNBEARBEITET " + discoveredDevice.getName_native());
                        }

                        // The first device seen for each MAC is kept and later repeats are
                        // skipped, because add returns false for an address that is already
                        // present.
                        for(BleDevice discoveredDevice: discoveredList){
                            if(seenMacs.add(discoveredDevice.getMacAddress())){
                                finalBleList.add(discoveredDevice);
                            }
                        }


                        // Sorts from strongest to weakest signal. For example, with device1 at -70
                        // and device2 at -50, compare returns -50 - (-70) = 20, so the -50 device
                        // comes first.
                        Collections.sort(finalBleList, new Comparator<BleDevice>() {
                            @Override
                            public int compare(BleDevice bleDevice1, BleDevice bleDevice2) {
                                return bleDevice2.getRssi() - bleDevice1.getRssi();
                            }
                        });

                        for (BleDevice wDevice: finalBleList) {
                            Log.d(LOG_TAG, "FINALBLELIST " + wDevice.getName_native() + " RSSI: " + wDevice.getRssi());
                        }

                        // Connects to the strongest unsaved device only. If every device was
                        // filtered out, periodic scanning starts again with five-second and
                        // one-second intervals, and that scan ends back in this listener.
                        if(!finalBleList.isEmpty()){
                            connect(finalBleList.get(0));
                        }else{

                            manager.startPeriodicScan(Interval.FIVE_SECS, Interval.ONE_SEC, scanAndConnectFilter);

                        }


                    }
                };

                // On the third scan end, the search error is shown, the counter returns to 0 and
                // scanning stays stopped, so the lock query is skipped for that pass.
                if(scanCounter == 3){
                    Log.d(LOG_TAG, "SHOW SCAN ERROR LAYOUT!");

                    introSetUpErrorCallback.searchError();

                    scanCounter = 0;
                    manager.stopPeriodicScan(scanAndConnectFilter);
                }else{
                    // On the first and second scan ends, the saved locks are loaded and filtering
                    // proceeds as above.
                    getAllLocksTask.execute();
                }

            }

        }
    };


    /**
     * Replaces the context the state listener uses to load strings and check widget visibility,
     * without rerunning any initialisation.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Protected, so instances come from getInstance or from a subclass.
     */
    protected MyBleManager() {

    }

    /**
     * Check-then-create: the first call builds the instance and later calls return the same
     * object.
     */
    public static MyBleManager getInstance() {
        if (instance == null) {
            instance = new MyBleManager();
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    /**
     * Must run before either init overload. It stores the context, creates an AddLock and builds
     * the BleManager, then installs a reconnect filter, and finally binds the saved lock if there
     * is one.
     */
    public void startInit(Context context) {
        this.context = context;
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        add = new AddLock();
        // local config handed to BleManager.get
        BleManagerConfig config = new BleManagerConfig();
        // With runOnMainThread false, listener callbacks are not forced onto the UI thread, so
        // code in them must not assume the main thread.
        config.runOnMainThread = false;
        config.scanApi = BleScanApi.PRE_LOLLIPOP;

        config.autoReconnectDeviceWhenBleTurnsBackOn = true;
        config.loggingEnabled = true;
        config.useGattRefresh = false;
        config.autoBondFixes = false;
        Log.d(LOG_TAG, "MANUFACTOR: " + Build.MANUFACTURER);
        // The exact manufacturer string must match, since equals is case-sensitive. Only then is
        // the bond dialog disabled and bondFilter installed.
        if (Build.MANUFACTURER.equals("Sony")) {
            Log.d(LOG_TAG, "startInit: SONY");
            config.forceBondDialog = false;
            config.bondFilter = bondFilter;
        }

        // BleManager.get receives the local config as it stands at this point, so later edits to
        // that local object reach the manager only through setConfig.
        manager = BleManager.get(context, config);


        // Automatic reconnect wins over battery optimisation. If neither is set, interval becomes
        // 0 and a custom filter with a 0-minute last argument is built and handed on.
        if (sharedPreferencesManager.loadAutomaticReconnect()) {
            setReconnectFilter();
        } else if (sharedPreferencesManager.loadIsBatteryOptimization()) {
            setBatteryOptimization();
        } else {
            interval = 0;
            config.reconnectFilter = customReconnectFilter();
            manager.setConfig(config);
        }


        // With no saved MAC, device and mac stay null. reScanFilter then compares every scanned
        // address with null, so it acknowledges none of them.
        if (sharedPreferencesManager.loadMac() != null) {
            device = manager.newDevice(sharedPreferencesManager.loadMac());
            Log.d(LOG_TAG, manager.getDevices_bonded().toString());
            mac = sharedPreferencesManager.loadMac();
        }
    }

    /**
     * Needs manager from startInit, because setListener_Discovery(null) clears any discovery
     * listener still registered from an earlier scan. initializeInstance must precede getInstance
     * so that the preferences singleton exists before it is fetched.
     */
    public void init(Context context) {
        this.context = context;

        bleList = new ArrayList<>(0);
        SharedPreferencesManager.initializeInstance(context);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        manager.setListener_Discovery(null);


        setBleConfig();
    }

    /**
     * Same set-up as init(Context), plus the activity. It keeps any registered discovery listener
     * and clears shouldStop.
     */
    public void init(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        bleList = new ArrayList<>(0);
        SharedPreferencesManager.initializeInstance(context);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        shouldStop = false;

        setBleConfig();

    }

    public void setIntroSetUpCallback(IntroSetUpCallback introSetUpCallback) {
        this.introSetUpCallback = introSetUpCallback;
    }

    public void setListCallback(BleDeviceListCallback bleDeviceListCallback) {
        this.bleDeviceListCallback = bleDeviceListCallback;
    }

    /**
     * Adds to the set rather than replacing it, so every registered screen gets connection updates
     * until unSetStateCallback removes it.
     */
    public void setStateCallback(BleDeviceStateCallback bleDeviceStateCallback) {
        this.bleDeviceStateCallbacks.add(bleDeviceStateCallback);
    }

    public void unSetStateCallback(BleDeviceStateCallback bleDeviceStateCallback) {
        this.bleDeviceStateCallbacks.remove(bleDeviceStateCallback);
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    public void setAppWidgetCallback(BleAppWidgetCallback bleAppWidgetCallback) {
        this.bleAppWidgetCallback = bleAppWidgetCallback;
    }

    public void setIntroSetUpErrorCallback(IntroSetUpErrorCallback introSetUpErrorCallback) {
        this.introSetUpErrorCallback = introSetUpErrorCallback;
    }


    /**
     * One else-if chain, so each event runs only the first branch it matches. An event that enters
     * DISCONNECTED and also exits another state is handled only by the DISCONNECTED branch.
     */
    private DeviceStateListener deviceStateListener = new DeviceStateListener() {
        @Override
        public void onEvent(BleDevice.StateListener.StateEvent stateEvent) {
            if (stateEvent.didEnter(BleDeviceState.INITIALIZED)) {
                // removeCallbacks on a null mHandler would throw. The catch lets initialisation
                // continue in that case.
                try {
                    mHandler.removeCallbacks(mRunnable);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                Log.d(LOG_TAG, "INITIALIZED");
                // Only a HomeActivity context gets its layout rebuilt; any other context skips
                // this step.
                if (context instanceof HomeActivity) {
                    ((HomeActivity) context).setUpLayout();
                }
                // Without a device from StartApplication the whole set-up sequence is skipped, and
                // no callback hears about the connection.
                if (StartApplication.getDevice() != null) {

                    readSetUp();
                    enableNotifyLockState();
                    enableNotifyOthers();
                    // get(0) requires the saved settings list to have at least one entry. The
                    // alarm notification is enabled only when that first entry has the alarm set.
                    if (sharedPreferencesManager.loadSettings().get(0).isAlarm()) {
                        enableNotifyAlarm();
                    }
                    readLockState();
                    firstConnect = true;
                    readBatteryLevel();
                    if (bleDeviceStateCallbacks != null) {
                        for (BleDeviceStateCallback callback : bleDeviceStateCallbacks) {
                            // Every callback gets true with the initialising text before
                            // onConnected fires. The same third argument, 99, is passed in all the
                            // button updates in this listener.
                            callback.updateStateButton(true, context.getString(R.string.home_activity_initilazing), 99);
                        }
                    }
                    if (progressCallback != null) progressCallback.dismissProgress(false);
                    if (bleDeviceStateCallbacks != null) {
                        for (BleDeviceStateCallback callback : bleDeviceStateCallbacks) {
                            callback.onConnected();
                        }
                    }

                    if (context != null) {
                        if (WidgetHelper.isBigWidgetVisible(context)) {
                            updateLockControlWidgetBig();
                            updateLockControlWidgetBigConnectionState(true);
                        }

                        if (WidgetHelper.isSmallWidgetVisible(context)) {
                            updateLockControlWidgetSmallConnectionState(true);
                        }
                    }
                }

            } else if (stateEvent.didEnter(BleDeviceState.DISCONNECTED)) {

                if (bleDeviceStateCallbacks != null) {
                    for (BleDeviceStateCallback callback : bleDeviceStateCallbacks) {
                        callback.updateStateButton(false, context.getResources().getString(R.string.home_activity_reconnect), 99);
                        callback.onDisconnected();
                    }
                }

                if (progressCallback != null) progressCallback.dismissProgress(false);

                if (context != null) {

                    // getActiveNotifications exists only from API 23 (M), so on older devices both
                    // the notification scan and the connection-lost flag are skipped.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                        for (StatusBarNotification notification : activeNotifications) {
                            notification.getId();
                        }


                        setShowConnectionLostWhileLockIsOpenNotification(true);
                    }


                    // Both widget kinds are checked separately, so a user with both widgets
                    // visible gets the big and the small one marked disconnected.
                    if (WidgetHelper.isBigWidgetVisible(context)) {
                        updateLockControlWidgetBig();
                        updateLockControlWidgetBigConnectionState(false);
                    }

                    if (WidgetHelper.isSmallWidgetVisible(context)) {
                        updateLockControlWidgetSmallConnectionState(false);
                    }

                }
                Log.d(LOG_TAG, "DISCONNECTED");
            } else if (stateEvent.didExit(BleDeviceState.DISCONNECTED)) {

                Log.d(LOG_TAG, "EXIT DISCONNECTED");
            } else if (stateEvent.didEnter(BleDeviceState.NULL)) {
                Log.d(LOG_TAG, "BLE DEVICE NULL");
            } else if (stateEvent.didEnter(BleDeviceState.RECONNECTING_SHORT_TERM)) {
                Log.d(LOG_TAG, "RECONNECTION SHORT TERM");
            } else if (stateEvent.didEnter(BleDeviceState.RECONNECTING_LONG_TERM)) {
                // Paired with the exit branch below, which saves false, so the stored flag follows
                // whether a long-term reconnect is in progress.
                sharedPreferencesManager.saveIsInReconnectMode(true);


                // The reconnect label is pushed only while HomeActivity is visible; otherwise only
                // the preference changes.
                if (HomeActivity.isActivityVisible()) {
                    if (bleDeviceStateCallbacks != null) {
                        for (BleDeviceStateCallback callback : bleDeviceStateCallbacks) {
                            callback.updateStateButton(false, context.getResources().getString(R.string.home_activity_reconnect), 99);
                        }
                    }
                }


                Log.d(LOG_TAG, "RECONNECTING_LONG_TERM");
            } else if (stateEvent.didExit(BleDeviceState.RECONNECTING_LONG_TERM)) {

                sharedPreferencesManager.saveIsInReconnectMode(false);
                Log.d(LOG_TAG, "EXIT RECONNECTIONG LONG TERM");
            } else if (stateEvent.didEnter(BleDeviceState.RETRYING_BLE_CONNECTION)) {
                Log.d(LOG_TAG, "RETRY BLE CONNECTION");

                if (HomeActivity.isActivityVisible()) {
                    if (bleDeviceStateCallbacks != null) {
                        for (BleDeviceStateCallback callback : bleDeviceStateCallbacks) {
                            callback.updateStateButton(false, context.getResources().getString(R.string.home_activity_reconnect), 99);
                        }
                    }
                }

            } else if (stateEvent.didEnter(BleDeviceState.BONDING)) {
                Log.d(LOG_TAG, "onEvent: BONDING");
            } else if (stateEvent.didExit(BleDeviceState.BONDING)) {
                Log.d(LOG_TAG, "onEvent: EXIT BONDING");
            } else if (stateEvent.didEnter(BleDeviceState.CONNECTED)) {
                Log.d(LOG_TAG, "onEvent: CONNECTED");
                // A connect with only one of the two firmware flags set does not refresh the GATT
                // database.
                if (isFirmwareUpdatedStarted && isFirmwareUpdatedEnded) {
                    Log.d(LOG_TAG, "onEvent: ###### REFRESH AFTER FIRMWARE UPDATE #######");
                    StartApplication.getDevice().refreshGattDatabase();
                }
            } else if (stateEvent.didEnter(BleDeviceState.CONNECTING_OVERALL)) {
                Log.d(LOG_TAG, "onEvent: CONNECTING OVERALL ");
            } else if (stateEvent.didEnter(BleDeviceState.DISCOVERING_SERVICES)) {
                Log.d(LOG_TAG, "onEvent: DISCOVERING SERIVCES");
            } else if (stateEvent.didEnter(BleDeviceState.SERVICES_DISCOVERED)) {
                Log.d(LOG_TAG, "onEvent: SERVICES DISCOVERED");
                // The follow-up work runs as soon as services are discovered, before the
                // INITIALIZED branch performs its reads.
                updateWhenAlreadyConnected();
            } else if (stateEvent.didExit(BleDeviceState.DISCOVERING_SERVICES)) {
                Log.d(LOG_TAG, "onEvent: EXIT DISCOVERING SERVICES");
            } else if (stateEvent.didEnter(BleDeviceState.NULL)) {
                Log.d(LOG_TAG, "onEvent: DEVICE STATE IS NULL");
            } else if (stateEvent.didEnter(BleDeviceState.UNBONDED)) {
                Log.d(LOG_TAG, "onEvent: UNBONDED");
                // Losing the bond triggers reConnect with false instead of leaving the device
                // unbonded.
                reConnect(false);
            }
        }
    };

    /**
     * Separate listener that reacts only to UNBONDED. It runs RemoveLock with the current device's
     * MAC, and only after that task's onPostExecute does it wipe the device data and all stored
     * preferences.
     */
    private DeviceStateListener factoryDeviceStateListener = new DeviceStateListener() {
        @Override
        public void onEvent(BleDevice.StateListener.StateEvent stateEvent) {
            if (stateEvent.didEnter(BleDeviceState.UNBONDED)) {
                Log.d(LOG_TAG, "FACTORY LISTENER UNBONDED");
                new RemoveLock() {
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        StartApplication.getDevice().clearAllData();
                        sharedPreferencesManager.clear();
                    }
                }.execute(StartApplication.getDevice().getMacAddress());
            }
        }
    };


    private final BleManagerConfig.ScanFilter keyFobScanFilter = new BleManagerConfig.ScanFilter() {

        @Override
        public Please onEvent(ScanEvent scanEvent) {
            Log.d(LOG_TAG, "KEY FOB SCAN FILTER " + scanEvent.name_normalized() + " " + scanEvent.name_native() + " " + scanEvent.macAddress());
            // Case-sensitive substring test on the normalised name, with no check of advertising
            // flags or address.
            if (scanEvent.name_normalized().contains("keyfob")) {
                return Please.acknowledge();
            } else return Please.ignore();
        }
    };

    /**
     * Accepts any device whose normalised name contains the lock's name string, whatever its
     * advertising flags, so it is looser than scanFilter.
     */
    private final BleManagerConfig.ScanFilter scanAndConnectFilter = new BleManagerConfig.ScanFilter() {
        @Override
        public Please onEvent(ScanEvent scanEvent) {
            Log.d(LOG_TAG, "Scan and Connect Filter " + scanEvent.name_normalized() + " " + scanEvent.name_native() + " " + scanEvent.macAddress() + " flag: " + scanEvent.advertisingFlags());

            if (scanEvent.name_normalized().contains("ilockit")) {
                Log.d(LOG_TAG, "onEvent: SCAN FILTER found ilockit " + scanEvent.macAddress());
                return Please.acknowledge();
            } else {
                return Please.ignore();
            }
        }
    };


    private final BleManagerConfig.ScanFilter scanFilter = new BleManagerConfig.ScanFilter() {
        @Override
        public Please onEvent(ScanEvent scanEvent) {
            Log.d(LOG_TAG, scanEvent.name_normalized() + " " + scanEvent.name_native() + " " + scanEvent.macAddress() + " flag: " + scanEvent.advertisingFlags());
            // Both conditions must hold. A device with a matching name but an advertising-flags
            // value of 2 is ignored; the same name with flags equal to 6 is acknowledged.
            return Please.acknowledgeIf(scanEvent.name_normalized().contains("ilockit") && scanEvent.advertisingFlags() == 6);
        }
    };


    /**
     * Uses exact name equality, which is stricter than the filters' contains, and sorts hits into
     * rediscoveredList or discoveredList by lifecycle without duplicates.
     */
    private final BleManager.DiscoveryListener scanAndConnectListener = new BleManager.DiscoveryListener() {
        @Override
        public void onEvent(DiscoveryEvent discoveryEvent) {
            if (discoveryEvent.was(LifeCycle.REDISCOVERED) && discoveryEvent.device().getName_normalized().equals("ilockit")) {
                if (!rediscoveredList.contains(discoveryEvent.device()))
                    rediscoveredList.add(discoveryEvent.device());
            } else if (discoveryEvent.was(LifeCycle.DISCOVERED) && discoveryEvent.device().getName_normalized().equals("ilockit")) {
                if (!discoveredList.contains(discoveryEvent.device())) {
                    discoveredList.add(discoveryEvent.device());
                }
            }
        }
    };


    private final BleManager.DiscoveryListener discoveryListener = new BleManager.DiscoveryListener() {
        @Override
        public void onEvent(DiscoveryEvent discoveryEvent) {
            // Only first discoveries are collected; REDISCOVERED and other lifecycle events leave
            // bleList unchanged.
            if (discoveryEvent.was(LifeCycle.DISCOVERED)) {
                if (!bleList.contains(discoveryEvent.device())) {

                    bleList.add(discoveryEvent.device());

                }
            }
        }
    };

    /**
     * Reacts to the first DISCOVERED event. It stops all scanning, attaches deviceStateListener
     * and then connects, so connection events flow through the main state handling.
     */
    private final BleManager.DiscoveryListener reDiscoveryListener = new BleManager.DiscoveryListener() {
        @Override
        public void onEvent(DiscoveryEvent discoveryEvent) {
            if (discoveryEvent.was(LifeCycle.DISCOVERED)) {
                Log.d(LOG_TAG, "onEvent: REDISCOVERED");
                manager.stopAllScanning();


                if (StartApplication.getDevice() != null) {
                    // The state listener is attached before connect, so the events raised by the
                    // connection attempt reach deviceStateListener.
                    StartApplication.getDevice().setListener_State(deviceStateListener);
                    StartApplication.getDevice().connect(new BleDevice.ConnectionFailListener() {
                        @Override
                        public BleNode.ConnectionFailListener.Please onEvent(ConnectionFailEvent connectionFailEvent) {
                            Log.d(LOG_TAG, "Connection fail count: " + connectionFailEvent.failureCountSoFar());
                            // Every failure asks for a retry, so attempts continue and the logged
                            // failure count keeps growing until a connection succeeds.
                            return BleNode.ConnectionFailListener.Please.retry();
                        }
                    });
                } else {
                    Log.e(LOG_TAG, "Device is null");
                }
            }
        }
    };


    private final BleManagerConfig.ScanFilter reScanFilter = new BleManagerConfig.ScanFilter() {
        @Override
        public Please onEvent(ScanEvent scanEvent) {
            Log.d(LOG_TAG, "onEvent: START RESCAN...");
            Log.d(LOG_TAG, scanEvent.name_normalized() + " " + scanEvent.name_native() + " " + scanEvent.macAddress());

            // Only the saved address from startInit passes. For example, a scanned device whose
            // address differs from mac is ignored.
            return Please.acknowledgeIf(scanEvent.macAddress().equals(mac)).thenStopAllScanning();
        }
    };

    /**
     * Reloads the interval from preferences and picks a filter. With automatic reconnect and an
     * interval of 10, the custom filter gets Interval.mins(10); with an interval of 0 it gets the
     * infinite filter. With reconnect off, interval is forced to 0 and the custom filter is used.
     */
    public void setReconnectFilter() {

        interval = sharedPreferencesManager.loadReconnectInterval();

        if (sharedPreferencesManager.loadAutomaticReconnect()) {
            if (interval != 0) {
                Log.d(LOG_TAG, "setReconnectFilter " + interval);
                config.reconnectFilter = customReconnectFilter();
            } else {
                Log.d(LOG_TAG, "setReconnectFilter " + "ENDLESS ");
                config.reconnectFilter = infiniteReconnectFilter();
            }
        } else {
            interval = 0;
            config.reconnectFilter = customReconnectFilter();
        }

        // Pushes the field config, not the local one from startInit, to the already-created
        // manager.
        manager.setConfig(config);
    }

    /**
     * Every call builds a new filter from the current interval, so set interval before calling.
     * Only the last argument differs between the three factories: interval minutes here, INFINITE
     * below, and a fixed two minutes for battery optimisation.
     */
    private BleNodeConfig.DefaultReconnectFilter customReconnectFilter() {
        customReconnectFilter = new BleNodeConfig.DefaultReconnectFilter(Interval.ONE_SEC, Interval.FIVE_SECS, Interval.ONE_SEC, Interval.mins(interval));
        return customReconnectFilter;
    }

    private BleNodeConfig.DefaultReconnectFilter infiniteReconnectFilter() {
        infiniteReconnectFilter = new BleNodeConfig.DefaultReconnectFilter(Interval.ONE_SEC, Interval.FIVE_SECS, Interval.ONE_SEC, Interval.INFINITE);
        return infiniteReconnectFilter;
    }

    /**
     * Ignores interval entirely and always passes Interval.mins(2) as the last argument.
     */
    private BleNodeConfig.DefaultReconnectFilter batteryOptimizingReconnectFilter() {
        batteryOptimizingReconnectFilter = new BleNodeConfig.DefaultReconnectFilter(Interval.ONE_SEC, Interval.FIVE_SECS, Interval.ONE_SEC, Interval.mins(2));
        return batteryOptimizingReconnectFilter;
    }


    /**
     * Starts the periodic scan and returns the bleList field at once, without waiting for any
     * discovery result.
     */
    public ArrayList<BleDevice> scanBleDevices()
    {
        Log.d( LOG_TAG, "START SCAN" );
        // A periodic scan timed by the two intervals (ten seconds and one second), filtered by
        // scanFilter, with results going to discoveryListener.
        manager.startPeriodicScan( Interval.TEN_SECS, Interval.ONE_SEC, scanFilter, discoveryListener );
        // The returned list is the shared field reference, so its content is whatever it holds at
        // return time or later.
        return bleList;
    }

    /**
     * Chooses the reconnect filter from the stored battery-optimization flag and applies the whole
     * config to the live manager.
     */
    public  void setBatteryOptimization()
    {
        if( sharedPreferencesManager.loadIsBatteryOptimization() )
        {
            config.reconnectFilter = batteryOptimizingReconnectFilter();
        }
        else
        {
            // The interval field is zeroed before customReconnectFilter() is built, so that filter
            // is always created after the reset.
            interval = 0;
            config.reconnectFilter = customReconnectFilter();
        }
        // Without setConfig the new reconnectFilter would sit only in the config field and
        // the running manager would keep the old one.
        manager.setConfig( config );
    }

    /**
     * Fills the shared config, creates the manager and restores the saved device. The preferences
     * singleton is fetched here first, because every later branch reads from it.
     */
    private void setBleConfig()
    {
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        add = new AddLock();
        // Callbacks from SweetBlue are not forced onto the main thread, so the listeners in this
        // class may run off the UI thread.
        config.runOnMainThread = false;
        // Fixes the scan backend to the pre-Lollipop API whatever the Android version.
        config.scanApi = BleScanApi.PRE_LOLLIPOP;
        // Notifications that were enabled earlier are turned back on automatically after a
        // reconnect.
        config.autoEnableNotifiesOnReconnect = true;
        config.loggingEnabled = true;
        config.autoBondFixes = false;
        config.useGattRefresh = false;
        // Bond retries are decided by bondRetryFilter for every device.
        config.bondRetryFilter = bondRetryFilter;
        config.undiscoverDeviceWhenBleTurnsOff = true;
        manager.setListener_State( managerStateListener );
        Log.d( LOG_TAG, "MANUFACTOR: " + Build.MANUFACTURER );
        // An exact, case-sensitive match, unlike reConnect, which lowercases the manufacturer and
        // matches by substring.
        if( Build.MANUFACTURER.equals( "Sony" ) )
        {
            Log.d( LOG_TAG, "startInit: SONY" );
            // On this manufacturer the forced bond dialog is turned off, and bonding is handed to
            // bondFilter.
            config.forceBondDialog = false;
            config.bondFilter = bondFilter;
			try
			{
                // The shared device exists only after an earlier connect or setDevice, so a
                // missing device surfaces as a NullPointerException. It is caught and logged, and
                // configuration goes on without the state listener.
                StartApplication.getDevice().setListener_State( deviceStateListener );
			}
			catch( NullPointerException e )
			{
				e.printStackTrace();
			}
        }

        manager.setListener_UhOh( uhOhListener );
        // The manager is obtained with the finished config, so every flag set above is in effect
        // when it is created.
        manager = BleManager.get( context, config );

        // Reconnect policy comes in priority order: automatic reconnect first, then battery
        // optimization, otherwise the custom filter with interval reset to 0.
        if( sharedPreferencesManager.loadAutomaticReconnect() )
            {
                setReconnectFilter();
            }
            else
            {
                if( sharedPreferencesManager.loadIsBatteryOptimization() )
                {
                    // This branch also calls setConfig, so the chosen filter reaches the manager
                    // at once.
                    setBatteryOptimization();
                }
                else
                {
                    interval = 0;
                    config.reconnectFilter = customReconnectFilter();
                    manager.setConfig( config );

                }
            }

        // A stored MAC means a lock was set up before, so its device object is recreated from the
        // address without scanning.
        if( sharedPreferencesManager.loadMac() != null )
        {
            device = manager.newDevice( sharedPreferencesManager.loadMac() );
            // Logs the bonded devices only for diagnostics; nothing below depends on them.
            Log.d( LOG_TAG, manager.getDevices_bonded().toString() );
            mac = sharedPreferencesManager.loadMac();
        }
    }

    /**
     * First-time setup connection. It publishes the device globally, drops any existing bond, then
     * connects with a failure listener and a state listener that carry setup through INITIALIZED,
     * bonding and the hardware-specific follow-up.
     */
    private void connect( final BleDevice bleDevice )
    {
        Log.d( LOG_TAG, "call connect" );


        // Published before connecting, so the listeners below and the reconnect methods all work
        // on this same device.
        StartApplication.setDevice( bleDevice );
        //Check unbond
        if(bleDevice.is(BleDeviceState.BONDED)){
            Log.d(LOG_TAG, "connect: UNBOND");
            bleDevice.unbond();
        }
        StartApplication.getDevice().connect( new BleDevice.ConnectionFailListener()
                                              {
                                                  @Override
                                                  public Please onEvent( ConnectionFailEvent event )
                                                  {
                                                      Log.d( LOG_TAG, "START CONNECT" );
                                                      Log.d( LOG_TAG, "CONNECTING FAIL STATUS: " + event.status() );
                                                      // A failed bond is final for this attempt: no retry
                                                      // and no fallback to the next device.
                                                      if( event.status() == Status.BONDING_FAILED )
                                                      {
                                                          return Please.doNotRetry();
                                                      }

                                                      // after five failures try the next found device
                                                      if( event.failureCountSoFar() == 5 )
                                                      {
                                                          try
                                                          {
                                                              // The recursive connect replaces the shared device
                                                              // with the candidate and starts a new attempt with
                                                              // fresh listeners.
                                                              connect( finalBleList.get( next ) );
                                                          }
                                                          catch( IndexOutOfBoundsException ex )
                                                          {
                                                              introSetUpErrorCallback.searchError();
                                                              ex.printStackTrace();
                                                          }
                                                          next++;

                                                          // The current device stops retrying after a
                                                          // fallback, whether the next candidate was found or
                                                          // not.
                                                          return Please.doNotRetry();
                                                      }
                                                      else if( event.status() == Status.EXPLICIT_DISCONNECT )
                                                      {
                                                         return Please.retry();
                                                      }
                                                      else
                                                      {
                                                          return Please.retry();
                                                      }
                                                  }
                                              }, new BleDevice.StateListener()
                                              {
                                                  @Override
                                                  public void onEvent( StateEvent event )
                                                  {
                                                      // INITIALIZED means services are discovered and the
                                                      // connection is ready, so the characteristics can be
                                                      // inspected here.
                                                      if( event.didEnter( BleDeviceState.INITIALIZED ) )
                                                      {
                                                          Log.d( LOG_TAG, "onEvent: START UP INITIALIZED" );
                                                          introSetUpCallback.stateUpdate( context
                                                                  .getString( R.string.intro_connect_to_i_lock_it ) );

                                                          //Check if HW2
                                                          sharedPreferencesManager.saveIsILockItPlus( false );
                                                          for( BluetoothGattCharacteristic characteristic : event.device().getNativeCharacteristics_List() )
                                                          {
                                                              Log.d( LOG_TAG, "CHECK + CHARACTERISTICS" );
                                                              if( characteristic.getUuid().equals( Constants.ALARM_TIME ) )
                                                              {
                                                                  sharedPreferencesManager.saveIsILockItPlus( true );
                                                                  isHW2 = true;
                                                                  break;

                                                              }
                                                          }
                                                          // The first pass decides the plus flag, the second
                                                          // isHW2. It ends true as soon as PERSONAL_CODE is
                                                          // found, and every characteristic before that sets
                                                          // isHW2 false. With an empty list the value from the
                                                          // first pass stays.
                                                          for(BluetoothGattCharacteristic characteristic : event.device().getNativeCharacteristics_List() ){
                                                              Log.d( LOG_TAG, "onEvent: "+ characteristic.getUuid() );
                                                              if( characteristic.getUuid().equals( Constants.PERSONAL_CODE ) )
                                                              {
                                                                  isHW2 = true;
                                                                  break;
                                                              }
                                                              else
                                                              {
                                                                  isHW2 = false;
                                                              }
                                                          }
                                                          //Check ob Authentification ein Service ist
                                                          for(BluetoothGattService service : event.device().getNativeServices_List()){
                                                              if(service.getUuid().equals( Constants.AUTH_SERVICE ) ){
                                                                  close();
                                                                  isWithoutBonding = true;
                                                                  break;
                                                              }
                                                          }

                                                          Log.d( LOG_TAG, "app_v: " + StartApplication.getAppVersion() );
                                                          Log.d( LOG_TAG, "app_v: " + StartApplication.getAppVersion().charAt( 0 ) );

                                                          Log.d( LOG_TAG, "app_v: " + isWithoutBonding );

                                                          // Only the first character of the app version is
                                                          // read. For "2.4" it gives 2, which is below 3, so a
                                                          // device without bonding ends setup here with the
                                                          // old-version callback and no bond or code read is
                                                          // started.
                                                          if( Character.getNumericValue( StartApplication.getAppVersion()
                                                                                                         .charAt( 0 ) ) < 3 &&
                                                              isWithoutBonding )
                                                          {
                                                              Log.d( LOG_TAG, "old app version" );
                                                              introSetUpErrorCallback.oldAppVersion();
                                                              return;
                                                          }

                                                          // Devices with the personal code characteristic are
                                                          // set up by reading that code; all others are
                                                          // bonded, and setup continues when the BONDED state
                                                          // arrives.
                                                          if( isHW2 )
                                                          {
                                                              readPersonalCodeForSetUp();
                                                          }
                                                          else
                                                          {
                                                              event.device().bond();
                                                          }
                                                      }
                                                      else if( event.didEnter( BleDeviceState.BONDED ) )
                                                      {
                                                          Log.d( LOG_TAG, "onEvent: START UP BONDED" );
                                                          // Reaching BONDED clears shouldStop for this
                                                          // device.
                                                          shouldStop = false;

                                                          // Only devices without PERSONAL_CODE finish setup
                                                          // through setUpHW1 after bonding; the others were
                                                          // already handled by the code read.
                                                          if( !isHW2 )
                                                          {
                                                              setUpHW1( event.device() );
                                                          }
                                                      }

                                                      else if( event.didEnter( BleDeviceState.CONNECTED ) ||
                                                               event.didEnter( BleDeviceState.UNBONDED ) )
                                                      {
                                                          // nothing to do for these states
                                                      }
                                                      else if( event.didEnter( BleDeviceState.SERVICES_DISCOVERED ) )
                                                      {
                                                          // Runs the personal-code check again on service
                                                          // discovery. Unlike the INITIALIZED pass it can only
                                                          // set isHW2 to true, so an earlier true value is
                                                          // never cleared here.
                                                          Log.d( LOG_TAG, "onEvent: START UP SERVICES DISCOVERED" );
                                                          for( BluetoothGattCharacteristic characteristic : event.device().getNativeCharacteristics_List() )
                                                          {
                                                              Log.d( LOG_TAG, "onEvent: " + characteristic.getUuid() );
                                                              if( characteristic.getUuid().equals( Constants.PERSONAL_CODE ) )
                                                              {
                                                                  isHW2 = true;
                                                                  break;
                                                              }
                                                          }
                                                          if( isHW2 )
                                                          {
                                                              // As at INITIALIZED, a device with the personal code
                                                              // is set up by reading it, and the rest are asked to
                                                              // bond.
                                                              readPersonalCodeForSetUp();
                                                          }
                                                          else
                                                          {
                                                              event.device().bond();
                                                          }
                                                      }
                                                      else if( event.didEnter( BleDeviceState.DISCONNECTED ) )
                                                      {
                                                          Log.d( LOG_TAG, "onEvent: START UP DISCONNECTED" );
                                                      }
                                                  }
                                              } );
    }

    /**
     * Reconnects by scanning: it shows a progress dialog, limits the number of scan rounds, and
     * connects only once the stored device is seen again in discovery.
     */
    private void scanReconnect()
    {
        Log.d( LOG_TAG, "scanReconnect: " );
        // A one-element array so the anonymous listener below can change the count.
        final int[] scanCount = { 0 };
        // Does nothing without a shared device, because the discovery check compares against it.
        if( StartApplication.getDevice() != null )
        {
            // The progress dialog is shown only when the home screen is visible and a callback is
            // set, and it is dismissed after 15000 ms whether or not the connection succeeded.
            if( HomeActivity.isActivityVisible() && progressCallback != null )
            {
                progressCallback.showProgress( context.getResources().getString( R.string.progress_connect ) );
                mHandler = new Handler();
                mRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressCallback.dismissProgress( true );
                        Log.d( LOG_TAG, "PROGRESS CLOSE" );
                    }
                };
                mHandler.postDelayed( mRunnable, 15000 );
            }
            // The general device state listener is put back on the shared device, so the setup
            // listeners from connect no longer govern the reconnected link.
            StartApplication.getDevice().setListener_State( deviceStateListener );
            // Counts how often the manager enters SCANNING. On the third entry it dismisses the
            // progress dialog, resets the count and stops all scanning, which limits this search
            // to about three scan rounds.
            manager.setListener_State( new ManagerStateListener()
            {
                @Override
                public void onEvent( BleManager.StateListener.StateEvent event )
                {
                    if( event.didEnter( BleManagerState.SCANNING ) )
                    {
                        Log.d( LOG_TAG, "RESCAN SCANCOUNT: " + scanCount[0] );
                        scanCount[0]++;
                        if( scanCount[0] >= 3 )
                        {
                            Log.d( LOG_TAG, "RESCAN STOP SCAN!" );
                            if( progressCallback != null )
                                progressCallback.dismissProgress( true );
                            scanCount[0] = 0;
                            manager.stopAllScanning();
                        }
                    }
                }
            } );
            // Five-second periodic scan rounds with a one-second interval; every discovery is
            // checked against the shared device.
            manager.startPeriodicScan( Interval.FIVE_SECS, Interval.ONE_SEC, new BleManager.DiscoveryListener()
            {
                @Override
                public void onEvent( DiscoveryEvent e )
                {
                    Log.d( LOG_TAG, "SCAN RECONNECT DISCOVERY EVENT " + e.device().getName_native() );
                    // Only the stored device triggers a connect; other discovered devices are only
                    // logged.
                    if( e.device().equals( StartApplication.getDevice() ) )
                    {
                        // Scanning stops before connecting so the scan does not run alongside the
                        // connection attempt.
                        manager.stopAllScanning();
                        e.device().connect( new BleDevice.ConnectionFailListener()
                        {
                                                          @Override
                                                          public Please onEvent( final ConnectionFailEvent e )
                                                          {
                                                              Log.d( LOG_TAG, "########## SCAN RECONNECT ##########" );
                                                              Log.d( LOG_TAG, "onEvent: " + e.status() + "\nBOND FAIL RESON: " + e.bondFailReason() );
                                                              Log.d( LOG_TAG, "Connection fail count: " + e.failureCountSoFar() );
                                                              // Each connection failure first clears the
                                                              // connection-lost notification flag.
                                                              setShowConnectionLostWhileLockIsOpenNotification( false );
                                                              if( !sharedPreferencesManager.loadIsBatteryOptimization() )
                                                              {
                                                                  // The reconnect deadline starts on the first failure
                                                                  // only when battery optimization is off, automatic
                                                                  // reconnect is on, the stored interval is not 0 and
                                                                  // no deadline is running. With an interval of 5,
                                                                  // endTime becomes now plus 300000 ms.
                                                                  if(   e.failureCountSoFar() == 1 && endTime == 0 &&
                                                                        sharedPreferencesManager.loadAutomaticReconnect()
                                                                        && sharedPreferencesManager.loadReconnectInterval() !=
                                                                           0 )
                                                                  {
                                                                      endTime = TimeUnit.MINUTES.toMillis( sharedPreferencesManager
                                                                                                        .loadReconnectInterval() ) + System.currentTimeMillis();
                                                                      Log.d( LOG_TAG, "END TIME: " + endTime );

                                                                  }
                                                              }
                                                              // The connect was refused because a link already
                                                              // exists or is forming. An initialized device is
                                                              // updated in place and retries end; otherwise the
                                                              // attempt is retried until the link settles.
                                                              if(e.status() == Status.ALREADY_CONNECTING_OR_CONNECTED)
                                                              {
                                                                  if( e.device().is( BleDeviceState.INITIALIZED ) )
                                                                  {
                                                                      Log.d( LOG_TAG, "####### UPDATE BEACUSE ALREADY CONNECTED ######" );
                                                                      updateWhenAlreadyConnected();

                                                                      return Please.doNotRetry();
                                                                  }

                                                                  return Please.retry();

                                                              }
                                                              // With battery optimization on, retries end at the
                                                              // fifth failure; reconnect mode is cleared and the
                                                              // wake lock is popped.
                                                              if( e.failureCountSoFar() == 5 &&
                                                                  sharedPreferencesManager.loadIsBatteryOptimization() )
                                                              {
                                                                  sharedPreferencesManager.saveIsInReconnectMode( false );
                                                                  manager.popWakeLock();
                                                                  return Please.doNotRetry();

                                                              }
                                                              // For these two manufacturers, exact case-sensitive
                                                              // names, a second failure while unbonded and in
                                                              // reconnect mode drops queued work and the cached
                                                              // device. Bluetooth is then taken through
                                                              // BluetoothEnabler, and once it reports done a fresh
                                                              // scan runs with reScanFilter and
                                                              // reDiscoveryListener.
                                                              if( ( Build.MANUFACTURER.equals( "Sony" ) ||
                                                                    Build.MANUFACTURER.equals( "motorola" ) ) &&
                                                                  e.failureCountSoFar() == 2 &&
                                                                  !StartApplication.getDevice().is( BleDeviceState.BONDED ) && sharedPreferencesManager.loadIsInReconnectMode() )
                                                              {
                                                                  manager.clearQueue();
                                                                  manager.removeDeviceFromCache( e.device() );
                                                                  BluetoothEnabler.start( context, new BluetoothEnabler.DefaultBluetoothEnablerFilter()
                                                                  {
                                                                      @Override
                                                                      public BluetoothEnabler.BluetoothEnablerFilter.Please onEvent( BluetoothEnabler.BluetoothEnablerFilter.BluetoothEnablerEvent event )
                                                                      {
                                                                          if( event.isDone() )
                                                                          {
                                                                              manager.startScan( reScanFilter,
                                                                                                 reDiscoveryListener );
                                                                          }
                                                                          return super.onEvent( event );
                                                                      }
                                                                  } );
                                                                  // This connection stops retrying because the rescan
                                                                  // above takes over the search.
                                                                  return Please.doNotRetry();
                                                              }
                                                              // Without battery optimization, retries end as soon
                                                              // as the current time reaches the deadline. endTime
                                                              // is reset to 0 so the next reconnect can start a
                                                              // new window.
                                                              if( !sharedPreferencesManager.loadIsBatteryOptimization() )
                                                              {
                                                                  if( endTime != 0 )
                                                                  {
                                                                      if( System.currentTimeMillis() >= endTime )
                                                                      {
                                                                          Log.d( LOG_TAG, "STOP RECONNECT END TIME" );
                                                                          endTime = 0;
                                                                          return Please.doNotRetry();
                                                                      }
                                                                  }
                                                              }

                                                              // Every case not handled above retries, so without a
                                                              // deadline and without battery optimization the
                                                              // retries go on without limit.
                                                              return Please.retry();
                                                          }
                                                      } );

                    }
                }
            } );
        }
    }

    /**
     * Reconnects the shared device. For a device set up without bonding on the listed
     * manufacturers it hands over to scanReconnect; otherwise it connects directly with the same
     * failure rules as scanReconnect.
     */
    public void reConnect( boolean isWithoutBond )
    {
        Log.d( LOG_TAG, "reConnect: Let's reconnect" );
        // The manufacturer is lowercased and matched by substring, so for example "Sony Mobile"
        // and "HUAWEI" both take the scan path.
        if( isWithoutBond && ( Build.MANUFACTURER.toLowerCase().contains( "motorola" ) ||
                              Build.MANUFACTURER.toLowerCase().contains( "sony" ) ||
                              Build.MANUFACTURER.toLowerCase().contains( "lge" ) ||
                              Build.MANUFACTURER.toLowerCase().contains( "htc" ) ||
                              Build.MANUFACTURER.toLowerCase().contains( "hmd global" ) || Build.MANUFACTURER.toLowerCase().contains( "huawei" ) ))
        {
            // The connection-fail listener on the shared device is cleared before the scan path
            // starts. This branch calls getDevice() without the null check the direct path has
            // below.
            StartApplication.getDevice().setListener_ConnectionFail( null );
            scanReconnect();
            return;
        }
        // The progress dialog here closes after 10000 ms, shorter than the 15000 ms used on the
        // scan path.
        if( HomeActivity.isActivityVisible() && progressCallback != null )
        {
            progressCallback.showProgress( context.getResources().getString( R.string.progress_connect ) );
            mHandler = new Handler();
            mRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    progressCallback.dismissProgress( true );
                    Log.d( LOG_TAG, "PROGRESS CLOSE" );
                }
            };
            mHandler.postDelayed( mRunnable, 10000 );
        }
        if( StartApplication.getDevice() != null )
        {
            // The general state listener replaces any setup listener before the direct connect.
            StartApplication.getDevice().setListener_State( deviceStateListener );
            StartApplication.getDevice()
                                                                  .connect( new BleDevice.ConnectionFailListener()
                                                                  {
                                                                      @Override
                                                                      public Please onEvent( final ConnectionFailEvent e )
                                                                      {
                                                                          Log.d( LOG_TAG, "########## RECONNECT ##########" );
                                                                          Log.d( LOG_TAG, "onEvent: " + e.status() );
                                                                          Log.d( LOG_TAG, "Connection fail count: " + e.failureCountSoFar() );
                                                                          setShowConnectionLostWhileLockIsOpenNotification( false );
                                                                          if( !sharedPreferencesManager.loadIsBatteryOptimization() )
                                                                          {
                                                                              // Starts the deadline on the first failure under the
                                                                              // same conditions as scanReconnect: endTime is now
                                                                              // plus the stored interval in minutes.
                                                                              if(   e.failureCountSoFar() == 1 && endTime == 0 &&
                                                                                    sharedPreferencesManager.loadAutomaticReconnect()
                                                                                    && sharedPreferencesManager.loadReconnectInterval() !=
                                                                                       0 )
                                                                              {
                                                                                  endTime = TimeUnit.MINUTES.toMillis( sharedPreferencesManager
                                                                                                                    .loadReconnectInterval() ) + System.currentTimeMillis();
                                                                                  Log.d( LOG_TAG, "END TIME: " + endTime );

                                                                              }
                                                                          }
                                                                          // A link that already exists or is forming ends
                                                                          // retries only once the device is initialized, after
                                                                          // updating it; otherwise the attempt is retried.
                                                                          if(e.status() == Status.ALREADY_CONNECTING_OR_CONNECTED)
                                                                          {
                                                                              if( e.device().is( BleDeviceState.INITIALIZED ) )
                                                                              {
                                                                                  Log.d( LOG_TAG, "####### UPDATE BEACUSE ALREADY CONNECTED ######" );
                                                                                  updateWhenAlreadyConnected();

                                                                                  return Please.doNotRetry();
                                                                              }

                                                                              return Please.retry();

                                                                          }
                                                                          // With battery optimization on, the fifth failure
                                                                          // stops reconnecting, clears reconnect mode and pops
                                                                          // the wake lock.
                                                                          if( e.failureCountSoFar() == 5 &&
                                                                              sharedPreferencesManager.loadIsBatteryOptimization() )
                                                                          {
                                                                              sharedPreferencesManager.saveIsInReconnectMode( false );
                                                                              manager.popWakeLock();
                                                                              return Please.doNotRetry();

                                                                          }
                                                                          // On a second unbonded failure in reconnect mode,
                                                                          // these manufacturers clear the queue and the cached
                                                                          // device, then rescan through BluetoothEnabler
                                                                          // instead of retrying this connect.
                                                                          if( ( Build.MANUFACTURER.equals( "Sony" ) ||
                                                                                Build.MANUFACTURER.equals( "motorola" ) ) &&
                                                                              e.failureCountSoFar() == 2 &&
                                                                              !StartApplication.getDevice().is( BleDeviceState.BONDED ) && sharedPreferencesManager.loadIsInReconnectMode() )
                                                                          {
                                                                              manager.clearQueue();
                                                                              manager.removeDeviceFromCache( e.device() );
                                                                              BluetoothEnabler.start( context, new BluetoothEnabler.DefaultBluetoothEnablerFilter()
                                                                              {
                                                                                  @Override
                                                                                  public BluetoothEnabler.BluetoothEnablerFilter.Please onEvent( BluetoothEnabler.BluetoothEnablerFilter.BluetoothEnablerEvent event )
                                                                                  {
                                                                                      if( event.isDone() )
                                                                                      {
                                                                                          manager.startScan( reScanFilter,
                                                                                                             reDiscoveryListener );
                                                                                      }
                                                                                      return super.onEvent( event );
                                                                                  }
                                                                              } );
                                                                              return Please.doNotRetry();
                                                                          }
                                                                          // Without battery optimization, the deadline set
                                                                          // above ends retries once it has passed, and endTime
                                                                          // is reset to 0 for the next window.
                                                                          if( !sharedPreferencesManager.loadIsBatteryOptimization() )
                                                                          {
                                                                              if( endTime != 0 )
                                                                              {
                                                                                  if( System.currentTimeMillis() >= endTime )
                                                                                  {
                                                                                      Log.d( LOG_TAG, "STOP RECONNECT END TIME" );
                                                                                      endTime = 0;
                                                                                      return Please.doNotRetry();
                                                                                  }
                                                                              }
                                                                          }
                                                                          // Anything else retries, including every failure
                                                                          // while no deadline is running.
                                                                          return Please.retry();
                                                                      }
                                                                  } );
        }

    }

    /**
     * Starts a search in which discovery and connecting are handled by listeners set on the
     * manager itself, not passed to the scan call.
     */
    public void scanAndConnect()
    {
        Log.d( LOG_TAG, "scanAndConnect: " );
        // Both manager listeners are set before scanning starts, so the first scan state change
        // and the first discovery already reach them.
        manager.setListener_State( scanAndConnectManagerListener );
        manager.setListener_Discovery( scanAndConnectListener );
        // Five-second periodic scan rounds with a one-second interval, filtered by
        // scanAndConnectFilter; results go to the discovery listener set just above.
        manager.startPeriodicScan( Interval.FIVE_SECS, Interval.ONE_SEC, scanAndConnectFilter );
    }


    /**
     * Has a side effect: when the device reports CONNECTED, it also starts a lock-state read. On
     * DISCONNECTED it caches false; in any other state it returns whatever was cached before. The
     * device from StartApplication.getDevice() is used without a null check.
     */
    public boolean isConnected() {
        if (StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
            readLockState();
            isConnected = true;
            Log.d(LOG_TAG, "isConnected = true");
        } else if (StartApplication.getDevice().is(BleDeviceState.DISCONNECTED)) {
            isConnected = false;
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
                if (readWriteEvent.wasSuccess() && readWriteEvent.data_byte() == 0) {

                    if (!sharedPreferencesManager.loadDoNotDisturbMode()) {
                        sharedPreferencesManager.saveAlarm(false);
                    }

                    Log.d(LOG_TAG, "READ SUCCESS ALARM");

                } else if (readWriteEvent.wasSuccess() && readWriteEvent.data_byte() == 1) {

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

                        case 0x30:
                            sharedPreferencesManager.saveAlarmSensitivity(4);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(true);
                            break;

                        case 0x11:
                            sharedPreferencesManager.saveAlarmSensitivity(4);
                            sharedPreferencesManager.saveMuteAlarm(true);
                            sharedPreferencesManager.saveAlert(false);
                            break;

                        case 0x10:
                            sharedPreferencesManager.saveAlarmSensitivity(4);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(false);
                            break;

                        case 0x28:
                            sharedPreferencesManager.saveAlarmSensitivity(3);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(true);
                            break;

                        case 0x09:
                            sharedPreferencesManager.saveAlarmSensitivity(3);
                            sharedPreferencesManager.saveMuteAlarm(true);
                            sharedPreferencesManager.saveAlert(false);
                            break;

                        case 0x08:
                            sharedPreferencesManager.saveAlarmSensitivity(3);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(false);
                            break;

                        case 0x24:
                            sharedPreferencesManager.saveAlarmSensitivity(2);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(true);
                            break;

                        case 0x05:
                            sharedPreferencesManager.saveAlarmSensitivity(2);
                            sharedPreferencesManager.saveMuteAlarm(true);
                            sharedPreferencesManager.saveAlert(false);
                            break;

                        case 0x04:
                            sharedPreferencesManager.saveAlarmSensitivity(2);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(false);
                            break;

                        case 0x22:
                            sharedPreferencesManager.saveAlarmSensitivity(1);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(true);
                            break;

                        case 0x03:
                            sharedPreferencesManager.saveAlarmSensitivity(1);
                            sharedPreferencesManager.saveMuteAlarm(true);
                            sharedPreferencesManager.saveAlert(false);
                            break;

                        case 0x02:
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
                if (readWriteEvent.wasSuccess() && readWriteEvent.data_byte() == 0) {

                    if (!sharedPreferencesManager.loadDoNotDisturbMode()) {
                        sharedPreferencesManager.saveAutomode(readWriteEvent.data_int(true));
                    }

                    sharedPreferencesManager.saveAutoLock("AUTO_OPEN", false);
                    sharedPreferencesManager.saveAutoLock("AUTO_CLOSE", false);

                    Log.d(LOG_TAG, "READ SUCCESS");

                } else if (readWriteEvent.wasSuccess() && readWriteEvent.data_byte() == 1) {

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
                } else if (readWriteEvent.wasSuccess() && readWriteEvent.data_byte() == 2) {

                    sharedPreferencesManager.saveDoNotDisturbMode(false);
                    sharedPreferencesManager.saveAutomode(readWriteEvent.data_int(true));
                    sharedPreferencesManager.saveAutoLock("AUTO_OPEN", true);
                    sharedPreferencesManager.saveAutoLock("AUTO_CLOSE", false);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        checkBatteryOptimization();
                    }

                    Log.d(LOG_TAG, "READ SUCCESS");
                } else if (readWriteEvent.wasSuccess() && readWriteEvent.data_byte() == 3) {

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
                    // This expects the payload to have at least one byte, because code[0] is
                    // checked right after.
                    byte[] code = readWriteEvent.data();
                    Log.d(LOG_TAG, "onEvent: " + code[0]);
                    // code = 99 -> default
                    if (code[0] != 99) {
                        Log.d(LOG_TAG, "onEvent: PERSONAL CODE ALREADY SET");
                        Log.d(LOG_TAG, "onEvent: " + Util.formatByteCode(code));
                        if (sharedPreferencesManager.savePersCodeCommit(Util.formatByteCode(code))) {
                            introSetUpCallback.colorCode(Util.formatByteCode(code));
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
                    // and entering ON puts the manager's own state listener back and calls this
                    // method again. If the read keeps returning NO_MATCHING_TARGET, the off-and-on
                    // cycle keeps repeating.
                    manager.turnOff();
                    // turn bluetooth back on and read personal code
                    manager.setListener_State(new ManagerStateListener() {
                        @Override
                        public void onEvent(BleManager.StateListener.StateEvent event) {
                            if (event.didEnter(BleManagerState.ON)) {
                                Log.d(LOG_TAG, "onEvent: READ PERSONAL CODE TURN BLE ON");
                                manager.setListener_State(managerStateListener);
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
                        ToastHelper.makeToast( activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);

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
                        ToastHelper.makeToast( activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);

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
                        ToastHelper.makeToast( activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);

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
                        ToastHelper.makeToast( activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);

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
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_distance_data_transfer), Toast.LENGTH_SHORT, R.layout.custom_toast_info, R.id.custom_toast_container);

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
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_distance_data_transfer), Toast.LENGTH_SHORT, R.layout.custom_toast_info, R.id.custom_toast_container);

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


    /**
     * The listener switches on the first byte the event reports back, not on the value that was
     * sent, so stored state follows what the lock confirmed.
     */
    public void setAlarm(final byte[] value) {
        //Write Command to Service AlarmChar and check State
        StartApplication.getDevice().write(Constants.SERVICE, Constants.ALARM, value, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess()) {
                    switch (event.data_byte()) {
                        // Alarm armed: the flag is stored first, then enableNotifyAlarm is called.
                        // The toast is guarded so that a missing or finished activity cannot throw
                        // out of the BLE callback after the preference is already saved.
                        case 1:
                            sharedPreferencesManager.saveAlarm(true);
                            enableNotifyAlarm();
                            try {
                                ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.d(LOG_TAG, "saveAlarm: SUCCESS");
                            break;
                        // Alarm disarmed: only the flag and the toast change, and no notification
                        // setup is touched.
                        case 0:
                            sharedPreferencesManager.saveAlarm(false);
                            try {
                                ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.d(LOG_TAG, "saveAlarm: SUCCESS");
                            break;
                        // This reply leaves the stored alarm flag as it is and only removes the
                        // notification with id 110 from the status bar.
                        case 3:
                            Log.d(LOG_TAG, "saveAlarm: Alarm deactivated.");
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel(110);
                            break;
                        // Any other reply byte changes nothing locally, so the stored flag keeps
                        // its previous value.
                        default:
                            Log.e(LOG_TAG, "saveAlarm: Bad value written, saving nothing locally.");
                            break;
                    }
                } else {
                    Log.e(LOG_TAG, "saveAlarm: ERROR " + event.status());
                }
            }
        });
    }

    /**
     * The reply byte packs three settings that are stored together. Bit 0 is mute, bit 5 (32) is
     * alert, and exactly one of bits 1 to 4 gives sensitivity 1 to 4. For example, 36 = 32 + 4
     * stores sensitivity 2, alert on and mute off.
     */
    public void setAlarmConfig(final byte[] value) {
        StartApplication.getDevice().write(Constants.SERVICE, Constants.ALARM_CONFIG, value, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess()) {
                    Log.d(LOG_TAG, "ALARM CONFIG " + event.data_byte());
                    // Returned value encodes sensitivity, mute and alert state
                    switch (event.data_byte()) {
                        // The listed cases are the only accepted combinations: a sensitivity bit
                        // alone, the same bit plus mute, or the same bit plus alert. A value with
                        // both mute and alert set, such as 35, falls to default.
                        case 2:
                            sharedPreferencesManager.saveAlarmSensitivity(1);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(false);
                            break;
                        case 34:
                            sharedPreferencesManager.saveAlarmSensitivity(1);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(true);
                            break;
                        case 3:
                            sharedPreferencesManager.saveAlarmSensitivity(1);
                            sharedPreferencesManager.saveMuteAlarm(true);
                            sharedPreferencesManager.saveAlert(false);
                            break;
                        case 4:
                            sharedPreferencesManager.saveAlarmSensitivity(2);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(false);
                            break;
                        case 5:
                            sharedPreferencesManager.saveAlarmSensitivity(2);
                            sharedPreferencesManager.saveMuteAlarm(true);
                            sharedPreferencesManager.saveAlert(false);
                            break;
                        case 36:
                            sharedPreferencesManager.saveAlarmSensitivity(2);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(true);
                            break;
                        case 8:
                            sharedPreferencesManager.saveAlarmSensitivity(3);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(false);
                            break;
                        case 9:
                            sharedPreferencesManager.saveAlarmSensitivity(3);
                            sharedPreferencesManager.saveMuteAlarm(true);
                            sharedPreferencesManager.saveAlert(false);
                            break;
                        case 40:
                            sharedPreferencesManager.saveAlarmSensitivity(3);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(true);
                            break;
                        case 16:
                            sharedPreferencesManager.saveAlarmSensitivity(4);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(false);
                            break;
                        case 17:
                            sharedPreferencesManager.saveAlarmSensitivity(4);
                            sharedPreferencesManager.saveMuteAlarm(true);
                            sharedPreferencesManager.saveAlert(false);
                            break;
                        case 48:
                            sharedPreferencesManager.saveAlarmSensitivity(4);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(true);
                            break;
                        // An unknown byte leaves all three stored settings unchanged. The success
                        // toast below is still shown, because it sits outside the switch.
                        default:
                            Log.e(LOG_TAG, "setAlarmConfig: Bad value written, saving nothing locally.");
                            break;
                    }
                    // Unlike setAlarm and setTon, this toast is not wrapped in try/catch, so an
                    // exception from it propagates out of the listener.
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                    Log.d(LOG_TAG, "setAlarmConfig " + event.data_byte() + ": SUCCESS");
                } else {
                    Log.e(LOG_TAG, "setAlarmConfig: ERROR " + event.status());
                }

            }
        });
    }

    /**
     * Reads the pending alarm log, converts each entry into a timestamp, and optionally records it
     * in the database. If anything was found, the lock is cleared and the user is told through a
     * dialog or a notification.
     */
    private void readAlarmTime() {
        StartApplication.getDevice().read(Constants.SERVICE, Constants.ALARM_TIME, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess()) {
                    Log.d(LOG_TAG, "ALARM_TIME: " + Arrays.toString(event.data()));
                    boolean alarmFound = false;
                    // Sized by the full reply length but indexed by byte position, so only even
                    // slots are filled; odd slots and unused slots stay null.
                    ZonedDateTime[] times = new ZonedDateTime[event.data().length];
                    // Each pair of bytes holds the minutes since an alarm (big endian)
                    for (int i = 0; i < 10; i += 2) {
                        if (event.data()[i] != 0 || event.data()[i + 1] != 0) {
                            alarmFound = true;
                            // Combines the two bytes big-endian with masking so that negative Java
                            // bytes do not sign-extend. For example, 0x01, 0x2C gives 256 + 44 =
                            // 300 minutes, which is 18000 seconds before now.
                            int minutesSinceAlarm = ((event.data()[i] & 0xFF) << 8) | ((event.data()[i + 1]) & 0xFF);
                            Log.d(LOG_TAG, "minuteSinceAlarm " + minutesSinceAlarm);
                            // The largest value, 65535 minutes, gives 3,932,100 seconds, which
                            // still fits in an int before it is widened to long.
                            long seconds = minutesSinceAlarm * 60;
                            Log.d(LOG_TAG, "ALARM TIME MINUS MINUTES " + LocalDateTime.now().atZone(Converters.zone).minusSeconds(seconds));
                            times[i] = LocalDateTime.now().atZone(Converters.zone).minusSeconds(seconds);
                            // Database logging is optional and runs as an async task per alarm,
                            // tagged with the current device's MAC address. Each call to now() is
                            // separate, so the logged, stored and printed times can differ by
                            // milliseconds.
                            if (sharedPreferencesManager.loadIsLogOnOff()) {
                                AddAlarm addAlarm = new AddAlarm();
                                addAlarm.execute(new Lock.Alarm(StartApplication.getDevice().getMacAddress(), LocalDateTime.now().atZone(Converters.zone).minusSeconds(seconds)));
                            }
                        }
                    }
                    // Only acts when at least one non-empty slot was seen. If every slot is zero,
                    // nothing is cleared and the user is not notified.
                    if (alarmFound) {
                        // Writes a single zero byte back to the same characteristic, which makes
                        // the lock drop the entries just read. This runs before the dialog is
                        // built, and its result is only logged.
                        writeAlarmTime(new byte[]{0});
                        StringBuilder dates = new StringBuilder();
                        // The formatter throws on the null slots. The catch skips them, so the
                        // text holds one "dd.MM.yyyy - HH:mm" line per real alarm, in slot order.
                        for (int i = 0; i < times.length; i++) {
                            try {
                                Log.d(LOG_TAG, "ALARM TIMES: " + DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(times[i]));
                                dates.append(DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(times[i])).append(" \n");
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                        // Shows a dialog when HomeActivity is in the foreground and a notification
                        // otherwise. The dialog path casts context to FragmentActivity, and any
                        // exception there is swallowed, which leaves the user without either
                        // message.
                        if (HomeActivity.isActivityVisible()) {
                            try {
                                ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(
                                        context.getString(R.string.note),
                                        context.getString(R.string.dialog_fragment_lock_alarm_text, dates.toString()),
                                        context.getString(R.string.sb_ok),
                                        null,
                                        context.getString(R.string.history),
                                        "PRE_ALARM", null), (FragmentActivity) context, "TAG_PRE_ALARM");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Notifications.showPreAlarmNotification(dates.toString(), context);
                        }
                    }
                }
            }
        });
    }

    /**
     * Fire-and-forget write. A failure is neither logged nor retried, so uncleared entries would
     * be reported again on the next readAlarmTime.
     */
    private void writeAlarmTime(final byte[] value) {
        StartApplication.getDevice().write(Constants.SERVICE, Constants.ALARM_TIME, value, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess()) {
                    Log.d(LOG_TAG, "WRITE ALARM TIME SUCCESS");
                }
            }
        });
    }

    /**
     * The caller must pass at least one byte, because command[0] is read for the log line. The
     * stored sound flags come from the echoed reply byte, not from the command.
     */
    public void setTon(byte[] command) {
        Log.d(LOG_TAG, "setTon: command " + command[0]);
        StartApplication.getDevice().write(Constants.SERVICE, Constants.TON, command, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess()) {
                    // Each reply value maps to a fixed set of three flags (TON_ERROR,
                    // TON_LOCKABLE, UNLOCKING_SOUND). For example, 4 stores error off, lockable
                    // off and unlocking on. The raw value is also kept through saveSounds.
                    switch (event.data_byte()) {
                        case 0:
                            sharedPreferencesManager.saveSounds(event.data_int(true));
                            sharedPreferencesManager.saveTon("TON_ERROR", true);
                            sharedPreferencesManager.saveTon("TON_LOCKABLE", true);
                            sharedPreferencesManager.saveTon("UNLOCKING_SOUND", false);
                            break;
                        case 1:
                            sharedPreferencesManager.saveSounds(event.data_int(true));
                            sharedPreferencesManager.saveTon("TON_LOCKABLE", false);
                            sharedPreferencesManager.saveTon("TON_ERROR", true);
                            sharedPreferencesManager.saveTon("UNLOCKING_SOUND", false);
                            break;
                        case 2:
                            sharedPreferencesManager.saveSounds(event.data_int(true));
                            sharedPreferencesManager.saveTon("TON_ERROR", false);
                            sharedPreferencesManager.saveTon("TON_LOCKABLE", true);
                            sharedPreferencesManager.saveTon("UNLOCKING_SOUND", false);
                            break;
                        case 3:
                            sharedPreferencesManager.saveSounds(event.data_int(true));
                            sharedPreferencesManager.saveTon("TON_ERROR", false);
                            sharedPreferencesManager.saveTon("TON_LOCKABLE", false);
                            sharedPreferencesManager.saveTon("UNLOCKING_SOUND", false);
                            break;
                        case 4:
                            sharedPreferencesManager.saveSounds(event.data_int(true));
                            sharedPreferencesManager.saveTon("TON_ERROR", false);
                            sharedPreferencesManager.saveTon("TON_LOCKABLE", false);
                            sharedPreferencesManager.saveTon("UNLOCKING_SOUND", true);
                            break;
                        case 5:
                            sharedPreferencesManager.saveSounds(event.data_int(true));
                            sharedPreferencesManager.saveTon("TON_LOCKABLE", true);
                            sharedPreferencesManager.saveTon("TON_ERROR", false);
                            sharedPreferencesManager.saveTon("UNLOCKING_SOUND", true);
                            break;
                        case 6:
                            sharedPreferencesManager.saveSounds(event.data_int(true));
                            sharedPreferencesManager.saveTon("TON_ERROR", true);
                            sharedPreferencesManager.saveTon("TON_LOCKABLE", true);
                            sharedPreferencesManager.saveTon("UNLOCKING_SOUND", true);
                            break;
                        // This case stores the value from data_byte(), while the other cases use
                        // data_int(true).
                        case 7:
                            sharedPreferencesManager.saveSounds(event.data_byte());
                            sharedPreferencesManager.saveTon("TON_ERROR", true);
                            sharedPreferencesManager.saveTon("TON_LOCKABLE", false);
                            sharedPreferencesManager.saveTon("UNLOCKING_SOUND", true);
                            break;
                        // An unknown reply leaves all sound flags unchanged, but the success toast
                        // below is still shown.
                        default:
                            Log.e(LOG_TAG, "setSounds: Bad value written, saving nothing locally.");
                            break;
                    }
                    try {
                        ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d(LOG_TAG, "setSounds: SUCCESS");
                } else {
                    Log.e(LOG_TAG, "onEvent: TON WRITE ERROR " + event.status());
                }
            }
        });
    }

    /**
     * The caller's context must be a SettingsSharingActivity. The buttons are looked up before the
     * write so the callback can switch the screen from its "create" state to its "change /
     * deactivate / share" state.
     */
    public void writeShareCodeV2(final byte[] value, final byte[] code) {
        final Button changeCodeBtn = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnChangeCode);
        final Button deactivateCodeBtn = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnDeactivateCode);
        final Button shareCodeBtn = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnShare);
        final Button createCodeBtn = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnCreateCode);


        StartApplication.getDevice().write(Constants.SERVICE, Constants.SHARE_CODE, value, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess()) {
                    // The progress indicator is dismissed before the UI update, and only on
                    // success.
                    if (progressCallback != null) progressCallback.dismissProgress(false);
                    createCodeBtn.setVisibility(View.GONE);
                    changeCodeBtn.setVisibility(View.VISIBLE);
                    deactivateCodeBtn.setVisibility(View.VISIBLE);
                    shareCodeBtn.setVisibility(View.VISIBLE);
                    // Concatenates the decimal value of each of the first six bytes. For example,
                    // {1,2,3,4,5,6} becomes "123456". The code array must have at least six
                    // entries.
                    sharedPreferencesManager.saveShareCode("" + code[0] + code[1] + code[2] + code[3] + code[4] + code[5]);
                    if (activity instanceof SettingsSharingActivity) {
                        ((SettingsSharingActivity) activity).setCode(code);
                        ToastHelper.makeToast(activity, activity.getString(R.string.toast_code_generated), Toast.LENGTH_LONG, R.layout.custom_toast_save, R.id.custom_toast_container);
                    }
                    Log.d(LOG_TAG, "COLOR CODE SUCCESS");
                } else if (event.wasCancelled()) {
                    try {
                        ToastHelper.makeToast(activity, context.getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Used when the code is sent in several writes. Every successful piece updates the buttons,
     * passes a carried code to the screen and dismisses the progress indicator, but only the piece
     * flagged isLast stores the code and shows the "code generated" toast.
     */
    public void writeShareCodeV1(final byte[] value, final boolean isLast, final byte[] code) {
        final Button changeCodeBtn = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnChangeCode);
        final Button deactivateCodeBtn = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnDeactivateCode);
        final Button shareCodeBtn = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnShare);
        final Button createCodeBtn = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnCreateCode);


        StartApplication.getDevice().write(Constants.SERVICE, Constants.SHARE_CODE, value, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess()) {
                    createCodeBtn.setVisibility(View.GONE);
                    changeCodeBtn.setVisibility(View.VISIBLE);
                    deactivateCodeBtn.setVisibility(View.VISIBLE);
                    shareCodeBtn.setVisibility(View.VISIBLE);
                    Log.d(LOG_TAG, "COLOR CODE SUCCESS");
                    if (isLast) {
                        // Uses the same six-byte decimal concatenation as writeShareCodeV2, so
                        // both paths store the same string for the same code.
                        sharedPreferencesManager.saveShareCode("" + code[0] + code[1] + code[2] + code[3] + code[4] + code[5]);
                        ToastHelper.makeToast(activity, activity.getString(R.string.toast_code_generated), Toast.LENGTH_LONG, R.layout.custom_toast_save, R.id.custom_toast_container);
                    }
                    if (activity instanceof SettingsSharingActivity && code != null)
                        ((SettingsSharingActivity) activity).setCode(code);
                    if (progressCallback != null) progressCallback.dismissProgress(false);

                } else if (event.wasCancelled()) {
                    // Here the error text is resolved through activity rather than context, so the
                    // catch also covers a null activity.
                    try {
                        ToastHelper.makeToast(activity, activity.getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Refreshes the stored share code from the lock without touching the UI. A failed read is
     * ignored silently.
     */
    public void readShareCode() {
        StartApplication.getDevice().read(Constants.SERVICE, Constants.SHARE_CODE, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess()) {
                    Log.d(LOG_TAG, "onEvent: READ SHARE CODE V2");
                    Log.d(LOG_TAG, "onEvent: " + Arrays.toString(event.data()) + " formated Code: " + Util.formatByteCode(event.data()));
                    byte[] code = event.data();
                    // A reply whose first byte is 99 leaves the stored code unchanged; any other
                    // reply is formatted by Util.formatByteCode and stored.
                    if (code[0] != 99)
                        sharedPreferencesManager.saveShareCode(Util.formatByteCode(code));
                }
            }
        });
    }




    /**
     * Sends data to the lock's OTHERS characteristic. Only after the write succeeds does it reset
     * the sharing screen to its "no code" state and drop the stored share code.
     */
    public void disableShareCodeV1(byte data[]) {
        // All views are looked up before the write so the listener can capture them as final
        // locals. The cast throws ClassCastException if context is any other activity.
        final Button btn_change = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnChangeCode);
        final Button btn_deactivate = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnDeactivateCode);
        final Button shareCodeBtn = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnShare);
        final ImageView imageView1 = ((SettingsSharingActivity) context).findViewById(R.id.settings_activity_code_iv_1);
        final ImageView imageView2 = ((SettingsSharingActivity) context).findViewById(R.id.settings_activity_code_iv_2);
        final ImageView imageView3 = ((SettingsSharingActivity) context).findViewById(R.id.settings_activity_code_iv_3);
        final ImageView imageView4 = ((SettingsSharingActivity) context).findViewById(R.id.settings_activity_code_iv_4);
        final ImageView imageView5 = ((SettingsSharingActivity) context).findViewById(R.id.settings_activity_code_iv_5);
        final ImageView imageView6 = ((SettingsSharingActivity) context).findViewById(R.id.settings_activity_code_iv_6);
        final Button createShareCodeBtn = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnCreateCode);

        StartApplication.getDevice().write(Constants.SERVICE, Constants.OTHERS, data, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {

                // The six code indicators go back to the primary color, and only the create button
                // stays visible, so the screen matches the removed stored code.
                if (event.wasSuccess()) {
                    imageView1.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    imageView2.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    imageView3.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    imageView4.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    imageView5.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    imageView6.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    sharedPreferencesManager.removeShareCode();
                    btn_change.setVisibility(View.GONE);
                    btn_deactivate.setVisibility(View.GONE);
                    shareCodeBtn.setVisibility(View.GONE);
                    createShareCodeBtn.setVisibility(View.VISIBLE);

                    // The screen and stored state are already updated at this point, so a missing
                    // activity only loses the toast.
                    try {
                        ToastHelper.makeToast(activity, activity.getString(R.string.toast_code_deactivatet), Toast.LENGTH_LONG, R.layout.custom_toast_info, R.id.custom_toast_container);
                    } catch (NullPointerException nullPointerException) {
                        nullPointerException.printStackTrace();

                    }


                    Log.d(LOG_TAG, "DISABLE COLOR CODE SUCCCESS");
                } else {
                    // Only a cancelled write is reported. Other failed writes produce no toast and
                    // no log.
                    if (event.wasCancelled()) {
                        try {
                            ToastHelper.makeToast(activity, activity.getString(R.string.toast_error_code_deactivatet), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);

                        } catch (NullPointerException nullPointerException) {
                            nullPointerException.printStackTrace();
                        }
                        Log.e(LOG_TAG, "DISABLE COLOR CODE ERROR");
                    }
                }
            }
        });
    }

    /**
     * READ Key Fob Is Set Up
     */
    private void readKeyFobIsSetUp() {
        // Reads the single mode byte and expands it into four stored flags. Each bit stands for
        // one flag, as in the writeKeyFobAutoMode table: bit 0 set up, bit 1 auto mode, bit 2 auto
        // open, bit 3 auto close.
        StartApplication.getDevice().read(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                // Example: 0x07 is binary 0111, so the fob is stored as set up, in auto mode, with
                // auto open on and auto close off. For 0x00 only the set-up flag is written; the
                // other flags keep their old values.
                if (event.wasSuccess() && event.data_byte() == 0x00) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB SET UP " + event.data_byte());
                    sharedPreferencesManager.saveKeyFobIsSetUp(false);
                } else if (event.wasSuccess() && event.data_byte() == 0x01) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB SET UP " + event.data_byte());
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(false);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", false);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", false);
                } else if (event.wasSuccess() && event.data_byte() == 0x03) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB SET UP " + event.data_byte());
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", false);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", false);
                } else if (event.wasSuccess() && event.data_byte() == 0x07) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB SET UP " + event.data_byte());
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", false);
                } else if (event.wasSuccess() && event.data_byte() == 0x0B) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB SET UP " + event.data_byte());
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", false);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", true);
                } else if (event.wasSuccess() && event.data_byte() == 0x0F) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB SET UP " + event.data_byte());
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", true);
                } else {
                    Log.e(LOG_TAG, "onEvent: READ KEY FOB SET UP ERROR " + event.status());
                }
            }
        });
    }

    /**
     * READ Key Fob Reconnect Interval
     */
    private void readKeyFobReconnectInterval() {
        // Accepts only the interval codes 0x00 to 0x05 and stores the code unchanged, not as a
        // converted time.
        StartApplication.getDevice().read(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_RECONNECT_INTERVAL, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess() && event.data_byte() == 0x00) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB RECONECT INTERVAL");
                    sharedPreferencesManager.saveKeyFobReconnectInterval(0x00);
                } else if (event.wasSuccess() && event.data_byte() == 0x01) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB RECONECT INTERVAL");
                    sharedPreferencesManager.saveKeyFobReconnectInterval(0x01);
                } else if (event.wasSuccess() && event.data_byte() == 0x02) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB RECONECT INTERVAL");
                    sharedPreferencesManager.saveKeyFobReconnectInterval(0x02);
                } else if (event.wasSuccess() && event.data_byte() == 0x03) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB RECONECT INTERVAL");
                    sharedPreferencesManager.saveKeyFobReconnectInterval(0x03);
                } else if (event.wasSuccess() && event.data_byte() == 0x04) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB RECONECT INTERVAL");
                    sharedPreferencesManager.saveKeyFobReconnectInterval(0x04);
                } else if (event.wasSuccess() && event.data_byte() == 0x05) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB RECONECT INTERVAL");
                    sharedPreferencesManager.saveKeyFobReconnectInterval(0x05);
                } else {
                    Log.e(LOG_TAG, "onEvent: READ KEY FOB RECONNECT INTVERAL ERROR " + event.status());
                }
            }
        });
    }

    /**
     * WRITE Key Fob Reconnect Interval
     * The first byte of the written data is saved as the new interval on success.
     *
     * @param data Byte Array
     */
    public void writeKeyFobReconnectInterval(final byte data[]) {
        // data must hold at least one byte, because the success path stores data[0]. A failed
        // write leaves the stored interval untouched and shows no toast.
        StartApplication.getDevice().write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_RECONNECT_INTERVAL, data, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess()) {
                    sharedPreferencesManager.saveKeyFobReconnectInterval(data[0]);
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                } else {
                    Log.e(LOG_TAG, "onEvent: KEY FOB RECONNECT INTERVAL: " + event.status());
                }
            }
        });
    }

    /**
     * WRITE MODE
     * 00000000 0x00 - not set up
     * 00000001 0x01 - set up, no Auto Mode
     * 00000011 0x03 - Auto Mode
     * 00000111 0x07 - Auto Open (in Auto Mode)
     * 00001011 0x0B - Auto Close (in Auto Mode)
     * 00001111 0x0F - Auto Open and Close (in Auto Mode)
     *
     * @param data Byte Array
     */
    public void writeKeyFobAutoMode(final byte data[]) {
        // The write is sent, and then the byte carried by the write event is matched against the
        // same table readKeyFobIsSetUp uses. A save toast is added for each recognized value.
        StartApplication.getDevice().write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE, data, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                // For 0x00 only the set-up flag is cleared. The auto flags keep their previous
                // stored values.
                if (event.wasSuccess() && event.data_byte() == 0x00) {
                    Log.d(LOG_TAG, "onEvent: WRITE KEY FOB AUTO MODE");
                    sharedPreferencesManager.saveKeyFobIsSetUp(false);
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                } else if (event.wasSuccess() && event.data_int(true) == 0x01) {
                    Log.d(LOG_TAG, "onEvent: WRITE KEY FOB AUTO MODE");
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(false);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", false);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", false);
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                } else if (event.wasSuccess() && event.data_byte() == 0x03) {
                    Log.d(LOG_TAG, "onEvent: WRITE KEY FOB AUTO MODE");
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", false);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", false);
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                } else if (event.wasSuccess() && event.data_byte() == 0x07) {
                    Log.d(LOG_TAG, "onEvent: WRITE KEY FOB AUTO MODE");
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", false);
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                } else if (event.wasSuccess() && event.data_byte() == 0x0B) {
                    Log.d(LOG_TAG, "onEvent: WRITE KEY FOB AUTO MODE");
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", false);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", true);
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                } else if (event.wasSuccess() && event.data_byte() == 0x0F) {
                    Log.d(LOG_TAG, "onEvent: WRITE KEY FOB AUTO MODE");
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", true);
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                } else {
                    Log.e(LOG_TAG, "onEvent: WRITE KEY FOB AUTO MODE ERROR " + event.status());
                }
            }
        });
    }

    /**
     * READ Key Fob Plus Informations (serial number from the first bytes, fourth byte passed on)
     */
    public void readKeyFobPlusInformations(final BleKeyFobFirmwareCallback bleKeyFobFirmwareCallback) {
        // A successful read whose first byte is 0 is reported as NO_KEY_FOB_CONNECTED. Every
        // callback is skipped when bleKeyFobFirmwareCallback is null.
        StartApplication.getDevice().read(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_PLUS_SERIE_FW, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess() && event.data_byte() != 0) {
                    boolean isKeyFobV1 = false;
                    Log.d(LOG_TAG, "onEvent: KEY FOB PLUS " + Arrays.toString(event.data()));
                    // The bytes are little-endian. Masking with 0xFF stops sign extension, so a
                    // byte 0xF0 adds 240 rather than -16.
                    int serialNum = (event.data()[0] & 0xFF) + ((event.data()[1] & 0xFF) << 8);
                    // When the third byte is 0xF3, the fob is flagged as V1 and the serial number
                    // stays at two bytes. Example: bytes 34 12 F3 give 0x1234 = 4660.
                    if (event.data()[2] == (byte) 0xF3) {
                        isKeyFobV1 = true;
                        // no more shift needed
                    } else {
                        // Example: bytes 34 12 05 give 0x1234 + (0x05 << 16) = 0x051234 = 332340.
                        serialNum = serialNum + ((event.data()[2] & 0xFF) << 16);
                    }
                    Log.d(LOG_TAG, "onEvent: KEY FOB PLUS SERIALNUM " + serialNum);
                    if (bleKeyFobFirmwareCallback != null) {
                        // The fourth byte is passed through unchanged, so the read must return at
                        // least four bytes or indexing throws.
                        bleKeyFobFirmwareCallback.onSuccess(serialNum, event.data()[3], isKeyFobV1);
                    }
                } else if (event.wasSuccess()) {
                    if (bleKeyFobFirmwareCallback != null) {
                        bleKeyFobFirmwareCallback.onError(KeyFobFirmwareStatuses.NO_KEY_FOB_CONNECTED);
                    }
                } else {
                    if (bleKeyFobFirmwareCallback != null) {
                        bleKeyFobFirmwareCallback.onError(KeyFobFirmwareStatuses.SOME_ERROR);
                    }
                }
            }
        });
    }

    /**
     * trigger Key Fob Firmware Update
     * @param bleKeyFobFirmwareCallback BleKeyFobFirmwareCallback Interface
     * @param serialNum KeyFob Serialnumber
     */
    public void keyFobPlusFirmwareUpdate(final BleKeyFobFirmwareCallback bleKeyFobFirmwareCallback, final int serialNum) {
        // Send command 0x0F to the lock before looking for the key fob
        byte[] data = {0x0F};
        // The order is fixed: write 0x0F to the lock, then scan, connect and bond. The scan starts
        // only after the lock confirms the write. bleKeyFobFirmwareCallback is called without a
        // null check, so callers must supply one.
        StartApplication.getDevice().write(Constants.SERVICE, Constants.OTHERS, data, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess()) {
                    final boolean[] found = {false};
                    // scan for the key fob whose name contains its serial number
                    manager.startScan(keyFobScanFilter, new BleManager.DiscoveryListener() {
                        @Override
                        public void onEvent(DiscoveryEvent discoveryEvent) {
                            // A fob is picked when its native name contains "KEYFOB-" followed by
                            // the decimal serial number passed in, for example KEYFOB-4660.
                            if (discoveryEvent.device().getName_native().contains("KEYFOB-" + serialNum)) {
                                found[0] = true;
                                // All scanning stops at the first match, so later discovery events
                                // cannot start a second connect.
                                manager.stopAllScanning();
                                Log.d(LOG_TAG, "CONNECT TO KEY FOB " + discoveryEvent.device().getName_native());
                                //connect / bond device to update
                                discoveryEvent.device().connect(new BleDevice.StateListener() {
                                    @Override
                                    public void onEvent(StateEvent stateEvent) {
                                        // Bonding is requested only after the connection reaches
                                        // INITIALIZED. Reaching BONDED then reports success with
                                        // placeholder arguments 0, 0x00 and false instead of real
                                        // fob data.
                                        if (stateEvent.didEnter(BleDeviceState.INITIALIZED)) {
                                            stateEvent.device().bond();
                                        } else {
                                            if (stateEvent.didEnter(BleDeviceState.BONDED)) {
                                                bleKeyFobFirmwareCallback.onSuccess(0, (byte) 0x00, false);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                    // The scan runs until it is stopped. A fob that is off or out of reach is not
                    // found within ten seconds, so the scan is stopped there and the caller told.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!found[0]) {
                                manager.stopAllScanning();
                                bleKeyFobFirmwareCallback.onError(KeyFobFirmwareStatuses.SOME_ERROR);
                            }
                        }
                    }, Interval.TEN_SECS.millis());
                } else {
                    bleKeyFobFirmwareCallback.onError(KeyFobFirmwareStatuses.SOME_ERROR);
                }
            }
        });
    }


    /**
     * Drops the connection and cached data of the device with the given address, then reconnects
     * the application's device. Once it is initialized again, the method calls update(),
     * reattaches the manager-level listeners and writes the single byte 0x10 to OTHERS.
     */
    public void keyFobPlusFirmwareUpdateSuccess(String mac) {

        final BleDevice keyFobDevice = manager.getDevice(mac);
        keyFobDevice.disconnect();
        keyFobDevice.clearAllData();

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
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            } else {
                writeMovementResult(new byte[]{0x09});

                Log.d(LOG_TAG, "KEINE BEWEGUNG DA SENSOR NULL");
                return;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            writeMovementResult(new byte[]{0x09});
            Log.d(LOG_TAG, "KEINE BEWEGUNG DA SENSOR NULL");
            return;
        }
        // SENSOR_DELAY_FASTEST delivers readings as often as the hardware allows, and they keep
        // coming until this listener is unregistered.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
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
                    alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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


    /**
     * shows gps alert dialog
     */
    private void showGpsAlert() {
        // Builds a new dialog only when none has been created yet or the previous one was
        // dismissed. Otherwise it just logs, so repeated calls never show two dialogs.
        if (alertDialog == null || !alertDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.dialog_gps_settings_title));
            builder.setMessage(context.getResources().getString(R.string.dialog_gps_settings_text));
            builder.setPositiveButton(context.getResources().getString(R.string.settings),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            context.startActivity(intent);
                        }
                    });
            builder.setNegativeButton(context.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            // Stores false through `saveLocationRequestChoice` before closing, so the choice
            // outlives the dialog.
            builder.setNeutralButton(R.string.never_ask_again, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sharedPreferencesManager.saveLocationRequestChoice(false);
                    dialog.cancel();
                }
            });
            // Any exception from create or show is only logged. In that case `alertDialog` can
            // keep a dialog that was created but never shown, and the next call builds a fresh one
            // because `isShowing` is false.
            try {
                alertDialog = builder.create();
                alertDialog.show();
            } catch (Exception e) {
                Log.e(LOG_TAG, "showSettingsAlert: ", e);
            }
        } else {
            Log.d(LOG_TAG, "showSettingsAlert: ");
        }
    }

    /**
     * Writes three fixed one-byte values to the ALARM, TON and AUTO_OPEN_CLOSE characteristics of
     * the current device. The listeners ignore the results, so the two widget refreshes go out at
     * once and do not wait for the writes to succeed.
     */
    public void activateDoNotDisturbMode() {
        byte[] alarmCommand = new byte[1];
        byte[] tonCommand = new byte[1];
        byte[] autoOpenCloseCommand = new byte[1];

        autoOpenCloseCommand[0] = (byte) 0x00;
        // The values are fixed: zero for alarm and auto open/close, and 0x03 for the tone.
        tonCommand[0] = (byte) 0x03;
        alarmCommand[0] = (byte) 0x00;

        StartApplication.getDevice().write(Constants.SERVICE, Constants.ALARM, alarmCommand, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
            }
        });
        StartApplication.getDevice().write(Constants.SERVICE, Constants.TON, tonCommand, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
            }
        });
        StartApplication.getDevice().write(Constants.SERVICE, Constants.AUTO_OPEN_CLOSE, autoOpenCloseCommand, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
            }
        });
        updateLockControlWidgetBig();
        updateLockControlWidgetSmall();
    }


    /**
     * Reverses `activateDoNotDisturbMode` by sending the user's saved settings back through
     * `setTon`, `setAlarm` and `autoOpenClose`, then refreshes both widget types.
     */
    public void deactivateDoNotDisturbMode() {
        byte[] autoOpenCloseCommand = new byte[1];
        byte[] tonCommand = new byte[1];
        byte[] alarmCommand = new byte[1];

        // Each stored int is cast to a byte, which keeps only its low 8 bits; a stored 259, for
        // example, would be sent as 3.
        alarmCommand[0] = (byte) sharedPreferencesManager.loadAlarm();
        tonCommand[0] = (byte) sharedPreferencesManager.loadSounds();
        autoOpenCloseCommand[0] = (byte) sharedPreferencesManager.loadAutomode();

        setTon(tonCommand);
        setAlarm(alarmCommand);
        autoOpenClose(autoOpenCloseCommand);
        updateLockControlWidgetBig();
        updateLockControlWidgetSmall();
    }


    /**
     * Passes the lock's MAC, its state and its time, converted from a zoned date-time to a
     * timestamp, to `LocationService` as three string-keyed extras.
     */
    private void startLocationService(Lock.Lockstate lockstate) {
        Intent intent = new Intent(context, LocationService.class);
        intent.putExtra("LOCKSTATE_MAC", lockstate.getLockMac());
        intent.putExtra("LOCKSTATE_STATE", lockstate.getState());
        intent.putExtra("LOCKSTATE_TIME", Converters.zoneDateTimeToTimestamp(lockstate.getZdt()));
        context.startService(intent);
    }

    /**
     * An explicit broadcast to the big provider that carries all of its widget ids plus the
     * inactive flag. If no widget is placed, `ids` is an empty array and the broadcast is still
     * sent.
     */
    public void setLockControlWidgetBigInactive() {
        int[] ids;
        Intent intent = new Intent(context, LockControlWidgetBigProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LockControlWidgetBigProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("APP_WIDGET_SET_INACTIVE", true);
        context.sendBroadcast(intent);
    }

    /**
     * Same as the big-widget variant, aimed at the small provider.
     */
    public void setLockControlWidgetSmallInactive() {
        int[] ids;
        Intent intent = new Intent(context, LockControlWidgetSmallProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LockControlWidgetSmallProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("APP_WIDGET_SET_INACTIVE", true);
        context.sendBroadcast(intent);
    }

    /**
     * A plain update with no extra, so the provider redraws from whatever state it reads itself.
     */
    public void updateLockControlWidgetBig() {
        int[] ids;
        Log.d(LOG_TAG, "updateLockControlWidgetBig: ");
        Intent intent = new Intent(context, LockControlWidgetBigProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LockControlWidgetBigProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    /**
     * Sends only the new button text, in the `APP_WIDGET_BUTTON_TEXT` extra.
     */
    private void updateLockControlBtnWidgetBig(String text) {
        int[] ids;
        Intent intent = new Intent(context, LockControlWidgetBigProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LockControlWidgetBigProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("APP_WIDGET_BUTTON_TEXT", text);
        context.sendBroadcast(intent);
    }

    /**
     * Sends only the connection flag, in the `APP_WIDGET_CONNECTION_STATE` extra.
     */
    private void updateLockControlWidgetBigConnectionState(boolean state) {
        int[] ids;
        Log.d(LOG_TAG, "updateLockControlWidgetBigConnectionState: " + state);
        Intent intent = new Intent(context, LockControlWidgetBigProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LockControlWidgetBigProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("APP_WIDGET_CONNECTION_STATE", state);
        context.sendBroadcast(intent);
    }

    /**
     * The small-widget counterpart of `updateLockControlWidgetBig`, without logging.
     */
    public void updateLockControlWidgetSmall() {
        int[] ids;
        Intent intent = new Intent(context, LockControlWidgetSmallProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LockControlWidgetSmallProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    private void updateLockControlWidgetSmallConnectionState(boolean state) {
        int[] ids;
        Log.d(LOG_TAG, "updateLockControlWidgetSmallConnectionState: " + state);
        Intent intent = new Intent(context, LockControlWidgetSmallProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LockControlWidgetSmallProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("APP_WIDGET_CONNECTION_STATE", state);
        context.sendBroadcast(intent);
    }

    private void updateLockControlBtnWidgetSmall(String text) {
        int[] ids;
        Intent intent = new Intent(context, LockControlWidgetSmallProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LockControlWidgetSmallProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("APP_WIDGET_BUTTON_TEXT", text);
        context.sendBroadcast(intent);
    }

    /**
     * Reads the LOCKSTATE characteristic asynchronously and passes labels to
     * `bleAppWidgetCallback`. A zero byte selects the close-lock button label and any other value
     * the open-lock label, and the status text then says connected.
     */
    public void readLockForAppWidget() {
        StartApplication.getDevice().read(Constants.SERVICE, Constants.LOCKSTATE, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                Log.d(LOG_TAG, "onEvent: READ LOCKSTATE " + event.status());
                if (event.wasSuccess()) {
                    String text;
                    if (event.data_byte() == 0x00) {
                        text = context.getResources().getString(R.string.home_activity_close_lock);
                    } else {
                        text = context.getResources().getString(R.string.home_activity_open_lock);
                    }
                    // `bleAppWidgetCallback` can be null. The catch turns that into a printed
                    // stack trace instead of a crash inside the BLE listener.
                    try {
                        bleAppWidgetCallback.updateButton(text);
                        bleAppWidgetCallback.updateText(context.getResources().getString(R.string.home_activity_connected));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed read puts the not-connected string on both the button and the text.
                    try {
                        bleAppWidgetCallback.updateButton(context.getResources().getString(R.string.home_activity_not_connected));
                        bleAppWidgetCallback.updateText(context.getResources().getString(R.string.home_activity_not_connected));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * When a context exists, refreshes only the widgets currently visible, then restores the saved
     * settings. That restore refreshes both widgets again without checking visibility, so a
     * visible widget gets two update broadcasts.
     */
    public void deactivateDoNotDisturbModeAppWidget() {
        if (context != null) {
            if (WidgetHelper.isBigWidgetVisible(context)) {
                updateLockControlWidgetBig();
            }
            if (WidgetHelper.isSmallWidgetVisible(context)) {
                updateLockControlWidgetSmall();
            }
        }
        deactivateDoNotDisturbMode();
    }


    /**
     * Same order as the deactivate variant: the visible widgets are refreshed first, then
     * `activateDoNotDisturbMode` writes the fixed values and refreshes both widgets once more.
     */
    public void activateDoNotDisturbModeAppWidget() {
        if (context != null) {
            if (WidgetHelper.isBigWidgetVisible(context)) {
                updateLockControlWidgetBig();
            }
            if (WidgetHelper.isSmallWidgetVisible(context)) {
                updateLockControlWidgetSmall();
            }
        }
        activateDoNotDisturbMode();
    }


    public void setFirmwareUpdateStarted(boolean isFirmwareUpdatedStarted) {
        this.isFirmwareUpdatedStarted = isFirmwareUpdatedStarted;
    }

    public void setFirmwareUpdateEnded(boolean isFirmwareUpdatedEnded) {
        this.isFirmwareUpdatedEnded = isFirmwareUpdatedEnded;
    }

    /**
     * Setup path where the `Lock` gets the "NO HW 2" placeholder in its code field and
     * `setUpSuccess` is reported as false. The stored lock count is raised before the database
     * insert runs, not after it completes.
     */
    private void setUpHW1(BleDevice device) {
        Log.d(LOG_TAG, "setUpHW1: ");
        discoveredList.clear();
        rediscoveredList.clear();
        finalBleList.clear();
        next = 1;
        scanCounter = 0;

        // Clears the bond listener on the current device before the lock is stored.
        StartApplication.getDevice().setListener_Bond(null);

        // An empty native name falls back to a fixed default, which is used both as the saved lock
        // name and as the `Lock`'s name.
        if (device.getName_native().equals("")) {
            sharedPreferencesManager.saveLockName("I LOCK IT");
            lock = new Lock(device.getMacAddress(), "I LOCK IT", "NO HW 2", "NULL", 0, 0,
                    0, 0.0D, 0.0D, 0, 0, false, false);
        } else {
            sharedPreferencesManager.saveLockName(device.getName_native());
            lock = new Lock(device.getMacAddress(), device.getName_native(), "NO HW 2", "NULL", 0, 0,
                    0, 0.0D, 0.0D, 0, 0, false, false);
        }
        sharedPreferencesManager.saveAmountOfLocks(sharedPreferencesManager.loadAmountOfLocks() + 1);
        // `onPostExecute` runs on the main thread after the insert. The MAC is saved, the share
        // code and reconnect interval are removed, and only then do the reads and notifications
        // start, `BleService` start and the state listener get installed. The first-start flag is
        // cleared last.
        add = new AddLock() {
            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);
                manager.setListener_Discovery(null);
                introSetUpCallback.setUpSuccess(false);
                sharedPreferencesManager.saveMac(device.getMacAddress());
                sharedPreferencesManager.removeShareCode();
                sharedPreferencesManager.removeReconnectInterval();
                readSetUp();
                enableNotifyAlarm();
                enableNotifyLockState();
                enableNotifyOthers();
                context.startService(new Intent(context, BleService.class));
                StartApplication.getDevice().setListener_State(deviceStateListener);
                sharedPreferencesManager.saveFirstStart(false);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                introSetUpErrorCallback.sqlAddError();
            }
        };
        // Starts the insert. The anonymous task captures `device`, which is why its MAC can still
        // be read in the callback.
        add.execute(lock);
    }

    /**
     * Same flow as `setUpHW1`, except that it resets `isHW2`, puts the code from `loadPersCode`
     * into the `Lock`, copies the stored `ILockITPlus` flag, and reports `setUpSuccess` as true.
     */
    @SuppressLint("StaticFieldLeak")
    private void setUpHW2(BleDevice device) {
        Log.d(LOG_TAG, "setUpHW2: ");
        isHW2 = false;
        discoveredList.clear();
        rediscoveredList.clear();
        finalBleList.clear();
        next = 1;
        scanCounter = 0;

        StartApplication.getDevice().setListener_Bond(null);

        if (device.getName_native().equals("")) {
            sharedPreferencesManager.saveLockName("I LOCK IT");
            lock = new Lock(device.getMacAddress(), "I LOCK IT", sharedPreferencesManager.loadPersCode(),
                    "NULL", 0, 0, 0, 0.0D, 0.0D,
                    0, 0, false, false);
            // Both name branches set the same `ILockITPlus` flag. Only the name differs between
            // them.
            lock.setILockITPlus(sharedPreferencesManager.loadIsILockItPlus());
        } else {
            sharedPreferencesManager.saveLockName(device.getName_native());
            lock = new Lock(device.getMacAddress(), device.getName_native(),
                    sharedPreferencesManager.loadPersCode(), "NULL", 0, 0, 0, 0.0D, 0.0D,
                    0, 0, false, false);
            lock.setILockITPlus(sharedPreferencesManager.loadIsILockItPlus());

        }
        sharedPreferencesManager.saveAmountOfLocks(sharedPreferencesManager.loadAmountOfLocks() + 1);
        add = new AddLock() {
            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);
                manager.setListener_Discovery(null);
                introSetUpCallback.setUpSuccess(true);
                sharedPreferencesManager.saveMac(device.getMacAddress());
                sharedPreferencesManager.removeShareCode();
                sharedPreferencesManager.removeReconnectInterval();
                readSetUp();
                enableNotifyAlarm();
                enableNotifyLockState();
                enableNotifyOthers();
                context.startService(new Intent(context, BleService.class));
                StartApplication.getDevice().setListener_State(deviceStateListener);
                sharedPreferencesManager.saveFirstStart(false);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                introSetUpErrorCallback.sqlAddError();
            }
        };
        add.execute(lock);
    }


    /**
     * Available from API 23. It shows the dialog only when context and activity are both set and
     * the package is not exempt from battery optimization.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void checkBatteryOptimization() {
        if (context != null && activity != null
                && !((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(context.getApplicationContext().getPackageName())) {
            showBatteryAlert();
        }
    }

    /**
     * Casts `activity` to `FragmentActivity`, so an activity of another type throws
     * `ClassCastException` here. The dialog fragment gets the `IGNORE_BATTERY_OPTIMIZATION` string
     * as an argument and is shown under its own tag.
     */
    private void showBatteryAlert() {
        ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(context.getString(R.string.alert_battery_optimization_title), context.getString(R.string.alert_battery_optimization_msg), context.getString(R.string.open), context.getString(R.string.cancel), null, "IGNORE_BATTERY_OPTIMIZATION", null), (FragmentActivity) activity, "TAG_IGNORE_BATTERY_OPTIMIZATION");
    }

    /**
     * Reinstalls the device state listener, then loads every stored lock in the background. Either
     * branch restarts `HomeActivity` as a new task, finishes the current activity and dismisses
     * any progress UI. `activity` must therefore still be non-null when the load finishes.
     */
    @Override
    public void clearCallback() {
        // Built up front so both branches of the callback can reuse it.
        Intent reset = new Intent(context, HomeActivity.class);
        reset.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StartApplication.getDevice().setListener_State(deviceStateListener);
        new GetAllLocks() {
            @Override
            protected void onPostExecute(List<Lock> locks) {
                super.onPostExecute(locks);
                // With at least one lock stored, the first one returned by `GetAllLocks` becomes
                // the current device through `setDevice`, and the first-start and welcome-intro
                // flags are cleared.
                if (!locks.isEmpty()) {
                    Log.d(LOG_TAG, "clearCallback: getAllLocks() is not empty");
                    sharedPreferencesManager.saveFirstStart(false);
                    sharedPreferencesManager.saveShowWelcomeIntro(false);
                    setDevice(locks.get(0));
                    activity.startActivity(reset);
                    activity.finish();
                    if (progressCallback != null) {
                        progressCallback.dismissProgress(false);
                    }
                } else {
                    // With no locks left, the application's device is set to null. Only the
                    // welcome-intro flag is cleared; the first-start flag is left as it is.
                    StartApplication.setDevice(null);
                    sharedPreferencesManager.saveShowWelcomeIntro(false);
                    activity.startActivity(reset);
                    activity.finish();
                    if (progressCallback != null) {
                        progressCallback.dismissProgress(false);
                    }
                }
            }
        }.execute();
    }

    /**
     * Plain accessor for the flag. Nothing else in this class reads it.
     */
    public boolean isShowConnectionLostWhileLockIsOpenNotification() {
        return showConnectionLostWhileLockIsOpenNotification;
    }

    public void setShowConnectionLostWhileLockIsOpenNotification(boolean showConnectionLostWhileLockIsOpenNotification) {
        this.showConnectionLostWhileLockIsOpenNotification = showConnectionLostWhileLockIsOpenNotification;
    }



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
    public void asyncTaskCanceled() {
        taskFinished = true;
    }

    @Override
    public void asyncTaskStarted() {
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
