/*
 * Runs Bluetooth LE work for locks through the SweetBlue BleManager: it reacts to manager power
 * states, bonding events, bond retries and device state changes, and runs a scan-then-connect
 * cycle that picks the strongest nearby device not already saved. The listener objects held in
 * fields share this instance's flags (firmware update markers, isHW2, shoudlStopped) and its
 * callbacks to the intro and progress screens. When a scan ends, scanAndConnectManagerListener
 * loads the saved locks with GetAllLocks. It then drops the discovered and rediscovered devices
 * whose MAC matches a saved lock, and either connects to the best remaining one or starts periodic
 * scanning again. Bond failures and used-up retries are reported through the progress and intro
 * error callbacks rather than thrown.
 */
package de.talrolor.haveltec.ilockit.ble;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceConfig;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerConfig;
import com.idevicesinc.sweetblue.BleManagerState;
import com.idevicesinc.sweetblue.BleNodeConfig;
import com.idevicesinc.sweetblue.BondRetryFilter;
import com.idevicesinc.sweetblue.ManagerStateListener;
import com.idevicesinc.sweetblue.utils.Interval;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.interfaces.AsyncTaskCallback;
import de.talrolor.haveltec.ilockit.interfaces.BleAppWidgetCallback;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceListCallback;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceStateCallback;
import de.talrolor.haveltec.ilockit.interfaces.IntroSetUpCallback;
import de.talrolor.haveltec.ilockit.interfaces.IntroSetUpErrorCallback;
import de.talrolor.haveltec.ilockit.interfaces.ProgressCallback;
import de.talrolor.haveltec.ilockit.interfaces.StorageCallback;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.GPSAsync;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.AddLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.GetAllLocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Manages BLE scanning, connection and bonding of locks.
public class MyBleManager implements StorageCallback, AsyncTaskCallback, SensorEventListener {
    /**
     * Tag for every log line written here, taken from the class's simple name.
     */
    private static final String LOG_TAG = MyBleManager.class.getSimpleName();
    /**
     * Static slot for a shared instance; it stays null until something assigns it.
     */
    private static MyBleManager instance = null;

    private boolean isConnected = false;
    private boolean firstConnect = true;
    private boolean taskFinished = true;



    private BleManagerConfig config = new BleManagerConfig();

    private Context context;
    private Activity activity;
    private int interval;

    private BleDeviceListCallback bleDeviceListCallback;
    private BleAppWidgetCallback bleAppWidgetCallback;
    private IntroSetUpCallback introSetUpCallback;
    private ProgressCallback progressCallback;
    public BleManager manager;
    public  BleDevice device;
    private Lock lock;
    private String mac;
    private AlertDialog alertDialog;
    private GPSAsync gpsAsync;

    private BleNodeConfig.DefaultReconnectFilter batteryOptimizingReconnectFilter;
    private BleNodeConfig.DefaultReconnectFilter customReconnectFilter;
    private BleNodeConfig.DefaultReconnectFilter infiniteReconnectFilter;


    /**
     * Both firmware flags must be true before bondFilter refreshes the GATT database of
     * StartApplication's device when the lock reaches CONNECTED.
     */
    private boolean isFirmwareUpdatedStarted = false;
    private boolean isFirmwareUpdatedEnded = false;
    /**
     * When true, a SUCCESS event in bondListener passes the bonded device to setUpHW2; otherwise a
     * successful bond is only logged.
     */
    private boolean isHW2 = false;
    private boolean isWithoutBonding = false;
    private IntroSetUpErrorCallback introSetUpErrorCallback;
    public ArrayList<BleDevice> bleList;


    private boolean isFirst = true;
    private int count = 0;
    private int movementCounter = 0;


    //SensorManager
    private SensorManager sensorManager;
    private Sensor sensorSpeed;
    private float lastValueX = 0;
    private float lastValueY = 0;
    private float lastValueZ = 0;
    private long lastTimestamp = 0;
    private float filteredValueX;
    private float filteredValueY;
    private float filteredValueZ;
    private long endTime = 0;


    /**
     * Once set, every later bond retry event stops at once and reports bondingError again, even
     * before the retry count reaches five.
     */
    private boolean shoudlStopped = false;
    private int locationCounter = 0;

    private Handler mHandler;
    private Runnable mRunnable;
    private SharedPreferencesManager sharedPreferencesManager;

    /**
     * Cleared by managerStateListener while Bluetooth is turning on or turning off.
     */
    private boolean showConnectionLostWhileLockIsOpenNotification = true;

    /**
     * Held in a set, so the same callback object is stored only once however often it is added.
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
     * attempts 1 to 4 return retry, and attempt 5 sets shoudlStopped, reports bondingError and
     * returns stop.
     */
    private BondRetryFilter bondRetryFilter = new BondRetryFilter() {
        @Override
        public Please onEvent(RetryEvent event) {
            Log.d(LOG_TAG, "onEvent: BONDING TRIES: " + event.retryAttempts() + " " + event.device().getName_native());
            // The error callback is wrapped in try/catch so that a failing or missing callback
            // still lets the filter return stop.
            if(shoudlStopped && introSetUpCallback != null){
                try{
                    introSetUpErrorCallback.bondingError();
                }catch (Exception e){
                    e.printStackTrace();
                }

                return Please.stop();
            }else if(event.retryAttempts() == 5 && introSetUpCallback != null){
                shoudlStopped = true;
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
     */
    private ArrayList<BleDevice> rediscoverdList = new ArrayList<BleDevice>();
    private ArrayList<BleDevice> discoveredList = new ArrayList<BleDevice>();
    private ArrayList<BleDevice> finaleBleList = new ArrayList<BleDevice>();
    /**
     * Counts how often scanning has ended without a connection; the third end shows the search
     * error and resets the count to zero.
     */
    private int scanCounter = 0;
    private int next = 1;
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
                GetAllLocks getSlot = new GetAllLocks() {
                    @Override
                    protected void onPostExecute(List<Lock> locks) {
                        super.onPostExecute(locks);

                       // Cleared on each pass so that candidates from an earlier scan never carry
                       // over.
                       finaleBleList.clear();

                        // Despite its name, this set only gathers MACs from the merged discovered
                        // list, so that each address enters finaleBleList once.
                        Set<String> locksInDatabaseSet = new HashSet<>();

                        // Removes every rediscovered device whose MAC equals a saved lock's id.
                        // After a removal, i-- makes the next index point at the element that
                        // shifted down: with [A,B,C] and B saved, B is removed at 1, i returns to
                        // 0 and then 1, and C is checked.
                        for (Lock wLock: locks) {
                            for (int i = 0; i < rediscoverdList.size(); i++) {
                                if(wLock.getId().equals(rediscoverdList.get(i).getMacAddress())){
                                    try {
                                        Log.d(LOG_TAG, "DB LOCK " + wLock.getId() + " LIST LOCK " + rediscoverdList.get(i).getMacAddress());
                                        BleDevice removed = rediscoverdList.remove(i);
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
                        if(!rediscoverdList.isEmpty()){
                            discoveredList.addAll(rediscoverdList);
                        }

                        for(BleDevice test: discoveredList){
                            Log.d(LOG_TAG, "UNBEARBEITET " + test.getName_native());
                        }

                        // The first device seen for each MAC is kept and later repeats are
                        // skipped, because add returns false for an address that is already
                        // present.
                        for(BleDevice test: discoveredList){
                            if(locksInDatabaseSet.add(test.getMacAddress())){
                                finaleBleList.add(test);
                            }
                        }


                        // Sorts from strongest to weakest signal. For example, with device1 at -70
                        // and device2 at -50, compare returns -50 - (-70) = 20, so the -50 device
                        // comes first.
                        Collections.sort(finaleBleList, new Comparator<BleDevice>() {
                            @Override
                            public int compare(BleDevice bleDevice1, BleDevice bleDevice2) {
                                return bleDevice2.getRssi() - bleDevice1.getRssi();
                            }
                        });

                        for (BleDevice wDevice: finaleBleList) {
                            Log.d(LOG_TAG, "FINALBLELIST " + wDevice.getName_native() + " RSSI: " + wDevice.getRssi());
                        }

                        // Connects to the strongest unsaved device only. If every device was
                        // filtered out, periodic scanning starts again with five-second and
                        // one-second intervals, and that scan ends back in this listener.
                        if(!finaleBleList.isEmpty()){
                            connect(finaleBleList.get(0));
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
                    getSlot.execute();
                }

            }

        }
    };



}
