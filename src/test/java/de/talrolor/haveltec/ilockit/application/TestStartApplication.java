package de.talrolor.haveltec.ilockit.application;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * Robolectric picks this class up by its name in place of StartApplication, for every test and the launcher.
 * Each test is a fresh start of the app's process: the singletons that a process would start without are
 * dropped. On Android, the manifest's content providers (FirebaseInitProvider, which initialises Firebase, and
 * Picasso's) start before Application.onCreate; Robolectric starts one only when it is first asked for, so this
 * starts them first. Then the real StartApplication runs.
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
        startProviders();
        super.onCreate();
    }

    /** Starts the manifest's content providers (Firebase's and Picasso's), as Android does before onCreate. */
    private void startProviders() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                        .create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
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
