/*
 * Feeds push messages straight to MessagingService.onMessageReceived and follows them to the
 * screen. A message with notification keys posts a notification whose tap intent opens
 * HomeActivity. HomeActivity then shows FirebaseAdDialogFragment under the tag
 * FIREBASE_AD_DIALOG_FRAGMENT, with the message's data keys as arguments. The ad button opens the
 * message's button address in a viewer, or only dismisses the dialog when there is none. A
 * data-only message posts nothing.
 */
package de.talrolor.haveltec.ilockit.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Button;

import com.google.firebase.messaging.RemoteMessage;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.FirebaseAdDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    @Test
    public void aPushMessageIsNotifiedAndItsTapShowsTheAdDialogOnHome() {
        // the message as the library hands it over: notification keys (gcm.notification.e marks one) and plain data keys
        Bundle message = new Bundle();
        message.putString("gcm.notification.e", "1");
        message.putString("gcm.notification.title", "New key fob");
        message.putString("gcm.notification.body", "Now in the shop");
        message.putString("imageUrl", "https://help.example/keyfob.png");
        message.putString("buttonUrl", "https://help.example/shop/");
        message.putString("buttonText", "To the shop");
        message.putString("dialogMessage", "Have a look");
        // The service is only created, not started; the message is handed straight to
        // onMessageReceived.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects the notification under id 155; getNotification returns null when
        // nothing was posted with that id.
        Notification notification = shadowOf(manager).getNotification(155);
        assertEquals("New key fob", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Now in the shop", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
        // A pending intent can hold several intents; the last one is the one that opens, and here
        // it must target HomeActivity.
        Intent intent = tap[tap.length - 1];
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());

        // Starting Home with the tap intent carries the message's data into the dialog, as a
        // user's tap would.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        DialogFragment dialog = shownAdDialog(home);
        Button button = dialog.getDialog().findViewById(R.id.dialog_fragment_firebase_advertisment_btn);
        // The image address is only checked as an argument; no image loading is checked here.
        assertEquals("https://help.example/keyfob.png", dialog.getArguments().getString("imageUrl"));
        assertEquals("To the shop", button.getText().toString());
        button.performClick();
        // Taken from the activity shadow, because the button starts the viewer from Home.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://help.example/shop/"), opened.getData());
    }

    @Test
    public void theAdButtonOfAMessageWithoutAnAddressOnlyClosesTheDialog() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", true).putExtra("dialogMessage", "Soon in the shop");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        DialogFragment dialog = shownAdDialog(home);

        dialog.getDialog().findViewById(R.id.dialog_fragment_firebase_advertisment_btn).performClick();
        // Lets the dismissal's fragment transaction commit before the tag lookup.
        ShadowLooper.idleMainLooper();
        // No activity was started and the fragment is gone, so the button only closed the dialog.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("FIREBASE_AD_DIALOG_FRAGMENT"));
    }

    @Test
    public void aDataOnlyMessageShowsNothing() {
        Bundle message = new Bundle();
        message.putString("buttonUrl", "https://help.example/shop/");
        // With no gcm.notification keys, the message carries data only.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(155));
    }

    /** The FirebaseAdDialogFragment that Home shows, once Home has settled. */
    public static DialogFragment shownAdDialog(HomeActivity home) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("FIREBASE_AD_DIALOG_FRAGMENT");
        // instanceof is also false for null, so a missing dialog fails here with an assertion
        // rather than with a NullPointerException on the next line.
        assertTrue(dialog instanceof FirebaseAdDialogFragment);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }
}
