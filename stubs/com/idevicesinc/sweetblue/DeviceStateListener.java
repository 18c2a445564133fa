/*
 * Stand-in for the SweetBlue library (not its code): hears a BleDevice's state changes.
 */
package com.idevicesinc.sweetblue;

public interface DeviceStateListener {
    void onEvent(BleDevice.StateListener.StateEvent e);
}
