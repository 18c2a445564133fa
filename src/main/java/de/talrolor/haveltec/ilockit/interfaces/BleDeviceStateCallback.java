/*
 * Callbacks for a device connecting or disconnecting, a battery level byte, and updates to a state
 * button.
 */
package de.talrolor.haveltec.ilockit.interfaces;

public interface BleDeviceStateCallback {
    void onDisconnected();

    void onConnected();

    void batteryState(byte level);

    void updateStateButton(boolean enabled, String buttonText, int alertState);
}
