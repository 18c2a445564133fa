/*
 * Stand-in for the SweetBlue library (not its code): hears the BleManager's state changes.
 */
package com.idevicesinc.sweetblue;

public interface ManagerStateListener {
    void onEvent(BleManager.StateListener.StateEvent e);
}
