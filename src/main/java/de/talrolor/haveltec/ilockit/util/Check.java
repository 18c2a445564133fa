/*
 * Holds static checks that decide when to prompt for a rating or an update, compare firmware
 * versions against a remote JSON manifest, and test power and install-age conditions. The rating
 * and update checks keep their last-run time in SharedPreferencesManager. A stored 0 means no
 * check has happened yet, so the first call only stores a timestamp. Both firmware checks send one
 * Volley GET and report through a CheckCallback's upToDate, outOfDate or error. These callbacks
 * arrive asynchronously, after the method has returned.
 */
package de.talrolor.haveltec.ilockit.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.RatingDialogFragment;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.Util;
import de.talrolor.haveltec.ilockit.interfaces.CheckCallback;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZonedDateTime;

public class Check {

    private static final String LOG_TAG = Check.class.getName();

    /**
     * Shows the rating dialog once 14 days (1,209,600,000 ms) have passed since the stored check
     * time, and only when a network is available. The first call only records the current time, so
     * the earliest prompt comes 14 days later. This method does not renew the stored time after it
     * shows the dialog. The activity must be a FragmentActivity because of the cast.
     */
    public static void lastRating(Activity activity) {
        SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance();

        if (sharedPreferencesManager.loadLastRatingCheck() == 0) {
            sharedPreferencesManager.saveLastRatingCheck(System.currentTimeMillis());
        } else if (sharedPreferencesManager.loadLastRatingCheck() +
                TimeUnit.DAYS.toMillis(14) <= System.currentTimeMillis()) {
            Log.d(LOG_TAG, "checkLastUpdate: one week is over");

            if (Util.isNetworkAvailable(activity)) {
                ShowDialogHelper.showDialog(new RatingDialogFragment(), (FragmentActivity) activity,
                        "TAG_DIALOG_RATING");
            }
        }
    }

    /**
     * Check for last time of checking for software update. Update will be checked always after a
     * week.
     */
    public static boolean lastUpdate(Activity activity) {
        SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance();

        // Returns true and stores the current time when a network and a current device are both
        // present, and either no check was ever stored or at least 7 days (604,800,000 ms) have
        // passed. For example, with stored time T, calling at T + 604,800,000 returns true and
        // calling one ms earlier returns false. Without a network or a device nothing is stored,
        // so the next call tries again.
        if (sharedPreferencesManager.loadLastUpdateCheck() == 0 && Util.isNetworkAvailable(activity)
                && StartApplication.getDevice() != null) {
            Log.d(LOG_TAG, "lastUpdate: == 0");
            sharedPreferencesManager.saveLastUpdateCheck(System.currentTimeMillis());
            return true;
        } else if (sharedPreferencesManager.loadLastUpdateCheck() +
                TimeUnit.DAYS.toMillis(7) <= System.currentTimeMillis() &&
                Util.isNetworkAvailable(activity) && StartApplication.getDevice() != null) {
            Log.d(LOG_TAG, "checkLastUpdate: one week is over");
            sharedPreferencesManager.saveLastUpdateCheck(System.currentTimeMillis());
            return true;
        }
        Log.d(LOG_TAG, "lastUpdate: false");
        return false;
    }

    /**
     * Fetches the version manifest and compares the firmware number stored in preferences with one
     * of four keys under the top-level object. A beta app version selects the debug keys. The
     * stored plus flag selects the plus keys and also makes outOfDate receive true. For example,
     * with a non-beta app, no plus flag, stored version 5 and a manifest value of 6,
     * outOfDate(false, response) is called with the whole response. Equal versions count as up to
     * date.
     */
    public static void firmwareVersion(Activity activity, CheckCallback checkCallback) {
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        final SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                "https://updates.vendor.example/version.json", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing top-level object or version key throws JSONException,
                            // which ends in error().
                            JSONObject object = response.getJSONObject("ilockit");
                            if (StartApplication.getAppVersion().contains("beta")) {
                                if (sharedPreferencesManager.loadIsILockItPlus()) {
                                    Log.d(LOG_TAG, "I LOCK IT+");
                                    if (sharedPreferencesManager.loadFirmwareVersionPlus() >=
                                            Integer.parseInt(object.getString(
                                                    "fw_version_+_debug"))) {
                                        checkCallback.upToDate();
                                    } else {
                                        checkCallback.outOfDate(true, response);
                                    }
                                } else {
                                    Log.d(LOG_TAG, "I LOCK IT");
                                    if (sharedPreferencesManager.loadFirmwareVersion() >=
                                            Integer.parseInt(object.getString(
                                                    "fw_version_debug"))) {
                                        checkCallback.upToDate();
                                    } else {
                                        checkCallback.outOfDate(false, response);
                                    }
                                }
                            } else {
                                if (sharedPreferencesManager.loadIsILockItPlus()) {
                                    Log.d(LOG_TAG, "I LOCK IT+");
                                    if (sharedPreferencesManager.loadFirmwareVersionPlus() >=
                                            Integer.parseInt(object.getString(
                                                    "fw_version_+"))) {
                                        checkCallback.upToDate();
                                    } else {
                                        checkCallback.outOfDate(true, response);
                                    }
                                } else {
                                    Log.d(LOG_TAG, "I LOCK IT");
                                    if (sharedPreferencesManager.loadFirmwareVersion() >=
                                            Integer.parseInt(object.getString(
                                                    "fw_version"))) {
                                        checkCallback.upToDate();
                                    } else {
                                        checkCallback.outOfDate(false, response);
                                    }
                                }
                            }

                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                            checkCallback.error();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures arrive here instead of in the listener, so error() is
                // the only callback for them.
                Log.e("VOLLEY", error.toString());
                checkCallback.error();
            }
        });
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Compares a key fob's firmware byte, supplied by the caller rather than read from
     * preferences, with the fw_version of one of two manifest objects chosen by isKeyFobCH. An
     * outdated fob always passes true to outOfDate. For example, a byte of 3 against a manifest
     * value of 4 calls outOfDate(true, response), while 4 or more calls upToDate.
     */
    public static void keyFobFirmwareVersion(Activity activity, byte currentFirmwareVersion, boolean isKeyFobCH,
                                             CheckCallback checkCallback) {
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        SharedPreferencesManager.getInstance();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                "https://updates.vendor.example/version.json", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (isKeyFobCH) {
                            try {
                                JSONObject object = response.getJSONObject("ili+_keyfob_v2");
                                if (currentFirmwareVersion >= Integer.parseInt(object.getString("fw_version"))) {
                                    checkCallback.upToDate();
                                } else {
                                    checkCallback.outOfDate(true, response);
                                }

                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                                checkCallback.error();
                            }
                        } else {
                            try {
                                JSONObject object = response.getJSONObject("ili+_keyfob");
                                if (currentFirmwareVersion >= Integer.parseInt(object.getString("fw_version"))) {
                                    checkCallback.upToDate();
                                } else {
                                    checkCallback.outOfDate(true, response);
                                }

                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                                checkCallback.error();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", error.toString());
                checkCallback.error();
            }
        });
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Returns true when the app's package is already exempt from battery optimizations. As the
     * annotation marks, it may only be called on API 23 or later.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean checkBatteryOptimization(@NonNull Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Returns true once more than two days have passed since the app was first installed. If
     * package info cannot be read, the install time stays 0 (the epoch), so the result is true.
     * The fixed zone only shapes the intermediate date-time, because isAfter compares instants and
     * the device's own zone does not change the outcome. plusDays keeps wall-clock time, so a
     * daylight-saving change in between shifts the span by an hour.
     */
    public static boolean isMoreThan2Days(Context context) {
        org.threeten.bp.ZoneId zoneId = org.threeten.bp.ZoneId.of("Europe/Paris");

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        long installTime = 0;
        if (packageInfo != null) {
            installTime = packageInfo.firstInstallTime;
        }
        ZonedDateTime zonedDateTimeInstalled = LocalDateTime.ofInstant(Instant.ofEpochMilli(installTime), zoneId).atZone(zoneId);
        return ZonedDateTime.now().isAfter(zonedDateTimeInstalled.plusDays(2));
    }
}
