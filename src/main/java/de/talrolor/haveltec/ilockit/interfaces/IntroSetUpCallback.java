/*
 * Callbacks during setup: a color code string, status messages and the final success flag.
 */
package de.talrolor.haveltec.ilockit.interfaces;

public interface IntroSetUpCallback {
    void colorCode(String colorCode);

    void stateUpdate(String msg);

    void setUpSuccess(boolean isSuccess);
}
