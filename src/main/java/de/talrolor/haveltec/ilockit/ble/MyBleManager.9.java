/*
 * Connects the app to a Bluetooth lock through the SweetBlue `BleManager` and the `BleDevice` held
 * by `StartApplication`. It writes lock settings to the device, reads the lock state for the
 * widgets, and refreshes both home-screen widget providers by broadcasting
 * `ACTION_APPWIDGET_UPDATE` intents. First-time setup builds a `Lock`, inserts it through an
 * `AddLock` task, and only in that task's completion callback saves the MAC, turns on reads and
 * notifications and starts `BleService`. `clearCallback` reloads the stored locks and restarts
 * `HomeActivity`. Almost every method uses the shared `context`, `activity` and
 * `sharedPreferencesManager` fields without null checks, so these must be set before those methods
 * are called.
 */
package de.talrolor.haveltec.ilockit.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleManager;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.interfaces.AsyncTaskCallback;
import de.talrolor.haveltec.ilockit.interfaces.BleAppWidgetCallback;
import de.talrolor.haveltec.ilockit.interfaces.IntroSetUpCallback;
import de.talrolor.haveltec.ilockit.interfaces.IntroSetUpErrorCallback;
import de.talrolor.haveltec.ilockit.interfaces.ProgressCallback;
import de.talrolor.haveltec.ilockit.interfaces.StorageCallback;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.receiver.LockControlWidgetBigProvider;
import de.talrolor.haveltec.ilockit.receiver.LockControlWidgetSmallProvider;
import de.talrolor.haveltec.ilockit.services.BleService;
import de.talrolor.haveltec.ilockit.services.LocationService;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.AddLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.GetAllLocks;
import de.talrolor.haveltec.ilockit.util.Converters;
import de.talrolor.haveltec.ilockit.util.WidgetHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides its own methods, it is the storage, async-task and sensor callback target. Apart from
 * the few checks on `context` and `activity` below, a null `context` makes the widget and dialog
 * methods throw `NullPointerException`.
 */
public class MyBleManager implements StorageCallback, AsyncTaskCallback, SensorEventListener {
    private static final String LOG_TAG;
    private Context context;
    private Activity activity;
    /**
     * Keeps the last GPS dialog so that `showGpsAlert` can tell whether one is already on screen
     * and not stack a second one.
     */
    private AlertDialog alertDialog;
    private SharedPreferencesManager sharedPreferencesManager;
    private Lock lock;
    private AddLock add;
    /**
     * Public, so callers can reach the SweetBlue manager directly. Both setup callbacks clear its
     * discovery listener once the lock is stored.
     */
    public BleManager manager;
    private ProgressCallback progressCallback;
    private IntroSetUpCallback introSetUpCallback;
    private IntroSetUpErrorCallback introSetUpErrorCallback;
    private BleAppWidgetCallback bleAppWidgetCallback;
    /**
     * Both firmware flags change only through the two setters below, whose names read like
     * queries.
     */
    private boolean isFirmwareUpdatedStarted = false;
    private boolean isFirmwareUpdatedEnded = false;
    private boolean isHW2 = false;
    /**
     * Scan bookkeeping. Both setup methods clear all three lists and set `next` back to 1 and
     * `scanCounter` back to 0, so a later scan starts from an empty state.
     */
    private ArrayList<BleDevice> rediscoverdList = new ArrayList<>();
    private ArrayList<BleDevice> discoveredList = new ArrayList<>();
    private ArrayList<BleDevice> finaleBleList = new ArrayList<>();
    private int scanCounter = 0;
    private int next = 1;
    /**
     * Starts out true and is changed only through the setter at the end of the class.
     */
    private boolean showConnectionLostWhileLockIsOpenNotification = true;

    /**
     * shows gps alert dialog
     */
    private void showGpsAlert() {
        // Builds a new dialog only when none has been created yet or the previous one was
        // dismissed. Otherwise it just logs, so repeated calls never show two dialogs.
        if (alertDialog == null || !alertDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.dialog_gps_settings_title));
            builder.setMessage(context.getResources().getString(R.string.dialog_gps_settings_text));
            builder.setPositiveButton(context.getResources().getString(R.string.settings),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            context.startActivity(intent);
                        }
                    });
            builder.setNegativeButton(context.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            // Stores false through `saveLocationRequestChoice` before closing, so the choice
            // outlives the dialog.
            builder.setNeutralButton(R.string.never_ask_again, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sharedPreferencesManager.saveLocationRequestChoice(false);
                    dialog.cancel();
                }
            });
            // Any exception from create or show is only logged. In that case `alertDialog` can
            // keep a dialog that was created but never shown, and the next call builds a fresh one
            // because `isShowing` is false.
            try {
                alertDialog = builder.create();
                alertDialog.show();
            } catch (Exception e) {
                Log.e(LOG_TAG, "showSettingsAlert: ", e);
            }
        } else {
            Log.d(LOG_TAG, "showSettingsAlert: ");
        }
    }

    /**
     * Writes three fixed one-byte values to the ALARM, TON and AUTO_OPEN_CLOSE characteristics of
     * the current device. The listeners ignore the results, so the two widget refreshes go out at
     * once and do not wait for the writes to succeed.
     */
    public void activateDoNotDisturbMode() {
        byte[] b1 = new byte[1];
        byte[] b2 = new byte[1];
        byte[] b3 = new byte[1];

        b3[0] = (byte) 0x00; // autoOpenClose
        // The values are fixed: zero for alarm and auto open/close, and 0x03 for the tone.
        b2[0] = (byte) 0x03;
        b1[0] = (byte) 0x00;

        StartApplication.getDevice().write(Constants.SERVICE, Constants.ALARM, b1, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
            }
        });
        StartApplication.getDevice().write(Constants.SERVICE, Constants.TON, b2, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
            }
        });
        StartApplication.getDevice().write(Constants.SERVICE, Constants.AUTO_OPEN_CLOSE, b3, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
            }
        });
        updateLockControlWidgetBig();
        updateLockControlWidgetSmall();
    }


    /**
     * Reverses `activateDoNotDisturbMode` by sending the user's saved settings back through
     * `setTon`, `setAlarm` and `autoOpenClose`, then refreshes both widget types.
     */
    public void deactivateDoNotDisturbMode() {
        byte[] b1 = new byte[1];
        byte[] b2 = new byte[1];
        byte[] b3 = new byte[1];

        // Each stored int is cast to a byte, which keeps only its low 8 bits; a stored 259, for
        // example, would be sent as 3. The array names do not line up with the ones above: here
        // `b3` carries the alarm and `b1` the auto mode.
        b3[0] = (byte) sharedPreferencesManager.loadAlarm();
        b2[0] = (byte) sharedPreferencesManager.loadSounds();
        b1[0] = (byte) sharedPreferencesManager.loadAutomode();

        setTon(b2);
        setAlarm(b3);
        autoOpenClose(b1);
        updateLockControlWidgetBig();
        updateLockControlWidgetSmall();
    }


    /**
     * Passes the lock's MAC, its state and its time, converted from a zoned date-time to a
     * timestamp, to `LocationService` as three string-keyed extras.
     */
    private void startLocationService(Lock.Lockstate lockstate) {
        Intent i = new Intent(context, LocationService.class);
        i.putExtra("LOCKSTATE_MAC", lockstate.getLockMac());
        i.putExtra("LOCKSTATE_STATE", lockstate.getState());
        i.putExtra("LOCKSTATE_TIME", Converters.zoneDateTimeToTimestamp(lockstate.getZdt()));
        context.startService(i);
    }

    /**
     * An explicit broadcast to the big provider that carries all of its widget ids plus the
     * inactive flag. If no widget is placed, `ids` is an empty array and the broadcast is still
     * sent.
     */
    public void setLockCOntrolWidgetBigInactive() {
        int[] ids;
        Intent intent = new Intent(context, LockControlWidgetBigProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LockControlWidgetBigProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("APP_WIDGET_SET_INACTIVE", true);
        context.sendBroadcast(intent);
    }

    /**
     * Same as the big-widget variant, aimed at the small provider.
     */
    public void setLockCOntrolWidgetSmallInactive() {
        int[] ids;
        Intent intent = new Intent(context, LockControlWidgetSmallProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LockControlWidgetSmallProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("APP_WIDGET_SET_INACTIVE", true);
        context.sendBroadcast(intent);
    }

    /**
     * A plain update with no extra, so the provider redraws from whatever state it reads itself.
     */
    public void updateLockControlWidgetBig() {
        int[] ids;
        Log.d(LOG_TAG, "updateLockControlWidgetBig: ");
        Intent intent = new Intent(context, LockControlWidgetBigProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LockControlWidgetBigProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    /**
     * Sends only the new button text, in the `APP_WIDGET_BUTTON_TEXT` extra.
     */
    private void updateLockControlBtnWidgetBig(String text) {
        int[] ids;
        Intent intent = new Intent(context, LockControlWidgetBigProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LockControlWidgetBigProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("APP_WIDGET_BUTTON_TEXT", text);
        context.sendBroadcast(intent);
    }

    /**
     * Sends only the connection flag, in the `APP_WIDGET_CONNECTION_STATE` extra.
     */
    private void updateLockControlWidgetBigConnectionState(boolean state) {
        int[] ids;
        Log.d(LOG_TAG, "updateLockControlWidgetBigConnectionState: " + state);
        Intent intent = new Intent(context, LockControlWidgetBigProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LockControlWidgetBigProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("APP_WIDGET_CONNECTION_STATE", state);
        context.sendBroadcast(intent);
    }

    /**
     * The small-widget counterpart of `updateLockControlWidgetBig`, without logging.
     */
    public void updateLockControlWidgetSmall() {
        int[] ids;
        Intent intent = new Intent(context, LockControlWidgetSmallProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LockControlWidgetSmallProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    private void updateLockControlWidgetSmallConnectionState(boolean state) {
        int[] ids;
        Log.d(LOG_TAG, "updateLockControlWidgetSmallConnectionState: " + state);
        Intent intent = new Intent(context, LockControlWidgetSmallProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LockControlWidgetSmallProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("APP_WIDGET_CONNECTION_STATE", state);
        context.sendBroadcast(intent);
    }

    private void updateLockControlBtnWidgetSmall(String text) {
        int[] ids;
        Intent intent = new Intent(context, LockControlWidgetSmallProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LockControlWidgetSmallProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("APP_WIDGET_BUTTON_TEXT", text);
        context.sendBroadcast(intent);
    }

    /**
     * Reads the LOCKSTATE characteristic asynchronously and passes labels to
     * `bleAppWidgetCallback`. A zero byte selects the close-lock button label and any other value
     * the open-lock label, and the status text then says connected.
     */
    public void readLockForAppWidget() {
        StartApplication.getDevice().read(Constants.SERVICE, Constants.LOCKSTATE, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                Log.d(LOG_TAG, "onEvent: READ LOCKSTATE " + event.status());
                if (event.wasSuccess()) {
                    String text;
                    if (event.data_byte() == 0x00) {
                        text = context.getResources().getString(R.string.home_activity_close_lock);
                    } else {
                        text = context.getResources().getString(R.string.home_activity_open_lock);
                    }
                    // `bleAppWidgetCallback` can be null. The catch turns that into a printed
                    // stack trace instead of a crash inside the BLE listener.
                    try {
                        bleAppWidgetCallback.updateButton(text);
                        bleAppWidgetCallback.updateText(context.getResources().getString(R.string.home_activity_connected));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed read puts the not-connected string on both the button and the text.
                    try {
                        bleAppWidgetCallback.updateButton(context.getResources().getString(R.string.home_activity_not_connected));
                        bleAppWidgetCallback.updateText(context.getResources().getString(R.string.home_activity_not_connected));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * When a context exists, refreshes only the widgets currently visible, then restores the saved
     * settings. That restore refreshes both widgets again without checking visibility, so a
     * visible widget gets two update broadcasts.
     */
    public void deactivateDoNotDisturbModeAppWidget() {
        if (context != null) {
            if (WidgetHelper.isBigWidgetVisible(context)) {
                updateLockControlWidgetBig();
            }
            if (WidgetHelper.isSmallWidgetVisible(context)) {
                updateLockControlWidgetSmall();
            }
        }
        deactivateDoNotDisturbMode();
    }


    /**
     * Same order as the deactivate variant: the visible widgets are refreshed first, then
     * `activateDoNotDisturbMode` writes the fixed values and refreshes both widgets once more.
     */
    public void activateDoNotDisturbModeAppWidget() {
        if (context != null) {
            if (WidgetHelper.isBigWidgetVisible(context)) {
                updateLockControlWidgetBig();
            }
            if (WidgetHelper.isSmallWidgetVisible(context)) {
                updateLockControlWidgetSmall();
            }
        }
        activateDoNotDisturbMode();
    }


    public void isFirmwareUpdatedStarted(boolean isFirmwareUpdatedStarted) {
        this.isFirmwareUpdatedStarted = isFirmwareUpdatedStarted;
    }

    public void isFirmwareUpdateEnded(boolean isFirmwareUpdatedEnded) {
        this.isFirmwareUpdatedEnded = isFirmwareUpdatedEnded;
    }

    /**
     * Setup path where the `Lock` gets the "NO HW 2" placeholder in its code field and
     * `setUpSuccess` is reported as false. The stored lock count is raised before the database
     * insert runs, not after it completes.
     */
    private void setUpHW1(BleDevice device) {
        Log.d(LOG_TAG, "setUpHW1: ");
        discoveredList.clear();
        rediscoverdList.clear();
        finaleBleList.clear();
        next = 1;
        scanCounter = 0;

        // Clears the bond listener on the current device before the lock is stored.
        StartApplication.getDevice().setListener_Bond(null);

        // An empty native name falls back to a fixed default, which is used both as the saved lock
        // name and as the `Lock`'s name.
        if (device.getName_native().equals("")) {
            sharedPreferencesManager.saveLockName("I LOCK IT");
            lock = new Lock(device.getMacAddress(), "I LOCK IT", "NO HW 2", "NULL", 0, 0,
                    0, 0.0D, 0.0D, 0, 0, false, false);
        } else {
            sharedPreferencesManager.saveLockName(device.getName_native());
            lock = new Lock(device.getMacAddress(), device.getName_native(), "NO HW 2", "NULL", 0, 0,
                    0, 0.0D, 0.0D, 0, 0, false, false);
        }
        sharedPreferencesManager.saveAmountOfLocks(sharedPreferencesManager.loadAmountOfLocks() + 1);
        // `onPostExecute` runs on the main thread after the insert. The MAC is saved, the share
        // code and reconnect interval are removed, and only then do the reads and notifications
        // start, `BleService` start and the state listener get installed. The first-start flag is
        // cleared last.
        add = new AddLock() {
            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);
                manager.setListener_Discovery(null);
                introSetUpCallback.setUpSuccess(false);
                sharedPreferencesManager.saveMac(device.getMacAddress());
                sharedPreferencesManager.removeShareCode();
                sharedPreferencesManager.removeReconnectInterval();
                readSetUp();
                enableNotifyAlarm();
                enableNotifyLockState();
                enableNotifyOthers();
                context.startService(new Intent(context, BleService.class));
                StartApplication.getDevice().setListener_State(deviceStateListener);
                sharedPreferencesManager.saveFistStart(false);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                introSetUpErrorCallback.sqlAddError();
            }
        };
        // Starts the insert. The anonymous task captures `device`, which is why its MAC can still
        // be read in the callback.
        add.execute(lock);
    }

    /**
     * Same flow as `setUpHW1`, except that it resets `isHW2`, puts the code from `loadPersCode`
     * into the `Lock`, copies the stored `ILockITPlus` flag, and reports `setUpSuccess` as true.
     */
    @SuppressLint("StaticFieldLeak")
    private void setUpHW2(BleDevice device) {
        Log.d(LOG_TAG, "setUpHW2: ");
        isHW2 = false;
        discoveredList.clear();
        rediscoverdList.clear();
        finaleBleList.clear();
        next = 1;
        scanCounter = 0;

        StartApplication.getDevice().setListener_Bond(null);

        if (device.getName_native().equals("")) {
            sharedPreferencesManager.saveLockName("I LOCK IT");
            lock = new Lock(device.getMacAddress(), "I LOCK IT", sharedPreferencesManager.loadPersCode(),
                    "NULL", 0, 0, 0, 0.0D, 0.0D,
                    0, 0, false, false);
            // Both name branches set the same `ILockITPlus` flag. Only the name differs between
            // them.
            lock.setILockITPlus(sharedPreferencesManager.loadIsILockItPlus());
        } else {
            sharedPreferencesManager.saveLockName(device.getName_native());
            lock = new Lock(device.getMacAddress(), device.getName_native(),
                    sharedPreferencesManager.loadPersCode(), "NULL", 0, 0, 0, 0.0D, 0.0D,
                    0, 0, false, false);
            lock.setILockITPlus(sharedPreferencesManager.loadIsILockItPlus());

        }
        sharedPreferencesManager.saveAmountOfLocks(sharedPreferencesManager.loadAmountOfLocks() + 1);
        add = new AddLock() {
            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);
                manager.setListener_Discovery(null);
                introSetUpCallback.setUpSuccess(true);
                sharedPreferencesManager.saveMac(device.getMacAddress());
                sharedPreferencesManager.removeShareCode();
                sharedPreferencesManager.removeReconnectInterval();
                readSetUp();
                enableNotifyAlarm();
                enableNotifyLockState();
                enableNotifyOthers();
                context.startService(new Intent(context, BleService.class));
                StartApplication.getDevice().setListener_State(deviceStateListener);
                sharedPreferencesManager.saveFistStart(false);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                introSetUpErrorCallback.sqlAddError();
            }
        };
        add.execute(lock);
    }


    /**
     * Available from API 23. It shows the dialog only when context and activity are both set and
     * the package is not exempt from battery optimization.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void checkBatteryOptimization() {
        if (context != null && activity != null
                && !((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(context.getApplicationContext().getPackageName())) {
            showBatteryAlert();
        }
    }

    /**
     * Casts `activity` to `FragmentActivity`, so an activity of another type throws
     * `ClassCastException` here. The dialog fragment gets the `IGNORE_BATTERY_OPTIMIZATION` string
     * as an argument and is shown under its own tag.
     */
    private void showBatteryAlert() {
        ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(context.getString(R.string.alert_battery_optimization_title), context.getString(R.string.alert_battery_optimization_msg), context.getString(R.string.open), context.getString(R.string.cancel), null, "IGNORE_BATTERY_OPTIMIZATION", null), (FragmentActivity) activity, "TAG_IGNORE_BATTERY_OPTIMIZATION");
    }

    /**
     * Reinstalls the device state listener, then loads every stored lock in the background. Either
     * branch restarts `HomeActivity` as a new task, finishes the current activity and dismisses
     * any progress UI. `activity` must therefore still be non-null when the load finishes.
     */
    @Override
    public void clearCallback() {
        // Built up front so both branches of the callback can reuse it.
        Intent reset = new Intent(context, HomeActivity.class);
        reset.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StartApplication.getDevice().setListener_State(deviceStateListener);
        new GetAllLocks() {
            @Override
            protected void onPostExecute(List<Lock> locks) {
                super.onPostExecute(locks);
                // With at least one lock stored, the first one returned by `GetAllLocks` becomes
                // the current device through `setDevice`, and the first-start and welcome-intro
                // flags are cleared.
                if (!locks.isEmpty()) {
                    Log.d(LOG_TAG, "clearCallback: getAllLocks() is not empty");
                    sharedPreferencesManager.saveFistStart(false);
                    sharedPreferencesManager.saveShowWelcomeIntro(false);
                    setDevice(locks.get(0));
                    activity.startActivity(reset);
                    activity.finish();
                    if (progressCallback != null) {
                        progressCallback.dismissProgress(false);
                    }
                } else {
                    // With no locks left, the application's device is set to null. Only the
                    // welcome-intro flag is cleared; the first-start flag is left as it is.
                    StartApplication.setDevice(null);
                    sharedPreferencesManager.saveShowWelcomeIntro(false);
                    activity.startActivity(reset);
                    activity.finish();
                    if (progressCallback != null) {
                        progressCallback.dismissProgress(false);
                    }
                }
            }
        }.execute();
    }

    /**
     * Plain accessor for the flag. Nothing else in this class reads it.
     */
    public boolean isShowConnectionLostWhileLockIsOpenNotification() {
        return showConnectionLostWhileLockIsOpenNotification;
    }

    public void setShowConnectionLostWhileLockIsOpenNotification(boolean showConnectionLostWhileLockIsOpenNotification) {
        this.showConnectionLostWhileLockIsOpenNotification = showConnectionLostWhileLockIsOpenNotification;
    }
}
