/*
 * Restarts the BLE background service whenever it receives any broadcast, without looking at the
 * intent.
 */
package de.talrolor.haveltec.ilockit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.talrolor.haveltec.ilockit.services.BleService;

public class RestartServiceBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = RestartServiceBroadcastReceiver.class.getName();

    private RestartServiceBroadcastReceiver restartServiceBroadcastReceiver;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(RestartServiceBroadcastReceiver.LOG_TAG, "onReceive: SERVICE STOP");
        // An IllegalStateException from startService is caught and printed, so a refused start
        // ends the receiver quietly instead of crashing it.
        try {
            context.startService(new Intent(context, BleService.class));
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

}
