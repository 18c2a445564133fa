package de.talrolor.haveltec.ilockit.application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.lang.reflect.Field;

/**
 * Robolectric picks this class up by its name in place of StartApplication, for every test and the launcher.
 * Each test is a fresh start of the app's process: the singletons that a process would start without are
 * dropped. On Android, the manifest's FirebaseInitProvider initialises Firebase before Application.onCreate
 * runs; Robolectric starts manifest providers only afterwards, so this does the provider's step first. Then
 * the real StartApplication runs.
 */
public class TestStartApplication extends StartApplication {

    @Override
    public void onCreate() {
        clearStatic(MyBleManager.class, "instance");
        clearStatic(LockDatabase.class, "instance");
        clearStatic(SharedPreferencesManager.class, "instance");
        clearStatic(StartApplication.class, "bleDevice");
        clearStatic(HomeActivity.class, "activityVisible");
        // the messaging library's instance and its instance-id store (which queues topic subscriptions)
        clearStatic(FirebaseMessaging.class, "zzb");
        clearStatic(FirebaseInstanceId.class, "zzb");
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }

    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
