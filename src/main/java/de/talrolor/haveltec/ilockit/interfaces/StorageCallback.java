package de.talrolor.haveltec.ilockit.interfaces;

@SuppressWarnings("EmptyMethod")
public interface StorageCallback {
    void clearCallback();
}
