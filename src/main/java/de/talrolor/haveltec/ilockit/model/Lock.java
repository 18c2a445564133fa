/*
 * Defines how one lock is stored and sent as JSON, plus three child tables for its timed history:
 * lock states, GPS fixes and alarms. Each child row points to its parent through LOCK_MAC, a
 * foreign key on the parent's id column with cascade delete, so deleting a Lock deletes its
 * history rows. The same classes also serve as Gson shapes. The parent's three child lists are
 * ignored by Room and exist only in memory and in JSON under gps, last_lockstate and alarm. Room
 * builds each object through its single non-ignored constructor and fills the other columns
 * through setters, so every stored field needs one or the other.
 */
package de.talrolor.haveltec.ilockit.model;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.arch.persistence.room.TypeConverters;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import de.talrolor.haveltec.ilockit.util.Converters;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.ZonedDateTime;

/**
 * With no tableName given, Room names the table after the class, Lock.
 */
@Entity
public class Lock {

    /**
     * The MAC string is both the primary key and the JSON key mac. It has no ColumnInfo, so its
     * column is named id, which is the exact name the three child foreign keys reference; renaming
     * this field breaks them.
     */
    @PrimaryKey
    @SerializedName("mac")
    @NonNull
    private String id;

    /**
     * A separate column from the primary key. It is not among the Room constructor's parameters,
     * so Room restores it through setLockId.
     */
    @ColumnInfo(name = "LOCK_ID")
    @SerializedName("lock_id")
    private String lockId;

    /**
     * Hidden from Room. An object built here has a null id, despite the NonNull mark, until setId
     * is called.
     */
    @Ignore
    public Lock(){}

    /**
     * Builds a key-only Lock; every other field keeps its Java default (null, 0, 0.0 or false).
     */
    @Ignore
    public Lock(@NonNull String id) {
        this.id = id;
    }

    /**
     * Caller-side full constructor. It takes lockId but not the two analytics/firmware flags,
     * which stay false on objects built this way.
     */
    @Ignore
    public Lock(@NonNull String id, String lockId, String name, String persCode, String shareCode,
                int reconnectInterval, int batteryLevel, int lockState, double gpsLat, double gpsLong,
                int firmwareVersion, int hardwareVersion) {
        this.id = id;
        this.lockId = lockId;
        this.name = name;
        this.persCode = persCode;
        this.shareCode = shareCode;
        this.reconnectInterval = reconnectInterval;
        this.batteryLevel = batteryLevel;
        this.lockState = lockState;
        this.gpsLat = gpsLat;
        this.gpsLong = gpsLong;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
    }

    /**
     * The constructor Room uses. Its parameter names must match field names so Room can map
     * columns onto them. isFirebaseAnalyticsSend and isFirmwareDownloaded have no setters, so this
     * is the only path by which their stored values reach a loaded object. lockId and the settings
     * columns are set afterwards through setters.
     */
    public Lock(@NonNull String id, String name, String persCode, String shareCode,
                int reconnectInterval, int batteryLevel, int lockState, double gpsLat, double gpsLong,
                int firmwareVersion, int hardwareVersion, boolean isFirebaseAnalyticsSend,
                boolean isFirmwareDownloaded) {
        this.id = id;
        this.name = name;
        this.persCode = persCode;
        this.shareCode = shareCode;
        this.reconnectInterval = reconnectInterval;
        this.batteryLevel = batteryLevel;
        this.lockState = lockState;
        this.gpsLat = gpsLat;
        this.gpsLong = gpsLong;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
        this.isFirebaseAnalyticsSend = isFirebaseAnalyticsSend;
        this.isFirmwareDownloaded = isFirmwareDownloaded;
    }

    @ColumnInfo(name = "LOCK_NAME")
    private String name;

    @ColumnInfo(name = "PERSONAL_CODE")
    @SerializedName("pers_code")
    private String persCode;

    @ColumnInfo(name = "SHARE_CODE")
    @SerializedName("share_code")
    private String shareCode;

    /**
     * Plain int column; no unit or range is given for it here.
     */
    @ColumnInfo(name = "RECONNECT_INTERVAL")
    private int reconnectInterval;

    @ColumnInfo(name = "BATTERY_LEVEL")
    private int batteryLevel;

    /**
     * Last known lock state as a raw int; the meaning of each value is not defined in this class.
     */
    @ColumnInfo(name = "LAST_LOCK_STATE")
    private int lockState;

    @ColumnInfo(name = "LAST_POSITION_LAT")
    private double gpsLat;

    /**
     * The column name LAST_POSITION_LANG holds the longitude. Column names make up the stored
     * schema, so changing one requires a database migration.
     */
    @ColumnInfo(name = "LAST_POSITION_LANG")
    private double gpsLong;

    @ColumnInfo(name = "FIRMWARE_VERSION")
    @SerializedName("firmware_version")
    private int firmwareVersion;

    @ColumnInfo(name = "HARDWARE_VERSION")
    @SerializedName("hardware_version")
    private int hardwareVersion;

    /**
     * The three settings columns are raw ints with no range enforced here.
     */
    @ColumnInfo(name = "SETTINGS_ALARM")
    private int settingsAlarm;

    @ColumnInfo(name = "SETTINGS_AUTOMODE")
    private int settingsAutomode;

    @ColumnInfo(name = "SETTINGS_SOUNDS")
    private int settingsSound;

    @ColumnInfo(name = "DO_NOT_DISTURB_MODE")
    private boolean isDoNotDisturbModeActivated;

    @ColumnInfo(name = "SMART_BATTERY_OPTIMIZATION")
    private boolean isSmartBatteryOptimizationOn;

    @ColumnInfo(name = "AUTOMATIC_RECONNECT")
    private boolean isAutomaticReconnectOn;

    @ColumnInfo(name = "IS_I_LOCK_IT_PLUS")
    private boolean isILockITPlus;

    /**
     * Read-only from outside; only the Room constructor sets this flag.
     */
    @ColumnInfo(name = "FIREBASE_ANALYTICS_SEND")
    private boolean isFirebaseAnalyticsSend;

    @ColumnInfo(name = "IS_FIRMWARE_DOWNLOADED")
    private boolean isFirmwareDownloaded;

    /**
     * Ignored by Room, so it is null after loading from the database. Only Gson or the setters
     * below ever fill it.
     */
    @SerializedName("gps")
    @Ignore
    private List<LockGPSData> lockGpsData;

    /**
     * Same as the GPS list: JSON-only, key last_lockstate.
     */
    @SerializedName("last_lockstate")
    @Ignore
    private List<Lockstate> lockstates;

    @SerializedName("alarm")
    @Ignore
    private List<Alarm> alarms;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getLockId() {
        return lockId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPersCode() {
        return persCode;
    }

    public String getShareCode() {
        return shareCode;
    }

    public int getReconnectInterval() {
        return reconnectInterval;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public double getGpsLat() {
        return gpsLat;
    }

    public double getGpsLong() {
        return gpsLong;
    }

    public int getLockState() {
        return lockState;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getHardwareVersion() {
        return hardwareVersion;
    }

    public int getSettingsAlarm() {
        return settingsAlarm;
    }

    public void setSettingsAlarm(int settingsAlarm) {
        this.settingsAlarm = settingsAlarm;
    }

    public int getSettingsAutomode() {
        return settingsAutomode;
    }

    public void setSettingsAutomode(int settingsAutomode) {
        this.settingsAutomode = settingsAutomode;
    }

    public int getSettingsSound() {
        return settingsSound;
    }

    public void setSettingsSound(int settingsSound) {
        this.settingsSound = settingsSound;
    }

    public boolean isDoNotDisturbModeActivated() {
        return isDoNotDisturbModeActivated;
    }

    public void setDoNotDisturbModeActivated(boolean doNotDisturbModeActivated) {
        isDoNotDisturbModeActivated = doNotDisturbModeActivated;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public void setPersCode(String persCode) {
        this.persCode = persCode;
    }

    public void setShareCode(String shareCode) {
        this.shareCode = shareCode;
    }

    public void setReconnectInterval(int reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setLockState(int lockState) {
        this.lockState = lockState;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(int hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setGpsLong(double gpsLong) {
        this.gpsLong = gpsLong;
    }

    public void setGpsLat(double gpsLat) {
        this.gpsLat = gpsLat;
    }

    public boolean isSmartBatteryOptimizationOn() {
        return isSmartBatteryOptimizationOn;
    }

    public void setSmartBatteryOptimizationOn(boolean smartBatteryOptimizationOn) {
        isSmartBatteryOptimizationOn = smartBatteryOptimizationOn;
    }

    public boolean isAutomaticReconnectOn() {
        return isAutomaticReconnectOn;
    }

    public void setAutomaticReconnectOn(boolean automaticReconnectOn) {
        isAutomaticReconnectOn = automaticReconnectOn;
    }

    public boolean isILockITPlus() {
        return isILockITPlus;
    }

    public void setILockITPlus(boolean ILockITPlus) {
        isILockITPlus = ILockITPlus;
    }

    public void setLockGpsData(List<LockGPSData> lockGpsData) {
        this.lockGpsData = lockGpsData;
    }

    public void setLockstates(List<Lockstate> lockstates) {
        this.lockstates = lockstates;
    }

    public void setAlarms(List<Alarm> alarms) {
        this.alarms = alarms;
    }

    /**
     * Replaces any existing list with a new one holding one fix, dropping earlier entries. Note
     * the argument order is lon then lat, matching the LockGPSData constructor. The element's
     * lockMac stays null; its owner is implied by this Lock.
     */
    public void setGpsData(double lon, double lat, ZonedDateTime lockDataTimestamp) {
        lockGpsData = new ArrayList<>();
        lockGpsData.add(new LockGPSData(lon, lat, lockDataTimestamp));
    }

    public List<LockGPSData> getLockGpsData() {
        return lockGpsData;
    }

    /**
     * Overload of the list setter. It discards the current list and stores exactly one state with
     * the given time, again without a lockMac.
     */
    public void setLockstates(int lockState, ZonedDateTime lockDataTimestamp) {
        lockstates = new ArrayList<>();
        lockstates.add(new Lockstate(lockState, lockDataTimestamp));
    }

    public List<Lockstate> getLockstates() {
        return lockstates;
    }

    /**
     * Discards any previous alarms and keeps a single alarm stamped with the given time.
     */
    public void setAlarms(ZonedDateTime lockDataTimestamp) {
        alarms = new ArrayList<>();
        alarms.add(new Alarm(lockDataTimestamp));
    }

    public List<Alarm> getAlarms() {
        return alarms;
    }

    public boolean isFirebaseAnalyticsSend() {
        return isFirebaseAnalyticsSend;
    }

    public boolean isFirmwareDownloaded() { return isFirmwareDownloaded; }

    @Override
    public String toString() {
        // Exposes the MAC and the personal code in plain text wherever a Lock is printed or
        // logged.
        return "MAC: " + id + ", PERS_CODE: " + persCode;
    }

    /**
     * One stored lock-state event. LOCK_MAC must match an existing Lock id for the insert to
     * satisfy the foreign key, and the row is removed with its Lock.
     */
    @Entity(foreignKeys = @ForeignKey(entity = Lock.class,
            parentColumns = "id",
            childColumns = "LOCK_MAC",
            onDelete = ForeignKey.CASCADE)
    )
    public static class Lockstate {

        @PrimaryKey(autoGenerate = true)
        @NonNull
        private int lockstateId;

        @ColumnInfo(name = "LOCK_MAC")
        @NonNull
        private String lockMac;

        @ColumnInfo(name = "STATE")
        private int state;

        /**
         * Boxed so the column can hold NULL when no error was recorded.
         */
        @ColumnInfo(name = "LOCK_ERROR")
        private Integer lockError;

        /**
         * Position columns are not constructor parameters; Room restores them through setLatitude
         * and setLongitude.
         */
        @ColumnInfo(name = "LOCKSTATE_LAT")
        private double latitude;

        @ColumnInfo(name = "LOCKSTATE_LONG")
        private double longitude;

        /**
         * Never stored; only zdt is persisted. This value exists only in memory and in JSON.
         */
        @Ignore
        private long timestamp;

        /**
         * Converters turns ZonedDateTime into a column value and back; the stored form is defined
         * there.
         */
        @ColumnInfo(name = "TIMESTAMP")
        @TypeConverters(Converters.class)
        private ZonedDateTime zdt;

        /**
         * Used only by Lock.setLockstates; leaves lockMac null and lockError unset.
         */
        @Ignore
        Lockstate(int state, ZonedDateTime zdt) {
            this.state = state;
            this.zdt = zdt;
        }

        /**
         * Hidden from Room; lockError stays null.
         */
        @Ignore
        public Lockstate(String lockMac, int state, ZonedDateTime zdt) {
            this.lockMac = lockMac;
            this.state = state;
            this.zdt = zdt;
        }

        /**
         * Room's constructor; lockError may be null for an event without an error.
         */
        public Lockstate(@NonNull String lockMac, int state, ZonedDateTime zdt, Integer lockError) {
            this.lockMac = lockMac;
            this.state = state;
            this.zdt = zdt;
            this.lockError = lockError;
        }

        public String getLockMac() {
            return lockMac;
        }

        public int getState() {
            return state;
        }

        public ZonedDateTime getZdt() {
            return zdt;
        }

        public void setLockMac(String lockMac) {
            this.lockMac = lockMac;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setZdt(ZonedDateTime zdt) {
            this.zdt = zdt;
        }

        public int getLockstateId() {
            return lockstateId;
        }

        public void setLockstateId(int lockstateId) {
            this.lockstateId = lockstateId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public Integer getLockError() {
            return lockError;
        }

        public void setLockError(Integer lockError) {
            this.lockError = lockError;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }

    /**
     * Stored GPS fix, tied to its Lock by LOCK_MAC with the same cascade rule as lock states.
     */
    @Entity(foreignKeys = @ForeignKey(entity = Lock.class,
            parentColumns = "id",
            childColumns = "LOCK_MAC",
            onDelete = ForeignKey.CASCADE)
    )
    public static class LockGPSData {

        @PrimaryKey(autoGenerate = true)
        @NonNull
        private int gpsId;

        @ColumnInfo(name = "LOCK_MAC")
        @NonNull
        private String lockMac;

        /**
         * JSON uses the short keys long and lat, while the columns are LONGITUDE and LATITUDE.
         */
        @SerializedName("long")
        @ColumnInfo(name = "LONGITUDE")
        private double longitude;

        @SerializedName("lat")
        @ColumnInfo(name = "LATITUDE")
        private double latitude;

        /**
         * In memory and JSON only; the stored time is zdt.
         */
        @Ignore
        private long timestamp;

        @ColumnInfo(name = "TIMESTAMP")
        @TypeConverters(Converters.class)
        private ZonedDateTime zdt;

        /**
         * No time given, so zdt stays null and so would the stored TIMESTAMP.
         */
        @Ignore
        LockGPSData(double longitude, double latitude) {
            this.longitude = longitude;
            this.latitude = latitude;
        }

        /**
         * Used by Lock.setGpsData; takes longitude first.
         */
        @Ignore
        LockGPSData(double longitude, double latitude, ZonedDateTime zdt) {
            this.longitude = longitude;
            this.latitude = latitude;
            this.zdt = zdt;
        }

        /**
         * Room's constructor; gpsId is restored afterwards through setGpsId.
         */
        public LockGPSData(String lockMac, double longitude, double latitude, ZonedDateTime zdt) {
            this.lockMac = lockMac;
            this.longitude = longitude;
            this.latitude = latitude;
            this.zdt = zdt;
        }

        public String getLockMac() {
            return lockMac;
        }

        public void setLockMac(String lockMac) {
            this.lockMac = lockMac;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public ZonedDateTime getZdt() {
            return zdt;
        }

        public void setZdt(ZonedDateTime zdt) {
            this.zdt = zdt;
        }

        public int getGpsId() {
            return gpsId;
        }

        public void setGpsId(int gpsId) {
            this.gpsId = gpsId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Stored alarm event. It carries only its owning lock and a time, and is deleted along with
     * its Lock.
     */
    @Entity(foreignKeys = @ForeignKey(entity = Lock.class,
            parentColumns = "id",
            childColumns = "LOCK_MAC",
            onDelete = ForeignKey.CASCADE)
    )
    public static class Alarm {

        @PrimaryKey(autoGenerate = true)
        @NonNull
        private int alarmId;

        @ColumnInfo(name = "LOCK_MAC")
        @NonNull
        private String lockMac;

        /**
         * Not persisted; only zdt reaches the TIMESTAMP column.
         */
        @Ignore
        private long timestamp;

        @ColumnInfo(name = "TIMESTAMP")
        @TypeConverters(Converters.class)
        private ZonedDateTime zdt;

        /**
         * Used by Lock.setAlarms; lockMac stays null.
         */
        @Ignore
        Alarm(ZonedDateTime zdt) {
            this.zdt = zdt;
        }

        /**
         * Room's constructor; alarmId is set afterwards through setAlarmId.
         */
        public Alarm(String lockMac, ZonedDateTime zdt) {
            this.lockMac = lockMac;
            this.zdt = zdt;
        }

        public String getLockMac() {
            return lockMac;
        }

        public ZonedDateTime getZdt() {
            return zdt;
        }

        public void setLockMac(String lockMac) {
            this.lockMac = lockMac;
        }

        public void setZdt(ZonedDateTime zdt) {
            this.zdt = zdt;
        }

        public int getAlarmId() {
            return alarmId;
        }

        public void setAlarmId(int alarmId) {
            this.alarmId = alarmId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }
}
