/*
 * Shows and edits two lock settings that exclude each other: automatic reconnect with an interval,
 * and battery optimization. onCreate reads the first stored Settings entry, and every change is
 * written straight back through SharedPreferencesManager before MyBleManager is asked to apply it.
 * The activity registers itself as MyBleManager's state callback in onCreate, so connect and
 * disconnect events enable or disable the controls, and onStop removes that registration again. A
 * click on either switch turns the other option off, both on screen and in storage. On platform
 * level P or later, or when neither a step detector nor an accelerometer exists, the battery
 * option is hidden and reconnect is forced on once.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceStateCallback;
import de.talrolor.haveltec.ilockit.model.Settings;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reached from the {@link de.talrolor.haveltec.ilockit.activities.SettingsActivity}.
 * Here the user can turn the automatic reconnect of his iLockIt on or off and
 * choose a reconnect interval for it, or toggle the battery optimization instead.
 * Both options exclude each other.
 */

public class SettingsBatteryOptimizationActivity extends BaseActivity implements BleDeviceStateCallback, SensorEventListener {

    private static final String LOG_TAG = SettingsBatteryOptimizationActivity.class.getName();

    /**
     * Singleton obtained in onCreate; every listener below writes through it before calling into
     * MyBleManager.
     */
    private SharedPreferencesManager sharedPreferencesManager;

    private Spinner spinnerReconnectInterval;
    private Switch switchAutomaticReconnect;
    private Switch switchBatteryOptimization;
    private TextView textViewReconnectInterval;
    private TextView textViewBatteryOptimization;
    private ImageButton imageButtonInfoBatteryOptimization;

    /**
     * Screen copies of the two stored flags; the switch listeners keep them in step with storage
     * so each listener can tell whether the other option must be switched off.
     */
    private boolean isAutomaticReconnect;
    private boolean isBatteryOptimizing;

    /**
     * Only element 0 is ever read, so loadSettings must return at least one entry or onCreate
     * throws when it calls get(0).
     */
    private ArrayList<Settings> settings;

    private MyBleManager myBleManager;

    private int check = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_battery_optimization);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        getSupportActionBar().setTitle(getString(R.string.settings_optimize_battery_toolbar));
        getSupportActionBar().setSubtitle(sharedPreferencesManager.loadLockName());
        settings = sharedPreferencesManager.loadSettings();
        myBleManager = MyBleManager.getInstance();

        isAutomaticReconnect = settings.get(0).isAutomaticReconnect();
        isBatteryOptimizing = settings.get(0).isBatteryOptimizing();
        // Pairs with unSetStateCallback in onStop; from here on, onConnected and onDisconnected
        // drive the enabled state of the controls.
        myBleManager.setStateCallback(this);

        spinnerReconnectInterval = findViewById(R.id.activity_settings_reconnect_reconnect_interval_sp);
        switchAutomaticReconnect = findViewById(R.id.activity_settings_reconnect_automatic_reconnect_switch);
        switchBatteryOptimization = findViewById(R.id.activity_settings_battery_optimization_sw);
        textViewReconnectInterval = findViewById(R.id.activity_settings_reconnect_reconncet_interval_tv);
        textViewBatteryOptimization = findViewById(R.id.activity_settings_battery_optimization_tv);
        ImageButton imageButtonInfoReconnect = findViewById(R.id.activity_settings_reconnect_info_ib);
        imageButtonInfoBatteryOptimization = findViewById(R.id.activity_settings_battery_optimization_info_ib);

        // The interval label and spinner are shown only while automatic reconnect is on; the
        // reconnect switch listener toggles them the same way.
        if (!isAutomaticReconnect) {
            spinnerReconnectInterval.setVisibility(View.GONE);
            textViewReconnectInterval.setVisibility(View.GONE);
        }

        //Set Switches to the correct state
        switchAutomaticReconnect.setChecked(isAutomaticReconnect);
        switchBatteryOptimization.setChecked(isBatteryOptimizing);

        //fill spinner
        String[] reconnectIntervals = {"30 min", "60 min", "2 h", "4 h", "8 h", "12 h", "16 h", "20 h", getString(R.string.reconnect_interval_infinite)};
        // The label order must match the positions used by the selection switch below, and each
        // label must equal a string case in the listener; the last entry is a localized resource
        // string.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, reconnectIntervals);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerReconnectInterval.setAdapter(arrayAdapter);

        //Set spinner selection to correct value
        switch (settings.get(0).getReconnectInterval()) {
            case 30:
                spinnerReconnectInterval.setSelection(0);
                break;
            case 60:
                spinnerReconnectInterval.setSelection(1);
                break;
            case 120:
                spinnerReconnectInterval.setSelection(2);
                break;
            case 240:
                spinnerReconnectInterval.setSelection(3);
                break;
            case 480:
                spinnerReconnectInterval.setSelection(4);
                break;
            case 720:
                spinnerReconnectInterval.setSelection(5);
                break;
            case 960:
                spinnerReconnectInterval.setSelection(6);
                break;
            case 1200:
                spinnerReconnectInterval.setSelection(7);
                break;
            case 0:
                spinnerReconnectInterval.setSelection(8);
                break;
        }

        spinnerReconnectInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                Log.i(LOG_TAG, "onItemClick: " + adapterView.getItemAtPosition(i));

                check++;
                if (check >= 1) {

                    // Chooses by the displayed text, not by position. Each branch saves the
                    // label's value in minutes, for example "8 h" as 480, and then has
                    // MyBleManager refresh its reconnect filter.
                    switch (adapterView.getItemAtPosition(i).toString()) {

                        case "30 min":
                            //user selects reconnect interval 30 minutes
                            sharedPreferencesManager.saveReconnectInterval(30);
                            myBleManager.setReconnectFilter();
                            break;

                        case "60 min":
                            //user selects reconnect interval 60 minutes
                            sharedPreferencesManager.saveReconnectInterval(60);
                            myBleManager.setReconnectFilter();
                            break;

                        case "2 h":
                            //user selects reconnect interval 2 hours
                            sharedPreferencesManager.saveReconnectInterval(120);
                            myBleManager.setReconnectFilter();
                            break;

                        case "4 h":
                            //user selects reconnect interval 4 hours
                            sharedPreferencesManager.saveReconnectInterval(240);
                            myBleManager.setReconnectFilter();
                            break;

                        case "8 h":
                            //user selects reconnect interval 8 hours
                            sharedPreferencesManager.saveReconnectInterval(480);
                            myBleManager.setReconnectFilter();
                            break;

                        case "12 h":
                            //user selects reconnect interval 12 hours
                            sharedPreferencesManager.saveReconnectInterval(720);
                            myBleManager.setReconnectFilter();
                            break;

                        case "16 h":
                            //user selects reconnect interval 16 hours
                            sharedPreferencesManager.saveReconnectInterval(960);
                            myBleManager.setReconnectFilter();
                            break;

                        case "20 h":
                            //user selects reconnect interval 20 hours
                            sharedPreferencesManager.saveReconnectInterval(1200);
                            myBleManager.setReconnectFilter();
                            break;

                        // This case has no break, so both labels store 0. The last spinner entry
                        // is saved only when its localized text equals one of these two strings.
                        case "dauerhaft":
                            //user selects permanently

                        case "infinite":
                            //user selects infinite, stored as interval 0
                            sharedPreferencesManager.saveReconnectInterval(0);
                            myBleManager.setReconnectFilter();
                            break;

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //listener when user clicks battery optimization switch
        switchBatteryOptimization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click has already flipped the switch, so isChecked gives the new state; it
                // is saved and then MyBleManager applies it.
                isBatteryOptimizing = switchBatteryOptimization.isChecked();
                sharedPreferencesManager.saveBatteryOptimization(isBatteryOptimizing);
                myBleManager.setBatteryOptimization();

                // Any click here, whether it turns the option on or off, switches automatic
                // reconnect off if it was on: the interval row is hidden and false is saved. The
                // stored interval itself is left unchanged.
                if (isAutomaticReconnect){
                    isAutomaticReconnect = false;
                    textViewReconnectInterval.setVisibility(View.GONE);
                    spinnerReconnectInterval.setVisibility(View.GONE);
                    switchAutomaticReconnect.setChecked(isAutomaticReconnect);
                    sharedPreferencesManager.saveAutomaticReconnect(isAutomaticReconnect);
                }
            }
        });

        //listener when user clicks automatic reconnect switch
        switchAutomaticReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new state is saved before setReconnectFilter runs, so the filter is
                // refreshed after the stored value has changed.
                isAutomaticReconnect = switchAutomaticReconnect.isChecked();
                sharedPreferencesManager.saveAutomaticReconnect(isAutomaticReconnect);
                myBleManager.setReconnectFilter();

                // Mirrors the battery listener: any click here clears battery optimization if it
                // was set, in the field, on the switch and in storage.
                if (isBatteryOptimizing){
                    isBatteryOptimizing = false;
                    switchBatteryOptimization.setChecked(isBatteryOptimizing);
                    sharedPreferencesManager.saveBatteryOptimization(isBatteryOptimizing);
                }

                if (!isAutomaticReconnect) {
                    textViewReconnectInterval.setVisibility(View.GONE);
                    spinnerReconnectInterval.setVisibility(View.GONE);
                } else {
                    textViewReconnectInterval.setVisibility(View.VISIBLE);
                    spinnerReconnectInterval.setVisibility(View.VISIBLE);
                }
            }
        });

        //listener when user clicks info button
        imageButtonInfoReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows a message dialog with no buttons, built from a string resource.
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsBatteryOptimizationActivity.this);
                builder.setMessage(getString(R.string.settings_automatic_reconnect_info_dialog));
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

        });
        //listener when user clicks info button
        imageButtonInfoBatteryOptimization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsBatteryOptimizationActivity.this);
                builder.setMessage(R.string.battery_optimizing_help_text);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

        });

        // The controls start disabled when no lock is connected; onConnected later re-enables
        // them.
        if (!myBleManager.isConnectedSettings()) {

            disableSettings();

        }

        // On P and later, the battery option is always hidden. Below P it stays visible only if a
        // step detector or an accelerometer exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor stepDetector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            if (stepDetector == null && accelerometer == null) {
                disableBatteryOptimization();
            }

        } else {
            disableBatteryOptimization();
        }

    }

    /**
     * Hides the battery option's switch, label and info button on every call; the stored changes
     * below happen only on the first call, guarded by the persisted not-available flag.
     */
    private void disableBatteryOptimization() {
        Log.i(LOG_TAG, "disableBatteryOptimization: because sensor is not available on this phone");
        Log.e(LOG_TAG, "sensor is null");
        switchBatteryOptimization.setVisibility(View.GONE);
        textViewBatteryOptimization.setVisibility(View.GONE);
        imageButtonInfoBatteryOptimization.setVisibility(View.GONE);

        // First call only: sets the flag, turns battery optimization off, and turns automatic
        // reconnect on with interval 0, the same value the spinner's last entry stores. It then
        // refreshes the reconnect filter.
        if (!sharedPreferencesManager.loadStepSensorIsNotAvailable()) {
            sharedPreferencesManager.saveStepSensorIsNotAvailable(true);
            sharedPreferencesManager.saveBatteryOptimization(false);
            switchAutomaticReconnect.setChecked(true);
            sharedPreferencesManager.saveReconnectInterval(0);
            sharedPreferencesManager.saveAutomaticReconnect(true);
            myBleManager.setReconnectFilter();
        }
    }

    /**
     * Greys out the controls and shows a red Snackbar of indefinite length that stays until its
     * hide action is tapped. It is called from onCreate and from every disconnect, so each
     * disconnect shows a new one.
     */
    private void disableSettings() {

        spinnerReconnectInterval.setEnabled(false);
        switchAutomaticReconnect.setEnabled(false);
        textViewReconnectInterval.setEnabled(false);
        switchBatteryOptimization.setEnabled(false);

        // The container view is cast to ConstraintLayout, so the layout's root with that id must
        // be one; the text is wrapped in a white font tag and parsed by Html.fromHtml.
        Snackbar mySnackbar = Snackbar.make((ConstraintLayout) findViewById(R.id.container),
                Html.fromHtml("<font color=#FFFFFF>" + getResources().getString(R.string.snackbar_settings_not_connected_text) + "</font>"),
                Snackbar.LENGTH_INDEFINITE);

        mySnackbar.getView().setBackgroundColor(getResources().getColor(R.color.alarmRed));
        mySnackbar.setAction(getString(R.string.snackbar_hide),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mySnackbar.dismiss();
                    }
                });
        mySnackbar.show();

    }

    /**
     * Re-enables the same four controls that disableSettings turned off; it does not dismiss a
     * Snackbar already shown.
     */
    private void enableSettings() {

        spinnerReconnectInterval.setEnabled(true);
        switchAutomaticReconnect.setEnabled(true);
        textViewReconnectInterval.setEnabled(true);
        switchBatteryOptimization.setEnabled(true);

    }

    /**
     * Registers again for the connect and disconnect events that onStop stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        myBleManager.setStateCallback(this);
    }

    /**
     * Detaches from MyBleManager's state callbacks so that connection events stop reaching this
     * screen once it is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (myBleManager != null) {
            myBleManager.unSetStateCallback(this);
        }
    }

    /**
     * Up and back both start SettingsActivity explicitly and finish this screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        startActivity(new Intent(this, SettingsActivity.class));
        finish();
        return true;
    }

    /**
     * super.onBackPressed already finishes this activity; SettingsActivity is then started
     * explicitly, the same as with up navigation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        startActivity(new Intent(this, SettingsActivity.class));
        finish();
    }

    /**
     * Lock text and battery level are not shown on this screen, so these callbacks do nothing.
     */
    @Override
    public void updateStateButton(boolean enabled, String buttonText, int alertState) {

    }

    @Override
    public void batteryState(byte level) {
    }

    /**
     * Connection changes reported by MyBleManager toggle the controls, matching the connection
     * check done in onCreate.
     */
    @Override
    public void onDisconnected() {
        disableSettings();
    }

    @Override
    public void onConnected() {
        enableSettings();
    }

    /**
     * Only logs the event values; nothing on this screen reads them.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        Log.i(LOG_TAG, "onSensorChanged: ");
        Log.i(LOG_TAG, "onSensorChanged: " + Arrays.toString(sensorEvent.values));

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
