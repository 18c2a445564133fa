/*
 * Ends the app from the drawer's Exit entry: closes the BLE manager, stops BleService and
 * finishes the app's activities.
 */
package de.talrolor.haveltec.ilockit.util;

import android.app.Activity;
import android.content.Intent;

import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.services.BleService;

public class Utils {

    public static void exit(Activity activity, MyBleManager myBleManager) {
        myBleManager.close();
        // No start intent carries SERVICE_RUN_WHOLE_TIME, so BleService.onDestroy sends no
        // "RestartService" broadcast and the service stays stopped.
        activity.stopService(new Intent(activity, BleService.class));
        activity.finishAffinity();
    }
}
