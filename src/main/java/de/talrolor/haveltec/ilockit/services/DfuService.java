/*
 * Nordic DFU service subclass that makes NotificationActivity the activity its firmware-update
 * notifications open, and turns the library's debug output off.
 */
package de.talrolor.haveltec.ilockit.services;

import android.app.Activity;
import android.util.Log;

import de.talrolor.haveltec.ilockit.activities.NotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    private static final String LOG_TAG = "DfuService";

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        Log.i(LOG_TAG, "getNotificationTarget: ");
        return NotificationActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return false;
    }

}
