/*
 * Turns each Firebase Cloud Messaging message into a system notification that opens HomeActivity.
 * onMessageReceived takes the title and body from the notification payload and four optional
 * values from the data map. showFirebaseNotification packs them as extras with a flag asking
 * HomeActivity to open its dialog. It wraps that intent together with its parent stack in a
 * PendingIntent and posts a single notification. On Android O and later it first creates a
 * high-importance channel.
 */
package de.talrolor.haveltec.ilockit.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;

public class MessagingService extends FirebaseMessagingService {

    private final static String LOG_TAG = MessagingService.class.getCanonicalName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(LOG_TAG, "onMessageReceived: " + remoteMessage.getData());
        // A data-only message has no notification payload, so there is nothing to show; data
        // keys missing from the map arrive as null and are passed on as null extras.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        showFirebaseNotification(
                getApplicationContext(),
                remoteMessage.getNotification().getTitle(),
                remoteMessage.getNotification().getBody(),
                remoteMessage.getData().get("imageUrl"),
                remoteMessage.getData().get("buttonUrl"),
                remoteMessage.getData().get("buttonText"),
                remoteMessage.getData().get("dialogMessage"));
    }

    private void showFirebaseNotification(Context context, String title, String body, String imageUrl, String buttonUrl, String buttonText, String dialogMessage) {

        // NEW_TASK together with CLEAR_TASK removes any existing task, so HomeActivity starts
        // fresh and reads these extras.
        Intent resultIntent = new Intent(context, HomeActivity.class);
        resultIntent.putExtra("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", true);
        resultIntent.putExtra("imageUrl", imageUrl);
        resultIntent.putExtra("buttonText", buttonText);
        resultIntent.putExtra("buttonUrl", buttonUrl);
        resultIntent.putExtra("dialogMessage", dialogMessage);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The builder adds HomeActivity's declared parent activities, so Back from the opened
        // screen follows that hierarchy.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // With a fixed request code and FLAG_UPDATE_CURRENT, a later message replaces the extras
        // of the existing PendingIntent, so tapping always delivers the newest message's values.
        int requestId = 131;
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        requestId,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        // A fixed notification ID makes each new message replace the one already shown.
        int notificationId = 155;

        NotificationCompat.Builder builder;
        // On O and later a notification needs an existing channel, so the channel is created
        // before notify is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channel_id_01 = "NOTIFY_CHANNEL_01_ID";

            builder = new NotificationCompat.Builder(context, channel_id_01)
                    .setSmallIcon(R.drawable.ic_warning_black_24dp)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setChannelId(channel_id_01);
            builder.setContentIntent(resultPendingIntent);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String channelName_01 = "NOTIFY_CHANNEL_01";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(channel_id_01, channelName_01, importance);
            mChannel.setDescription(context.getString(R.string.notification_channel_description));
            mChannel.enableLights(true);
            mChannel.setLightColor(R.color.alarmRed);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            // Each call has its own catch: a NullPointerException in one is printed and the other
            // call is still attempted.
            try {
                notificationManager.createNotificationChannel(mChannel);
            } catch (NullPointerException nullPointerException) {
                nullPointerException.printStackTrace();
            }

            try {
                notificationManager.notify(notificationId, builder.build());
            } catch (NullPointerException nullPointerException) {
                nullPointerException.printStackTrace();
            }

        } else {
            // Before O the channel ID is not used, and NotificationManagerCompat posts the
            // notification without creating a channel.
            builder = new NotificationCompat.Builder(context, "NOTIFY_CHANNEL_01_ID")
                    .setSmallIcon(R.drawable.ic_warning_black_24dp)
                    .setContentTitle(title)
                    .setContentText(body);
            builder.setContentIntent(resultPendingIntent);
            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(context);
            notificationManager.notify(notificationId, builder.build());
        }
    }

    private void filterMessage(String message, String imageUrl) {

        String[] messageArr = message.split("#");
        Log.d(LOG_TAG, "filterMessage: " + messageArr[1]);
        for (String part : messageArr) {
            Log.d(LOG_TAG, "filterMessage: \n" + part);
        }

    }

}
