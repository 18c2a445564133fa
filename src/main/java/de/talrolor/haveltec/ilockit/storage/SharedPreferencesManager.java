/*
 * Keeps the app's stored settings and device data in one private SharedPreferences file, shared by
 * the whole process through a single instance that must be created by initializeInstance before
 * getInstance is used. Each save method opens an editor, writes one key and applies it. Each load
 * method reads that key back with a fixed default, which is returned whenever the key was never
 * written, was removed or was wiped. The key strings alone tie a save method to its load method,
 * and loadSettings bundles many of those keys into one Settings object. clear and asyncClear wipe
 * the whole file, then rewrite a few values and notify whatever StorageCallback or Activity was
 * registered beforehand.
 */
package de.talrolor.haveltec.ilockit.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.activities.SettingsActivity;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.interfaces.StorageCallback;
import de.talrolor.haveltec.ilockit.model.Settings;

import java.util.ArrayList;

public class SharedPreferencesManager {

    /**
     * Uses the fully qualified class name, so log lines carry the package as well as the class.
     */
    private static final String LOG_TAG = SharedPreferencesManager.class.getName();

    /**
     * Backing store for every read and write in this class; it is opened once in the constructor
     * and never replaced.
     */
    private SharedPreferences store;
    private Context context;
    /**
     * Read only by asyncClear; it stays null until setActivity is called, and while it is null
     * asyncClear wipes data without refreshing any layout.
     */
    private Activity activity;
    /**
     * Created at most once, because both static accessors are synchronized on the class and
     * initializeInstance checks for null before constructing.
     */
    private static SharedPreferencesManager instance;
    /**
     * clear calls this after a successful wipe, so setStorageCallback has to run before clear is
     * used.
     */
    private StorageCallback storageCallback;

    /**
     * The preferences file is named "MAC_ADRESS" and opened with MODE_PRIVATE; the same string is
     * also used as a key inside that file by saveMac and loadMac.
     */
    private SharedPreferencesManager(Context context) {
        this.context = context;
        store = context.getSharedPreferences("MAC_ADRESS", Context.MODE_PRIVATE);
    }

    /**
     * Only the first call builds the instance. Later calls are ignored even if they pass a
     * different context, and the first context is held for as long as the instance lives.
     */
    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesManager(context);
        }
    }

    /**
     * Throws IllegalStateException if initializeInstance has not run yet, so code that may run
     * before initialization must not call this.
     */
    public static synchronized SharedPreferencesManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(SharedPreferencesManager.class.getSimpleName() +
                    "is not initialized, call initializeInstance(context)");
        }
        return instance;
    }

    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a load
     * right after this sees the new value, but no success result is returned; savePersCodeCommit
     * is the only save that reports one.
     */
    public void saveKeyFobPlusIsCH(boolean isCH) {
        Log.d(LOG_TAG, "saveKeyFobPlusIsCH: ");
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("KEY_FOB_PLUS_IS_CH_LS", isCH);
        e.apply();
    }

    public void saveKeyFobPlusSerialNum(int keyFobPlusSerialNum) {
        Log.d(LOG_TAG, "saveKeyFobPlusSerialNum: ");
        SharedPreferences.Editor e = store.edit();
        e.putInt("KEY_FOB_PLUS_SERIAL_NUM", keyFobPlusSerialNum);
        e.apply();
    }

    public void saveKeyFobPlusFirmware(int keyFobPlusFirmwareNum) {
        Log.d(LOG_TAG, "saveKeyFobPlusFirmware: ");
        SharedPreferences.Editor e = store.edit();
        e.putInt("KEY_FOB_PLUS_FW_NUM", keyFobPlusFirmwareNum);
        e.apply();
    }

    /**
     * Unlike most saves, this one logs the value that is written.
     */
    public void saveIsFirebaseAnalyticsSend(boolean isFirebaseAnalyticsSend) {
        Log.d(LOG_TAG, "saveIsFirebaseAnalyticsSend: " + isFirebaseAnalyticsSend);
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("IS_FIREBASE_ANALYTICS_SEND", isFirebaseAnalyticsSend);
        e.apply();
    }

    public void saveAmountOfLocks(int amountOfLocks) {
        Log.d(LOG_TAG, "saveAmountOfLocks: ");
        SharedPreferences.Editor e = store.edit();
        e.putInt("AMOUNT_OF_LOCKS", amountOfLocks);
        e.apply();
    }

    public void saveIsLogOnOff(boolean isLogOnOff) {
        Log.d(LOG_TAG, "saveIsLogOnOff: ");
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("LOG_ON_OFF", isLogOnOff);
        e.apply();
    }

    public void saveAlert(boolean isAlert) {
        Log.d(LOG_TAG, "saveAlert: ");
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("ALERT", isAlert);
        e.apply();
    }

    public void saveIsILockItPlus(boolean isILockItPlus) {
        Log.d(LOG_TAG, "saveIsILockItPlus: ");
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("IS_I_LOCK_IT_PLUS", isILockItPlus);
        e.apply();
    }

    /**
     * loadLockstateCounter returns 0 until this has been called.
     */
    public void saveLockstateCounter(int lockstateCounter) {
        Log.d(LOG_TAG, "saveLockstateCounter: ");
        SharedPreferences.Editor e = store.edit();
        e.putInt("LOCKSTATE_COUNTER", lockstateCounter);
        e.apply();
    }

    /**
     * Stored as a long; loadLastRatingCheck returns 0 when nothing has been saved.
     */
    public void saveLastRatingCheck(long lastRatingCheck) {
        Log.d(LOG_TAG, "saveLastRatingCheck: ");
        SharedPreferences.Editor e = store.edit();
        e.putLong("LAST_RATING_CHECK", lastRatingCheck);
        e.apply();
    }

    public void saveHasRated(boolean hasRated) {
        Log.d(LOG_TAG, "saveHasRated: ");
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("HAS_RATED", hasRated);
        e.apply();
    }

    public void saveLastUpdateCheck(long lastUpdateCheck) {
        Log.d(LOG_TAG, "saveLastUpdateCheck: ");
        SharedPreferences.Editor e = store.edit();
        e.putLong("LAST_UPDATE_CHECK", lastUpdateCheck);
        e.apply();
    }

    public void saveStepSensorIsNotAvailable(boolean stepSensorIsNotAvailable) {
        Log.d(LOG_TAG, "saveStepSensorIsNotAvailable: ");
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("STEP_SENSOR_IS_NOT_AVAILABLE", stepSensorIsNotAvailable);
        e.apply();
    }

    public void saveDoNotDisturbModeShowHelpText(boolean showHelpText) {
        Log.d(LOG_TAG, "saveDoNotDisturbModeShowHelpText: ");
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("DO_NOT_DISTURB_MODE_SHOW_HELP_TEXT", showHelpText);
        e.apply();
    }

    public void saveDoNotDisturbMode(boolean isDoNotDisturbMode) {
        Log.d(LOG_TAG, "saveDoNotDisturbMode: ");
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("DO_NOT_DISTURB_MODE_LS", isDoNotDisturbMode);
        e.apply();
    }

    /**
     * Stored as a plain int under SOUNDS_BYTE; loadSounds returns 0 when it is absent.
     */
    public void saveSounds(int sounds) {
        Log.d(LOG_TAG, "saveSounds: ");
        SharedPreferences.Editor e = store.edit();
        e.putInt("SOUNDS_BYTE", sounds);
        e.apply();
    }

    /**
     * Stored as a plain int under AUTOMODE_BYTE; loadAutomode returns 0 when it is absent.
     */
    public void saveAutomode(int automode) {
        Log.d(LOG_TAG, "saveAutomode: ");
        SharedPreferences.Editor e = store.edit();
        e.putInt("AUTOMODE_BYTE", automode);
        e.apply();
    }

    /**
     * Writes key APP_VERSION. Both clear and asyncClear call this right after wiping, so this
     * value is restored with the current app version after every reset.
     */
    public void saveLastAppVersion(String lastAppVersion) {
        Log.d(LOG_TAG, "saveAppVersion: " + lastAppVersion);
        SharedPreferences.Editor e = store.edit();
        e.putString("APP_VERSION", lastAppVersion);
        e.apply();
    }

    public void saveIsChangelogShowed(boolean isChangelogShowed) {
        Log.d(LOG_TAG, "saveIsChangelogShowed: ");
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("IS_CHANGELOG_SHOWED", isChangelogShowed);
        e.apply();
    }

    public void saveBatteryOptimization(boolean isBatteryOptimization) {
        Log.d(LOG_TAG, "saveBatteryOptimization: ");
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("BATTERY_OPTIMIZATION", isBatteryOptimization);
        e.apply();
    }

    public void saveIsInReconnectMode(boolean isInReconnectMode) {
        Log.d(LOG_TAG, "saveIsInReconnectMode: " + isInReconnectMode);
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("IS_IN_RECONNECT_MODE", isInReconnectMode);
        e.apply();
    }

    /**
     * The key is "KES_FOB_IS_SET_UP", and loadKeyFobIsSetUp and removeKeyFobSettings use that
     * exact spelling, so changing it here means changing all three.
     */
    public void saveKeyFobIsSetUp(boolean isSetUp) {
        Log.d(LOG_TAG, "saveKeyFobisSetUp: ");
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("KES_FOB_IS_SET_UP", isSetUp);
        e.apply();
    }

    /**
     * Both loadKeyFobReconnectInterval and loadSettings use 3 when this key is absent.
     */
    public void saveKeyFobReconnectInterval(int keyFobReconnectInterval) {
        Log.d(LOG_TAG, "saveKeyFobReconnectInterval: ");
        SharedPreferences.Editor e = store.edit();
        e.putInt("KEY_FOB_RECONNECT_INTERVAL", keyFobReconnectInterval);
        e.apply();
    }

    public void saveKeyFobAutoMode(boolean keyFobAutoMode) {
        Log.d(LOG_TAG, "saveKeyFobAutoMode: ");
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("KEY_FOB_AUTO_MODE_LS", keyFobAutoMode);
        e.apply();
    }

    /**
     * loadBatteryLevel returns 100 until a level has been stored.
     */
    public void saveBatteryLevel(int batteryLevel) {
        Log.d(LOG_TAG, "saveBatteryLevel: ");
        SharedPreferences.Editor e = store.edit();
        e.putInt("BATTERY_LEVEL", batteryLevel);
        e.apply();
    }

    /**
     * loadLockName returns "ILOCKIT" when no name has been stored.
     */
    public void saveLockName(String lockName) {
        Log.d(LOG_TAG, "saveLockName: ");
        SharedPreferences.Editor e = store.edit();
        e.putString("LOCK_NAME", lockName);
        e.apply();
    }

    public void saveAutomaticReconnect(boolean automaticReconnect) {
        Log.d(LOG_TAG, "saveAutomaticReconnect: ");
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("AUTOMATIC_RECONNECT", automaticReconnect);
        e.apply();
    }

    /**
     * Writes key CUSTOM_RECONNECT_FILTER, which loadReconnectInterval and loadSettings read
     * (default 0) and removeReconnectInterval deletes.
     */
    public void saveReconnectInterval(int reconnectInterval) {
        Log.d(LOG_TAG, "saveReconnectFilter: ");
        SharedPreferences.Editor e = store.edit();
        e.putInt("CUSTOM_RECONNECT_FILTER", reconnectInterval);
        e.apply();
    }

    /**
     * loadLocationRequestChoice defaults to true, so a choice of false only takes effect once it
     * has been saved here.
     */
    public void saveLocationRequestChoice(boolean locationRequestChoice) {
        Log.d(LOG_TAG, "saveLocationRequestChoice: ");
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("LOCATION_CHOICE", locationRequestChoice);
        e.apply();
    }

    public void saveIsKeyFobFirmwareDownloaded(boolean isDownloaded) {
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("KEY_FOB_FIRMWARE_DOWNLOAD", isDownloaded);
        e.apply();
    }

    public void saveIsKeyFobFirmwareCHDownloaded(boolean isDownloaded) {
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("KEY_FOB_PLUS_FIRMWARE_CH_DOWNLOADED", isDownloaded);
        e.apply();
    }

    public void saveIsFirmwarePlusDownloaded(boolean isDownloaded) {
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("FIRMWARE_PLUS_DOWNLOAD", isDownloaded);
        e.apply();
    }

    public void saveIsFirmwareDownloaded(boolean isDownloaded) {
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("FIRMWARE_DOWNLOAD", isDownloaded);
        e.apply();
    }

    /**
     * The MAC string is stored as given; loadMac returns null until this runs, and after any
     * clear.
     */
    public void saveMac(String mac) {
        Log.d(LOG_TAG, "SAVE MAC");
        SharedPreferences.Editor e = store.edit();
        e.putString("MAC_ADRESS", mac);
        e.apply();
    }

    public void saveNewFirmwareversion(String newFirmwareversion) {
        SharedPreferences.Editor e = store.edit();
        e.putString("NEW_FIRMWARE_VERSION", newFirmwareversion);
        e.apply();
    }

    public void saveHardwareVersion(int hardwareVersion) {
        SharedPreferences.Editor e = store.edit();
        e.putInt("HARDWARE_VERSION", hardwareVersion);
        e.apply();
    }

    /**
     * Writes key "FIST_START", which loadFirstConnect reads with default true, so the first read
     * before any save reports true.
     */
    public void saveFirstStart(boolean isFirstStart) {
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("FIST_START", isFirstStart);
        e.apply();
    }

    public void saveVersionName(String versionName) {
        SharedPreferences.Editor e = store.edit();
        e.putString("VERSION_NAME", versionName);
        e.apply();
    }

    public void saveFirmwareVersion(int firmwareVersion) {
        SharedPreferences.Editor e = store.edit();
        e.putInt("FIRMWARE_VERSION", firmwareVersion);
        e.apply();
    }

    public void saveFirmwareVersionPlus(int firmwareVersionPlus) {
        SharedPreferences.Editor e = store.edit();
        e.putInt("FIRMWARE_VERSION_PLUS", firmwareVersionPlus);
        e.apply();
    }

    /**
     * Both coordinates go through one editor and one apply, so they land in memory together;
     * loadGPS, loadGPSLat and loadGPSLong turn the bits back into doubles with
     * Double.longBitsToDouble.
     */
    public void saveGPS(double lat, double lng) {
        Log.d(LOG_TAG, "saveGPS: ");
        SharedPreferences.Editor e = store.edit();
        // Coordinates are stored as raw long bits since SharedPreferences has no double type
        e.putLong("GPS_LONG", Double.doubleToLongBits(lng));
        e.putLong("GPS_LAT", Double.doubleToLongBits(lat));
        e.apply();
    }

    public void saveLastLockState(int lastLockState) {
        Log.d(LOG_TAG, "saveLastLockState: ");
        SharedPreferences.Editor e = store.edit();
        e.putInt("LAST_LOCK_STATE", lastLockState);
        e.apply();
    }

    /**
     * The key comes from the caller. loadSettings reads only DISTANCE_OPEN and DISTANCE_CLOSE
     * (default 2 each), so a value stored under any other key is never returned by a loader here.
     */
    public void saveDistance(String key, int value) {
        SharedPreferences.Editor e = store.edit();
        e.putInt(key, value);
        e.apply();
    }

    /**
     * The key comes from the caller. loadSettings reads KEY_FOB_AUTO_OPEN_LS and
     * KEY_FOB_AUTO_CLOSE_LS (default false), and removeKeyFobSettings deletes those same two keys.
     */
    public void saveKeyFobAutoOpenClose(String key, boolean isOn) {
        SharedPreferences.Editor e = store.edit();
        e.putBoolean(key, isOn);
        e.apply();
    }

    /**
     * The key comes from the caller. loadSettings reads AUTO_OPEN and AUTO_CLOSE, both defaulting
     * to true.
     */
    public void saveAutoLock(String key, boolean isOn) {
        SharedPreferences.Editor e = store.edit();
        e.putBoolean(key, isOn);
        e.apply();
    }

    /**
     * The ALARM key is read in two places, by loadSettings (default true) and by loadAlarm
     * (default false). setUpStartSettings writes it explicitly.
     */
    public void saveAlarm(boolean isOn) {
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("ALARM", isOn);
        e.apply();
    }

    /**
     * loadSettings falls back to 3 when no sensitivity has been stored.
     */
    public void saveAlarmSensitivity(int value) {
        SharedPreferences.Editor e = store.edit();
        e.putInt("ALARM_SENSITIVITY", value);
        e.apply();
    }

    public void saveMuteAlarm(boolean isOn) {
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("MUTE_ALARM", isOn);
        e.apply();
    }

    public void saveShareCode(String code) {
        SharedPreferences.Editor e = store.edit();
        e.putString("SHARE_CODE", code);
        e.apply();
    }

    public void savePersCode(String code) {
        Log.d(LOG_TAG, "savePersCode: ");
        SharedPreferences.Editor e = store.edit();
        e.putString("PERS_CODE", code);
        e.apply();
    }

    /**
     * commit() writes synchronously on the calling thread and returns false if the write to disk
     * fails, so callers can react to a failed save; the in-memory result is the same as with
     * savePersCode.
     */
    public boolean savePersCodeCommit(String code) {
        Log.d(LOG_TAG, "savePersCodeCommit: ");
        SharedPreferences.Editor e = store.edit();
        e.putString("PERS_CODE", code);
        return e.commit();
    }

    /**
     * The key comes from the caller. loadSettings reads TON_LOCKABLE and TON_ERROR (default true)
     * and UNLOCKING_SOUND (default false) as boolean flags.
     */
    public void saveTon(String key, boolean isOn) {
        SharedPreferences.Editor e = store.edit();
        e.putBoolean(key, isOn);
        e.apply();
    }

    /**
     * loadShowWelcomeIntro defaults to true, and asyncClear stores false here after wiping.
     */
    public void saveShowWelcomeIntro(boolean showWelcomeIntro) {
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("SHOW_WELCOME_INTRO", showWelcomeIntro);
        e.apply();
    }

    /**
     * The list always holds exactly one Settings object. Each argument is read with its own
     * default, so on an empty store it is built from ALARM true, MUTE_ALARM false, sensitivity 3,
     * both distances 2, reconnect filter 0, SHARE_CODE null, key fob interval 3, and so on. The
     * argument order must match the Settings constructor.
     */
    public ArrayList<Settings> loadSettings() {
        ArrayList<Settings> settings = new ArrayList<>();
        settings.add(new Settings(
                store.getBoolean("ALARM", true),
                store.getBoolean("MUTE_ALARM", false),
                store.getBoolean("AUTO_OPEN", true),
                store.getBoolean("AUTO_CLOSE", true),
                store.getBoolean("TON_LOCKABLE", true),
                store.getBoolean("TON_ERROR", true),
                store.getBoolean("UNLOCKING_SOUND", false),
                store.getBoolean("AUTOMATIC_RECONNECT", false),
                store.getInt("ALARM_SENSITIVITY", 3),
                store.getInt("DISTANCE_OPEN", 2),
                store.getInt("DISTANCE_CLOSE", 2),
                store.getInt("CUSTOM_RECONNECT_FILTER", 0),
                store.getString("SHARE_CODE", null),
                store.getInt("KEY_FOB_RECONNECT_INTERVAL", 3),
                store.getBoolean("KEY_FOB_AUTO_MODE_LS", true),
                store.getBoolean("KEY_FOB_AUTO_OPEN_LS", false),
                store.getBoolean("KEY_FOB_AUTO_CLOSE_LS", false),
                store.getBoolean("BATTERY_OPTIMIZATION", true),
                store.getBoolean("ALERT", false))
        );
        return settings;
    }

    public boolean loadIsKeyFobFirmwareCHDownloaded() {
        return store.getBoolean("KEY_FOB_PLUS_FIRMWARE_CH_DOWNLOADED", false);
    }

    public boolean loadKeyFobIsCH() {
        return store.getBoolean("KEY_FOB_PLUS_IS_CH_LS", false);
    }

    public int loadKeyFobSerialNum() {
        return store.getInt("KEY_FOB_PLUS_SERIAL_NUM", 0);
    }

    public int loadKeyFobPlusFirmware() {
        return store.getInt("KEY_FOB_PLUS_FW_NUM", 0);
    }

    public boolean loadIsFirebaseAnalyticsSend() {
        return store.getBoolean("IS_FIREBASE_ANALYTICS_SEND", false);
    }

    public int loadAmountOfLocks() {
        return store.getInt("AMOUNT_OF_LOCKS", 0);
    }

    public boolean loadIsLogOnOff() {
        return store.getBoolean("LOG_ON_OFF", true);
    }

    public boolean loadIsILockItPlus() {
        return store.getBoolean("IS_I_LOCK_IT_PLUS", false);
    }

    public int loadLockstateCounter() {
        return store.getInt("LOCKSTATE_COUNTER", 0);
    }

    public long loadLastRatingCheck() {
        return store.getLong("LAST_RATING_CHECK", 0);
    }

    public boolean loadHasRated() {
        return store.getBoolean("HAS_RATED", false);
    }

    public long loadLastUpdateCheck() {
        return store.getLong("LAST_UPDATE_CHECK", 0);
    }

    public boolean loadStepSensorIsNotAvailable() {
        return store.getBoolean("STEP_SENSOR_IS_NOT_AVAILABLE", false);
    }

    public boolean loadDoNotDisturbModeShowHelpText() {
        return store.getBoolean("DO_NOT_DISTURB_MODE_SHOW_HELP_TEXT", true);
    }

    public boolean loadDoNotDisturbMode() {
        return store.getBoolean("DO_NOT_DISTURB_MODE_LS", false);
    }

    /**
     * Maps the ALARM flag to 1 or 0. When the key is absent this returns 0; once
     * setUpStartSettings has run, it returns 1.
     */
    public int loadAlarm() {
        if (store.getBoolean("ALARM", false)) {
            return 1;
        } else {
            return 0;
        }
    }

    public int loadAutomode() {
        return store.getInt("AUTOMODE_BYTE", 0);
    }

    public int loadSounds() {
        return store.getInt("SOUNDS_BYTE", 0);
    }

    public String loadLastAppVersion() {
        return store.getString("APP_VERSION", null);
    }

    public boolean loadIsChangelogShowed() {
        return store.getBoolean("IS_CHANGELOG_SHOWED", false);
    }

    public boolean loadIsBatteryOptimization() {
        return store.getBoolean("BATTERY_OPTIMIZATION", true);
    }

    public boolean loadIsInReconnectMode() {
        return store.getBoolean("IS_IN_RECONNECT_MODE", false);
    }

    public boolean loadKeyFobIsSetUp() {
        return store.getBoolean("KES_FOB_IS_SET_UP", false);
    }

    public int loadKeyFobReconnectInterval() {
        return store.getInt("KEY_FOB_RECONNECT_INTERVAL", 3);
    }

    public boolean loadKeyFobAutoMode() {
        return store.getBoolean("KEY_FOB_AUTO_MODE_LS", true);
    }

    public int loadHardwareVersion() {
        return store.getInt("HARDWARE_VERSION", 0);
    }

    public String loadLockName() {
        return store.getString("LOCK_NAME", "ILOCKIT");
    }

    public int loadBatteryLevel() {
        return store.getInt("BATTERY_LEVEL", 100);
    }

    /**
     * Returns null when no MAC has been saved, including after clear or asyncClear, so callers
     * must handle null.
     */
    public String loadMac() {
        Log.d(LOG_TAG, "LOAD MAC");
        return store.getString("MAC_ADRESS", null);
    }

    public boolean loadAutomaticReconnect() {
        return store.getBoolean("AUTOMATIC_RECONNECT", false);
    }

    public boolean loadIsKeyFobFirmwareDownloaded() {
        return store.getBoolean("KEY_FOB_FIRMWARE_DOWNLOAD", false);
    }

    public boolean loadIsFirmwarePlusDownloaded() {
        return store.getBoolean("FIRMWARE_PLUS_DOWNLOAD", false);
    }

    public boolean loadIsFirmwareDownloaded() {
        return store.getBoolean("FIRMWARE_DOWNLOAD", false);
    }

    public int loadReconnectInterval() {
        return store.getInt("CUSTOM_RECONNECT_FILTER", 0);
    }

    public String loadNewFirmwareversion() {
        return store.getString("NEW_FIRMWARE_VERSION", null);
    }

    public boolean loadBatteryRequestChoice() {
        return store.getBoolean("BATTERY_CHOICE", true);
    }

    public boolean loadLocationRequestChoice() {
        return store.getBoolean("LOCATION_CHOICE", true);
    }

    public String loadVersionName() {
        return store.getString("VERSION_NAME", null);
    }

    /**
     * Reads the key written by saveFirstStart. It is true until false has been saved and becomes
     * true again after any clear.
     */
    public boolean loadFirstConnect() {
        return store.getBoolean("FIST_START", true);
    }

    public int loadFirmwareVersion() {
        return store.getInt("FIRMWARE_VERSION", 0);
    }

    public int loadFirmwareVersionPlus() {
        return store.getInt("FIRMWARE_VERSION_PLUS", 0);
    }

    public int loadLastLockState() {
        return store.getInt("LAST_LOCK_STATE", 0);
    }

    /**
     * When nothing has been saved, the stored bits default to 0, which longBitsToDouble turns into
     * 0.0.
     */
    public double loadGPSLat() {
        return Double.longBitsToDouble(store.getLong("GPS_LAT", 0));
    }

    public double loadGPSLong() {
        return Double.longBitsToDouble(store.getLong("GPS_LONG", 0));
    }

    public String loadShareCode() {
        return store.getString("SHARE_CODE", null);
    }

    public boolean loadShowWelcomeIntro() {
        return store.getBoolean("SHOW_WELCOME_INTRO", true);
    }

    public String loadPersCode() {
        Log.d(LOG_TAG, "loadPersCode: ");
        return store.getString("PERS_CODE", null);
    }

    /**
     * Reads the same two keys as loadGPSLat and loadGPSLong; if no position was saved, the result
     * is (0.0, 0.0).
     */
    public LatLng loadGPS() {
        return new LatLng(
                Double.longBitsToDouble(store.getLong("GPS_LAT", 0)),
                Double.longBitsToDouble(store.getLong("GPS_LONG", 0)));
    }

    /**
     * Writes explicitly the same values that loadSettings uses as defaults for these five keys,
     * all in one apply. After this, loadAlarm returns 1 even though its own default is 0.
     */
    public void setUpStartSettings() {
        SharedPreferences.Editor e = store.edit();
        e.putBoolean("AUTO_OPEN", true);
        e.putBoolean("AUTO_CLOSE", true);
        e.putInt("DISTANCE_OPEN", 2);
        e.putInt("DISTANCE_CLOSE", 2);
        e.putBoolean("ALARM", true);
        e.apply();
    }

    /**
     * HAS_RATED is read before the wipe because clear() removes every key. commit() runs
     * synchronously, so the saves that follow come after the wipe. For example, if hasRated was
     * true, the store then holds only HAS_RATED=true and APP_VERSION set to the current version,
     * and every other loader returns its default. If the commit fails, nothing is restored and no
     * callback fires.
     */
    public void clear(){
        boolean hasRated = loadHasRated();
        boolean isCleared = store
                .edit()
                .clear()
                .commit();
        if (isCleared) {

            saveLastAppVersion(StartApplication.getAppVersion());
            saveHasRated(hasRated);

            Log.d(LOG_TAG, "CLEAR");
            storageCallback.clearCallback();
        }
    }

    /**
     * The same synchronous wipe as clear, but it restores only APP_VERSION and stores
     * SHOW_WELCOME_INTRO=false, so HAS_RATED returns to its default of false. setUpLayout is
     * called directly on the calling thread, and only when the registered activity is a
     * HomeActivity or a SettingsActivity.
     */
    public void asyncClear() {
        boolean finish = store
                .edit()
                .clear()
                .commit();
        if (finish) {
            saveShowWelcomeIntro(false);
            saveLastAppVersion(StartApplication.getAppVersion());

            if (activity instanceof HomeActivity) {
                ((HomeActivity) activity).setUpLayout();
            } else if (activity instanceof SettingsActivity) {
                ((SettingsActivity) activity).setUpLayout();
            }
        }
    }

    /**
     * After this, loadShareCode returns null and loadSettings passes null as the share code.
     */
    public void removeShareCode() {
        SharedPreferences.Editor e = store.edit();
        e.remove("SHARE_CODE").apply();
        Log.d(LOG_TAG, "CODE DELETE");
    }

    /**
     * Replaces any earlier callback. clear notifies only the callback that is set when it runs.
     */
    public void setStorageCallback(StorageCallback storageCallback) {
        this.storageCallback = storageCallback;
    }

    /**
     * After this, loadFirmwareVersion returns 0.
     */
    public void deleteFirmwareVersion() {
        SharedPreferences.Editor e = store.edit();
        e.remove("FIRMWARE_VERSION").apply();
        Log.d(LOG_TAG, "FIRMWARE DELETE");
    }

    /**
     * After this, loadReconnectInterval and loadSettings fall back to 0.
     */
    public void removeReconnectInterval() {
        SharedPreferences.Editor e = store.edit();
        e.remove("CUSTOM_RECONNECT_FILTER").apply();
        Log.d(LOG_TAG, "removeReconnectInterval: ");
    }

    public void removePersonalCode() {
        SharedPreferences.Editor e = store.edit();
        e.remove("PERS_CODE").apply();
        Log.d(LOG_TAG, "removePersonalCode: ");
    }

    /**
     * Each key is removed through its own editor and apply. Afterwards the firmware and hardware
     * loaders return 0 and loadIsILockItPlus returns false.
     */
    public void removeVersions() {
        store.edit().remove("FIRMWARE_VERSION").apply();
        store.edit().remove("IS_I_LOCK_IT_PLUS").apply();
        store.edit().remove("HARDWARE_VERSION").apply();
        store.edit().remove("FIRMWARE_VERSION_PLUS").apply();
        Log.d(LOG_TAG, "removeVersions: ");
    }

    /**
     * Removes the five key fob keys, each in a separate apply. Afterwards loadKeyFobIsSetUp
     * returns false, loadKeyFobAutoMode returns true and loadKeyFobReconnectInterval returns 3.
     */
    public void removeKeyFobSettings() {
        store.edit().remove("KES_FOB_IS_SET_UP").apply();
        store.edit().remove("KEY_FOB_AUTO_MODE_LS").apply();
        store.edit().remove("KEY_FOB_AUTO_CLOSE_LS").apply();
        store.edit().remove("KEY_FOB_AUTO_OPEN_LS").apply();
        store.edit().remove("KEY_FOB_RECONNECT_INTERVAL").apply();
        Log.d(LOG_TAG, "removeKeyFobSettings: ");
    }

    /**
     * Moves the value under CODE to SHARE_CODE in a single apply. If CODE is absent, null is put,
     * and the editor treats that as removing SHARE_CODE, so this must run only while CODE still
     * holds the value or an already migrated code is lost.
     */
    public void sharingCodeMigration() {
        SharedPreferences.Editor editor = store.edit();
        editor.putString("SHARE_CODE", store.getString("CODE", null));
        editor.remove("CODE");
        editor.apply();
    }

    /**
     * A strong reference is kept until it is replaced. asyncClear uses it to decide which
     * setUpLayout to call.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * After this, loadIsFirebaseAnalyticsSend returns its default, false.
     */
    public void removeIsFirebaseAnalyticsSend() {
        Log.d(LOG_TAG, "removeIsFirebaseAnalyticsSend: ");
        SharedPreferences.Editor e = store.edit();
        e.remove("IS_FIREBASE_ANALYTICS_SEND").apply();
    }
}
