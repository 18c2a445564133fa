/*
 * Handles a broadcast coming from a notification. When the STOP_ALARM extra equals "ALARM", it
 * sends a one-byte alarm command to the lock through MyBleManager and then cancels the
 * notification with id 110. From Android O on it uses the platform NotificationManager; earlier
 * versions use the support library's NotificationManagerCompat.
 */
package de.talrolor.haveltec.ilockit.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import de.talrolor.haveltec.ilockit.ble.MyBleManager;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = NotificationReceiver.class.getName();

    private MyBleManager myBleManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(NotificationReceiver.LOG_TAG, "onReceive: ");
        myBleManager = MyBleManager.getInstance();

        if(intent != null) {
            // Any other or missing extra value falls through with no effect.
            String action = intent.getStringExtra("STOP_ALARM");

            Log.d(LOG_TAG, "onReceive: STOP ALARM GET EXTRA  ");

            if("ALARM".equals(action)){

                Log.d(LOG_TAG, "onReceive: STOP ALARM ");
                stopAlarm(context);
            }
        }
    }

    private void stopAlarm(Context context) {

        byte[] stopAlarmCommand = {3};

        // The alarm command is sent before the notification is cancelled.
        myBleManager.setAlarm(stopAlarmCommand);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Log.d(LOG_TAG, "CANCEL NOTIFICATION");
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(110);

        } else {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(110); // CLOSE NOTIFICATION
        }
    }
}
