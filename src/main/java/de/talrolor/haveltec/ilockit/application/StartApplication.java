/*
 * Application entry point that, on every process start, prepares shared services and then runs
 * one-off data migrations and push-topic subscriptions. onCreate fixes the order. The static
 * context and the ThreeTen time zone data come first, then the preferences singleton, which the
 * version save, both migrations and fcmSetUp read or write. The BLE manager is started with this
 * Application, and its device is copied into a static field that other code reads through
 * getDevice and may replace through setDevice. fcmSetUp picks Firebase topics from the locale
 * language, the install age, stored firmware values and the battery optimization state.
 */
package de.talrolor.haveltec.ilockit.application;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.idevicesinc.sweetblue.BleDevice;
import com.jakewharton.threetenabp.AndroidThreeTen;

import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.util.Check;
import de.talrolor.haveltec.ilockit.util.FirebaseHelper;

import java.util.Locale;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

public class StartApplication extends Application {
    /**
     * Static, so every caller of getDevice sees the same instance; set in onCreate and replaced
     * only through setDevice.
     */
    private static BleDevice bleDevice;
    /**
     * Filled as a side effect of getVersionName during onCreate and null before that.
     */
    private static String appVersion;

    private MyBleManager myBleManager;
    private SharedPreferencesManager sharedPreferencesManager;


    private static Context context;
    private final static String LOG_TAG = "StartApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("START_APP", "STARTING");

        // Stored first so getAppContext already works for code called later in this method,
        // including fcmSetUp.
        context = getApplicationContext();
        // Loads the ThreeTen time zone data, which must happen before fcmSetUp uses ZoneId and
        // ZonedDateTime.
        AndroidThreeTen.init(context);
        // initializeInstance has to run before getInstance can return the instance that all later
        // steps use.
        SharedPreferencesManager.initializeInstance(getApplicationContext());
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        sharedPreferencesManager.saveVersionName(getVersionName());

        //Module for controlling BLE device
        myBleManager = MyBleManager.getInstance();
        myBleManager.startInit(this);
        // A snapshot of the manager's device field taken right after startInit; later changes
        // reach this class only through setDevice.
        bleDevice = myBleManager.device;
        // Runs before fcmSetUp, which also reads the stored firmware version.
        firmwareMigration();
        // Runs on every start on API 28 and above, so these settings are written again on each
        // launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) smartEnergySavingMigration();
        fcmSetUp();
    }

    private void fcmSetUp() {
        ZoneId zone = ZoneId.of("Europe/Paris");

        // Every topic choice below uses the same rule: language code de gives the de_ topic and
        // any other language the en_ topic. Subscriptions are repeated on each start, and nothing
        // here unsubscribes.
        if (Locale.getDefault().getLanguage().equals("de"))
            FirebaseHelper.subscribeToTopic("de_android");
        else
            FirebaseHelper.subscribeToTopic("en_android");

        // Stays 0 if the package lookup fails. Epoch 0 is long past, so the two-week check below
        // then passes and the marketing topic is subscribed.
        long firstInstallTime = 0;
        try {
            firstInstallTime = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ZonedDateTime firstInstallTimeZDT = LocalDateTime.ofInstant(Instant.ofEpochMilli(firstInstallTime), zone).atZone(zone);
        // Example: a first install at noon on day 1 gives a cut-off at noon on day 15, and any
        // start after that subscribes. isAfter compares instants, so the Paris zone does not shift
        // the result.
        if (ZonedDateTime.now().isAfter(firstInstallTimeZDT.plusWeeks(2))) {
            if (Locale.getDefault().getLanguage().equals("de"))
                FirebaseHelper.subscribeToTopic("de_marketing");
            else
                FirebaseHelper.subscribeToTopic("en_marketing");
        }
        // The plus value is checked only when a non-zero firmware version is stored; values up to
        // and including 22 subscribe the outdated-firmware topic.
        if (sharedPreferencesManager.loadFirmwareVersion() != 0)
            if (sharedPreferencesManager.loadFirmwareVersionPlus() <= 22){
                if (Locale.getDefault().getLanguage().equals("de"))
                    FirebaseHelper.subscribeToTopic("de_outdated_fw");
                else
                    FirebaseHelper.subscribeToTopic("en_outdated_fw");
            }


        // The && short-circuits, so Check.checkBatteryOptimization is called only on API 23 and
        // above. The topic is subscribed when it returns false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M&&!Check.checkBatteryOptimization(getAppContext())){
            if (Locale.getDefault().getLanguage().equals("de"))
                FirebaseHelper.subscribeToTopic("de_battery_optimizing_on");
            else
                FirebaseHelper.subscribeToTopic("en_battery_optimizing_on");
        }

    }
    public static void connect(){

    }

    public static Context getAppContext() {
        return StartApplication.context;
    }

    /**
     * Callers must be on API 26 or higher. The channel uses id dfu, low importance, no launcher
     * badge and public lock screen visibility.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createDfuNotificationChannel(Context mContext) {
        NotificationChannel channel = new NotificationChannel("dfu", "DFU_CHANNEL", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("DFU UPDATE");
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(channel);
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
        Log.i(LOG_TAG, "LOW MEMORY");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.i(LOG_TAG, "onTerminate: ");
    }

    public static BleDevice getDevice() {
        return bleDevice;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static void setDevice(BleDevice bleDevice) {
        Log.d(LOG_TAG, "setDevice: " + bleDevice);
        StartApplication.bleDevice = bleDevice;
    }

    /**
     * Besides returning versionName, this also stores it in the static appVersion that
     * getAppVersion returns.
     */
    private String getVersionName() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        StartApplication.appVersion = packageInfo.versionName;
        return packageInfo.versionName;
    }

    /**
     * Reading the firmware version is only a probe. If it throws ClassCastException, the stored
     * entry is deleted so that later reads do not throw.
     */
    private void firmwareMigration() {
        try {
            sharedPreferencesManager.loadFirmwareVersion();
        } catch (ClassCastException e) {
            sharedPreferencesManager.deleteFirmwareVersion();
            e.printStackTrace();
        }
    }

    /**
     * Turns battery optimization off and automatic reconnect on, and writes back the reconnect
     * interval it has just loaded.
     */
    private void smartEnergySavingMigration() {
        sharedPreferencesManager.saveBatteryOptimization(false);
        sharedPreferencesManager.saveAutomaticReconnect(true);
        sharedPreferencesManager.saveReconnectInterval(sharedPreferencesManager.loadReconnectInterval());
    }
}
