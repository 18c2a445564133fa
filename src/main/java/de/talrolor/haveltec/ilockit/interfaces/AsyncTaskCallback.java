/*
 * Callbacks for a background task being started, finished or canceled.
 */
package de.talrolor.haveltec.ilockit.interfaces;

public interface AsyncTaskCallback {
    void asyncTaskStarted();

    void asyncTaskFinished();

    void asyncTaskCanceled();
}
