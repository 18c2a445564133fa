package de.talrolor.haveltec.ilockit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.GetAlarmsById;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.GetLockstatesById;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper: what the phone shows and keeps while the stand-in lock plays, for the tests of the lock's
 * notifications, the widgets and the background jobs.
 */
public final class Phone {

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The notification the app posted under this id, or null. */
    public static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The next service the app started, skipping others; null when none of that class was started. */
    public static Intent startedService(Class<?> service) {
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null; intent = shadowOf(app()).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (database tasks run on a background thread), 10 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met within 10 s");
        }
    }

    /** The alarm rows stored for the set-up lock, read through the app's own task. */
    public static List<Lock.Alarm> alarms() {
        try {
            return new GetAlarmsById().execute(SetUpLock.MAC).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lock-state rows stored for the set-up lock, read through the app's own task. */
    public static List<Lock.Lockstate> lockstates() {
        try {
            return new GetLockstatesById().execute(SetUpLock.MAC).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
