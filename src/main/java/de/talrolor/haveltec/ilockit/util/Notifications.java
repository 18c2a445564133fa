/*
 * Posts the app's warning notifications: connection lost while the lock is open, an error with a
 * help action, a watch alarm with a stop action, a pre-alarm pointing to the history, and a debug
 * message. Each method does nothing when given a null context. On API 26 and above, every method
 * except the debug one builds on the shared channel NOTIFY_CHANNEL_01_ID, (re)creates that channel
 * with high importance, lights and a fixed vibration pattern, and then posts. Below API 26 they
 * use the channel-less builder with system default sound, vibration and lights. Fixed ids decide
 * replacement: posting again with the same id updates the notification already shown instead of
 * adding a new one.
 */
package de.talrolor.haveltec.ilockit.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.HelpActivity;
import de.talrolor.haveltec.ilockit.activities.HistoryActivity;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.receiver.NotificationReceiver;

public class Notifications {

    /**
     * Shows a text-only warning with no title and no tap action under id 114, so repeated calls
     * replace a single notification.
     */
    public static void showConnectionLostWhileLockIsOpen(Context context){
        if(context != null){
            int notify_id = 114;
            String channelID = "NOTIFY_CHANNEL_01_ID";
            String channelName = "NOTIFY_CHANNEL_01";
            // Channels exist only from API 26, so the NotificationChannel constructor and
            // setChannelId must stay inside this branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context, channelID)
                                .setSmallIcon(R.drawable.ic_warning_black_24dp)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_connection_lost_while_lock_is_open_text)))
                                .setContentText(context.getString(R.string.notification_connection_lost_while_lock_is_open_text))
                                .setChannelId(channelID);


                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Creating a channel whose ID already exists is allowed, but it keeps the
                // importance, lights and vibration chosen when the channel was first created; only
                // the name and description are updated. Changing these settings here therefore has
                // no effect on devices where the channel already exists.
                NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(context.getString(R.string.notification_channel_description));
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(R.color.alarmRed);

                notificationChannel.enableVibration(true);

                // Durations in milliseconds alternate between off and on, as the vibration API
                // reads them: wait 100, vibrate 200, wait 300, vibrate 400, and so on.
                long[] vibratePattern = new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400};
                notificationChannel.setVibrationPattern(vibratePattern);

                // getSystemService can return null. In that case both this call and notify below
                // throw NullPointerException, which is printed and swallowed, so the method
                // returns without showing anything.
                try {
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }catch (NullPointerException e){
                    e.printStackTrace();
                }

                try {
                    mNotificationManager.notify(notify_id, mBuilder.build());
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            } else {

                // Below API 26 there is no channel, so the single-argument builder is used. notify
                // is not wrapped here, so a null manager would throw to the caller.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_warning_black_24dp)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_connection_lost_while_lock_is_open_text)))
                                .setContentText(context.getString(R.string.notification_connection_lost_while_lock_is_open_text))
                                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                // The defaults flags ask the system to add its own sound, vibration and lights,
                // since the channel settings above do not apply on these versions.
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(notify_id, mBuilder.build());
            }
        }
    }


    /**
     * Shows an error with the given title and text. Tapping it opens HomeActivity, and a "more
     * info" action opens HelpActivity, which receives link as LINK_ID when link is not null.
     */
    public static void showErrorControllNotification(String title, String text, String link, Context context){
        if(context != null){
            // Id 111 is shared with showPreAlarmNotification, so whichever of the two is shown
            // later replaces the other.
            int notificationId = 111;
            Intent intent = new Intent(context, HomeActivity.class);
            Intent helpIntent = new Intent(context, HelpActivity.class);
            if(link != null){
                helpIntent.putExtra("LINK_ID", link);
            }
            // The tap intent goes through a task stack, so HomeActivity opens on top of the parent
            // activities declared for it. The request code equals the notification id.
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addParentStack(HomeActivity.class);
            taskStackBuilder.addNextIntent(intent);
            PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
            // Request code 112 keeps this PendingIntent distinct from the task-stack one.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing match, so a later call with a
            // null link also drops a LINK_ID set earlier.
            PendingIntent helpPendingIntent = PendingIntent.getActivity(context, 112, helpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelID = "NOTIFY_CHANNEL_01_ID";
                String channelName = "NOTIFY_CHANNEL_01";

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context, channelID)
                                .setSmallIcon(R.drawable.ic_warning_black_24dp)
                                .setContentTitle(title)
                                .setContentText(text)
                                .setChannelId(channelID)
                                .addAction(R.drawable.ic_help_24dp, context.getString(R.string.more_infos), helpPendingIntent);
                // The content intent makes a tap on the notification body open the HomeActivity
                // stack, separately from the help action button.
                mBuilder.setContentIntent(pendingIntent);


                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel = new NotificationChannel(channelID,channelName,NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(context.getString(R.string.notification_channel_description));
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(R.color.alarmRed);

                notificationChannel.enableVibration(true);

                long[] vibratePattern = new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400};
                notificationChannel.setVibrationPattern(vibratePattern);

                try {
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }catch (NullPointerException e){
                    e.printStackTrace();
                }

                try {
                    mNotificationManager.notify(notificationId, mBuilder.build());
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            } else {

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_warning_black_24dp)
                                .setContentTitle(title)
                                .setContentText(text)
                                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                                .addAction(R.drawable.ic_help_24dp, context.getString(R.string.more_infos), helpPendingIntent);

                // On pre-26 devices the system default sound, vibration and lights are added here,
                // and the same tap intent is attached as on newer versions.
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                mBuilder.setContentIntent(pendingIntent);

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(notificationId, mBuilder.build());
            }
        }
    }

    /**
     * Posts a fixed debug message under id 1101 with no version check and no channel creation. On
     * API 26+ it therefore appears only if NOTIFY_CHANNEL_01_ID was already created by one of the
     * other methods. NotificationManagerCompat is used, so there is no manager cast that could be
     * null.
     */
    public static void showDebugNotificationRefreshGatt(Context context){
        if (context != null) {
            int notificationId = 1101;
            String channelID = "NOTIFY_CHANNEL_01_ID";
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelID)
                    .setSmallIcon(R.drawable.ic_warning_black_24dp)
                    .setContentTitle("DEBUG BODING ERROR")
                    .setContentText("Error NO MATCHIN TARGET ist aufgetreten refreshGatt wird ausgeführt");
            NotificationManagerCompat.from(context).notify(notificationId, notification.build());
        }
    }

    /**
     * Shows the watch alarm under id 110 with an action that broadcasts to NotificationReceiver
     * with STOP_ALARM set to "ALARM". No content intent is set, so only the action button sends
     * that broadcast.
     */
    public static void showWatchAlarmNotification(Context context){
        if (context != null) {
            int notificationId = 110;
            Intent intent = new Intent(context, NotificationReceiver.class);
            intent.putExtra("STOP_ALARM", "ALARM");
            // Request code 113 (110 + 3) keeps this broadcast PendingIntent apart from those
            // created by the other methods, which use 111, 112 and 131.
            PendingIntent notificationAlarmPendIntent = PendingIntent.getBroadcast(context, notificationId + 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelID = "NOTIFY_CHANNEL_01_ID";

                String channelName = "NOTIFY_CHANNEL_01";


                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context, channelID)
                                .setSmallIcon(R.drawable.ic_warning_black_24dp)
                                .setContentTitle(context.getString(R.string.watch_notification_alarm_title))
                                .setContentText(context.getString(R.string.watch_notification_alarm_text))
                                .setChannelId(channelID)
                                .addAction(R.drawable.ic_cancel, context.getString(R.string.deactivate_alert), notificationAlarmPendIntent);
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(context.getString(R.string.notification_channel_description));
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(R.color.alarmRed);

                notificationChannel.enableVibration(true);

                long[] vibratePattern = new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400};
                notificationChannel.setVibrationPattern(vibratePattern);

                try {
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }catch (NullPointerException e){
                    e.printStackTrace();
                }

                try {
                    mNotificationManager.notify(notificationId, mBuilder.build());
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            } else {

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_warning_black_24dp)
                                .setContentTitle(context.getString(R.string.watch_notification_alarm_title))
                                .setContentText(context.getString(R.string.watch_notification_alarm_text))
                                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                                .addAction(R.drawable.ic_cancel, context.getString(R.string.deactivate_alert), notificationAlarmPendIntent);

                // Pre-26 path: the system defaults are added because no channel carries these
                // settings, and notify is not guarded against a null manager.
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(notificationId, mBuilder.build());
            }
        }
    }

    /**
     * Shows a note that the named lock raised an alarm, formatting lockName into the text
     * resource. Both a tap and the history action open HistoryActivity.
     */
    public static void showPreAlarmNotification(String lockName, Context context) {
        if (context != null) {
            int requestCode = 131;
            Intent notificationIntent = new Intent(context, HistoryActivity.class);
            // NEW_TASK together with CLEAR_TASK starts the history screen in a fresh task,
            // dropping whatever the app's task held before.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addParentStack(HomeActivity.class);
            taskStackBuilder.addNextIntent(notificationIntent);
            // The PendingIntent uses request code 131, while the notification itself is posted as
            // 111 below; the two numbers are independent of each other.
            PendingIntent notificationHistoryPendIntent = taskStackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
            // Posting under 111 replaces any error notification from showErrorControllNotification
            // that is currently shown, and vice versa.
            int notificationId = 111;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelID = "NOTIFY_CHANNEL_01_ID";
                String channelName = "NOTIFY_CHANNEL_01";


                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context, channelID)
                                .setSmallIcon(R.drawable.ic_warning_black_24dp)
                                .setContentTitle(context.getString(R.string.note))
                                .setContentText(context.getString(R.string.dialog_fragment_lock_alarm_text, lockName))
                                .setChannelId(channelID)
                                .addAction(R.drawable.ic_history, context.getString(R.string.history), notificationHistoryPendIntent);
                // The same PendingIntent serves as both the content intent and the action, so
                // tapping the body and tapping the button do the same thing.
                mBuilder.setContentIntent(notificationHistoryPendIntent);


                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(context.getString(R.string.notification_channel_description));
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(R.color.alarmRed);
                notificationChannel.enableVibration(true);

                long[] vibratePattern = new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400};
                notificationChannel.setVibrationPattern(vibratePattern);

                try {
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }catch (NullPointerException e){
                    e.printStackTrace();
                }

                try {
                    mNotificationManager.notify(notificationId, mBuilder.build());
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            } else {

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_warning_black_24dp)
                                .setContentTitle(context.getString(R.string.note))
                                .setContentText(context.getString(R.string.dialog_fragment_lock_alarm_text, lockName))
                                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                                .addAction(R.drawable.ic_history, context.getString(R.string.history), notificationHistoryPendIntent);

                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                mBuilder.setContentIntent(notificationHistoryPendIntent);

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(notificationId, mBuilder.build());
            }
        }
    }

}
