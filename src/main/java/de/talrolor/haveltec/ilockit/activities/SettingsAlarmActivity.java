/*
 * Shows the lock's stored alarm settings and sends each change to the lock over BLE through
 * MyBleManager. The alarm switch, sensitivity, mute and pre-alert values start from the first
 * Settings entry loaded from SharedPreferencesManager. Each control's listener updates its field
 * and then sends either a one-byte on/off alarm flag or a one-byte config that packs sensitivity,
 * mute and pre-alert together. Which controls are visible depends on alarm state, firmware version
 * and lock type. Whether they are enabled follows the connection state reported through
 * BleDeviceStateCallback, which is registered in onCreate and onRestart and unregistered in
 * onStop.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceStateCallback;
import de.talrolor.haveltec.ilockit.model.Settings;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.ArrayList;

public class SettingsAlarmActivity extends BaseActivity implements BleDeviceStateCallback {
    private static final String LOG_TAG = SettingsAlarmActivity.class.getCanonicalName();

    /**
     * Counts seek bar releases; it is incremented before the check >= 1 test and never reset, so
     * that test passes on every release.
     */
    private int check = 0;

    private SeekBar sbAlarmSensitivity;
    private Switch swAlarm;
    private Switch swMuteAlarm;
    private Switch swPreAlert;

    private ImageButton ibHelpPreAlarm;
    private TextView tvPreAlert;

    /**
     * Taken from the Plus or the regular store depending on loadIsILockItPlus; toggleAlarmOptions
     * shows the detail options only when this is at least 16.
     */
    private int firmwareVersion;
    /**
     * One-based sensitivity level; the seek bar holds the level minus one. All three config
     * listeners read it to build the config byte.
     */
    private int alarmSensitivity;

    private boolean alarmActive;
    /**
     * muteAlarm and preAlert are kept mutually exclusive by the two switch click listeners, so at
     * most one of them is true after a click.
     */
    private boolean muteAlarm;
    private boolean preAlert;

    private TextView tvDoNotDisturbMode;

    private ArrayList<Settings> settings;

    private SharedPreferencesManager sharedPreferencesManager;
    private TextView tvAlarmSensibilityDescriptionLow;
    private TextView tvAlarmSensibilityDescriptionHigh;

    MyBleManager myBleManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_alarm);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        getSupportActionBar().setTitle(getString(R.string.settings_anti_theft_system));
        getSupportActionBar().setSubtitle(sharedPreferencesManager.loadLockName());

        // Every read below uses index 0, so the stored list must hold at least one entry.
        settings = sharedPreferencesManager.loadSettings();

        if (sharedPreferencesManager.loadIsILockItPlus()) {
            firmwareVersion = sharedPreferencesManager.loadFirmwareVersionPlus();
        } else {
            firmwareVersion = sharedPreferencesManager.loadFirmwareVersion();
        }

        myBleManager = MyBleManager.getInstance();
        // Must run before any listener below can call setAlarm or setAlarmConfig.
        myBleManager.init(this, this);
        myBleManager.setStateCallback(this);

        tvDoNotDisturbMode = findViewById(R.id.activity_settings_alarm_do_not_disturb_mode_tv);

        // The switch is set from this value before its listener is attached, so showing the
        // stored state sends no BLE write.
        alarmActive = settings.get(0).isAlarm();

        swAlarm = findViewById(R.id.settingsSwAlarm);
        swPreAlert = findViewById(R.id.settingsSwAlert);
        sbAlarmSensitivity = findViewById(R.id.settingsSbAlarmSensitivity);
        swMuteAlarm = findViewById(R.id.settingsSwMuteAlarm);
        ibHelpPreAlarm = findViewById(R.id.settingsHelpPreAlarm);
        ImageButton ibHelpAlarm = findViewById(R.id.settingsHelpAlarm);
        ImageButton ibHelpMuteAlarm = findViewById(R.id.settingsHelpMuteAlarm);
        tvPreAlert = findViewById(R.id.settingsTvPreAlert);
        tvAlarmSensibilityDescriptionLow = findViewById(R.id.activity_settings_alarm_sensibility_description_low_tv);
        tvAlarmSensibilityDescriptionHigh = findViewById(R.id.activity_settings_alarm_sensibility_description_high_tv);

        swAlarm.setChecked(alarmActive);
        // Needs firmwareVersion and the two description TextViews, which is why it runs only after
        // they are loaded and looked up above.
        toggleAlarmOptions(alarmActive);
        // After this point the listener fires for every change, programmatic ones included, and
        // writes {1} or {0} as the alarm flag.
        swAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                alarmActive = isChecked;
                toggleAlarmOptions(alarmActive);

                if (alarmActive) {
                    myBleManager.setAlarm(new byte[] {1});
                } else {
                    myBleManager.setAlarm (new byte[] {0});
                }
            }
        });

        alarmSensitivity = settings.get(0).getAlarmSensitivity();
        // Level to progress: a stored level of 3 puts the thumb at progress 2.
        sbAlarmSensitivity.setProgress(alarmSensitivity - 1);
        sbAlarmSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(LOG_TAG, "onStopTrackingTouch: " + seekBar.getProgress());

                check++;

                if (check >= 1) {
                    // Converts the progress back to a level: progress 2 gives level 3.
                    alarmSensitivity = seekBar.getProgress() + 1;

                    // config byte: bit 0 = mute, bit 5 = pre-alert, sensitivity as power of two
                    int tempMuteAlarm = muteAlarm ? 1 : 0;
                    int tempPreAlert = preAlert ? 32 : 0;
                    int tempAlarmSensitivity = 2;

                    // Doubles the starting 2 once per level above 1, giving 2 to the power of the
                    // level: level 1 skips the loop and stays 2, and level 3 gives 8. With mute on
                    // and pre-alert off, level 3 sends 8 + 1 = 9.
                    for (int i = 2; i <= alarmSensitivity; i++) {
                        tempAlarmSensitivity *= 2;
                    }

                    myBleManager.setAlarmConfig(new byte[]{(byte) (tempAlarmSensitivity + tempMuteAlarm + tempPreAlert)});
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });

        muteAlarm = settings.get(0).isMuteAlarm();
        swMuteAlarm.setChecked(muteAlarm);
        // A click listener is used instead of a checked-change listener because setChecked on this
        // switch from the pre-alert listener must not trigger a second config write.
        swMuteAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                muteAlarm = swMuteAlarm.isChecked();

                // Any click on mute clears pre-alert, even when mute is being turned off.
                if (preAlert) {
                    preAlert = false;
                    swPreAlert.setChecked(preAlert);
                }

                // Uses the same byte encoding as the seek bar listener. A change to the layout
                // must be made in all three listeners.
                int tempMuteAlarm = muteAlarm ? 1 : 0;
                int tempPreAlert = preAlert ? 32 : 0;
                int tempAlarmSensitivity = 2;
                for (int i = 2; i <= alarmSensitivity; i++) {
                    tempAlarmSensitivity *= 2;
                }

                myBleManager.setAlarmConfig(new byte[]{(byte) (tempAlarmSensitivity + tempMuteAlarm + tempPreAlert)});
            }
        });

        ibHelpPreAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsAlarmActivity.this);
                builder.setMessage(getString(R.string.settings_pre_alarm_help));
                builder.create().show();
            }
        });

        // toggleAlarmOptions only ever shows these views for Plus locks, so this removes them from
        // the layout for other locks.
        if (!sharedPreferencesManager.loadIsILockItPlus()) {
            swPreAlert.setVisibility(View.GONE);
            tvPreAlert.setVisibility(View.GONE);
            ibHelpPreAlarm.setVisibility(View.GONE);
        }

        // Loaded before any click can arrive, so the mute listener above already sees the stored
        // pre-alert state.
        preAlert = settings.get(0).isPreAlert();
        swPreAlert.setChecked(preAlert);
        swPreAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preAlert = swPreAlert.isChecked();

                // Mirrors the mute listener: any click on pre-alert clears mute.
                if (muteAlarm) {
                    muteAlarm = false;
                    swMuteAlarm.setChecked(muteAlarm);
                }

                int tempMuteAlarm = muteAlarm ? 1 : 0;
                int tempPreAlert = preAlert ? 32 : 0;
                int tempAlarmSensitivity = 2;
                for (int i = 2; i <= alarmSensitivity; i++) {
                    tempAlarmSensitivity *= 2;
                }

                // The operands are added in a different order than in the other listeners, but the
                // resulting byte is the same.
                myBleManager.setAlarmConfig(new byte[]{(byte) (tempAlarmSensitivity + tempPreAlert + tempMuteAlarm)});
            }
        });

        // When disconnected, all four controls are disabled and a snackbar is shown.
        // Do-not-disturb is applied only when connected.
        if (!myBleManager.isConnectedSettings()) {
            disableSettings();
        } else {
            if (sharedPreferencesManager.loadDoNotDisturbMode()) {
                doNotDisturbMode();
            }
        }

        ibHelpAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsAlarmActivity.this);
                builder.setMessage(getString(R.string.settings_alarm_help));
                builder.create().show();
            }
        });

        ibHelpMuteAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsAlarmActivity.this);
                builder.setMessage(getString(R.string.settings_mute_alarm_help));
                builder.create().show();
            }
        });
    }

    /**
     * Disables the alarm, sensitivity, mute and pre-alert controls and shows the notice.
     */
    private void doNotDisturbMode() {
        swAlarm.setEnabled(false);
        sbAlarmSensitivity.setEnabled(false);
        swMuteAlarm.setEnabled(false);
        swPreAlert.setEnabled(false);

        tvDoNotDisturbMode.setVisibility(View.VISIBLE);
    }

    /**
     * Looks the views up by id again; the local sbAlarmSensitivity and swMuteAlarm shadow the
     * fields but refer to the same views. Detail options appear only when the alarm is on and
     * firmware is at least 16; otherwise everything is hidden, pre-alert included.
     */
    private void toggleAlarmOptions(boolean active) {
        TextView tvAlarmSensitivity = findViewById(R.id.settingsTvAlarmSensitivity);
        TextView tvMuteAlarm = findViewById(R.id.settingsTvMuteAlarm);
        SeekBar sbAlarmSensitivity = findViewById(R.id.settingsSbAlarmSensitivity);
        Switch swMuteAlarm = findViewById(R.id.settingsSwMuteAlarm);
        ImageButton ibHelpMuteAlarm = findViewById(R.id.settingsHelpMuteAlarm);

        if (active && firmwareVersion >= 16) {
            tvAlarmSensitivity.setVisibility(View.VISIBLE);
            tvMuteAlarm.setVisibility(View.VISIBLE);
            sbAlarmSensitivity.setVisibility(View.VISIBLE);
            swMuteAlarm.setVisibility(View.VISIBLE);
            ibHelpMuteAlarm.setVisibility(View.VISIBLE);
            tvAlarmSensibilityDescriptionHigh.setVisibility(View.VISIBLE);
            tvAlarmSensibilityDescriptionLow.setVisibility(View.VISIBLE);

            if (sharedPreferencesManager.loadIsILockItPlus()) {
                swPreAlert.setVisibility(View.VISIBLE);
                tvPreAlert.setVisibility(View.VISIBLE);
                ibHelpPreAlarm.setVisibility(View.VISIBLE);
            }
        } else {
            tvAlarmSensitivity.setVisibility(View.GONE);
            tvMuteAlarm.setVisibility(View.GONE);
            sbAlarmSensitivity.setVisibility(View.GONE);
            swMuteAlarm.setVisibility(View.GONE);
            ibHelpMuteAlarm.setVisibility(View.GONE);

            swPreAlert.setVisibility(View.GONE);
            tvPreAlert.setVisibility(View.GONE);
            ibHelpPreAlarm.setVisibility(View.GONE);

            tvAlarmSensibilityDescriptionHigh.setVisibility(View.GONE);
            tvAlarmSensibilityDescriptionLow.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onCreate and from every onDisconnected, so each disconnect shows another
     * snackbar. It stays until Hide is tapped because it is indefinite.
     */
    private void disableSettings() {
        swAlarm.setEnabled(false);
        sbAlarmSensitivity.setEnabled(false);
        swMuteAlarm.setEnabled(false);
        swPreAlert.setEnabled(false);

        // The message is wrapped in a font tag and passed through Html.fromHtml so it renders
        // white on the red background set below.
        final Snackbar snackbar = Snackbar.make(findViewById(R.id.container),
                Html.fromHtml("<font color=" + "#FFFFFF" + ">" + getResources().getString(R.string.snackbar_settings_not_connected_text) + "</font>"),
                Snackbar.LENGTH_INDEFINITE);

        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.alarmRed));

        snackbar.setAction(getString(R.string.snackbar_hide), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });

        snackbar.show();
    }

    /**
     * Re-enables all four controls without re-checking do-not-disturb or hiding its notice.
     */
    private void enableSettings() {
        swAlarm.setEnabled(true);
        sbAlarmSensitivity.setEnabled(true);
        swMuteAlarm.setEnabled(true);
        swPreAlert.setEnabled(true);
    }

    /**
     * Registers again for the connect and disconnect events that onStop stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        myBleManager.setStateCallback(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes this activity as the state callback so a stopped screen no longer receives
        // connect or disconnect events.
        if (myBleManager != null)
            myBleManager.unSetStateCallback(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Opens SettingsActivity explicitly and finishes this screen, instead of relying on the
        // back stack.
        startActivity(new Intent(this, SettingsActivity.class));
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The superclass handles back first, then SettingsActivity is started in the same way as
        // for up navigation.
        super.onBackPressed();
        startActivity(new Intent(this, SettingsActivity.class));
        finish();
    }

    @Override
    public void batteryState(byte level) {
        // not needed
    }

    @Override
    public void updateStateButton(boolean enabled, String buttonText, int alertState) {
        // not needed
    }

    @Override
    public void onDisconnected() {
        // Runs on each disconnect event and disables the controls.
        disableSettings();
    }

    @Override
    public void onConnected() {
        // Runs on each connect event and re-enables all controls; do-not-disturb then locks its
        // controls again, as in onCreate.
        enableSettings();
        if (sharedPreferencesManager.loadDoNotDisturbMode()) {
            doNotDisturbMode();
        }
    }
}
