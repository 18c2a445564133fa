/*
 * Drives a small home-screen widget that shows a lock's connection state, battery level,
 * lock/unlock button and do-not-disturb toggle, and turns taps on it into Bluetooth commands.
 * onUpdate builds every widget of this provider from stored preferences and the current device
 * state, wires each button to a broadcast back to this provider, and registers the provider with
 * MyBleManager as its widget callback. onReceive works out button text and a connection flag from
 * intent extras or current state, redraws the last widget, and then runs the tapped action. For a
 * lock tap, the BLE manager reads the lock and is expected to answer through updateButton, which
 * sends the open or close command. updateButton relies on the context field that onUpdate sets, so
 * onUpdate must have run on the same instance first.
 */
package de.talrolor.haveltec.ilockit.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManagerState;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.interfaces.BleAppWidgetCallback;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.services.BleService;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.UpdateLock;

public class LockControlWidgetSmallProvider extends AppWidgetProvider implements BleAppWidgetCallback {

    private static final String LOG_TAG = LockControlWidgetSmallProvider.class.getName();

    /**
     * Each action string is used twice: as the action of the PendingIntent attached to a button,
     * and as the value onReceive compares against to decide which click happened.
     */
    private static final String ON_CLICK_LOCK_CONTROL = "ON_CLICK_LOCK_CONTROL";
    private static final String ON_CLICK_DO_NOT_DISTURB = "ON_CLICK_DO_NOT_DISTURB";
    private static final String ON_CLICK_RECONNECT = "ON_CLICK_RECONNECT";

    /**
     * Replaced with a fresh layout for each widget id inside the onUpdate loop; updateWidget
     * builds its own local views and does not use this field.
     */
    private RemoteViews views;
    /**
     * Set only in onUpdate; updateButton reads it to compare label strings, so it is null on an
     * instance where onUpdate has not run.
     */
    private Context context;

    /**
     * Filled by onReceive from extras, the clicked action or the device state, and then passed to
     * updateWidget for the redraw.
     */
    private boolean isConnected;
    private String txt;
    /**
     * Written by updateButton (true when the received text equals the close label) and read by
     * onUpdate to choose the button label: true shows the close label and false the open label.
     */
    private boolean lockState;

    private MyBleManager myBleManager;
    /**
     * One-byte payloads handed to lockControll by updateButton; the close array goes when
     * lockState is true and the open array otherwise.
     */
    private byte[] open = {1};
    private byte[] close = {2};

    private SharedPreferencesManager sharedPreferencesManager;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.i(LockControlWidgetSmallProvider.LOG_TAG, "onEnabled: ");

        if(StartApplication.getDevice() != null) {
        myBleManager = MyBleManager.getInstance();
        myBleManager.readLockState();
        }

        sharedPreferencesManager = SharedPreferencesManager.getInstance();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(LockControlWidgetSmallProvider.LOG_TAG, "onUpdate");

        final int N = appWidgetIds.length;
        this.context = context;

        myBleManager = MyBleManager.getInstance();
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        myBleManager.setAppWidgetCallback(this);

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            views = new RemoteViews(context.getPackageName(), R.layout.widget_lock_control_small);

            // All three click targets broadcast to this same provider and differ only by action,
            // so onReceive receives the taps.
            views.setOnClickPendingIntent(R.id.widget_lock_control_btn, getPendingSelfIntent(context, ON_CLICK_LOCK_CONTROL));
            views.setOnClickPendingIntent(R.id.widget_do_not_disturb_mode_iv, getPendingSelfIntent(context, ON_CLICK_DO_NOT_DISTURB));
            views.setOnClickPendingIntent(R.id.widget_lock_control_reconnect_btn, getPendingSelfIntent(context, ON_CLICK_RECONNECT));

            if(sharedPreferencesManager.loadDoNotDisturbMode()) {
                views.setImageViewResource(R.id.widget_do_not_disturb_mode_iv, R.drawable.ic_do_not_disturb_on_white_24dp);
            }
            else
                views.setImageViewResource(R.id.widget_do_not_disturb_mode_iv, R.drawable.ic_do_not_disturb_off_white_24dp);

            if(lockState)
                views.setTextViewText(R.id.widget_lock_control_btn, context.getString(R.string.home_activity_close_lock));
            else
                views.setTextViewText(R.id.widget_lock_control_btn, context.getString(R.string.home_activity_open_lock));

            // With a device, the lock name is shown and INITIALIZED decides between the lock
            // button and the reconnect button; without one, both buttons, the lock-state image and
            // the do-not-disturb icon are hidden.
            if (StartApplication.getDevice() != null) {
                Log.i(LockControlWidgetSmallProvider.LOG_TAG, "onUpdate: connected" + StartApplication.getDevice().is(BleDeviceState.INITIALIZED) + " disc: " + StartApplication.getDevice().is(BleDeviceState.DISCONNECTED));
                views.setTextViewText(R.id.widget_lock_control_tv, sharedPreferencesManager.loadLockName());

                if(StartApplication.getDevice().is(BleDeviceState.INITIALIZED)) {
                    views.setImageViewResource(R.id.widget_connection_state_iv, R.drawable.icons_home_screen_connected);
                    views.setViewVisibility(R.id.widget_lock_control_reconnect_btn, View.INVISIBLE);
                    views.setViewVisibility(R.id.widget_lock_control_btn, View.VISIBLE);
                }
                else {
                    views.setImageViewResource(R.id.widget_connection_state_iv, R.drawable.icons_home_screen_disconnected);
                    views.setViewVisibility(R.id.widget_lock_control_reconnect_btn, View.VISIBLE);
                    views.setViewVisibility(R.id.widget_lock_control_btn, View.INVISIBLE);
                }
            }
            else {
                views.setViewVisibility(R.id.widget_lock_control_reconnect_btn, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_lock_control_btn, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_lock_state_iv, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_do_not_disturb_mode_iv, View.INVISIBLE);
            }

            // Thresholds map the stored level to five icons in steps of 20, each showing the next
            // step up: 65 gives the 80 icon and 15 gives the 20 icon. A negative level matches no
            // branch, so the battery image keeps the layout default.
            int batteryLevel = sharedPreferencesManager.loadBatteryLevel();
            if(batteryLevel >= 80)
                views.setImageViewResource(R.id.widget_battery_iv, R.drawable.icons_app_widget_batterie_100);
            else if(batteryLevel >= 60)
                views.setImageViewResource(R.id.widget_battery_iv, R.drawable.icons_app_widget_batterie_80);
            else if(batteryLevel >= 40)
                views.setImageViewResource(R.id.widget_battery_iv, R.drawable.icons_app_widget_batterie_60);
            else if(batteryLevel >= 20)
                views.setImageViewResource(R.id.widget_battery_iv, R.drawable.icons_app_widget_batterie_40);
            else if(batteryLevel >= 0)
                views.setImageViewResource(R.id.widget_battery_iv, R.drawable.icons_app_widget_batterie_20);



            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }


    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.i(LockControlWidgetSmallProvider.LOG_TAG, "onReceive: ");

        myBleManager = MyBleManager.getInstance();
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        Bundle extras = intent.getExtras();

        // The button intents from getPendingSelfIntent carry no extras, so taps skip this branch.
        // Any intent that has extras lands here, including framework widget broadcasts, and for
        // those a missing button text falls back to the stored lock state.
        if (extras != null) {

            Log.i(LockControlWidgetSmallProvider.LOG_TAG, "onReceive: " + extras.getString("APP_WIDGET_BUTTON_TEXT"));
            if(extras.getString("APP_WIDGET_BUTTON_TEXT") != null)
                txt = extras.getString("APP_WIDGET_BUTTON_TEXT");
            else {
                // A last lock state of 0 shows the close label; any other value shows the open
                // label.
                if(sharedPreferencesManager.loadLastLockState() == 0)
                    txt = context.getString(R.string.home_activity_close_lock);
                else
                    txt = context.getString(R.string.home_activity_open_lock);
            }

            // A true connection flag in the extras is taken as it is; false or absent falls back
            // to whether the current device is INITIALIZED, and to false when there is no device.
            if(extras.getBoolean("APP_WIDGET_CONNECTION_STATE")) {
                Log.i(LockControlWidgetSmallProvider.LOG_TAG, "onReceive: IS CONNECTED DAAA");
                isConnected = extras.getBoolean("APP_WIDGET_CONNECTION_STATE");
            }
            else {
                if (StartApplication.getDevice() != null)
                    isConnected = StartApplication.getDevice().is(BleDeviceState.INITIALIZED);
                else
                    isConnected = false;
            }

            // Checked last so that it overrides both the extra and the device state and forces the
            // disconnected layout.
            if(extras.getBoolean("APP_WIDGET_SET_INACTIVE")) {
                Log.d(LOG_TAG, "onReceive: SET INACTIVE");
                isConnected = false;
            }

        }
        else if(intent.getAction().equals(ON_CLICK_LOCK_CONTROL)){
                // Puts a placeholder on the button and marks the widget connected so the button
                // stays visible while the lock is read; the real label comes back later through
                // updateButton.
                txt = ".....";
                isConnected = true;
            }
         else {
            if (StartApplication.getDevice() != null)
                isConnected = StartApplication.getDevice().is(BleDeviceState.INITIALIZED);
            else
                isConnected = false;

            if(sharedPreferencesManager.loadLastLockState() == 0)
                txt = context.getString(R.string.home_activity_close_lock);
            else
                txt = context.getString(R.string.home_activity_open_lock);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context, LockControlWidgetSmallProvider.class);
        // Only the last id in the array is redrawn. For ids [4, 7], only widget 7 gets the new
        // text. When no widget exists, the method returns before any click action runs.
        int appWidgetIds[] = AppWidgetManager.getInstance(context).getAppWidgetIds(thisAppWidget);
        int N = appWidgetIds.length;

        if (N < 1) return;
        Log.i(LockControlWidgetSmallProvider.LOG_TAG, "onReceive: WILL JETZT UPDATEN");
        updateWidget(context, appWidgetManager, appWidgetIds[N - 1], txt, isConnected);


        // Runs after the redraw, so the placeholder text is already visible when the read starts.
        if (ON_CLICK_LOCK_CONTROL.equals(intent.getAction())) {

            myBleManager.readLockForAppWidget();
        }
        else if (ON_CLICK_DO_NOT_DISTURB.equals(intent.getAction())) {

            Log.i(LockControlWidgetSmallProvider.LOG_TAG, "onReceive: DO NOT DISTURB");
            // The toggle happens only while the BLE manager is not OFF and a lock is left; otherwise
            // nothing is sent, nothing is saved and the icon keeps its current state.
            if(!myBleManager.manager.is(BleManagerState.OFF) && StartApplication.getDevice() != null) {
                if(sharedPreferencesManager.loadDoNotDisturbMode())
                    deactivateDoNotDisturbMode();
                else
                    activateDoNotDisturbMode();
            }
        }
        else if(ON_CLICK_RECONNECT.equals(intent.getAction())) {
            Log.i(LockControlWidgetSmallProvider.LOG_TAG, "onReceive: RECONNECT");
            // The service is started before reconnect(true) is requested from the manager.
            context.startService(new Intent(context, BleService.class));
            myBleManager.reConnect(true);
        }
    }

    /**
     * Pushes the views set here with partiallyUpdateAppWidget, so anything not set here, such as
     * the battery icon, the lock name and the click intents, keeps what onUpdate set. With no
     * device nothing more is set.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                              String text, boolean isConnected) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_lock_control_small);
        Log.i(LockControlWidgetSmallProvider.LOG_TAG, "updateWidget: " + isConnected);
        if(StartApplication.getDevice() != null) {
            if (isConnected) {
                views.setTextViewText(R.id.widget_lock_control_btn, text);
                views.setViewVisibility(R.id.widget_lock_control_reconnect_btn, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_lock_control_btn, View.VISIBLE);
                views.setImageViewResource(R.id.widget_connection_state_iv, R.drawable.icons_home_screen_connected);
            }
            else {
                views.setViewVisibility(R.id.widget_lock_control_reconnect_btn, View.VISIBLE);
                views.setViewVisibility(R.id.widget_lock_control_btn, View.INVISIBLE);
                views.setImageViewResource(R.id.widget_connection_state_iv, R.drawable.icons_home_screen_disconnected);
            }

            if(sharedPreferencesManager.loadDoNotDisturbMode()) {
                views.setImageViewResource(R.id.widget_do_not_disturb_mode_iv, R.drawable.ic_do_not_disturb_on_white_24dp);
            }
            else
                views.setImageViewResource(R.id.widget_do_not_disturb_mode_iv, R.drawable.ic_do_not_disturb_off_white_24dp);
        }
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }


    /**
     * Request code 0 and flags 0 are the same for every button; the three PendingIntents stay
     * distinct only because their actions differ.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, LockControlWidgetSmallProvider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Order matters: the command goes to the lock first, then the new flag is saved, and then the
     * lock record is rebuilt with it. Reversing the last two would write a record from preferences
     * that still hold the old mode.
     */
    private void deactivateDoNotDisturbMode() {
        Log.i(LOG_TAG, "deactivateDoNotDisturbMode: ");
        myBleManager.deactivateDoNotDisturbModeAppWidget();
        sharedPreferencesManager.saveDoNotDisturbMode(false);
        updateLock(false);
    }

    private void activateDoNotDisturbMode() {
        Log.i(LOG_TAG, "activateDoNotDisturbMode: ");
        myBleManager.activateDoNotDisturbModeAppWidget();
        sharedPreferencesManager.saveDoNotDisturbMode(true);
        updateLock(true);
    }

    /**
     * Copies the full stored lock snapshot into a Lock with the given do-not-disturb flag and
     * passes it to UpdateLock. The two branches differ only in which firmware-downloaded flag is
     * read and the value given to setILockITPlus. It dereferences StartApplication.getDevice()
     * without a null check.
     */
    private void updateLock(boolean doNotDisturbModeActivated){
        Lock lock;

        if(sharedPreferencesManager.loadIsILockItPlus()) {
            lock = new Lock(StartApplication.getDevice().getMacAddress(),
                    sharedPreferencesManager.loadLockName(),
                    sharedPreferencesManager.loadPersCode(),
                    sharedPreferencesManager.loadShareCode(),
                    sharedPreferencesManager.loadReconnectInterval(),
                    sharedPreferencesManager.loadBatteryLevel(),
                    sharedPreferencesManager.loadLastLockState(),
                    sharedPreferencesManager.loadGPSLat(),
                    sharedPreferencesManager.loadGPSLong(),
                    sharedPreferencesManager.loadFirmwareVersion(),
                    sharedPreferencesManager.loadHardwareVersion(),
                    sharedPreferencesManager.loadIsFirebaseAnalyticsSend(),
                    sharedPreferencesManager.loadIsFirmwarePlusDownloaded());

            lock.setSettingsAlarm(sharedPreferencesManager.loadAlarm());
            lock.setSettingsAutomode(sharedPreferencesManager.loadAutomode());
            lock.setSettingsSound(sharedPreferencesManager.loadSounds());
            lock.setSmartBatteryOptimizationOn(sharedPreferencesManager.loadIsBatteryOptimization());
            lock.setAutomaticReconnectOn(sharedPreferencesManager.loadAutomaticReconnect());
            lock.setDoNotDisturbModeActivated(doNotDisturbModeActivated);
            lock.setILockITPlus(true);
        }
        else{
            lock = new Lock(StartApplication.getDevice().getMacAddress(),
                    sharedPreferencesManager.loadLockName(),
                    sharedPreferencesManager.loadPersCode(),
                    sharedPreferencesManager.loadShareCode(),
                    sharedPreferencesManager.loadReconnectInterval(),
                    sharedPreferencesManager.loadBatteryLevel(),
                    sharedPreferencesManager.loadLastLockState(),
                    sharedPreferencesManager.loadGPSLat(),
                    sharedPreferencesManager.loadGPSLong(),
                    sharedPreferencesManager.loadFirmwareVersion(),
                    sharedPreferencesManager.loadHardwareVersion(),
                    sharedPreferencesManager.loadIsFirebaseAnalyticsSend(),
                    sharedPreferencesManager.loadIsFirmwareDownloaded());

            lock.setSettingsAlarm(sharedPreferencesManager.loadAlarm());
            lock.setSettingsAutomode(sharedPreferencesManager.loadAutomode());
            lock.setSettingsSound(sharedPreferencesManager.loadSounds());
            lock.setDoNotDisturbModeActivated(doNotDisturbModeActivated);
            lock.setSmartBatteryOptimizationOn(sharedPreferencesManager.loadIsBatteryOptimization());
            lock.setAutomaticReconnectOn(sharedPreferencesManager.loadAutomaticReconnect());
            lock.setILockITPlus(false);
        }
        new UpdateLock().execute(lock);
    }

    @Override
    public void updateButton(String text) {
        lockState = text.equals(context.getString(R.string.home_activity_close_lock));
        Log.i(LockControlWidgetSmallProvider.LOG_TAG, "updateStateButton: " + text + " " + lockState);

        if(lockState){
            Log.i(LockControlWidgetSmallProvider.LOG_TAG, "onReceive: CLOSE LOCK");
            myBleManager.lockControll(close);
        }
        else{
            Log.i(LockControlWidgetSmallProvider.LOG_TAG, "onReceive: OPEN LOCK");
            myBleManager.lockControll(open);
        }
    }

    @Override
    public void updateText(String text) {

    }

}
