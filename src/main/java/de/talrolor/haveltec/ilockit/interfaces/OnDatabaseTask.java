package de.talrolor.haveltec.ilockit.interfaces;

public interface OnDatabaseTask {
    void onTaskStarted();

    void onTaskCompleted(boolean successful);

    void onTaskCanceled();
}
