/*
 * Sends settings to the connected lock over BLE and mirrors the lock's reply into local
 * preferences. Every method issues one read or write on a characteristic under Constants.SERVICE
 * through StartApplication.getDevice() and returns at once; the result arrives later in a
 * ReadWriteListener. That listener decodes the byte the lock echoes back into flags on
 * sharedPreferencesManager, then shows a toast, dialog or notification. readAlarmTime turns stored
 * alarm offsets into timestamps and then clears them on the lock through writeAlarmTime. The
 * share-code methods also switch the buttons of the sharing screen. All methods rely on the shared
 * context, activity and sharedPreferencesManager fields being set before the first call, because
 * the callbacks use them without null checks.
 */
package de.talrolor.haveltec.ilockit.ble;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.idevicesinc.sweetblue.BleDevice;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.activities.SettingsSharingActivity;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Util;
import de.talrolor.haveltec.ilockit.interfaces.AsyncTaskCallback;
import de.talrolor.haveltec.ilockit.interfaces.ProgressCallback;
import de.talrolor.haveltec.ilockit.interfaces.StorageCallback;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.AddAlarm;
import de.talrolor.haveltec.ilockit.util.Converters;
import de.talrolor.haveltec.ilockit.util.Notifications;
import java.util.Arrays;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Acts as the single place where lock settings are written and their confirmed values are stored,
 * so stored preferences only change after the lock has answered a write successfully.
 */
public class MyBleManager implements StorageCallback, AsyncTaskCallback, SensorEventListener {
    private final static String LOG_TAG = MyBleManager.class.getSimpleName();
    /**
     * Used to resolve strings and system services. The share-code methods cast it to
     * SettingsSharingActivity and readAlarmTime casts it to FragmentActivity, so it must be an
     * instance of the type each caller expects.
     */
    private Context context;
    /**
     * Host for the toasts. The share-code methods also check it with instanceof before handing the
     * code to the sharing screen.
     */
    private Activity activity;
    /**
     * Receives every value the lock confirms. Nothing is saved here until a read or write event
     * reports success.
     */
    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * May be null; both share-code writes check it before dismissing the progress indicator.
     */
    private ProgressCallback progressCallback;

    /**
     * The listener switches on the first byte the event reports back, not on the value that was
     * sent, so stored state follows what the lock confirmed.
     */
    public void setAlarm(final byte[] value) {
        //Write Command to Service AlarmChar and check State
        StartApplication.getDevice().write(Constants.SERVICE, Constants.ALARM, value, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess()) {
                    switch (event.data_byte()) {
                        // Alarm armed: the flag is stored first, then enableNotifyAlarm is called.
                        // The toast is guarded so that a missing or finished activity cannot throw
                        // out of the BLE callback after the preference is already saved.
                        case 1:
                            sharedPreferencesManager.saveAlarm(true);
                            enableNotifyAlarm();
                            try {
                                ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.d(LOG_TAG, "saveAlarm: SUCCESS");
                            break;
                        // Alarm disarmed: only the flag and the toast change, and no notification
                        // setup is touched.
                        case 0:
                            sharedPreferencesManager.saveAlarm(false);
                            try {
                                ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.d(LOG_TAG, "saveAlarm: SUCCESS");
                            break;
                        // This reply leaves the stored alarm flag as it is and only removes the
                        // notification with id 110 from the status bar.
                        case 3:
                            Log.d(LOG_TAG, "saveAlarm: Alarm deactivated.");
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel(110);
                            break;
                        // Any other reply byte changes nothing locally, so the stored flag keeps
                        // its previous value.
                        default:
                            Log.e(LOG_TAG, "saveAlarm: Bad value written, saving nothing locally.");
                            break;
                    }
                } else {
                    Log.e(LOG_TAG, "saveAlarm: ERROR " + event.status());
                }
            }
        });
    }

    /**
     * The reply byte packs three settings that are stored together. Bit 0 is mute, bit 5 (32) is
     * alert, and exactly one of bits 1 to 4 gives sensitivity 1 to 4. For example, 36 = 32 + 4
     * stores sensitivity 2, alert on and mute off.
     */
    public void setAlarmConfig(final byte[] value) {
        StartApplication.getDevice().write(Constants.SERVICE, Constants.ALARM_CONFIG, value, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess()) {
                    Log.d(LOG_TAG, "ALARM CONFIG " + event.data_byte());
                    // Returned value encodes sensitivity, mute and alert state
                    switch (event.data_byte()) {
                        // The listed cases are the only accepted combinations: a sensitivity bit
                        // alone, the same bit plus mute, or the same bit plus alert. A value with
                        // both mute and alert set, such as 35, falls to default.
                        case 2:
                            sharedPreferencesManager.saveAlarmSensitivity(1);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(false);
                            break;
                        case 34:
                            sharedPreferencesManager.saveAlarmSensitivity(1);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(true);
                            break;
                        case 3:
                            sharedPreferencesManager.saveAlarmSensitivity(1);
                            sharedPreferencesManager.saveMuteAlarm(true);
                            sharedPreferencesManager.saveAlert(false);
                            break;
                        case 4:
                            sharedPreferencesManager.saveAlarmSensitivity(2);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(false);
                            break;
                        case 5:
                            sharedPreferencesManager.saveAlarmSensitivity(2);
                            sharedPreferencesManager.saveMuteAlarm(true);
                            sharedPreferencesManager.saveAlert(false);
                            break;
                        case 36:
                            sharedPreferencesManager.saveAlarmSensitivity(2);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(true);
                            break;
                        case 8:
                            sharedPreferencesManager.saveAlarmSensitivity(3);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(false);
                            break;
                        case 9:
                            sharedPreferencesManager.saveAlarmSensitivity(3);
                            sharedPreferencesManager.saveMuteAlarm(true);
                            sharedPreferencesManager.saveAlert(false);
                            break;
                        case 40:
                            sharedPreferencesManager.saveAlarmSensitivity(3);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(true);
                            break;
                        case 16:
                            sharedPreferencesManager.saveAlarmSensitivity(4);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(false);
                            break;
                        case 17:
                            sharedPreferencesManager.saveAlarmSensitivity(4);
                            sharedPreferencesManager.saveMuteAlarm(true);
                            sharedPreferencesManager.saveAlert(false);
                            break;
                        case 48:
                            sharedPreferencesManager.saveAlarmSensitivity(4);
                            sharedPreferencesManager.saveMuteAlarm(false);
                            sharedPreferencesManager.saveAlert(true);
                            break;
                        // An unknown byte leaves all three stored settings unchanged. The success
                        // toast below is still shown, because it sits outside the switch.
                        default:
                            Log.e(LOG_TAG, "setAlarmConfig: Bad value written, saving nothing locally.");
                            break;
                    }
                    // Unlike setAlarm and setTon, this toast is not wrapped in try/catch, so an
                    // exception from it propagates out of the listener.
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                    Log.d(LOG_TAG, "setAlarmConfig " + event.data_byte() + ": SUCCESS");
                } else {
                    Log.e(LOG_TAG, "setAlarmConfig: ERROR " + event.status());
                }

            }
        });
    }

    /**
     * Reads the pending alarm log, converts each entry into a timestamp, and optionally records it
     * in the database. If anything was found, the lock is cleared and the user is told through a
     * dialog or a notification.
     */
    private void readAlarmTime() {
        StartApplication.getDevice().read(Constants.SERVICE, Constants.ALARM_TIME, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess()) {
                    Log.d(LOG_TAG, "ALARM_TIME: " + Arrays.toString(event.data()));
                    boolean correct = false;
                    // Sized by the full reply length but indexed by byte position, so only even
                    // slots are filled; odd slots and unused slots stay null.
                    ZonedDateTime[] times = new ZonedDateTime[event.data().length];
                    // Each pair of bytes holds the minutes since an alarm (big endian)
                    for (int i = 0; i < 10; i += 2) {
                        if (event.data()[i] != 0 || event.data()[i + 1] != 0) {
                            correct = true;
                            // Combines the two bytes big-endian with masking so that negative Java
                            // bytes do not sign-extend. For example, 0x01, 0x2C gives 256 + 44 =
                            // 300 minutes, which is 18000 seconds before now.
                            int minuteSINCEAlarm = ((event.data()[i] & 0xFF) << 8) | ((event.data()[i + 1]) & 0xFF);
                            Log.d(LOG_TAG, "minuteSinceAlarm " + minuteSINCEAlarm);
                            // The largest value, 65535 minutes, gives 3,932,100 seconds, which
                            // still fits in an int before it is widened to long.
                            long seconds = minuteSINCEAlarm * 60;
                            Log.d(LOG_TAG, "ALARM TIME MINUS MINUTES " + LocalDateTime.now().atZone(Converters.zone).minusSeconds(seconds));
                            times[i] = LocalDateTime.now().atZone(Converters.zone).minusSeconds(seconds);
                            // Database logging is optional and runs as an async task per alarm,
                            // tagged with the current device's MAC address. Each call to now() is
                            // separate, so the logged, stored and printed times can differ by
                            // milliseconds.
                            if (sharedPreferencesManager.loadIsLogOnOff()) {
                                AddAlarm addAlarm = new AddAlarm();
                                addAlarm.execute(new Lock.Alarm(StartApplication.getDevice().getMacAddress(), LocalDateTime.now().atZone(Converters.zone).minusSeconds(seconds)));
                            }
                        }
                    }
                    // Only acts when at least one non-empty slot was seen. If every slot is zero,
                    // nothing is cleared and the user is not notified.
                    if (correct) {
                        // Writes a single zero byte back to the same characteristic, which makes
                        // the lock drop the entries just read. This runs before the dialog is
                        // built, and its result is only logged.
                        writeAlarmTime(new byte[]{0});
                        StringBuilder dates = new StringBuilder();
                        // The formatter throws on the null slots. The catch skips them, so the
                        // text holds one "dd.MM.yyyy - HH:mm" line per real alarm, in slot order.
                        for (int i = 0; i < times.length; i++) {
                            try {
                                Log.d(LOG_TAG, "ALARM TIMES: " + DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(times[i]));
                                dates.append(DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(times[i])).append(" \n");
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                        // Shows a dialog when HomeActivity is in the foreground and a notification
                        // otherwise. The dialog path casts context to FragmentActivity, and any
                        // exception there is swallowed, which leaves the user without either
                        // message.
                        if (HomeActivity.isActivityVisible()) {
                            try {
                                ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(
                                        context.getString(R.string.note),
                                        context.getString(R.string.dialog_fragment_lock_alarm_text, dates.toString()),
                                        context.getString(R.string.sb_ok),
                                        null,
                                        context.getString(R.string.history),
                                        "PRE_ALARM", null), (FragmentActivity) context, "TAG_PRE_ALARM");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Notifications.showPreAlarmNotification(dates.toString(), context);
                        }
                    }
                }
            }
        });
    }

    /**
     * Fire-and-forget write. A failure is neither logged nor retried, so uncleared entries would
     * be reported again on the next readAlarmTime.
     */
    private void writeAlarmTime(final byte[] value) {
        StartApplication.getDevice().write(Constants.SERVICE, Constants.ALARM_TIME, value, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess()) {
                    Log.d(LOG_TAG, "WRITE ALARM TIME SUCCESS");
                }
            }
        });
    }

    /**
     * The caller must pass at least one byte, because command[0] is read for the log line. The
     * stored sound flags come from the echoed reply byte, not from the command.
     */
    public void setTon(byte[] command) {
        Log.d(LOG_TAG, "setTon: command " + command[0]);
        StartApplication.getDevice().write(Constants.SERVICE, Constants.TON, command, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess()) {
                    // Each reply value maps to a fixed set of three flags (TON_ERROR,
                    // TON_LOCKABLE, UNLOCKING_SOUND). For example, 4 stores error off, lockable
                    // off and unlocking on. The raw value is also kept through saveSounds.
                    switch (event.data_byte()) {
                        case 0:
                            sharedPreferencesManager.saveSounds(event.data_int(true));
                            sharedPreferencesManager.saveTon("TON_ERROR", true);
                            sharedPreferencesManager.saveTon("TON_LOCKABLE", true);
                            sharedPreferencesManager.saveTon("UNLOCKING_SOUND", false);
                            break;
                        case 1:
                            sharedPreferencesManager.saveSounds(event.data_int(true));
                            sharedPreferencesManager.saveTon("TON_LOCKABLE", false);
                            sharedPreferencesManager.saveTon("TON_ERROR", true);
                            sharedPreferencesManager.saveTon("UNLOCKING_SOUND", false);
                            break;
                        case 2:
                            sharedPreferencesManager.saveSounds(event.data_int(true));
                            sharedPreferencesManager.saveTon("TON_ERROR", false);
                            sharedPreferencesManager.saveTon("TON_LOCKABLE", true);
                            sharedPreferencesManager.saveTon("UNLOCKING_SOUND", false);
                            break;
                        case 3:
                            sharedPreferencesManager.saveSounds(event.data_int(true));
                            sharedPreferencesManager.saveTon("TON_ERROR", false);
                            sharedPreferencesManager.saveTon("TON_LOCKABLE", false);
                            sharedPreferencesManager.saveTon("UNLOCKING_SOUND", false);
                            break;
                        case 4:
                            sharedPreferencesManager.saveSounds(event.data_int(true));
                            sharedPreferencesManager.saveTon("TON_ERROR", false);
                            sharedPreferencesManager.saveTon("TON_LOCKABLE", false);
                            sharedPreferencesManager.saveTon("UNLOCKING_SOUND", true);
                            break;
                        case 5:
                            sharedPreferencesManager.saveSounds(event.data_int(true));
                            sharedPreferencesManager.saveTon("TON_LOCKABLE", true);
                            sharedPreferencesManager.saveTon("TON_ERROR", false);
                            sharedPreferencesManager.saveTon("UNLOCKING_SOUND", true);
                            break;
                        case 6:
                            sharedPreferencesManager.saveSounds(event.data_int(true));
                            sharedPreferencesManager.saveTon("TON_ERROR", true);
                            sharedPreferencesManager.saveTon("TON_LOCKABLE", true);
                            sharedPreferencesManager.saveTon("UNLOCKING_SOUND", true);
                            break;
                        // This case stores the value from data_byte(), while the other cases use
                        // data_int(true).
                        case 7:
                            sharedPreferencesManager.saveSounds(event.data_byte());
                            sharedPreferencesManager.saveTon("TON_ERROR", true);
                            sharedPreferencesManager.saveTon("TON_LOCKABLE", false);
                            sharedPreferencesManager.saveTon("UNLOCKING_SOUND", true);
                            break;
                        // An unknown reply leaves all sound flags unchanged, but the success toast
                        // below is still shown.
                        default:
                            Log.e(LOG_TAG, "setSounds: Bad value written, saving nothing locally.");
                            break;
                    }
                    try {
                        ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d(LOG_TAG, "setSounds: SUCCESS");
                } else {
                    Log.e(LOG_TAG, "onEvent: TON WRITE ERROR " + event.status());
                }
            }
        });
    }

    /**
     * The caller's context must be a SettingsSharingActivity. The buttons are looked up before the
     * write so the callback can switch the screen from its "create" state to its "change /
     * deactivate / share" state.
     */
    public void writeShareCodeV2(final byte[] value, final byte[] code) {
        final Button changeCodeBtn = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnChangeCode);
        final Button deactivateCodeBtn = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnDeactivateCode);
        final Button shareCode = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnShare);
        final Button createCode = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnCreateCode);


        StartApplication.getDevice().write(Constants.SERVICE, Constants.SHARE_CODE, value, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event1) {
                if (event1.wasSuccess()) {
                    // The progress indicator is dismissed before the UI update, and only on
                    // success.
                    if (progressCallback != null) progressCallback.dismissProgress(false);
                    createCode.setVisibility(View.GONE);
                    changeCodeBtn.setVisibility(View.VISIBLE);
                    deactivateCodeBtn.setVisibility(View.VISIBLE);
                    shareCode.setVisibility(View.VISIBLE);
                    // Concatenates the decimal value of each of the first six bytes. For example,
                    // {1,2,3,4,5,6} becomes "123456". The code array must have at least six
                    // entries.
                    sharedPreferencesManager.saveShareCode("" + code[0] + code[1] + code[2] + code[3] + code[4] + code[5]);
                    if (activity instanceof SettingsSharingActivity) {
                        ((SettingsSharingActivity) activity).setCode(code);
                        ToastHelper.makeToast(activity, activity.getString(R.string.toast_code_generated), Toast.LENGTH_LONG, R.layout.custom_toast_save, R.id.custom_toast_container);
                    }
                    Log.d(LOG_TAG, "COLOR CODE SUCCESS");
                } else if (event1.wasCancelled()) {
                    try {
                        ToastHelper.makeToast(activity, context.getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Used when the code is sent in several writes. Every successful piece updates the buttons,
     * passes the code to the screen and dismisses the progress indicator, but only the piece
     * flagged isLast stores the code and shows the "code generated" toast.
     */
    public void writeShareCodeV1(final byte[] value, final boolean isLast, final byte[] code) {
        final Button changeCodeBtn = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnChangeCode);
        final Button deactivateCodeBtn = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnDeactivateCode);
        final Button shareCode = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnShare);
        final Button createCode = ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnCreateCode);


        StartApplication.getDevice().write(Constants.SERVICE, Constants.SHARE_CODE, value, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event1) {
                if (event1.wasSuccess()) {
                    createCode.setVisibility(View.GONE);
                    changeCodeBtn.setVisibility(View.VISIBLE);
                    deactivateCodeBtn.setVisibility(View.VISIBLE);
                    shareCode.setVisibility(View.VISIBLE);
                    Log.d(LOG_TAG, "COLOR CODE SUCCESS");
                    if (isLast) {
                        // Uses the same six-byte decimal concatenation as writeShareCodeV2, so
                        // both paths store the same string for the same code.
                        sharedPreferencesManager.saveShareCode("" + code[0] + code[1] + code[2] + code[3] + code[4] + code[5]);
                        ToastHelper.makeToast(activity, activity.getString(R.string.toast_code_generated), Toast.LENGTH_LONG, R.layout.custom_toast_save, R.id.custom_toast_container);
                    }
                    if (activity instanceof SettingsSharingActivity)
                        ((SettingsSharingActivity) activity).setCode(code);
                    if (progressCallback != null) progressCallback.dismissProgress(false);

                } else if (event1.wasCancelled()) {
                    // Here the error text is resolved through activity rather than context, so the
                    // catch also covers a null activity.
                    try {
                        ToastHelper.makeToast(activity, activity.getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Refreshes the stored share code from the lock without touching the UI. A failed read is
     * ignored silently.
     */
    public void readShareCode() {
        StartApplication.getDevice().read(Constants.SERVICE, Constants.SHARE_CODE, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess()) {
                    Log.d(LOG_TAG, "onEvent: READ SHARE CODE V2");
                    Log.d(LOG_TAG, "onEvent: " + Arrays.toString(event.data()) + " formated Code: " + Util.formatByteCode(event.data()));
                    byte[] code = event.data();
                    // A reply whose first byte is 99 leaves the stored code unchanged; any other
                    // reply is formatted by Util.formatByteCode and stored.
                    if (code[0] != 99)
                        sharedPreferencesManager.saveShareCode(Util.formatByteCode(code));
                }
            }
        });
    }

}
