/*
 * Lets the user switch the lock's warning, locking and unlocking sounds and sends the combined
 * choice to the lock over BLE. onCreate loads the first stored Settings entry and the firmware
 * version, hides each switch the firmware cannot use, and gives every visible switch a listener.
 * Each listener updates only its own flag, then maps all three shared flags to one mode byte and
 * sends it with MyBleManager.setTon. Connection callbacks from MyBleManager enable or disable the
 * switches, and onStop removes this activity as the state callback.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceStateCallback;
import de.talrolor.haveltec.ilockit.model.Settings;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.ArrayList;

/**
 * Change between eight sound modes, sent to the lock as one byte:
 * 0: Warning sound on, Locking sound on, Unlocking sound off
 * 1: Warning sound on, Locking sound off, Unlocking sound off
 * 2: Warning sound off, Locking sound on, Unlocking sound off
 * 3: Warning sound off, Locking sound off, Unlocking sound off
 * 4: Warning sound off, Locking sound off, Unlocking sound on
 * 5: Warning sound off, Locking sound on, Unlocking sound on
 * 6: Warning sound on, Locking sound on, Unlocking sound on
 * 7: Warning sound on, Locking sound off, Unlocking sound on
 *
 * */

public class SettingsSoundsActivity extends BaseActivity implements BleDeviceStateCallback {

    /**
     * Hidden text that doNotDisturbMode makes visible to explain why the switches are disabled.
     */
    private TextView tvDoNotDisturbMode;

    private Switch swWarningSound, swLockingSound, swUnlockingSound;

    /**
     * The three flags below are shared by all switch listeners; every listener reads all three to
     * pick the byte, so each must stay in step with its switch.
     */
    private boolean warningSound;
    private boolean lockingSound;

    private boolean unlockingSound;
    /**
     * Only the element at index 0 is read; an empty list would make settings.get(0) throw
     * IndexOutOfBoundsException.
     */
    private ArrayList<Settings> settings;
    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Taken from the Plus or the standard store, depending on loadIsILockItPlus; compared against
     * 12 and 15 to decide which switches are shown.
     */
    private int firmwareVersion;
    MyBleManager myBleManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before any findViewById below, otherwise every lookup returns
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_sounds);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();


        getSupportActionBar().setTitle(getString(R.string.settings_sounds));
        getSupportActionBar().setSubtitle(sharedPreferencesManager.loadLockName());

        // Stored values only set the initial switch states; the lock itself is not queried here.
        settings = sharedPreferencesManager.loadSettings();

        if(sharedPreferencesManager.loadIsILockItPlus()){
            firmwareVersion = sharedPreferencesManager.loadFirmwareVersionPlus();
        }else{
            firmwareVersion = sharedPreferencesManager.loadFirmwareVersion();
        }


        myBleManager = MyBleManager.getInstance();
        // Registers this activity with the singleton manager so onConnected and onDisconnected
        // reach it.
        myBleManager.init(this, this);
        myBleManager.setStateCallback(this);

        tvDoNotDisturbMode = findViewById(R.id.activity_settings_sounds_do_not_disturb_mode_tv);

        swWarningSound = findViewById(R.id.settingsSwWarningSound);
        // Read before the listener is attached, and all three flags are loaded before onCreate
        // returns, so any user toggle sees real values for the other two sounds.
        warningSound = settings.get(0).isWarningSound();
        // Firmware below 12 gets no warning-sound option: its label, separator, help button and
        // switch are all removed from the layout.
        if (firmwareVersion < 12){
            TextView tvWarningSound = findViewById(R.id.settingsTvWarningSound);
            ImageView ivSeparator = findViewById(R.id.settingsSeparator2);
            ImageButton ibHelp = findViewById(R.id.settingsHelpWarningSound);

            tvWarningSound.setVisibility(View.GONE);
            ivSeparator.setVisibility(View.GONE);
            ibHelp.setVisibility(View.GONE);
            swWarningSound.setVisibility(View.GONE);
        }else{
            // setChecked runs before setOnCheckedChangeListener, so restoring the stored state
            // never sends a byte to the lock.
            swWarningSound.setChecked(warningSound);
            swWarningSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    warningSound = isChecked;
                    // The eight branches cover every combination of the three flags, so exactly
                    // one byte is always sent. Example: warning on, locking off, unlocking on
                    // fails the first seven tests and matches the last one, sending 0x07.
                    if (lockingSound && !unlockingSound && warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x00});
                    }
                    else if (!lockingSound && !unlockingSound && warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x01});
                    }
                    else if (lockingSound && !unlockingSound && !warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x02});
                    }
                    else if (!lockingSound && !unlockingSound && !warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x03});
                    }
                    else if (!lockingSound && unlockingSound && !warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x04});
                    }
                    else if (lockingSound && unlockingSound && !warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x05});
                    }
                    else if (lockingSound && unlockingSound && warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x06});
                    }
                    else if (!lockingSound && unlockingSound && warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x07});
                    }
                }
            });
        }

        swLockingSound = findViewById(R.id.settingsSwLockingSound);
        lockingSound = settings.get(0).isLockingSound();
        // Uses the same firmware limit of 12 and the same separator view as the warning sound.
        if (firmwareVersion < 12){
            TextView tvLockingSound = findViewById(R.id.settingsTvLockingSound);
            ImageView ivSeparator = findViewById(R.id.settingsSeparator2);
            ImageButton ibHelp = findViewById(R.id.settingsHelpLockingSound);

            tvLockingSound.setVisibility(View.GONE);
            ivSeparator.setVisibility(View.GONE);
            ibHelp.setVisibility(View.GONE);
            swLockingSound.setVisibility(View.GONE);
        }else{
            swLockingSound.setChecked(lockingSound);
            swLockingSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    lockingSound = isChecked;
                    // Turning the locking sound off opens an information dialog; the dialog does
                    // not block the byte, which is sent right after.
                    if(!isChecked){
                        showLockingSoundAlert();
                    }
                    // Same mapping as the warning listener, now with the new lockingSound value.
                    // Example: locking turned off while warning is on and unlocking is off gives
                    // 0x01.
                    if (lockingSound && !unlockingSound && warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x00});
                    }
                    else if (!lockingSound && !unlockingSound && warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x01});
                    }
                    else if (lockingSound && !unlockingSound && !warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x02});
                    }
                    else if (!lockingSound && !unlockingSound && !warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x03});
                    }
                    else if (!lockingSound && unlockingSound && !warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x04});
                    }
                    else if (lockingSound && unlockingSound && !warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x05});
                    }
                    else if (lockingSound && unlockingSound && warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x06});
                    }
                    else if (!lockingSound && unlockingSound && warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x07});
                    }
                }
            });
        }

        swUnlockingSound = findViewById(R.id.settingsSwUnlockingSound);
        unlockingSound = settings.get(0).isUnlockingSound();
        // The unlocking sound needs firmware 15 or higher, so a lock with firmware 12 to 14 shows
        // only the warning and locking switches.
        if (firmwareVersion < 15){
            TextView tvUnlockingSound = findViewById(R.id.settingsTvUnlockingSound);
            ImageView ivSeparator = findViewById(R.id.settingsSeparator3);
            ImageButton ibHelp = findViewById(R.id.settingsHelpUnlockingSound);

            tvUnlockingSound.setVisibility(View.GONE);
            ivSeparator.setVisibility(View.GONE);
            ibHelp.setVisibility(View.GONE);
            swUnlockingSound.setVisibility(View.GONE);
        }else{
            swUnlockingSound.setChecked(unlockingSound);
            swUnlockingSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    unlockingSound = isChecked;
                    // Same mapping again, now with the new unlockingSound value. Example:
                    // unlocking turned on with warning off and locking on gives 0x05.
                    if (lockingSound && !unlockingSound && warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x00});
                    }
                    else if (!lockingSound && !unlockingSound && warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x01});
                    }
                    else if (lockingSound && !unlockingSound && !warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x02});
                    }
                    else if (!lockingSound && !unlockingSound && !warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x03});
                    }
                    else if (!lockingSound && unlockingSound && !warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x04});
                    }
                    else if (lockingSound && unlockingSound && !warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x05});
                    }
                    else if (lockingSound && unlockingSound && warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x06});
                    }
                    else if (!lockingSound && unlockingSound && warningSound){
                        myBleManager.setTon(new byte[]{(byte) 0x07});
                    }
                }
            });
        }



        // The connection check wins: when disconnected, only the red snackbar is shown, and the
        // do-not-disturb text appears only for a connected lock.
        if (!myBleManager.isConnectedSettings()) {
            disableSettings();
        }else if(sharedPreferencesManager.loadDoNotDisturbMode()){
            doNotDisturbMode();
        }


        /**
         * Help for warning sound
         * */
        ImageButton helpWarningSound = findViewById(R.id.settingsHelpWarningSound);
        helpWarningSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each help button opens a plain message dialog with no buttons; it is dismissed
                // by tapping outside or pressing back.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsSoundsActivity.this);
                dialogBuilder.setMessage(getString(R.string.settings_warning_sound_help));
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        });

        /**
         * Help for locking sound
         * */
        ImageButton helpLockingSound = findViewById(R.id.settingsHelpLockingSound);
        helpLockingSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsSoundsActivity.this);
                dialogBuilder.setMessage(getString(R.string.settings_locking_sound_help));
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        });

        /**
         * Help for unlocking sound
         * */
        ImageButton helpUnlockingSound = findViewById(R.id.settingsHelpUnlockingSound);
        helpUnlockingSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsSoundsActivity.this);
                dialogBuilder.setMessage(getString(R.string.settings_unlocking_sound_help));
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        });

    }

    /**
     * Disables the switches like disableSettings but shows the inline text instead of a snackbar;
     * nothing in this activity hides that text again.
     */
    private void doNotDisturbMode(){
        swWarningSound.setEnabled(false);
        swLockingSound.setEnabled(false);
        swUnlockingSound.setEnabled(false);

        tvDoNotDisturbMode.setVisibility(View.VISIBLE);
    }

    /**
     * Disable all UI elements on this view,
     * if lock is not connected.
     */
    private void disableSettings() {
        swWarningSound.setEnabled(false);
        swLockingSound.setEnabled(false);
        swUnlockingSound.setEnabled(false);

        // LENGTH_INDEFINITE keeps the message up until the hide action is tapped. Each disconnect
        // builds and shows a new snackbar, and the text is wrapped in a white font tag so it stays
        // readable on the red background.
        final Snackbar snackbar = Snackbar.make((ConstraintLayout) findViewById(R.id.container),
                Html.fromHtml("<font color=#FFFFFF>" + getResources().getString(R.string.snackbar_settings_not_connected_text) + "</font>"),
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
     * Enable all UI elements on this view,
     * if lock is connected.
     */
    private void enableSettings() {
        // Called from onConnected; it only re-enables the switches and leaves any snackbar or
        // do-not-disturb text as it is.
        swWarningSound.setEnabled(true);
        swUnlockingSound.setEnabled(true);
        swLockingSound.setEnabled(true);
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
        // Unregisters from the singleton manager so later connection events do not touch the views
        // of a stopped activity.
        if(myBleManager != null){
            myBleManager.unSetStateCallback(this);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation always opens SettingsActivity explicitly and finishes this screen;
        // returning true marks the event as handled.
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Besides the default back handling, SettingsActivity is started explicitly and this
        // activity is finished.
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Required by BleDeviceStateCallback; this screen ignores state-button and battery
     * updates.
     */
    @Override
    public void updateStateButton(boolean enabled, String buttonText, int alertState) {

    }

    @Override
    public void onDisconnected() {
        disableSettings();
    }

    @Override
    public void onConnected() {
        enableSettings();
    }

    @Override
    public void batteryState(byte level) {

    }

    private void showLockingSoundAlert(){
        // Shows an OK-only AlertDialogFragment with the id LOCKING_SOUND_INFO under the fragment
        // tag TAG_LOCKING_SOUND_INFO.
        ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(getString(R.string.alert_dialog_lockable_sound_title),
                getString(R.string.alert_dialog_lockable_sound),
                getString(R.string.sb_ok),
                null,
                null,
                "LOCKING_SOUND_INFO",
                null), SettingsSoundsActivity.this, "TAG_LOCKING_SOUND_INFO");
    }
}
