package de.talrolor.haveltec.ilockit.application;

import com.google.firebase.FirebaseApp;

/**
 * Robolectric picks this class up by its name in place of StartApplication. On Android, the manifest's
 * FirebaseInitProvider initialises Firebase before Application.onCreate runs; Robolectric starts manifest
 * providers only afterwards, so this does the provider's step first and then runs the real StartApplication.
 */
public class TestStartApplication extends StartApplication {

    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
