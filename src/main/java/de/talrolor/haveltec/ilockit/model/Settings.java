/*
 * Holds the values for a settings screen. One constructor builds a title row with text and icon.
 * The other builds a full snapshot of alarm, auto open/close, sound, reconnect, key fob and
 * battery options. Whichever constructor is used, the fields it does not set keep Java defaults
 * (false, 0 or null). Only the code has a setter, so every other value is fixed once the object is
 * built.
 */
package de.talrolor.haveltec.ilockit.model;

import android.graphics.drawable.Drawable;

public class Settings {

    private String textTitle;
    private Drawable iconTitle;

    /**
     * isAlert is exposed only through isPreAlert, not through an accessor named after the field.
     */
    private boolean alarm, isAlert, muteAlarm, autoOpen, autoClose, lockingSound,
    warningSound, unlockingSound, automaticReconnect, isBatteryOptimizing;

    /**
     * Plain ints with no range or unit enforced here; they are returned exactly as passed.
     */
    private int alarmSensitivity, distanceOpen, distanceClose, reconnectInterval;
    private String code;

    private boolean keyFobAutoMode, keyFobAutoOpen, keyFobAutoClose;
    private int keyFobReconnectInterval;

    /**
     * Title row only; all option fields stay false or 0 and the code stays null.
     */
    public Settings(String textTitle, Drawable iconTitle) {
        this.textTitle = textTitle;
        this.iconTitle = iconTitle;
    }

    /**
     * Positional and easy to misorder: keyFobReconnectInterval comes before the three key fob
     * booleans, and isBatteryOptimizing then isAlert come last, even though the fields are
     * declared in a different order. Swapping two adjacent booleans compiles without error but
     * stores the wrong settings.
     */
    public Settings(boolean alarm, boolean muteAlarm, boolean autoOpen, boolean autoClose,
                    boolean lockingSound, boolean warningSound, boolean unlockingSound,
                    boolean automaticReconnect, int alarmSensitivity, int distanceOpen,
                    int distanceClose, int reconnectInterval, String code,
                    int keyFobReconnectInterval, boolean keyFobAutoMode, boolean keyFobAutoOpen,
                    boolean keyFobAutoClose, boolean isBatteryOptimizing, boolean isAlert) {
        this.alarm = alarm;
        this.muteAlarm = muteAlarm;
        this.autoOpen = autoOpen;
        this.autoClose = autoClose;
        this.lockingSound = lockingSound;
        this.warningSound = warningSound;
        this.unlockingSound = unlockingSound;
        this.automaticReconnect = automaticReconnect;
        this.alarmSensitivity = alarmSensitivity;
        this.distanceOpen = distanceOpen;
        this.distanceClose = distanceClose;
        this.reconnectInterval = reconnectInterval;
        this.code = code;
        this.keyFobAutoMode = keyFobAutoMode;
        this.keyFobReconnectInterval = keyFobReconnectInterval;
        this.keyFobAutoOpen = keyFobAutoOpen;
        this.keyFobAutoClose = keyFobAutoClose;
        this.isBatteryOptimizing = isBatteryOptimizing;
        this.isAlert = isAlert;
    }

    public boolean isBatteryOptimizing() {
        return isBatteryOptimizing;
    }

    public boolean isKeyFobAutoOpen() {
        return keyFobAutoOpen;
    }

    public boolean isKeyFobAutoClose() {
        return keyFobAutoClose;
    }

    public boolean isKeyFobAutoMode() {
        return keyFobAutoMode;
    }

    public int getKeyFobReconnectInterval() {
        return keyFobReconnectInterval;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public int getAlarmSensitivity() {
        return alarmSensitivity;
    }

    public boolean isMuteAlarm() {
        return muteAlarm;
    }

    public boolean isAutoOpen() {
        return autoOpen;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public int getDistanceOpen() {
        return distanceOpen;
    }

    public int getDistanceClose() {
        return distanceClose;
    }

    public boolean isLockingSound() {
        return lockingSound;
    }

    public boolean isWarningSound() {
        return warningSound;
    }

    public boolean isUnlockingSound() {
        return unlockingSound;
    }

    public boolean isAutomaticReconnect() {
        return automaticReconnect;
    }

    public int getReconnectInterval() {
        return reconnectInterval;
    }

    public String getTextTitle() {
        return textTitle;
    }

    public Drawable getIconTitle() {
        return iconTitle;
    }

    /**
     * Returns isAlert; this is its only accessor, and no setter exists.
     */
    public boolean isPreAlert() {  return isAlert;  }
}
