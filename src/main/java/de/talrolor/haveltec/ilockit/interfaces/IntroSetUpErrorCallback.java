/*
 * Callbacks for the distinct setup failures: color code, search, database insert, bonding and an
 * old app version.
 */
package de.talrolor.haveltec.ilockit.interfaces;

public interface IntroSetUpErrorCallback {
    void colorCodeError();

    void searchError();

    void sqlAddError();

    void bondingError();

    void oldAppVersion();
}
