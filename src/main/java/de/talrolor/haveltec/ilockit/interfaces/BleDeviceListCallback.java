/*
 * Callback telling a device list to refresh its contents.
 */
package de.talrolor.haveltec.ilockit.interfaces;

public interface BleDeviceListCallback {
    void refreshList();
}
