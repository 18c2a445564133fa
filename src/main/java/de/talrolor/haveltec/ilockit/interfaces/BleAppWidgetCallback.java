/*
 * Callbacks that update an app widget's button and text from a lock state string.
 */
package de.talrolor.haveltec.ilockit.interfaces;

public interface BleAppWidgetCallback {
    void updateButton(String lockState);

    void updateText(String lockState);
}
