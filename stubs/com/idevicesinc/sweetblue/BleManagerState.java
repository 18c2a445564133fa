/*
 * Stand-in for the SweetBlue library (not its code): the states of the BleManager.
 */
package com.idevicesinc.sweetblue;

public enum BleManagerState {
    OFF,
    TURNING_ON,
    ON,
    TURNING_OFF,
    STARTING_SCAN,
    SCANNING
}
