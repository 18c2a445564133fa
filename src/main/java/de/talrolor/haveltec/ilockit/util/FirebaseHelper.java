/*
 * Wraps Firebase services as static helpers: fetching and logging the instance ID token,
 * subscribing to messaging topics, and turning stored app state into Analytics events.
 * getAnalyticData reads several values from SharedPreferencesManager: the lock count, the firmware
 * and hardware versions and the first Settings entry. It maps each value onto one fixed event
 * name, logs those events with no parameters, and finally records in preferences that the report
 * was sent. The token and topic calls are asynchronous: they return at once and only log the
 * outcome in a completion listener, so callers never receive a result.
 */
package de.talrolor.haveltec.ilockit.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import de.talrolor.haveltec.ilockit.model.Settings;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.ArrayList;

public class FirebaseHelper {

    /**
     * Tag for every Logcat line from this class; getName gives the fully qualified class name.
     */
    private static final String LOG_TAG = FirebaseHelper.class.getName();

    /**
     * Requests the current instance ID asynchronously and only logs it; the token is neither
     * returned nor stored, so a caller that needs it must obtain it another way.
     */
    public static void getFirebaseToken(){

    FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    // A failed task carries its exception, which is passed to Log.w so the stack
                    // trace is logged. getResult is read only after success, because on a failed
                    // task it throws.
                    if(!task.isSuccessful()){
                        Log.w(LOG_TAG, "getInstanceId failed", task.getException());
                    }else{
                        String token = task.getResult().getToken();
                        Log.d(LOG_TAG, "onComplete: " + token);
                    }
                }
            });
    }

    /**
     * Subscribes this installation to a messaging topic. The result is only logged, so a failed
     * subscription is neither retried nor reported to the caller.
     */
    public static void subscribeToTopic(String topic){
        FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The anonymous listener captures topic, which compiles because the parameter is
                // never reassigned (effectively final).
                Log.d(LOG_TAG, "Subscribe to "+topic+" was successful ? " + task.isSuccessful());
            }
        });
    }

    /**
     * Sends a snapshot of the current configuration as Analytics events, then flags it as sent.
     * Precondition: loadSettings must return at least one entry, because every settings check
     * reads index 0. An empty list throws IndexOutOfBoundsException before the sent flag is saved.
     * Only that first entry is reported, whatever the lock count is.
     */
    public static void getAnalyticData(Context context){
        Log.d(LOG_TAG, "getAnalyticData: ");
        SharedPreferencesManager sp = SharedPreferencesManager.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        //count locks
        int lockCount = sp.loadAmountOfLocks();
        Log.d(LOG_TAG, "amount of locks " + lockCount);
        // Lock counts 1 to 5 each map to their own event; 0, a negative count or more than 5 falls
        // to default and logs nothing. For example, 6 locks produces no lock event.
        switch (lockCount){
            case 1:
                mFirebaseAnalytics.logEvent("ILI_1", null);
                break;
            case 2:
                mFirebaseAnalytics.logEvent("ILI_2", null);
                break;
            case 3:
                mFirebaseAnalytics.logEvent("ILI_3", null);
                break;
            case 4:
                mFirebaseAnalytics.logEvent("ILI_4", null);
                break;
            case 5:
                mFirebaseAnalytics.logEvent("ILI_5", null);
                break;
            default:break;
        }

        //Get Firmware version
        int firmwareVersion = sp.loadFirmwareVersion();
        Log.d(LOG_TAG, "firmware " + firmwareVersion);
        // Every version up to 17 is grouped as FW_OLD, and 18 to 24 each get their own event.
        // Anything above 24, such as 25, matches no branch and logs no firmware event.
        if(firmwareVersion <= 17){
            mFirebaseAnalytics.logEvent("FW_OLD",null);
        }else if(firmwareVersion == 18){
            mFirebaseAnalytics.logEvent("FW_18",null);
        }else if(firmwareVersion == 19){
            mFirebaseAnalytics.logEvent("FW_19",null);
        }else if(firmwareVersion == 20){
            mFirebaseAnalytics.logEvent("FW_20",null);
        }else if(firmwareVersion == 21){
            mFirebaseAnalytics.logEvent("FW_21",null);
        }else if(firmwareVersion == 22){
            mFirebaseAnalytics.logEvent("FW_22",null);
        }else if (firmwareVersion == 23){
            mFirebaseAnalytics.logEvent("FW_23",null);
        }else if (firmwareVersion == 24){
            mFirebaseAnalytics.logEvent("FW_24",null);
        }

        //Get Hardware Version
        int hardwareVersion = sp.loadHardwareVersion();
        Log.d(LOG_TAG, "hardware " + hardwareVersion);
        // Only hardware versions 1 and 2 are reported; any other value is skipped without an
        // event.
        if(hardwareVersion == 1){
            mFirebaseAnalytics.logEvent("HW_V1",null);
        }else if(hardwareVersion == 2){
            mFirebaseAnalytics.logEvent("HW_V2",null);
        }
        //Automatic AutoOpen
        ArrayList<Settings> settingsList = sp.loadSettings();
        // With auto-open off, only OPEN_OFF is logged and the distance is not read. With it on,
        // distances 1 to 6 map to OPEN_DIST_n and other values log nothing.
        if(!settingsList.get(0).isAutoOpen()){
            mFirebaseAnalytics.logEvent("OPEN_OFF", null);
        }else{
            int open_distance = settingsList.get(0).getDistanceOpen();
            switch (open_distance){
                case 1:
                    mFirebaseAnalytics.logEvent("OPEN_DIST_1", null);
                    break;
                case 2:
                    mFirebaseAnalytics.logEvent("OPEN_DIST_2", null);
                    break;
                case 3:
                    mFirebaseAnalytics.logEvent("OPEN_DIST_3", null);
                    break;
                case 4:
                    mFirebaseAnalytics.logEvent("OPEN_DIST_4", null);
                    break;
                case 5:
                    mFirebaseAnalytics.logEvent("OPEN_DIST_5", null);
                    break;
                case 6:
                    mFirebaseAnalytics.logEvent("OPEN_DIST_6", null);
                    break;
                default:
                    break;
            }
        }

        //Automatic AutoClose
        if(!settingsList.get(0).isAutoClose()){
            mFirebaseAnalytics.logEvent("CLOSE_OFF", null);
        }else{
            int close_distance = settingsList.get(0).getDistanceClose();
            // Close distances are bucketed only up to 5, unlike the open distance; a value of 6 or
            // more logs nothing even with auto-close on.
            switch (close_distance){
                case 1:
                    mFirebaseAnalytics.logEvent("CLOSE_DIST_1", null);
                    break;
                case 2:
                    mFirebaseAnalytics.logEvent("CLOSE_DIST_2", null);
                    break;
                case 3:
                    mFirebaseAnalytics.logEvent("CLOSE_DIST_3", null);
                    break;
                case 4:
                    mFirebaseAnalytics.logEvent("CLOSE_DIST_4", null);
                    break;
                case 5:
                    mFirebaseAnalytics.logEvent("CLOSE_DIST_5", null);
                    break;
                default:
                    break;
            }
        }

        //Alarm
        if(!settingsList.get(0).isAlarm()){
            mFirebaseAnalytics.logEvent("ALARM_OFF", null);
        }else{
            // Muting takes precedence: a muted alarm logs ALARM_MUTED and its sensitivity is not
            // reported. Only an enabled, unmuted alarm logs ALARM_SENS_1 to ALARM_SENS_4.
            if(settingsList.get(0).isMuteAlarm()){
                mFirebaseAnalytics.logEvent("ALARM_MUTED", null);
            }else{
                int alarmSensitivity= settingsList.get(0).getAlarmSensitivity();
                switch (alarmSensitivity){
                    case 1:
                        mFirebaseAnalytics.logEvent("ALARM_SENS_1", null);
                        break;
                    case 2:
                        mFirebaseAnalytics.logEvent("ALARM_SENS_2", null);
                        break;
                    case 3:
                        mFirebaseAnalytics.logEvent("ALARM_SENS_3", null);
                        break;
                    case 4:
                        mFirebaseAnalytics.logEvent("ALARM_SENS_4", null);
                        break;
                    default:
                        break;
                }
            }
        }

        //Sound Options
        if(settingsList.get(0).isWarningSound()){
            // The three sound flags are checked independently, so anywhere from zero to three of
            // these events can be logged.
            mFirebaseAnalytics.logEvent("WARN_ON", null);
        }
        if(settingsList.get(0).isLockingSound()){
            mFirebaseAnalytics.logEvent("LOCK_SOUND_ON", null);
        }
        if(settingsList.get(0).isUnlockingSound()){
            mFirebaseAnalytics.logEvent("OPEN_SOUND_ON",null);
        }

        //Share Code
        if(sp.loadShareCode() != null){
            // Any non-null share code counts as used; its content is not examined.
            mFirebaseAnalytics.logEvent("SHARING_CODE_USED", null);
        }

        //KeyFob
        if(!settingsList.get(0).isKeyFobAutoMode()){
            mFirebaseAnalytics.logEvent("FOB_AUTO_OFF", null);
        }else{
            // With fob auto mode on, the open and lock events are logged independently and the
            // reconnect interval (1 to 4) is reported as well. With it off, none of these settings
            // are read.
            if(settingsList.get(0).isKeyFobAutoOpen()){
                mFirebaseAnalytics.logEvent("FOB_AUTO_OPEN", null);
            }
            if(settingsList.get(0).isKeyFobAutoClose()){
                mFirebaseAnalytics.logEvent("FOB_AUTO_LOCK", null);
            }

            int reconnect = settingsList.get(0).getKeyFobReconnectInterval();
            switch (reconnect){
                case 1:
                    mFirebaseAnalytics.logEvent("FOB_RECON_TIMEOUT_1", null);
                    break;
                case 2:
                    mFirebaseAnalytics.logEvent("FOB_RECON_TIMEOUT_2", null);
                    break;
                case 3:
                    mFirebaseAnalytics.logEvent("FOB_RECON_TIMEOUT_3", null);
                    break;
                case 4:
                    mFirebaseAnalytics.logEvent("FOB_RECON_TIMEOUT_4", null);
                    break;
                default:break;
            }
        }

        //Battery Optimization
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The check runs only on API 23 and above, where a false result logs ENERGY_OFF. This
            // is separate from the stored isBatteryOptimizing flag below, which is read on every
            // API level, so both events can fire in one run.
            if(!Check.checkBatteryOptimization(context)){
                mFirebaseAnalytics.logEvent("ENERGY_OFF", null);
            }
        }

        if(settingsList.get(0).isBatteryOptimizing()){
            mFirebaseAnalytics.logEvent("ENERY_SAVING_ON", null);
        }

        //Auto Reconnect
        if(!settingsList.get(0).isAutomaticReconnect()){
            mFirebaseAnalytics.logEvent("AUTO_RECONNECT_OFF", null);
        }else{
            int timeMinutes = settingsList.get(0).getReconnectInterval();
            // The interval in minutes maps to a bucket number: 30→1, 60→2, 120→3, 240→4, 480→5,
            // 720→6, 960→7, 1200→8, and 0→9. For example, 120 logs AUTO_RECONNECT_3, while 90
            // matches no case and logs nothing.
            switch (timeMinutes){
                case 30:
                    mFirebaseAnalytics.logEvent("AUTO_RECONNECT_1", null);
                    break;
                case 60:
                    mFirebaseAnalytics.logEvent("AUTO_RECONNECT_2", null);
                    break;
                case 120:
                    mFirebaseAnalytics.logEvent("AUTO_RECONNECT_3", null);
                    break;
                case 240:
                    mFirebaseAnalytics.logEvent("AUTO_RECONNECT_4", null);
                    break;
                case 480:
                    mFirebaseAnalytics.logEvent("AUTO_RECONNECT_5", null);
                    break;
                case 720:
                    mFirebaseAnalytics.logEvent("AUTO_RECONNECT_6", null);
                    break;
                case 960:
                    mFirebaseAnalytics.logEvent("AUTO_RECONNECT_7", null);
                    break;
                case 1200:
                    mFirebaseAnalytics.logEvent("AUTO_RECONNECT_8", null);
                    break;
                case 0:
                    mFirebaseAnalytics.logEvent("AUTO_RECONNECT_9", null);
                    break;
                default:break;
            }
        }

        //Widget
        if(WidgetHelper.isSmallWidgetVisible(context) || WidgetHelper.isBigWidgetVisible(context))mFirebaseAnalytics.logEvent("WIDGET_ON", null);


        //Rated
        if(sp.loadHasRated())mFirebaseAnalytics.logEvent("HAS_RATED",null);

        // This is saved last, so the flag is set only when every step above finished without
        // throwing. It does not wait for or confirm delivery of the logged events.
        sp.saveIsFirebaseAnalyticsSend(true);

    }
}
