/*
 * Checks that push data given to the splash screen as intent extras is passed on to HomeActivity,
 * which then shows the message in its ad dialog. The splash starts Home only after a while, so the
 * test polls for the started activity. It then builds Home from that same intent.
 */
package de.talrolor.haveltec.ilockit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.services.MessagingServiceTest;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** A push tapped while the app is in the background starts the launcher with the data keys as extras. */
    @Test
    public void pushExtrasGivenToTheSplashReachHomeWhichShowsTheMessage() throws Exception {
        SetUpLock.connect();
        // the weekly firmware check ran today: its Volley queue needs org.apache.http classes, which the JVM host lacks
        SharedPreferencesManager.getInstance().saveLastUpdateCheck(System.currentTimeMillis());
        // dialogMessage is the push data key the splash must carry over to Home.
        Intent launch = new Intent().putExtra("dialogMessage", "Firmware 25 is out");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent home = shadowOf(splash).getNextStartedActivity();
        // Polls for up to 50 rounds. Each round advances the main looper by 100 ms and sleeps 50
        // ms of real time so background work can post back. The loop stops as soon as a started
        // activity is seen.
        for (int i = 0; home == null && i < 50; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            home = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // This flag tells Home to open the ad dialog.
        assertTrue(home.getBooleanExtra("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", false));

        // MessagingServiceTest.shownAdDialog returns the dialog shown by the Home built from the
        // splash's intent.
        DialogFragment dialog = MessagingServiceTest.shownAdDialog(Robolectric.buildActivity(HomeActivity.class, home).setup().get());
        TextView message = dialog.getDialog().findViewById(R.id.dialog_fragment_firebase_advertisment_error_tv);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Firmware 25 is out", message.getText().toString());
    }
}
