/*
 * Checks that the app, at start, asks the messaging library for three topics named by the phone's
 * language, and that the library logs its failure because Google Play services are missing under
 * Robolectric. The topics are read back from the library's own preferences.
 */
package de.talrolor.haveltec.ilockit.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartApplicationTest {

    @Test
    public void startSubscribesTheTopicsAndTheirFailureIsLogged() throws Exception {
        assertEquals(",S!en_android,S!en_marketing,S!en_battery_optimizing_on", subscriptions());
        // without Google Play services the library cannot subscribe, and logs so
        for (int i = 0; i < 50 && !failureLogged(); i++) {
            // Up to 50 rounds of one second of main-looper time plus 100 ms of real sleep give the
            // library's background work time to log.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(100);
        }
        assertTrue(failureLogged());
    }

    @Test
    @Config(qualifiers = "de")
    public void aGermanPhoneGetsTheGermanTopics() {
        // The de qualifier switches the locale, so each topic's prefix changes from en to de.
        assertEquals(",S!de_android,S!de_marketing,S!de_battery_optimizing_on", subscriptions());
    }

    /** The subscriptions the app asked for at start, as the messaging library queues them until it can send them. */
    private static String subscriptions() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", 0)
                .getString("topic_operation_queue", "");
    }

    private static boolean failureLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseInstanceId")) {
            if (item.msg.contains("Google Play services missing")) {
                return true;
            }
        }
        return false;
    }
}
