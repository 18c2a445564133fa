/*
 * Callbacks for a background task being started, finished or canceled.
 */
package de.talrolor.haveltec.ilockit.interfaces;

public interface AsyncTaskCallback {
    void asnycTaskStarted();

    void asyncTaskFinished();

    void asnycTaskCanceled();
}
