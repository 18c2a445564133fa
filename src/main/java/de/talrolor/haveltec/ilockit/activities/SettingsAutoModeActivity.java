/*
 * Shows the lock's automatic open/close switches and their trigger-distance seek bars, and sends
 * each change to the lock as a one-byte command through the shared MyBleManager. onCreate loads
 * the saved Settings and firmware version from SharedPreferencesManager, fills the controls from
 * the first Settings entry, and only then attaches listeners, so loading sends nothing to the
 * lock. The activity registers as the manager's state callback, so connect and disconnect events
 * enable or disable the same four controls; it unregisters in onStop. Battery-optimization answers
 * arrive through onActivityResult or onComplete, and both set the auto-open switch again.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.interfaces.AlertDialogListener;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceStateCallback;
import de.talrolor.haveltec.ilockit.model.Settings;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.ArrayList;

public class SettingsAutoModeActivity extends BaseActivity implements BleDeviceStateCallback, AlertDialogListener {

    private static final String LOG_TAG = SettingsAutoModeActivity.class.getName();

    /**
     * Singleton from MyBleManager.getInstance(); every command in this screen goes through it and
     * it reports connection changes back to this activity.
     */
    MyBleManager myBleManager;
    private Snackbar snackbarNotConnected;
    private ConstraintLayout container;
    /**
     * Only index 0 is ever read, so the list must hold at least one entry before this screen
     * opens, or onCreate throws.
     */
    private ArrayList<Settings> settings;

    private TextView tvDoNotDisturbMode;
    private TextView tvUnlockDistanceDescriptionNear, tvUnlockDistanceDescriptionFar;
    private TextView tvLockDistanceDescriptionNear, tvLockDistanceDescriptionFar;

    private SeekBar sbOpen;
    private Switch swAutoOpen;
    private ImageView ivOpen;
    /**
     * Seek bar position for the open distance, not the stored value: with firmware 14 or lower it
     * is one less than the saved distance.
     */
    private int openDistance;

    private SeekBar sbClose;
    private Switch swAutoClose;
    private ImageView ivClose;
    private int closeDistance;

    private boolean autoOpen;
    private boolean autoClose;
    private int check = 0;
    /**
     * Taken from the plus-variant key when the lock is flagged as plus, else from the regular key;
     * only the threshold 14 is compared, to pick the open seek bar's range.
     */
    private int firmwareVersion;
    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Matched against requestCode in onActivityResult to recognise the battery-optimization
     * answer.
     */
    private static final int MY_PERMISSION_BATTERY_REQUEST_CODE = 33;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_automode);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        // Setup the toolbar
        getSupportActionBar().setTitle(getString(R.string.settings_auto_mode));
        getSupportActionBar().setSubtitle(sharedPreferencesManager.loadLockName());


        // Loaded before the switches and seek bars are built, because their start states come from
        // settings.get(0).
        settings = sharedPreferencesManager.loadSettings();
        if (sharedPreferencesManager.loadIsILockItPlus()) {
            firmwareVersion = sharedPreferencesManager.loadFirmwareVersionPlus();
        } else {
            firmwareVersion = sharedPreferencesManager.loadFirmwareVersion();
        }

        // Init Bluetooth Manager
        myBleManager = MyBleManager.getInstance();
        // Registering this activity as the state callback routes onConnected and onDisconnected
        // here; onStop removes it again.
        myBleManager.init(this, this);
        myBleManager.setStateCallback(this);

        container = findViewById(R.id.container);
        tvDoNotDisturbMode = findViewById(R.id.activity_settings_automode_do_not_disturb_mode_tv);

        ivOpen = findViewById(R.id.activity_settings_automode_distance_unlock_iv);
        ivClose = findViewById(R.id.activity_settings_automode_distance_lock_iv);
        tvUnlockDistanceDescriptionNear = findViewById(R.id.activity_settings_automode_unlock_distance_description_near_tv);
        tvUnlockDistanceDescriptionFar = findViewById(R.id.activity_settings_automode_unlock_distance_description_far_tv);
        tvLockDistanceDescriptionNear = findViewById(R.id.activity_settings_automode_lock_distance_description_near_tv);
        tvLockDistanceDescriptionFar = findViewById(R.id.activity_settings_automode_lock_distance_description_far_tv);

        // Init Auto-Open
        autoOpen = settings.get(0).isAutoOpen();

        swAutoOpen = findViewById(R.id.settingsSwAutoUnlock);
        // The state is set before the listener is attached at the next steps, so this initial
        // setChecked sends no command.
        swAutoOpen.setChecked(autoOpen);
        toggleAutoUnlockOptions(autoOpen);
        // Both switch listeners encode the two flags into one byte: both on gives 3, only close
        // gives 1, only open gives 2, neither gives 0. For example, turning open on while close is
        // already on sends {3}. autoClose is read from the field, which is assigned further down
        // in onCreate but before any user tap can fire this listener.
        swAutoOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                autoOpen = isChecked;
                toggleAutoUnlockOptions(isChecked);
                if (autoOpen && autoClose) {
                    byte[] bytes = {3};
                    myBleManager.autoOpenClose(bytes);

                    // The battery-optimization check runs only when auto-open ends up on and the
                    // device is on API 23 (M) or newer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        myBleManager.checkBatteryOptimization();
                    }

                } else if (!autoOpen && autoClose) {
                    byte[] bytes = {1};
                    myBleManager.autoOpenClose(bytes);

                } else if (autoOpen && !autoClose) {
                    byte[] bytes = {2};
                    myBleManager.autoOpenClose(bytes);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        myBleManager.checkBatteryOptimization();
                    }

                } else if (!autoOpen && !autoClose) {
                    byte[] bytes = {0};
                    myBleManager.autoOpenClose(bytes);

                }
            }
        });

        // Init Auto-Close
        autoClose = settings.get(0).isAutoClose();

        swAutoClose = findViewById(R.id.settingsSwAutoLock);
        swAutoClose.setChecked(autoClose);
        toggleAutoLockOptions(autoClose);
        // Uses the same byte encoding as the auto-open listener, so any change to the encoding
        // must be made in both places.
        swAutoClose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                autoClose = isChecked;
                toggleAutoLockOptions(isChecked);

                if (autoOpen && autoClose) {
                    byte[] bytes = {3};
                    myBleManager.autoOpenClose(bytes);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        myBleManager.checkBatteryOptimization();
                    }

                } else if (!autoOpen && autoClose) {
                    byte[] bytes = {1};
                    myBleManager.autoOpenClose(bytes);

                } else if (autoOpen && !autoClose) {
                    byte[] bytes = {2};
                    myBleManager.autoOpenClose(bytes);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        myBleManager.checkBatteryOptimization();
                    }

                } else if (!autoOpen && !autoClose) {
                    byte[] bytes = {0};
                    myBleManager.autoOpenClose(bytes);

                }

            }
        });

        // Init Unlock-Distance
        openDistance = settings.get(0).getDistanceOpen();
        sbOpen = findViewById(R.id.settingsSbUnlockDistance);
        // Old firmware gets a seek bar with five steps (0 to 4). The saved value is shifted down
        // by one so it fits. For example, a saved distance of 3 shows as progress 2.
        if (firmwareVersion <= 14) {
            sbOpen.setMax(4);
            //decrement progress to align with new seek bar values for old firmware
            openDistance--;
        }
        sbOpen.setProgress(openDistance);

        sbOpen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // The command goes out only when the finger is lifted, so a drag sends one command
            // instead of one per step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int offset;
                openDistance = seekBar.getProgress();
                //increment open distance for old firmware
                if (firmwareVersion > 14) {
                    offset = 0;
                } else {
                    offset = 1;
                }
                int distanceStep = openDistance + offset;
                check++;
                if (check >= 1) {
                    Log.i("SEEKBAR", seekBar.getProgress() + "");

                    // distanceStep to byte: 0 to 6, 1 to 5, 2 to 1, 3 to 2, 4 to 3, 5 to 4. Any
                    // other distanceStep sends nothing. With old firmware, distanceStep is at least
                    // 1, so byte 6 is only sent to newer firmware.
                    switch (distanceStep) {
                        case 0:
                            byte[] bytes0 = {6};
                            myBleManager.distanceOpen(bytes0);
                            break;
                        case 1:
                            byte[] bytes1 = {5};
                            myBleManager.distanceOpen(bytes1);
                            break;
                        case 2:
                            byte[] bytes2 = {1};
                            myBleManager.distanceOpen(bytes2);
                            break;
                        case 3:
                            byte[] bytes3 = {2};
                            myBleManager.distanceOpen(bytes3);
                            break;
                        case 4:
                            byte[] bytes4 = {3};
                            myBleManager.distanceOpen(bytes4);
                            break;
                        case 5:
                            byte[] bytes5 = {4};
                            myBleManager.distanceOpen(bytes5);
                            break;
                    }

                }
            }
        });

        // Init Lock-Distance
        closeDistance = settings.get(0).getDistanceClose();
        sbClose = findViewById(R.id.settingsSbLockDistance);
        sbClose.setProgress(closeDistance);
        sbClose.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                closeDistance = seekBar.getProgress();
                check++;
                if (check >= 1) {
                    Log.i("SEEKBAR", seekBar.getProgress() + "");
                    // Progress 0 sends {5}, and progress 1 to 4 send the same number as a byte.
                    // Any other progress sends nothing.
                    if (seekBar.getProgress() == 0) {
                        byte[] bytes0 = {5};
                        myBleManager.distanceClose(bytes0);
                    } else if (seekBar.getProgress() == 1) {
                        byte[] bytes1 = {1};
                        myBleManager.distanceClose(bytes1);
                    } else if (seekBar.getProgress() == 2) {
                        byte[] bytes2 = {2};
                        myBleManager.distanceClose(bytes2);
                    } else if (seekBar.getProgress() == 3) {
                        byte[] bytes3 = {3};
                        myBleManager.distanceClose(bytes3);
                    } else if (seekBar.getProgress() == 4) {
                        byte[] bytes4 = {4};
                        myBleManager.distanceClose(bytes4);
                    }
                }
            }
        });

        // Init Bluetooth connection
        if (!myBleManager.isConnectedSettings()) {
            disableSettings(); // Device is not connected. Disable Settings and show snackbar with warning.
        } else {
            if (sharedPreferencesManager.loadDoNotDisturbMode()) {
                doNotDisturbMode();
            }
        }

        ImageButton ibHelpAutoUnlock = findViewById(R.id.settingsHelpAutoUnlock);
        ibHelpAutoUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsAutoModeActivity.this);
                builder.setMessage(getString(R.string.settings_auto_unlock_help));
                AlertDialog help = builder.create();
                help.show();
            }
        });

        ImageButton ibHelpAutoLock = findViewById(R.id.settingsHelpAutoLock);
        ibHelpAutoLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsAutoModeActivity.this);
                builder.setMessage(getString(R.string.settings_auto_lock_help));
                AlertDialog help = builder.create();
                help.show();
            }
        });

    }


    /**
     * Disables the same four controls as disableSettings, but shows the do-not-disturb text
     * instead of a snackbar. enableSettings turns the controls back on without hiding this text.
     */
    private void doNotDisturbMode() {
        swAutoOpen.setEnabled(false);
        sbOpen.setEnabled(false);

        swAutoClose.setEnabled(false);
        sbClose.setEnabled(false);

        tvDoNotDisturbMode.setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden distance row takes up no space and the layout
     * closes up. The views are looked up again on each call instead of using the sbOpen field.
     */
    private void toggleAutoUnlockOptions(boolean show) {
        TextView tvUnlockDistance = findViewById(R.id.settingsTvUnlockDistance);
        SeekBar sbUnlockDistance = findViewById(R.id.settingsSbUnlockDistance);

        if (show) {
            tvUnlockDistance.setVisibility(View.VISIBLE);
            sbUnlockDistance.setVisibility(View.VISIBLE);
            ivOpen.setVisibility(View.VISIBLE);
            tvUnlockDistanceDescriptionFar.setVisibility(View.VISIBLE);
            tvUnlockDistanceDescriptionNear.setVisibility(View.VISIBLE);
        } else {
            tvUnlockDistance.setVisibility(View.GONE);
            sbUnlockDistance.setVisibility(View.GONE);
            ivOpen.setVisibility(View.GONE);
            tvUnlockDistanceDescriptionFar.setVisibility(View.GONE);
            tvUnlockDistanceDescriptionNear.setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of toggleAutoUnlockOptions for the lock-distance row, driven by the auto-close
     * switch.
     */
    private void toggleAutoLockOptions(boolean show) {
        TextView tvLockDistance = findViewById(R.id.settingsTvLockDistance);
        SeekBar sbLockDistance = findViewById(R.id.settingsSbLockDistance);

        if (show) {
            tvLockDistance.setVisibility(View.VISIBLE);
            sbLockDistance.setVisibility(View.VISIBLE);
            ivClose.setVisibility(View.VISIBLE);
            tvLockDistanceDescriptionFar.setVisibility(View.VISIBLE);
            tvLockDistanceDescriptionNear.setVisibility(View.VISIBLE);
        } else {
            tvLockDistance.setVisibility(View.GONE);
            sbLockDistance.setVisibility(View.GONE);
            ivClose.setVisibility(View.GONE);
            tvLockDistanceDescriptionFar.setVisibility(View.GONE);
            tvLockDistanceDescriptionNear.setVisibility(View.GONE);
        }
    }

    /**
     * Each call builds a new indefinite snackbar and overwrites snackbarNotConnected. It stays on
     * screen until its hide action dismisses it.
     */
    private void disableSettings() {

        swAutoOpen.setEnabled(false);
        sbOpen.setEnabled(false);

        swAutoClose.setEnabled(false);
        sbClose.setEnabled(false);

        // Display warning
        snackbarNotConnected = Snackbar.make(container, Html.fromHtml("<font color=#FFFFFF>" + getResources().getString(R.string.snackbar_settings_not_connected_text) + "</font>"), Snackbar.LENGTH_INDEFINITE);
        snackbarNotConnected.getView().setBackgroundColor(getResources().getColor(R.color.alarmRed));
        snackbarNotConnected.setAction(getString(R.string.snackbar_hide), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbarNotConnected.dismiss();
            }
        });
        snackbarNotConnected.show();
    }

    /**
     * Only re-enables the four controls. A not-connected snackbar that is still showing is left as
     * it is.
     */
    private void enableSettings() {
        swAutoOpen.setEnabled(true);
        sbOpen.setEnabled(true);

        swAutoClose.setEnabled(true);
        sbClose.setEnabled(true);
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
     * Unregisters the callback so the shared manager stops calling into an activity that is no
     * longer visible. The null check covers an onStop that runs without this field being set.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (myBleManager != null) {
            myBleManager.unSetStateCallback(this);
        }
    }

    /**
     * Starts SettingsActivity and finishes this one, so this screen does not stay on the back
     * stack. Returning true marks the up press as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        // WHEN CLICKING THE BACK BUTTON ON THE TOOLBAR GO BACK TO SettingsActivity ACTIVITY
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        finish();

        return true;
    }

    /**
     * Runs the default back handling first, then opens SettingsActivity and finishes this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDisconnected() {
        disableSettings();
    }

    @Override
    public void onConnected() {
        enableSettings();
    }

    /**
     * On RESULT_OK, checking the auto-open switch fires its listener if the state changes, which
     * resends the encoded byte and the battery check. On any other result, {0} is sent directly.
     * If the switch was on, unchecking it also fires the listener, which then sends the byte for
     * the remaining autoClose state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MY_PERMISSION_BATTERY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                //The user accepted the request
                Log.d(LOG_TAG, "onActivityResult: REQUEST OK");
                swAutoOpen.setChecked(true);

            } else {
                //The user declined the request
                Log.d(LOG_TAG, "onActivityResult: REQUEST CANCEL ");
                byte[] bytes = {0};
                myBleManager.autoOpenClose(bytes);
                swAutoOpen.setChecked(false);

            }
        }
    }

    /**
     * Handles only the IGNORE_BATTERY_OPTIMIZATION tag with a non-null bundle. A missing key reads
     * as false, which turns auto-open off.
     */
    @Override
    public void onComplete(String tag, Bundle data) {

        if (tag.equals("IGNORE_BATTERY_OPTIMIZATION") && data != null) {
            swAutoOpen.setChecked(data.getBoolean("ALERT_DIALOG_FRAGMENT_LISTENER_AUTO_OPEN"));
        }
    }

    /**
     * The remaining callbacks are required by the implemented interfaces and do nothing on this
     * screen.
     */
    @Override
    public void updateStateButton(boolean enabled, String buttonText, int alertState) {

    }

    @Override
    public void batteryState(byte level) {

    }

    @Override
    public void positiveClick() {

    }

    @Override
    public void negativeClick() {

    }
}
