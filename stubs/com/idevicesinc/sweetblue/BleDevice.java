/*
 * Stand-in for the SweetBlue library (not its code): a remote device, which answers when it is
 * one of the stand-in locks of the BleManager. Each call is carried out on the main looper after
 * it returns: states change there and the listeners hear of it. The lock keeps what is written
 * to it, and each write to a characteristic reaches that characteristic's subscriber as a
 * notification, so a run or a test plays the lock by writing LOCKSTATE, ALARM or OTHERS.
 */
package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.idevicesinc.sweetblue.BleDeviceState.*;

public class BleDevice {

    /**
     * How long an attempt to connect to or bond with a device that does not answer takes.
     */
    private static final long TIMEOUT = 5000;

    private final BleManager manager;
    private final String macAddress;
    /**
     * Block name of this lock in the stand-in file; null for a device that is not there.
     */
    private final String lockId;
    private final Set<BleDeviceState> states = EnumSet.noneOf(BleDeviceState.class);
    /**
     * Token of a pending connect attempt, which disconnect drops.
     */
    private final Object connecting = new Object();
    /**
     * The subscriber of each characteristic; a later enableNotify replaces it.
     */
    private final Map<UUID, ReadWriteListener> subscribers = new HashMap<>();
    private DeviceStateListener stateListener;
    private BondListener bondListener;
    private ConnectionFailListener connectionFailListener;
    /**
     * Failed attempts of the current connect.
     */
    private int failures;
    /**
     * Set once a scan has reported this device.
     */
    boolean discovered;

    BleDevice(BleManager manager, String macAddress, String lockId, BleDeviceState... states) {
        this.manager = manager;
        this.macAddress = macAddress;
        this.lockId = lockId;
        Collections.addAll(this.states, states);
    }

    public boolean is(BleDeviceState state) {
        return states.contains(state);
    }

    public void setListener_State(DeviceStateListener listener) {
        stateListener = listener;
    }

    public void setListener_Bond(BondListener listener) {
        bondListener = listener;
    }

    public void setListener_ConnectionFail(ConnectionFailListener listener) {
        connectionFailListener = listener;
    }

    public void connect(ConnectionFailListener failListener) {
        connect(failListener, null);
    }

    public void connect(StateListener stateListener) {
        connect(null, stateListener);
    }

    /**
     * A listener given here replaces the device's one. A device that is connecting or connected
     * already only reports ALREADY_CONNECTING_OR_CONNECTED.
     */
    public void connect(ConnectionFailListener failListener, StateListener stateListener) {
        if (failListener != null) {
            connectionFailListener = failListener;
        }
        if (stateListener != null) {
            this.stateListener = stateListener;
        }
        manager.post(null, 0, () -> {
            if (is(CONNECTING_OVERALL) || is(CONNECTED)) {
                fail(ConnectionFailListener.Status.ALREADY_CONNECTING_OR_CONNECTED);
                return;
            }
            failures = 0;
            change(CONNECTING_OVERALL, DISCONNECTED);
            attempt();
        });
    }

    public void disconnect() {
        manager.post(null, 0, this::drop);
    }

    public void bond() {
        bond(null);
    }

    /**
     * The result goes to the given listener, else to the device's or the manager's bond listener.
     */
    public void bond(final BondListener listener) {
        manager.post(null, 0, () -> {
            BondListener target = listener != null ? listener : bondListener != null ? bondListener : manager.bondListener;
            if (is(BONDING) || is(BONDED)) {
                bonded(target, BondListener.Status.ALREADY_BONDING_OR_BONDED);
            } else {
                change(BONDING, UNBONDED);
                bondAttempt(target, 1);
            }
        });
    }

    public void unbond() {
        manager.post(null, 0, () -> {
            if (is(BONDING) || is(BONDED)) {
                change(UNBONDED, BONDING, BONDED);
            }
        });
    }

    /**
     * Unbonds and forgets the device; newDevice then makes a fresh one.
     */
    public void clearAllData() {
        unbond();
        manager.removeDeviceFromCache(this);
    }

    public void refreshGattDatabase() {
        // The stand-in lock's GATT table never changes, so there is nothing to refresh.
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getName_native() {
        return lockId != null ? manager.locks.get(lockId + ".name") : "";
    }

    public String getName_normalized() {
        return getName_native().toLowerCase();
    }

    public int getRssi() {
        return lockId != null ? Integer.parseInt(manager.locks.get(lockId + ".rssi")) : 0;
    }

    /**
     * The lock's services with their characteristics, in the order of the stand-in file.
     */
    public List<BluetoothGattService> getNativeServices_List() {
        Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
        for (String key : characteristicKeys()) {
            String[] parts = key.split("\\.");
            UUID serviceUuid = UUID.fromString(parts[1]);
            if (!services.containsKey(serviceUuid)) {
                services.put(serviceUuid, new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY));
            }
            services.get(serviceUuid).addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(parts[2]),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return new ArrayList<>(services.values());
    }

    public List<BluetoothGattCharacteristic> getNativeCharacteristics_List() {
        List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
        for (BluetoothGattService service : getNativeServices_List()) {
            characteristics.addAll(service.getCharacteristics());
        }
        return characteristics;
    }

    public void read(UUID serviceUuid, UUID charUuid, ReadWriteListener listener) {
        operate(serviceUuid, charUuid, null, false, listener);
    }

    /**
     * Reads the characteristic from whichever service holds it.
     */
    public void read(UUID charUuid, ReadWriteListener listener) {
        operate(null, charUuid, null, false, listener);
    }

    /**
     * The lock stores the bytes; the success event carries them, and the characteristic's
     * subscriber then gets them as a notification.
     */
    public void write(UUID serviceUuid, UUID charUuid, byte[] data, ReadWriteListener listener) {
        operate(serviceUuid, charUuid, data, false, listener);
    }

    /**
     * The listener gets the result (with no data) and then every notification.
     */
    public void enableNotify(UUID serviceUuid, UUID charUuid, ReadWriteListener listener) {
        operate(serviceUuid, charUuid, null, true, listener);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BleDevice && ((BleDevice) other).macAddress.equals(macAddress);
    }

    @Override
    public int hashCode() {
        return macAddress.hashCode();
    }

    /**
     * Drops the link at once; disconnect and the manager turning off use it.
     */
    void drop() {
        if (is(CONNECTING_OVERALL) || is(CONNECTED)) {
            manager.handler.removeCallbacksAndMessages(connecting);
            change(DISCONNECTED, CONNECTING_OVERALL, CONNECTED, DISCOVERING_SERVICES, SERVICES_DISCOVERED, INITIALIZING, INITIALIZED, RETRYING_BLE_CONNECTION);
        }
    }

    private boolean reachable() {
        return lockId != null && manager.is(BleManagerState.ON);
    }

    /**
     * A lock in reach goes through to INITIALIZED at once; otherwise the attempt fails after the
     * timeout and the fail listener decides whether to try again.
     */
    private void attempt() {
        if (reachable()) {
            change(CONNECTED, RETRYING_BLE_CONNECTION);
            change(DISCOVERING_SERVICES);
            change(SERVICES_DISCOVERED, DISCOVERING_SERVICES);
            change(INITIALIZING);
            change(INITIALIZED, INITIALIZING, CONNECTING_OVERALL);
        } else {
            manager.post(connecting, TIMEOUT, () -> {
                if (fail(ConnectionFailListener.Status.TIMED_OUT).retry) {
                    change(RETRYING_BLE_CONNECTION);
                    attempt();
                } else {
                    change(DISCONNECTED, CONNECTING_OVERALL, RETRYING_BLE_CONNECTION);
                }
            });
        }
    }

    /**
     * Tells the fail listener, with the count of the failures so far, this one included (1 at the
     * first).
     */
    private BleNode.ConnectionFailListener.Please fail(ConnectionFailListener.Status status) {
        ConnectionFailListener listener = connectionFailListener != null ? connectionFailListener : manager.connectionFailListener;
        ConnectionFailListener.ConnectionFailEvent event = new ConnectionFailListener.ConnectionFailEvent(this, status, ++failures);
        return listener != null ? listener.onEvent(event) : BleNode.ConnectionFailListener.Please.doNotRetry();
    }

    /**
     * A lock in reach bonds at once; otherwise the attempt fails after the timeout and the bond
     * retry filter decides whether to try again.
     */
    private void bondAttempt(final BondListener target, final int attempt) {
        if (reachable()) {
            change(BONDED, BONDING);
            bonded(target, BondListener.Status.SUCCESS);
            return;
        }
        manager.post(null, TIMEOUT, () -> {
            BondRetryFilter filter = manager.config.bondRetryFilter;
            if (filter != null && filter.onEvent(new BondRetryFilter.RetryEvent(this, attempt)).retry) {
                bondAttempt(target, attempt + 1);
            } else {
                change(UNBONDED, BONDING);
                bonded(target, BondListener.Status.FAILED_EVENTUALLY);
            }
        });
    }

    private void bonded(BondListener target, BondListener.Status status) {
        if (target != null) {
            target.onEvent(new BondListener.BondEvent(this, status));
        }
    }

    private void bondIf(BleDeviceConfig.BondFilter.Please please) {
        if (please.bond) {
            bond(please.listener);
        }
    }

    /**
     * Enters one state and leaves the given ones, then tells the device's and the manager's
     * state listeners and asks the bond filter.
     */
    private void change(BleDeviceState enter, BleDeviceState... exit) {
        Set<BleDeviceState> entered = EnumSet.noneOf(BleDeviceState.class);
        Set<BleDeviceState> exited = EnumSet.noneOf(BleDeviceState.class);
        for (BleDeviceState state : exit) {
            if (states.remove(state)) {
                exited.add(state);
            }
        }
        if (states.add(enter)) {
            entered.add(enter);
        }
        if (entered.isEmpty() && exited.isEmpty()) {
            return;
        }
        StateListener.StateEvent event = new StateListener.StateEvent(this, entered, exited);
        if (stateListener != null) {
            stateListener.onEvent(event);
        }
        if (manager.deviceStateListener != null) {
            manager.deviceStateListener.onEvent(event);
        }
        if (manager.config.bondFilter != null) {
            bondIf(manager.config.bondFilter.onEvent(new BleDeviceConfig.BondFilter.StateChangeEvent(entered)));
        }
    }

    /**
     * One read, write or subscription, queued on the main looper. It fails with NOT_CONNECTED
     * when the device was not connected at the call, is cancelled when the link dropped before
     * it ran, and fails with NO_MATCHING_TARGET when the lock lacks the characteristic.
     */
    private void operate(final UUID serviceUuid, final UUID charUuid, final byte[] data, final boolean subscribe, final ReadWriteListener listener) {
        final boolean connected = is(CONNECTED);
        manager.post(manager.queue, 0, () -> {
            if (manager.config.bondFilter != null) {
                bondIf(manager.config.bondFilter.onEvent(new BleDeviceConfig.BondFilter.CharacteristicEvent(charUuid)));
            }
            String key = key(serviceUuid, charUuid);
            ReadWriteListener.Status status = !connected ? ReadWriteListener.Status.NOT_CONNECTED
                    : !is(CONNECTED) ? ReadWriteListener.Status.CANCELLED_FROM_DISCONNECT
                    : key == null ? ReadWriteListener.Status.NO_MATCHING_TARGET : ReadWriteListener.Status.SUCCESS;
            byte[] value = new byte[0];
            if (status == ReadWriteListener.Status.SUCCESS) {
                if (data != null) {
                    manager.locks.put(key, text(data));
                }
                if (subscribe) {
                    subscribers.put(charUuid, listener);
                } else {
                    value = bytes(manager.locks.get(key));
                }
            }
            listener.onEvent(new ReadWriteListener.ReadWriteEvent(this, status, value));
            ReadWriteListener subscriber = subscribers.get(charUuid);
            if (data != null && status == ReadWriteListener.Status.SUCCESS && subscriber != null) {
                subscriber.onEvent(new ReadWriteListener.ReadWriteEvent(this, status, value));
            }
        });
    }

    /**
     * Keys "<lock>.<service>.<characteristic>" of this lock in the stand-in file.
     */
    private List<String> characteristicKeys() {
        List<String> keys = new ArrayList<>();
        for (String key : manager.locks.keySet()) {
            if (lockId != null && key.startsWith(lockId + ".") && key.split("\\.").length == 3) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Key of the characteristic (in the given service, or in any when it is null), or null.
     */
    private String key(UUID serviceUuid, UUID charUuid) {
        for (String key : characteristicKeys()) {
            String[] parts = key.split("\\.");
            if (UUID.fromString(parts[2]).equals(charUuid) && (serviceUuid == null || UUID.fromString(parts[1]).equals(serviceUuid))) {
                return key;
            }
        }
        return null;
    }

    /**
     * "99,99,99" to bytes; the stand-in file writes each byte in decimal (0 to 255).
     */
    private static byte[] bytes(String text) {
        if (text.trim().isEmpty()) {
            return new byte[0];
        }
        String[] parts = text.split(",");
        byte[] data = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            data[i] = (byte) Integer.parseInt(parts[i].trim());
        }
        return data;
    }

    private static String text(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            text.append(i > 0 ? "," : "").append(data[i] & 0xFF);
        }
        return text.toString();
    }

    public interface ReadWriteListener {

        void onEvent(ReadWriteEvent e);

        class ReadWriteEvent {
            private final BleDevice device;
            private final Status status;
            private final byte[] data;

            ReadWriteEvent(BleDevice device, Status status, byte[] data) {
                this.device = device;
                this.status = status;
                this.data = data;
            }

            public boolean wasSuccess() {
                return status == Status.SUCCESS;
            }

            public boolean wasCancelled() {
                return status == Status.CANCELLED_FROM_DISCONNECT;
            }

            public Status status() {
                return status;
            }

            /**
             * The value read, written or notified; empty, never null, otherwise.
             */
            public byte[] data() {
                return data;
            }

            public byte data_byte() {
                return data.length > 0 ? data[0] : 0;
            }

            /**
             * The bytes as an unsigned number, the first byte lowest when reversed.
             */
            public int data_int(boolean reverse) {
                int value = 0;
                for (int i = 0; i < data.length; i++) {
                    value = (value << 8) | (data[reverse ? data.length - 1 - i : i] & 0xFF);
                }
                return value;
            }

            public BleDevice device() {
                return device;
            }
        }

        /**
         * The stand-in gives SUCCESS, NOT_CONNECTED, CANCELLED_FROM_DISCONNECT and
         * NO_MATCHING_TARGET.
         */
        enum Status {
            SUCCESS,
            NOT_CONNECTED,
            CANCELLED_FROM_DISCONNECT,
            NO_MATCHING_TARGET,
            TIMED_OUT,
            FAILED_TO_SEND_OUT,
            GATT_RANDOM_EXCEPTION,
            REMOTE_GATT_FAILURE
        }
    }

    public interface StateListener extends DeviceStateListener {

        class StateEvent {
            private final BleDevice device;
            private final Set<BleDeviceState> entered;
            private final Set<BleDeviceState> exited;

            StateEvent(BleDevice device, Set<BleDeviceState> entered, Set<BleDeviceState> exited) {
                this.device = device;
                this.entered = entered;
                this.exited = exited;
            }

            public boolean didEnter(BleDeviceState state) {
                return entered.contains(state);
            }

            public boolean didExit(BleDeviceState state) {
                return exited.contains(state);
            }

            public BleDevice device() {
                return device;
            }
        }
    }

    public interface ConnectionFailListener extends BleNode.ConnectionFailListener {

        Please onEvent(ConnectionFailEvent e);

        class ConnectionFailEvent {
            private final BleDevice device;
            private final Status status;
            private final int failureCountSoFar;

            ConnectionFailEvent(BleDevice device, Status status, int failureCountSoFar) {
                this.device = device;
                this.status = status;
                this.failureCountSoFar = failureCountSoFar;
            }

            public Status status() {
                return status;
            }

            /**
             * Failures of this connect so far, this one included: 1 at the first.
             */
            public int failureCountSoFar() {
                return failureCountSoFar;
            }

            /**
             * The stand-in has no native bond fail reason.
             */
            public int bondFailReason() {
                return 0;
            }

            public BleDevice device() {
                return device;
            }
        }

        /**
         * The stand-in gives TIMED_OUT (the device does not answer) and
         * ALREADY_CONNECTING_OR_CONNECTED.
         */
        enum Status {
            TIMED_OUT,
            ALREADY_CONNECTING_OR_CONNECTED,
            BONDING_FAILED,
            EXPLICIT_DISCONNECT
        }
    }

    public interface BondListener {

        void onEvent(BondEvent e);

        class BondEvent {
            private final BleDevice device;
            private final Status status;

            BondEvent(BleDevice device, Status status) {
                this.device = device;
                this.status = status;
            }

            public Status status() {
                return status;
            }

            public BleDevice device() {
                return device;
            }

            /**
             * The stand-in has no native fail reason.
             */
            public int failReason() {
                return 0;
            }
        }

        /**
         * The stand-in gives SUCCESS, FAILED_EVENTUALLY and ALREADY_BONDING_OR_BONDED.
         */
        enum Status {
            SUCCESS,
            FAILED_IMMEDIATELY,
            FAILED_EVENTUALLY,
            TIMED_OUT,
            ALREADY_BONDING_OR_BONDED,
            CANCELLED_FROM_UNBOND
        }
    }
}
