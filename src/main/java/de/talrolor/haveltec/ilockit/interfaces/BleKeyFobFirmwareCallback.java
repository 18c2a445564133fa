/*
 * Reports a key fob firmware result as a version, slot and new-slot flag, or reports an error
 * status.
 */
package de.talrolor.haveltec.ilockit.interfaces;

import de.talrolor.haveltec.ilockit.enums.KeyFobFirmwareStatuses;

public interface BleKeyFobFirmwareCallback {

    void onSuccess(int version, byte slot, boolean newFirmwareSlot);

    void onError(KeyFobFirmwareStatuses status);
}
