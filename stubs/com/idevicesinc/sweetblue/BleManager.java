/*
 * Stand-in for the SweetBlue library (not its code): the BleManager plays the radio for the
 * stand-in locks described in standin-locks.properties (next to this class on the class path, or
 * the file named by the system property sweetblue.locks). Scans report those locks, and their
 * BleDevices connect, bond, read and write. Every call is carried out on the main looper after it
 * returns; the timed steps (scan and pause times) are posted with their delay.
 */
package com.idevicesinc.sweetblue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.idevicesinc.sweetblue.utils.Interval;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import static com.idevicesinc.sweetblue.BleManagerState.*;

public class BleManager {

    /**
     * How long startScan scans.
     */
    private static final long SCAN_TIME = 10000;

    private static BleManager instance;

    /**
     * The application this manager belongs to; another application gets a new manager.
     */
    private final Context context;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Token of the queued reads and writes, which clearQueue drops.
     */
    final Object queue = new Object();
    /**
     * The stand-in file, "<lock>.<key>" to value in file order; writes to a lock update it.
     */
    final Map<String, String> locks = new LinkedHashMap<>();
    private final Map<String, BleDevice> devices = new LinkedHashMap<>();
    private final BleDevice nullDevice = new BleDevice(this, "", null, BleDeviceState.NULL);
    private final Set<BleManagerState> states = EnumSet.of(ON);
    BleManagerConfig config = new BleManagerConfig();

    private ManagerStateListener stateListener;
    private DiscoveryListener discoveryListener;
    DeviceStateListener deviceStateListener;
    BleDevice.BondListener bondListener;
    BleDevice.ConnectionFailListener connectionFailListener;

    /**
     * The running scan: its token (null when none), filter, listener and times; a negative
     * pause time means a single scan.
     */
    private Object scanToken;
    private BleManagerConfig.ScanFilter scanFilter;
    private DiscoveryListener scanListener;
    private long scanTime;
    private long pauseTime;

    private BleManager(Context context) {
        this.context = context;
        String path = System.getProperty("sweetblue.locks");
        try (InputStream in = path != null ? new FileInputStream(path) : BleManager.class.getResourceAsStream("standin-locks.properties")) {
            // Keeps the file order, which is the order of each lock's GATT table.
            new Properties() {
                @Override
                public synchronized Object put(Object key, Object value) {
                    return locks.put((String) key, (String) value);
                }
            }.load(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized BleManager get(Context context, BleManagerConfig config) {
        get(context).config = config;
        return instance;
    }

    public static synchronized BleManager get(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BleManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setConfig(BleManagerConfig config) {
        this.config = config;
    }

    public boolean is(BleManagerState state) {
        return states.contains(state);
    }

    public void setListener_State(ManagerStateListener listener) {
        stateListener = listener;
    }

    /**
     * Hears the scans that were started without a listener of their own.
     */
    public void setListener_Discovery(DiscoveryListener listener) {
        discoveryListener = listener;
    }

    public void setListener_UhOh(UhOhListener listener) {
        // The stand-in has no UhOhs to report.
    }

    /**
     * Hears the state changes of every device.
     */
    public void setListener_DeviceState(DeviceStateListener listener) {
        deviceStateListener = listener;
    }

    public void setListener_Bond(BleDevice.BondListener listener) {
        bondListener = listener;
    }

    public void setListener_ConnectionFail(BleDevice.ConnectionFailListener listener) {
        connectionFailListener = listener;
    }

    public synchronized BleDevice newDevice(String macAddress) {
        BleDevice device = devices.get(macAddress);
        if (device == null) {
            device = new BleDevice(this, macAddress, lockId(macAddress), BleDeviceState.DISCONNECTED, BleDeviceState.UNBONDED);
            devices.put(macAddress, device);
        }
        return device;
    }

    /**
     * For an unknown address, a device in the NULL state on which every call does nothing.
     */
    public synchronized BleDevice getDevice(String macAddress) {
        BleDevice device = devices.get(macAddress);
        return device != null ? device : nullDevice;
    }

    public synchronized List<BleDevice> getDevices_List() {
        return new ArrayList<>(devices.values());
    }

    public synchronized List<BleDevice> getDevices_bonded() {
        List<BleDevice> bonded = new ArrayList<>();
        for (BleDevice device : devices.values()) {
            if (device.is(BleDeviceState.BONDED)) {
                bonded.add(device);
            }
        }
        return bonded;
    }

    public synchronized void removeDeviceFromCache(BleDevice device) {
        devices.remove(device.getMacAddress());
    }

    public void startScan(BleManagerConfig.ScanFilter filter, DiscoveryListener listener) {
        scan(filter, listener, SCAN_TIME, -1);
    }

    public void startPeriodicScan(Interval scanTime, Interval pauseTime, BleManagerConfig.ScanFilter filter, DiscoveryListener listener) {
        scan(filter, listener, scanTime.millis(), pauseTime.millis());
    }

    public void startPeriodicScan(Interval scanTime, Interval pauseTime, BleManagerConfig.ScanFilter filter) {
        scan(filter, null, scanTime.millis(), pauseTime.millis());
    }

    public void startPeriodicScan(Interval scanTime, Interval pauseTime, DiscoveryListener listener) {
        scan(null, listener, scanTime.millis(), pauseTime.millis());
    }

    public void stopPeriodicScan(BleManagerConfig.ScanFilter filter) {
        post(null, 0, () -> {
            if (scanToken != null && scanFilter == filter) {
                stopScan();
            }
        });
    }

    public void stopAllScanning() {
        post(null, 0, this::stopScan);
    }

    /**
     * Drops the reads and writes that have not been carried out yet, without telling their
     * listeners.
     */
    public void clearQueue() {
        handler.removeCallbacksAndMessages(queue);
    }

    public void pushWakeLock() {
        // The stand-in holds no wake lock.
    }

    public void popWakeLock() {
        // The stand-in holds no wake lock.
    }

    public void turnOn() {
        post(null, 0, () -> {
            if (is(OFF)) {
                change(TURNING_ON, OFF);
                change(ON, TURNING_ON);
            }
        });
    }

    /**
     * Ends the scan and every link before the manager reaches OFF.
     */
    public void turnOff() {
        post(null, 0, () -> {
            if (is(ON)) {
                change(TURNING_OFF, ON);
                stopScan();
                for (BleDevice device : getDevices_List()) {
                    device.drop();
                }
                change(OFF, TURNING_OFF);
            }
        });
    }

    public void reset(final ResetListener listener) {
        turnOff();
        turnOn();
        post(null, 0, () -> listener.onEvent(new ResetListener.ResetEvent()));
    }

    public void disconnectAll() {
        for (BleDevice device : getDevices_List()) {
            device.disconnect();
        }
    }

    /**
     * Ends the scan and every link; the manager itself stays usable.
     */
    public void shutdown() {
        stopAllScanning();
        disconnectAll();
    }

    void post(Object token, long delay, Runnable runnable) {
        handler.postAtTime(runnable, token, SystemClock.uptimeMillis() + delay);
    }

    /**
     * Block name of the stand-in lock with this address, or null.
     */
    private String lockId(String macAddress) {
        for (Map.Entry<String, String> entry : locks.entrySet()) {
            if (entry.getKey().endsWith(".address") && entry.getValue().equals(macAddress)) {
                return entry.getKey().substring(0, entry.getKey().lastIndexOf('.'));
            }
        }
        return null;
    }

    /**
     * Enters one state (or none) and leaves the given ones, then tells the state listener.
     */
    private void change(BleManagerState enter, BleManagerState... exit) {
        Set<BleManagerState> entered = EnumSet.noneOf(BleManagerState.class);
        Set<BleManagerState> exited = EnumSet.noneOf(BleManagerState.class);
        for (BleManagerState state : exit) {
            if (states.remove(state)) {
                exited.add(state);
            }
        }
        if (enter != null && states.add(enter)) {
            entered.add(enter);
        }
        if ((!entered.isEmpty() || !exited.isEmpty()) && stateListener != null) {
            stateListener.onEvent(new StateListener.StateEvent(entered, exited));
        }
    }

    private void scan(BleManagerConfig.ScanFilter filter, DiscoveryListener listener, long scanTime, long pauseTime) {
        post(null, 0, () -> {
            stopScan();
            scanToken = new Object();
            scanFilter = filter;
            scanListener = listener;
            this.scanTime = scanTime;
            this.pauseTime = pauseTime;
            round(scanToken);
        });
    }

    /**
     * One scan round: reports each lock that the filter acknowledges, then leaves SCANNING after
     * the scan time and, for a periodic scan, starts the next round after the pause time.
     */
    private void round(final Object token) {
        if (!is(ON)) {
            return;
        }
        change(STARTING_SCAN);
        change(SCANNING, STARTING_SCAN);
        for (Map.Entry<String, String> entry : locks.entrySet()) {
            if (!entry.getKey().endsWith(".address")) {
                continue;
            }
            String lock = entry.getKey().substring(0, entry.getKey().lastIndexOf('.'));
            BleManagerConfig.ScanFilter.ScanEvent event = new BleManagerConfig.ScanFilter.ScanEvent(entry.getValue(),
                    locks.get(lock + ".name"), Integer.parseInt(locks.get(lock + ".advertisingFlags")));
            BleManagerConfig.ScanFilter.Please please = scanFilter != null ? scanFilter.onEvent(event) : BleManagerConfig.ScanFilter.Please.acknowledge();
            if (!please.acknowledged) {
                continue;
            }
            BleDevice device = newDevice(entry.getValue());
            DiscoveryListener.LifeCycle lifeCycle = device.discovered ? DiscoveryListener.LifeCycle.REDISCOVERED : DiscoveryListener.LifeCycle.DISCOVERED;
            device.discovered = true;
            DiscoveryListener listener = scanListener != null ? scanListener : discoveryListener;
            if (listener != null) {
                listener.onEvent(new DiscoveryListener.DiscoveryEvent(device, lifeCycle));
            }
            if (please.stopScanning) {
                stopScan();
                return;
            }
        }
        post(token, scanTime, () -> {
            if (pauseTime >= 0) {
                post(token, pauseTime, () -> round(token));
            } else {
                scanToken = null;
            }
            change(null, SCANNING);
        });
    }

    private void stopScan() {
        if (scanToken != null) {
            handler.removeCallbacksAndMessages(scanToken);
            scanToken = null;
        }
        change(null, STARTING_SCAN, SCANNING);
    }

    public interface StateListener extends ManagerStateListener {

        class StateEvent {
            private final Set<BleManagerState> entered;
            private final Set<BleManagerState> exited;

            StateEvent(Set<BleManagerState> entered, Set<BleManagerState> exited) {
                this.entered = entered;
                this.exited = exited;
            }

            public boolean didEnter(BleManagerState state) {
                return entered.contains(state);
            }

            public boolean didExit(BleManagerState state) {
                return exited.contains(state);
            }
        }
    }

    public interface DiscoveryListener {

        void onEvent(DiscoveryEvent e);

        class DiscoveryEvent {
            private final BleDevice device;
            private final LifeCycle lifeCycle;

            DiscoveryEvent(BleDevice device, LifeCycle lifeCycle) {
                this.device = device;
                this.lifeCycle = lifeCycle;
            }

            public boolean was(LifeCycle lifeCycle) {
                return this.lifeCycle == lifeCycle;
            }

            public BleDevice device() {
                return device;
            }
        }

        /**
         * DISCOVERED the first time a scan reports a device, REDISCOVERED after that.
         */
        enum LifeCycle {
            DISCOVERED,
            REDISCOVERED
        }
    }

    public interface UhOhListener {

        void onEvent(UhOhEvent e);

        /**
         * Never raised by the stand-in.
         */
        class UhOhEvent {
            private UhOhEvent() {
            }

            public Object uhOh() {
                return null;
            }

            public Object remedy() {
                return null;
            }
        }
    }

    public interface ResetListener {

        void onEvent(ResetEvent e);

        class ResetEvent {
            ResetEvent() {
            }
        }
    }
}
