package de.talrolor.haveltec.ilockit.interfaces;

public interface ProgressCallback {

    void showProgress(String description);

    void dismissProgress(boolean isSuccess);
}
