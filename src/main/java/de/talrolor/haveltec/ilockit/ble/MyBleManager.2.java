/*
 * Sets up and drives a single Bluetooth Low Energy connection to a lock through a shared
 * BleManager. startInit builds the manager configuration, picks a reconnect policy from saved
 * preferences and creates the device from a stored MAC address. The init overloads then reset the
 * scan list and preferences, so startInit has to run first: init(Context) dereferences manager,
 * which stays null until startInit assigns it. The state listener turns connection events into
 * device reads, callback updates and widget refreshes. Scan filters and discovery listeners choose
 * which advertising devices count, and three factories build the reconnect filters.
 */
package de.talrolor.haveltec.ilockit.ble;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerConfig;
import com.idevicesinc.sweetblue.BleNode;
import com.idevicesinc.sweetblue.BleNodeConfig;
import com.idevicesinc.sweetblue.BleScanApi;
import com.idevicesinc.sweetblue.DeviceStateListener;
import com.idevicesinc.sweetblue.utils.Interval;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.interfaces.AsyncTaskCallback;
import de.talrolor.haveltec.ilockit.interfaces.BleAppWidgetCallback;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceListCallback;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceStateCallback;
import de.talrolor.haveltec.ilockit.interfaces.IntroSetUpCallback;
import de.talrolor.haveltec.ilockit.interfaces.IntroSetUpErrorCallback;
import de.talrolor.haveltec.ilockit.interfaces.ProgressCallback;
import de.talrolor.haveltec.ilockit.interfaces.StorageCallback;
import de.talrolor.haveltec.ilockit.model.Settings;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.AddLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.RemoveLock;
import de.talrolor.haveltec.ilockit.util.WidgetHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Callers reach the one shared instance through getInstance, and every field below is shared by
 * whichever screens use that instance.
 */
public class MyBleManager implements StorageCallback, AsyncTaskCallback, SensorEventListener {

    private final static String LOG_TAG = MyBleManager.class.getCanonicalName();

    /**
     * Created on the first getInstance call and reused by all later calls.
     */
    private static MyBleManager instance;

    /**
     * Replaces the context the state listener uses to load strings and check widget visibility,
     * without rerunning any initialisation.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    private Context context;

    private Activity activity;

    private AddLock add;

    private SharedPreferencesManager sharedPreferencesManager;

    private boolean firstConnect = true;

    /**
     * Starts with library defaults and is the object setReconnectFilter edits and pushes with
     * manager.setConfig; startInit builds a separate local config for BleManager.get.
     */
    private BleManagerConfig config = new BleManagerConfig();

    /**
     * Null until startInit runs, so any method that touches manager before that throws a
     * NullPointerException.
     */
    public BleManager manager;

    /**
     * Built from the saved MAC in startInit; the listeners below act on
     * StartApplication.getDevice() rather than on this field.
     */
    public BleDevice device;

    /**
     * Filled only by discoveryListener and replaced by a new empty list on each init call, so
     * discoveries arriving before init would hit a null list.
     */
    public ArrayList<BleDevice> bleList;

    /**
     * Only when this and isFirmwareUpdatedEnded are both true does entering CONNECTED refresh the
     * GATT database.
     */
    private boolean isFirmwareUpdatedStarted = false;

    private boolean isFirmwareUpdatedEnded = false;

    private IntroSetUpCallback introSetUpCallback;

    private BleDeviceListCallback bleDeviceListCallback;

    private ProgressCallback progressCallback;

    private BleAppWidgetCallback bleAppWidgetCallback;

    /**
     * Collects devices reported as REDISCOVERED by scanAndConnectListener, kept free of duplicates
     * by a contains check.
     */
    private ArrayList<BleDevice> rediscoverdList = new ArrayList<>();

    /**
     * Same role as rediscoverdList but for first-time DISCOVERED events.
     */
    private ArrayList<BleDevice> discoveredList = new ArrayList<>();

    /**
     * Together with mRunnable, its pending posts are cancelled when the device reaches
     * INITIALIZED.
     */
    private Handler mHandler;

    private Runnable mRunnable;

    private int next = 1;

    /**
     * Reset to false by init(Context, Activity) but not by init(Context).
     */
    private boolean shoudlStopped = false;

    private IntroSetUpErrorCallback introSetUpErrorCallback;

    /**
     * Minutes handed to Interval.mins by customReconnectFilter, and forced to 0 when automatic
     * reconnect is off.
     */
    private int interval;

    /**
     * A HashSet, so registering the same callback twice leaves one entry; notification order
     * across callbacks is not defined.
     */
    private Set<BleDeviceStateCallback> bleDeviceStateCallbacks = new HashSet<>();

    /**
     * Each of these three fields holds the filter most recently built by its factory method below.
     */
    private BleNodeConfig.DefaultReconnectFilter batteryOptimizingReconnectFilter;

    private BleNodeConfig.DefaultReconnectFilter customReconnectFilter;

    private BleNodeConfig.DefaultReconnectFilter infiniteReconnectFilter;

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
     * the BleManager, then either installs a reconnect filter or writes one to the local config,
     * and finally binds the saved lock if there is one.
     */
    public void startInit(Context context) {
        this.context = context;
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        add = new AddLock();
        // local config handed to the manager; the field config is left untouched here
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
        // that local object happen after the hand-off.
        manager = BleManager.get(context, config);


        // Automatic reconnect wins over battery optimisation. If neither is set, interval becomes
        // 0 and a custom filter with a 0-minute last argument is built.
        if (sharedPreferencesManager.loadAutomaticReconnect()) {
            setReconnectFilter();
        } else if (sharedPreferencesManager.loadIsBatteryOptimization()) {
            setBatteryOptimization();
        } else {
            interval = 0;
            config.reconnectFilter = customReconnectFilter();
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

    private String mac;

    /**
     * Same set-up as init(Context), plus the activity. It keeps any registered discovery listener
     * and clears shoudlStopped.
     */
    public void init(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        bleList = new ArrayList<>(0);
        SharedPreferencesManager.initializeInstance(context);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        shoudlStopped = false;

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
                    if (((Settings) sharedPreferencesManager.loadSettings().get(0)).isAlarm()) {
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
                        NotificationManager manager1 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        StatusBarNotification[] activeNotifications = manager1.getActiveNotifications();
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
     * rediscoverdList or discoveredList by lifecycle without duplicates.
     */
    private final BleManager.DiscoveryListener scanAndConnectListener = new BleManager.DiscoveryListener() {
        @Override
        public void onEvent(DiscoveryEvent discoveryEvent) {
            if (discoveryEvent.was(LifeCycle.REDISCOVERED) && discoveryEvent.device().getName_normalized().equals("ilockit")) {
                if (!rediscoverdList.contains(discoveryEvent.device()))
                    rediscoverdList.add(discoveryEvent.device());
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


                // The state listener is attached before connect, so the events raised by the
                // connection attempt reach deviceStateListener.
                StartApplication.getDevice().setListener_State(deviceStateListener);

                if (StartApplication.getDevice() != null) {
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


}
