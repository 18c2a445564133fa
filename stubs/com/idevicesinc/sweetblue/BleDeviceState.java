/*
 * Stand-in for the SweetBlue library (not its code): the states of a BleDevice. A device holds
 * several at once, e.g. CONNECTED, INITIALIZED and BONDED.
 */
package com.idevicesinc.sweetblue;

public enum BleDeviceState {
    NULL,
    DISCONNECTED,
    CONNECTING_OVERALL,
    CONNECTED,
    DISCOVERING_SERVICES,
    SERVICES_DISCOVERED,
    INITIALIZING,
    INITIALIZED,
    BONDING,
    BONDED,
    UNBONDED,
    RECONNECTING_SHORT_TERM,
    RECONNECTING_LONG_TERM,
    RETRYING_BLE_CONNECTION
}
