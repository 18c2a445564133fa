/*
 * Drives a home-screen widget that shows and controls a Bluetooth lock. onUpdate builds the full
 * layout for every widget instance from stored preferences and the lockState field. It also wires
 * four views to broadcasts that come back to this provider under private action strings. onReceive
 * takes those clicks and any extra-carrying broadcasts, redraws the newest widget instance through
 * updateWidget, then acts on the click. A lock click asks MyBleManager to read the lock.
 * Do-not-disturb toggles the mode on the lock, in preferences and in the stored Lock record.
 * Reconnect starts BleService. updateButton and updateText are callbacks that rely on the context
 * and views fields set by onUpdate.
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

/**
 * Class for big sized Widget
 */

public class LockControlWidgetBigProvider extends AppWidgetProvider implements BleAppWidgetCallback {

    /**
     * These action strings are set on the click PendingIntents and matched again in onReceive, so
     * both sides must use the same constants.
     */
    private static final String ON_CLICK_LOCK_CONTROL = "ON_CLICK_LOCK_CONTROL";
    private static final String ON_CLICK_RECONNECT = "ON_CLICK_RECONNECT";
    private static final String ON_CLICK_DO_NOT_DISTURB = "ON_CLICK_DO_NOT_DISTURB";

    private static final String LOG_TAG = LockControlWidgetBigProvider.class.getName();

    private MyBleManager myBleManager;
    /**
     * One-byte command payloads that updateButton hands to lockControll. Which one is sent depends
     * only on the button text.
     */
    private byte open[] = new byte[] {1};
    private byte close[] = new byte[] {2};
    /**
     * Only updateButton sets this. onUpdate reads it to choose the image and label, and its
     * default false draws the closed image with the open-lock label.
     */
    private boolean lockState;
    private RemoteViews views;
    private boolean isConnected;
    private SharedPreferencesManager sharedPreferencesManager;
    private String txt;
    private Context context;


    /**
     * Runs when the first instance of this widget is placed. It triggers a state read only if a
     * device is already known.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.i(LOG_TAG,"onEnabled: ");
        if(StartApplication.getDevice() != null){
            myBleManager = MyBleManager.getInstance();
            myBleManager.readLockState();
        }
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Log.i(LOG_TAG, "onUpdate");

        final int N = appWidgetIds.length;

        this.context = context;
        myBleManager = MyBleManager.getInstance();
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        // Registers this instance with MyBleManager, which is how updateButton and updateText can
        // be reached later. The context those callbacks use was stored just above.
        myBleManager.setAppWidgetCallback(this);

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Each widget id gets its own RemoteViews. After the loop, the views field holds the
            // one built for the last id, which updateText later edits.
            views = new RemoteViews(context.getPackageName(), R.layout.widget_lock_control_big);

            views.setOnClickPendingIntent(R.id.widget_lock_control_btn, getPendingSelfIntent(context, ON_CLICK_LOCK_CONTROL));
            views.setOnClickPendingIntent(R.id.widget_lock_state_iv, getPendingSelfIntent(context, ON_CLICK_LOCK_CONTROL));
            views.setOnClickPendingIntent(R.id.widget_do_not_disturb_mode_iv, getPendingSelfIntent(context, ON_CLICK_DO_NOT_DISTURB));
            views.setOnClickPendingIntent(R.id.widget_lock_control_reconnect_btn, getPendingSelfIntent(context, ON_CLICK_RECONNECT));

            if (sharedPreferencesManager.loadDoNotDisturbMode()){
                views.setImageViewResource(R.id.widget_do_not_disturb_mode_iv, R.drawable.ic_do_not_disturb_on_white_24dp);
            } else {
                views.setImageViewResource(R.id.widget_do_not_disturb_mode_iv, R.drawable.ic_do_not_disturb_off_white_24dp);
            }

            // The button offers the opposite of the shown state. When lockState is true, the image
            // is open and the button says close, and the reverse when it is false.
            if(lockState){
                views.setViewVisibility(R.id.widget_lock_state_iv, View.VISIBLE);
                views.setImageViewResource(R.id.widget_lock_state_iv, R.drawable.schloss_offen);
                views.setTextViewText(R.id.widget_lock_control_btn, context.getString(R.string.home_activity_close_lock));
            } else {
                views.setViewVisibility(R.id.widget_lock_state_iv, View.VISIBLE);
                views.setImageViewResource(R.id.widget_lock_state_iv, R.drawable.schloss_geschlossen);
                views.setTextViewText(R.id.widget_lock_control_btn, context.getString(R.string.home_activity_open_lock));
            }

            // With no device, the name text stays at the layout default, and the buttons, lock
            // image and do-not-disturb icon are hidden.
            if(StartApplication.getDevice() != null) {
                Log.i(LOG_TAG ,"onUpdate: connected"+ StartApplication.getDevice().is(BleDeviceState.INITIALIZED) + " disc: " + StartApplication.getDevice().is(BleDeviceState.DISCONNECTED));
                views.setTextViewText(R.id.widget_lock_control_tv, sharedPreferencesManager.loadLockName());


                // Only INITIALIZED counts as connected. Any other device state shows the reconnect
                // button in place of the lock button.
                if (StartApplication.getDevice().is(BleDeviceState.INITIALIZED)) {
                    views.setImageViewResource(R.id.widget_connection_state_iv, R.drawable.icons_app_widget_connected);
                    views.setViewVisibility(R.id.widget_lock_control_reconnect_btn, View.INVISIBLE);
                    views.setViewVisibility(R.id.widget_lock_control_btn, View.VISIBLE);
                } else {
                    views.setImageViewResource(R.id.widget_connection_state_iv, R.drawable.icons_app_widget_disconnected);
                    views.setViewVisibility(R.id.widget_lock_control_reconnect_btn, View.VISIBLE);
                    views.setViewVisibility(R.id.widget_lock_control_btn, View.INVISIBLE);
                }
            } else {
                views.setViewVisibility(R.id.widget_lock_control_reconnect_btn, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_lock_control_btn, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_lock_state_iv, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_do_not_disturb_mode_iv, View.INVISIBLE);
            }



            int battery = sharedPreferencesManager.loadBatteryLevel();

            // Each 20-point band picks the icon one step up. For example, 65 matches >=60 and
            // shows the 80 icon, and 15 shows the 20 icon. A negative level matches no branch and
            // leaves the layout's default image.
            if(battery >= 80){
                views.setImageViewResource(R.id.widget_battery_iv, R.drawable.icons_app_widget_batterie_100);
            } else if(battery >= 60){
                views.setImageViewResource(R.id.widget_battery_iv, R.drawable.icons_app_widget_batterie_80);
            } else if(battery >= 40){
                views.setImageViewResource(R.id.widget_battery_iv, R.drawable.icons_app_widget_batterie_60);
            } else if(battery >= 20){
                views.setImageViewResource(R.id.widget_battery_iv, R.drawable.icons_app_widget_batterie_40);
            } else if(battery >= 0){
                views.setImageViewResource(R.id.widget_battery_iv, R.drawable.icons_app_widget_batterie_20);
            }

            appWidgetManager.updateAppWidget(appWidgetId, views);

        }


    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.i(LOG_TAG,"onReceive: ");
        myBleManager = MyBleManager.getInstance();
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        // The widget's own click intents carry no extras, so they take the else branch. Broadcasts
        // carrying button text or connection extras take this branch, and so do system update
        // broadcasts, which carry widget ids.
        Bundle bundle = intent.getExtras();
        if(bundle != null){

            Log.i(LOG_TAG,"onReceive: "+bundle.getString("APP_WIDGET_BUTTON_TEXT"));
            if(bundle.getString("APP_WIDGET_BUTTON_TEXT") != null) {
                txt = bundle.getString("APP_WIDGET_BUTTON_TEXT");
            } else {
                // A stored last lock state of 0 yields the close-lock label. Any other value
                // yields the open-lock label.
                if (sharedPreferencesManager.loadLastLockState() == 0){
                    txt = context.getString(R.string.home_activity_close_lock);
                } else {
                    txt = context.getString(R.string.home_activity_open_lock);
                }
            }

            // A true extra wins. A false or missing extra falls back to the live device state, and
            // with no device to false.
            if(bundle.getBoolean("APP_WIDGET_CONNECTION_STATE")) {
                Log.i(LOG_TAG,"onReceive: IS CONNECTED DAAA");
                isConnected = bundle.getBoolean("APP_WIDGET_CONNECTION_STATE");

            } else if(StartApplication.getDevice() != null){
                isConnected = StartApplication.getDevice().is(BleDeviceState.INITIALIZED);
            } else {
                isConnected = false;
            }

            // This extra overrides everything above and always forces the disconnected layout.
            if (bundle.getBoolean("APP_WIDGET_SET_INACTIVE")){
                Log.d(LOG_TAG, "onReceive: SET INACTIVE");
                isConnected = false;
            }

        } else {
            if(intent.getAction().equals(ON_CLICK_LOCK_CONTROL)){
                // The placeholder text, together with a forced connected state, keeps the lock
                // button visible while the read started below is running.
                txt =".....";
                isConnected = true;

            } else {

                if(StartApplication.getDevice() != null){
                    isConnected = StartApplication.getDevice().is(BleDeviceState.INITIALIZED);
                }else {
                    isConnected = false;
                }

                if(sharedPreferencesManager.loadLastLockState() == 0){
                    txt = context.getString(R.string.home_activity_close_lock);
                } else {
                    txt = context.getString(R.string.home_activity_open_lock);
                }


            }
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, LockControlWidgetBigProvider.class);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);

        // If no instance of this widget exists, the method returns before the click dispatch, so
        // clicks are acted on only while at least one widget is placed.
        int widgetCount = appWidgetIds.length;
        if (widgetCount < 1) return;

        // Only the highest-index id from getAppWidgetIds is redrawn. Any other instances keep
        // their previous views until the next onUpdate.
        int appWidgetId = appWidgetIds[widgetCount - 1];
        updateWidget(context, appWidgetManager, appWidgetId, txt, isConnected);

        if (ON_CLICK_LOCK_CONTROL.equals(intent.getAction())) {

            // Only a read is started here. The open or close command is sent later, when
            // updateButton is called back with the button text.
            myBleManager.readLockForAppWidget();

        } else if (ON_CLICK_DO_NOT_DISTURB.equals(intent.getAction())) {
            Log.i(LOG_TAG,"onReceive: DO NOT DISTURB");
            // The toggle is ignored while the BLE manager is OFF or no lock is left, so preferences
            // and the stored Lock record stay unchanged in that case.
            if(!myBleManager.manager.is(BleManagerState.OFF) && StartApplication.getDevice() != null) {
                if (sharedPreferencesManager.loadDoNotDisturbMode()) {
                    deactivateDoNotDisturbMode();
                } else {
                    activateDoNotDisturbMode();
                }
            }

        } else if(ON_CLICK_RECONNECT.equals(intent.getAction())){

            Log.i(LOG_TAG,"onReceive: RECONNECT");
            // The service is started before reconnect(true) is requested.
            context.startService(new Intent(context, BleService.class));
            myBleManager.reConnect(true);
        }
    }

    /**
     * Pushes the views set here for one widget id as a partial update. Views it does not set keep
     * what onUpdate set, click intents included.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String btntxt, boolean isConnected){
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_lock_control_big);

        Log.i(LOG_TAG,"updateWidget: "+ isConnected);

        // btntxt is set on every path of onReceive before this call. Only the exact open-lock
        // label draws the closed image, and any other text, including the "....." placeholder,
        // draws the open image.
        if(btntxt.equals(context.getString(R.string.home_activity_open_lock))){

            widgetView.setImageViewResource(R.id.widget_lock_state_iv, R.drawable.schloss_geschlossen);

        } else {

            widgetView.setImageViewResource(R.id.widget_lock_state_iv, R.drawable.schloss_offen);
        }
        // Without a device, only the lock image is set. The connection icon, buttons and
        // do-not-disturb icon keep what they showed.
        if(StartApplication.getDevice() != null) {
            if (isConnected) {

                widgetView.setTextViewText(R.id.widget_lock_control_btn, btntxt);
                widgetView.setViewVisibility(R.id.widget_lock_control_reconnect_btn, View.INVISIBLE);
                widgetView.setViewVisibility(R.id.widget_lock_control_btn, View.VISIBLE);
                widgetView.setImageViewResource(R.id.widget_connection_state_iv, R.drawable.icons_app_widget_connected);
            } else {
                widgetView.setViewVisibility(R.id.widget_lock_control_reconnect_btn, View.VISIBLE);
                widgetView.setViewVisibility(R.id.widget_lock_control_btn, View.INVISIBLE);
                widgetView.setImageViewResource(R.id.widget_connection_state_iv, R.drawable.icons_app_widget_disconnected);
            }

            if (sharedPreferencesManager.loadDoNotDisturbMode()){
                widgetView.setImageViewResource(R.id.widget_do_not_disturb_mode_iv, R.drawable.ic_do_not_disturb_on_white_24dp);
            } else {
                widgetView.setImageViewResource(R.id.widget_do_not_disturb_mode_iv, R.drawable.ic_do_not_disturb_off_white_24dp);
            }
        }

        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widgetView);
    }

    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, LockControlWidgetBigProvider.class);
        intent.setAction(action);
        // Request code and flags are 0. The intents still yield separate PendingIntents per
        // action, because the action takes part in Intent equality.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Sends the BLE command first, then stores the flag, then writes the Lock record with the new
     * value.
     */
    private void deactivateDoNotDisturbMode() {
        Log.i(LOG_TAG,"deactivateDoNotDisturbMode: ");
        myBleManager.deactivateDoNotDisturbModeAppWidget();
        sharedPreferencesManager.saveDoNotDisturbMode(false);
        updateLock(false);
    }

    private void activateDoNotDisturbMode(){
        Log.i(LOG_TAG,"activateDoNotDisturbMode: ");
        myBleManager.activateDoNotDisturbModeAppWidget();
        sharedPreferencesManager.saveDoNotDisturbMode(true);
        updateLock(true);
    }

    /**
     * Takes a snapshot of the stored preferences as a Lock, uses the given do-not-disturb flag,
     * and hands it to UpdateLock. It reads the device's MAC address, so
     * StartApplication.getDevice() must be non-null.
     */
    private void updateLock(boolean doNotDisturbModeActivated) {
        Lock currentLock;
        // The two branches differ only in which firmware-downloaded flag is passed to the
        // constructor and in the value given to setILockITPlus.
        if (sharedPreferencesManager.loadIsILockItPlus()) {
            currentLock = new Lock(StartApplication.getDevice().getMacAddress(), sharedPreferencesManager.loadLockName(),
                    sharedPreferencesManager.loadPersCode(), sharedPreferencesManager.loadShareCode(),
                    sharedPreferencesManager.loadReconnectInterval(), sharedPreferencesManager.loadBatteryLevel(),
                    sharedPreferencesManager.loadLastLockState(), sharedPreferencesManager.loadGPSLat(),
                    sharedPreferencesManager.loadGPSLong(), sharedPreferencesManager.loadFirmwareVersion(),
                    sharedPreferencesManager.loadHardwareVersion(), sharedPreferencesManager.loadIsFirebaseAnalyticsSend(),
                    sharedPreferencesManager.loadIsFirmwarePlusDownloaded());

            currentLock.setSettingsAlarm(sharedPreferencesManager.loadAlarm());
            currentLock.setSettingsAutomode(sharedPreferencesManager.loadAutomode());
            currentLock.setSettingsSound(sharedPreferencesManager.loadSounds());
            currentLock.setSmartBatteryOptimizationOn(sharedPreferencesManager.loadIsBatteryOptimization());
            currentLock.setAutomaticReconnectOn(sharedPreferencesManager.loadAutomaticReconnect());
            // The argument is used here instead of a loaded preference. The caller has just saved
            // the same value, so the two agree.
            currentLock.setDoNotDisturbModeActivated(doNotDisturbModeActivated);
            currentLock.setILockITPlus(true);

        } else {
            currentLock = new Lock(StartApplication.getDevice().getMacAddress(), sharedPreferencesManager.loadLockName(),
                    sharedPreferencesManager.loadPersCode(), sharedPreferencesManager.loadShareCode(),
                    sharedPreferencesManager.loadReconnectInterval(), sharedPreferencesManager.loadBatteryLevel(),
                    sharedPreferencesManager.loadLastLockState(), sharedPreferencesManager.loadGPSLat(),
                    sharedPreferencesManager.loadGPSLong(), sharedPreferencesManager.loadFirmwareVersion(),
                    sharedPreferencesManager.loadHardwareVersion(), sharedPreferencesManager.loadIsFirebaseAnalyticsSend(),
                    sharedPreferencesManager.loadIsFirmwareDownloaded());

            currentLock.setSettingsAlarm(sharedPreferencesManager.loadAlarm());
            currentLock.setSettingsAutomode(sharedPreferencesManager.loadAutomode());
            currentLock.setSettingsSound(sharedPreferencesManager.loadSounds());
            currentLock.setDoNotDisturbModeActivated(doNotDisturbModeActivated);
            currentLock.setSmartBatteryOptimizationOn(sharedPreferencesManager.loadIsBatteryOptimization());
            currentLock.setAutomaticReconnectOn(sharedPreferencesManager.loadAutomaticReconnect());
            currentLock.setILockITPlus(false);
        }

        new UpdateLock().execute(currentLock);

    }

    @Override
    public void updateButton(String buttonText) {

         // lockState becomes true only when the text equals the close-lock label. It needs the
         // context field from onUpdate on this same instance.
         lockState = buttonText.equals(context.getString(R.string.home_activity_close_lock));

        Log.i(LOG_TAG,"updateStateButton: "+ buttonText + " "+lockState);

        // A close-lock label sends the close bytes. Any other text sends the open bytes.
        if(lockState) {

            Log.i(LOG_TAG,"onReceive: CLOSE LOCK");
            myBleManager.lockControll(close);

        }else {

            Log.i(LOG_TAG,"onReceive: OPEN LOCK");
            myBleManager.lockControll(open);
        }
    }

    @Override
    public void updateText(String text) {
        // Only edits the RemoteViews left by the last onUpdate loop and does not push it to
        // AppWidgetManager. It needs onUpdate to have run on this instance first.
        views.setTextViewText(R.id.widget_lock_control_tv, text);

    }
}
