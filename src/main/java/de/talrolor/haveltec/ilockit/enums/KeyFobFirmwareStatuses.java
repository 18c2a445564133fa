/*
 * Two values for a key fob firmware status: no fob connected, or an error.
 */
package de.talrolor.haveltec.ilockit.enums;

public enum KeyFobFirmwareStatuses {
    NO_KEY_FOB_CONNECTED,
    SOME_ERROR
}
