/*
 * Reports whether the runtime permissions for location and external storage are granted, checking
 * without requesting them. When false is returned, the caller must ask the user itself.
 */
package de.talrolor.haveltec.ilockit.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class Permissions {

    private static final String LOG_TAG = Permissions.class.getName();

    /**
     * Returns true if either fine or coarse location is granted. It returns false, and logs that,
     * only when both are missing.
     */
    public static boolean locationPermissions(Context context) {
        int fineLocationPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (fineLocationPermission != PackageManager.PERMISSION_GRANTED
                && coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG_TAG, "GPS: PERMISSIONS NOT GRANTED" );
            return false;
        }else{
            return true;
        }
    }

    public static boolean writePermission (Context context){
        // checkCallingOrSelfPermission also checks the calling process during IPC, unlike the
        // checkSelfPermission used above.
        int storageWritePermission = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return storageWritePermission == PackageManager.PERMISSION_GRANTED;
    }


    public static boolean locationAndWritePermission(Context context){
        int fineLocationPermission = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int storageWritePermission = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Requires fine location specifically, unlike locationPermissions: coarse location alone
        // is not enough here.
        return fineLocationPermission == PackageManager.PERMISSION_GRANTED
                && storageWritePermission == PackageManager.PERMISSION_GRANTED;
    }

}
