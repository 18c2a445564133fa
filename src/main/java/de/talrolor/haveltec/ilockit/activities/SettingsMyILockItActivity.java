/*
 * Runs the settings screen for the lock that is currently stored. It shows the lock's name and
 * firmware version and, from hardware version 2 on, a six-slot colour code, and it opens dialogs
 * to rename the lock, change the code, update firmware, factory reset or remove the lock. In
 * onCreate it registers itself with the shared MyBleManager as state and progress callback, so
 * connect and disconnect events switch the code, firmware and reset buttons on and off, and
 * progress messages appear in a modal dialog. All displayed values are read from
 * SharedPreferencesManager, once in onCreate and again on every onResume. Removing a lock tears
 * down the BLE device, deletes the lock from the database, makes the first remaining lock current
 * or clears preferences, and then returns to HomeActivity.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.idevicesinc.sweetblue.BleManagerState;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.ChangeLockNameDialogFragment;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.ColorPickerDialogFragment;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.FirmwareUpdateDialogFragment;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceStateCallback;
import de.talrolor.haveltec.ilockit.interfaces.ProgressCallback;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.GetAllLocks;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.RemoveLock;

import java.util.List;

public class SettingsMyILockItActivity extends BaseActivity implements BleDeviceStateCallback, ProgressCallback {

    private static final String LOG_TAG = SettingsMyILockItActivity.class.getName();

    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Shared by showProgress and dismissProgress. Because it is made non-cancelable in onCreate,
     * the user cannot close it, and only dismissProgress hides it.
     */
    private ProgressDialog progressDialog;
    /**
     * Process-wide singleton, also used by other screens. This activity adds itself as state and
     * progress callback, and onStop removes the state callback again.
     */
    private MyBleManager myBleManager;

    private TextView tvLockName, tvFirmwareVersion, tvPersonalCode;
    private Button btnChangeLockName, btnChangePersonalCode, btnFirmwareUpdate, btnReset, btnRemove;
    /**
     * One view per position of the personal code string, from left to right. setCode tints them
     * and hideLayoutHW1 hides them.
     */
    private ImageView ivCode1, ivCode2, ivCode3, ivCode4, ivCode5, ivCode6;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_my_i_lock_it);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        getSupportActionBar().setTitle(getString(R.string.my_i_lock_it));

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        myBleManager = MyBleManager.getInstance();
        myBleManager.init(this, this);
        // Registered here and again in onRestart. onConnected and onDisconnected then toggle
        // the settings buttons after the initial check at the end of this method.
        myBleManager.setStateCallback(this);
        myBleManager.setProgressCallback(this);

        tvLockName = (TextView) findViewById(R.id.activity_settings_my_i_lock_it_name_tv);
        tvFirmwareVersion = (TextView) findViewById(R.id.activity_settings_my_i_lock_it_firmware_version_tv);
        tvPersonalCode = (TextView) findViewById(R.id.activity_settings_my_i_lock_it_personal_code_tv);
        btnChangeLockName = (Button) findViewById(R.id.activity_settings_my_i_lock_it_change_name_btn);
        btnChangePersonalCode = (Button) findViewById(R.id.activity_settings_my_i_lock_it_change_personal_code_btn);
        btnFirmwareUpdate = (Button) findViewById(R.id.activity_settings_my_i_lock_it_firmware_update_btn);
        btnReset = (Button) findViewById(R.id.activity_settings_my_i_lock_it_reset_btn);
        btnRemove = (Button) findViewById(R.id.activity_settings_my_i_lock_it_remove_lock_btn);

        ivCode1 = (ImageView) findViewById(R.id.activity_settings_my_i_lock_it_code_1_iv);
        ivCode2 = (ImageView) findViewById(R.id.activity_settings_my_i_lock_it_code_2_iv);
        ivCode3 = (ImageView) findViewById(R.id.activity_settings_my_i_lock_it_code_3_iv);
        ivCode4 = (ImageView) findViewById(R.id.activity_settings_my_i_lock_it_code_4_iv);
        ivCode5 = (ImageView) findViewById(R.id.activity_settings_my_i_lock_it_code_5_iv);
        ivCode6 = (ImageView) findViewById(R.id.activity_settings_my_i_lock_it_code_6_iv);

        btnChangePersonalCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDialogHelper.showDialog(new ColorPickerDialogFragment(),
                        SettingsMyILockItActivity.this, "TAG_COLOR_PICKER");
            }
        });

        btnChangeLockName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the stored MAC address and current lock name to the rename dialog. The
                // new name is shown by setLayout, which reads it back from preferences.
                ShowDialogHelper.showDialog(
                        ChangeLockNameDialogFragment.newInstance(sharedPreferencesManager.loadMac(),
                                sharedPreferencesManager.loadLockName(), 99),
                        SettingsMyILockItActivity.this, "TAG_CHANGE_LOCK_NAME");
            }
        });

        btnFirmwareUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDialogHelper.showDialog(FirmwareUpdateDialogFragment.newInstance(false, false, 0, (byte) 0),
                        SettingsMyILockItActivity.this, "TAG_FIRMWARE_UPDATE");
            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a confirmation dialog is shown here. This class never starts the reset
                // itself; it passes just the texts and the "FACTORY_RESET" identifier.
                ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(
                        getString(R.string.settings_reset_title),
                        getString(R.string.settings_reset_text),
                        getString(R.string.settings_reset),
                        getString(R.string.no),
                        null,
                        "FACTORY_RESET",
                        null),
                        SettingsMyILockItActivity.this, "TAG_FACTORY_RESET");
            }
        });

        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check if ble is on
                if (myBleManager.manager.is(BleManagerState.ON))
                    showRemoveLockAlert();
                else {
                    ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(
                            getString(R.string.dialog_ble_title),
                            getString(R.string.dialog_ble_text),
                            getString(R.string.dialog_ble_turn_ble_on),
                            getString(R.string.cancel),
                            null,
                            "TURN_BLUETOOTH_ON",
                            null),
                            SettingsMyILockItActivity.this, "TAG_TURN_BLUETOOTH_ON");
                }
            }
        });

        setLayout();

        // Connection state is checked once here. After that, only the onConnected and
        // onDisconnected callbacks change the buttons.
        if (!myBleManager.isConnectedSettings()) {
            disableSettings();
        }
    }

    /**
     * Asks for confirmation before removing the lock. A NullPointerException from removeLock is
     * caught and shown as an error toast, so the screen stays open. This happens, for example,
     * when StartApplication holds no device and getMacAddress is called on null.
     */
    private void showRemoveLockAlert() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.alert_remove_lock))
                .setPositiveButton(getString(R.string.remove_lock), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            removeLock();
                        } catch (NullPointerException e) {
                            ToastHelper.makeToast(SettingsMyILockItActivity.this,
                                    getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG,
                                    R.layout.custom_toast_error, R.id.custom_toast_container);
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * The MAC address is read once and reused for every step. The BLE queue is cleared, and the
     * device is disconnected, unbonded and its data cleared, all before the RemoveLock task
     * deletes the lock from the database.
     */
    private void removeLock() {
        Log.i(LOG_TAG, "removeLock: ####### STARTING... ######");

        final String macAddress = StartApplication.getDevice().getMacAddress();
        myBleManager.manager.clearQueue();
        myBleManager.manager.getDevice(macAddress).disconnect();
        myBleManager.manager.getDevice(macAddress).unbond();
        myBleManager.manager.getDevice(macAddress).clearAllData();

        new RemoveLock().execute(macAddress);

        // Runs after the lock list is loaded. With an empty list, all preferences are cleared and
        // the global device is set to null. Otherwise the first lock in the list becomes the
        // current device in both StartApplication and MyBleManager. For example, with two locks
        // left, locks.get(0) is chosen whatever its name.
        GetAllLocks getAllLocks = new GetAllLocks() {
            @Override
            protected void onPostExecute(List<Lock> locks) {
                super.onPostExecute(locks);
                if (locks.isEmpty()) {
                    sharedPreferencesManager.asyncClear();
                    StartApplication.setDevice(null);
                } else {
                    StartApplication.setDevice(myBleManager.manager.newDevice(locks.get(0).getId()));
                    myBleManager.setDevice(locks.get(0));
                }

                // HomeActivity is started in both branches. Finishing this activity keeps Back
                // from returning to settings for a lock that was removed.
                startActivity(new Intent(SettingsMyILockItActivity.this, HomeActivity.class));
                finish();
            }
        };
        getAllLocks.execute();
    }

    /**
     * Only the code, firmware and reset buttons are turned off. Renaming and removal stay
     * available without a connection. Each call also shows a new snackbar that stays until the
     * user taps hide.
     */
    private void disableSettings() {
        btnChangePersonalCode.setEnabled(false);
        btnFirmwareUpdate.setEnabled(false);
        btnReset.setEnabled(false);

        ConstraintLayout container = (ConstraintLayout) findViewById(R.id.container);
        String white = "#FFFFFF";
        // Builds a span such as <font color=#FFFFFF>text</font>, so the message is white on the
        // alarmRed background set below.
        Spanned text = Html.fromHtml("<font color=" + white + ">" +
                getResources().getString(R.string.snackbar_settings_not_connected_text) + "</font>");
        final Snackbar snackbar = Snackbar.make(container, text, Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.alarmRed));
        snackbar.setAction(getString(R.string.snackbar_hide), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        }).show();
    }

    /**
     * Re-enables the same three buttons that disableSettings turns off. It does not dismiss a
     * snackbar that is already showing.
     */
    private void enableSettings() {
        btnChangePersonalCode.setEnabled(true);
        btnFirmwareUpdate.setEnabled(true);
        btnReset.setEnabled(true);
    }

    /**
     * Rebuilds every label from preferences, so calling it repeatedly is harmless. It runs from
     * onCreate and onResume, so it runs twice on first start.
     */
    public void setLayout() {
        tvLockName.setText(getString(R.string.i_lock_it_name) + sharedPreferencesManager.loadLockName());
        if (sharedPreferencesManager.loadIsILockItPlus()) {
            // An I LOCK IT+ shows a separately stored firmware version with an " I LOCK IT+ "
            // label. Any other lock shows loadFirmwareVersion.
            tvFirmwareVersion.setText(getString(R.string.firmversion) + " I LOCK IT+ " + sharedPreferencesManager.loadFirmwareVersionPlus());
        } else {
            tvFirmwareVersion.setText(getString(R.string.firmversion) + " " + sharedPreferencesManager.loadFirmwareVersion());
        }
        // For example, hardware version 1 takes the else branch and hides all personal code views,
        // while 2 or higher shows the label. The code images are tinted only when a code is
        // stored; with a null code they keep their default look.
        if (sharedPreferencesManager.loadHardwareVersion() >= 2) {
            tvPersonalCode.setText(getString(R.string.personal_Code));
            if (sharedPreferencesManager.loadPersCode() != null)
                setCode();
        }
        else {
            hideLayoutHW1();
        }
    }

    /**
     * Hides the label, the change button and all six code images. Nothing in this class makes them
     * visible again.
     */
    private void hideLayoutHW1() {
        tvPersonalCode.setVisibility(View.GONE);
        btnChangePersonalCode.setVisibility(View.GONE);
        ivCode1.setVisibility(View.GONE);
        ivCode2.setVisibility(View.GONE);
        ivCode3.setVisibility(View.GONE);
        ivCode4.setVisibility(View.GONE);
        ivCode5.setVisibility(View.GONE);
        ivCode6.setVisibility(View.GONE);
    }

    /**
     * Character i of the stored code tints image i+1: '0' green, '1' blue, '2' red. Any other
     * character, or any position beyond the sixth, changes nothing. For example, "012210" gives
     * green, blue, red, red, blue, green. A shorter code leaves the trailing images untouched.
     * Tints from an earlier call are never cleared, so onResume can leave old colours on those
     * images.
     */
    private void setCode() {
        String code = sharedPreferencesManager.loadPersCode();

        for (int i = 0; i < code.length(); i++) {
            if (code.charAt(i) == '0') {
                if (i == 0) {
                    ivCode1.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
                }
                else if (i == 1) {
                    ivCode2.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
                }
                else if (i == 2) {
                    ivCode3.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
                }
                else if (i == 3) {
                    ivCode4.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
                }
                else if (i == 4) {
                    ivCode5.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
                }
                else if (i == 5) {
                    ivCode6.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
                }

                Log.i("COLOR", "GREEN");
            } else if (code.charAt(i) == '1') {
                if (i == 0) {
                    ivCode1.setColorFilter(ContextCompat.getColor(this, R.color.blue), PorterDuff.Mode.SRC_IN);
                }
                else if (i == 1) {
                    ivCode2.setColorFilter(ContextCompat.getColor(this, R.color.blue), PorterDuff.Mode.SRC_IN);
                }
                else if (i == 2) {
                    ivCode3.setColorFilter(ContextCompat.getColor(this, R.color.blue), PorterDuff.Mode.SRC_IN);
                }
                else if (i == 3) {
                    ivCode4.setColorFilter(ContextCompat.getColor(this, R.color.blue), PorterDuff.Mode.SRC_IN);
                }
                else if (i == 4) {
                    ivCode5.setColorFilter(ContextCompat.getColor(this, R.color.blue), PorterDuff.Mode.SRC_IN);
                }
                else if (i == 5) {
                    ivCode6.setColorFilter(ContextCompat.getColor(this, R.color.blue), PorterDuff.Mode.SRC_IN);
                }

                Log.i("COLOR", "BLUE");
            } else if (code.charAt(i) == '2') {
                if (i == 0) {
                    ivCode1.setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.SRC_IN);
                }
                else if (i == 1) {
                    ivCode2.setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.SRC_IN);
                }
                else if (i == 2) {
                    ivCode3.setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.SRC_IN);
                }
                else if (i == 3) {
                    ivCode4.setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.SRC_IN);
                }
                else if (i == 4) {
                    ivCode5.setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.SRC_IN);
                }
                else if (i == 5) {
                    ivCode6.setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.SRC_IN);
                }

                Log.i("COLOR", "RED");
            }
        }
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
        // The null check covers a stop before myBleManager was assigned. Only the state callback
        // is removed; the progress callback stays set on the singleton.
        if (myBleManager != null)
            myBleManager.unSetStateCallback(this);
    }

    @Override
    public boolean onSupportNavigateUp() {

        // Up navigation always opens SettingsActivity explicitly and finishes this screen, so it
        // does not rely on a declared parent or the back stack.
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
        finish();

        return true;
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, and SettingsActivity is then started explicitly.
        // This gives Back the same destination as Up.
        super.onBackPressed();

        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the labels every time the screen comes to the front, using whatever the
        // preferences hold at that moment.
        setLayout();
    }

    @Override
    public void batteryState(byte level) {
        //nothing to do here
    }

    @Override
    public void updateStateButton(boolean enabled, String buttonText, int alertState) {
        //nothing to do here
    }

    @Override
    public void onDisconnected() {
        // Called by MyBleManager through BleDeviceStateCallback when the lock connection is lost.
        // It locks the connection-dependent buttons and shows the not-connected snackbar.
        disableSettings();
    }

    @Override
    public void onConnected() {
        enableSettings();
    }

    @Override
    public void showProgress(String s) {
        // Each call replaces the message of the single shared dialog, so the latest progress text
        // always wins.
        progressDialog.setMessage(s);
        progressDialog.show();
    }

    @Override
    public void dismissProgress(boolean isSuccess) {
        // isSuccess is ignored here. The isShowing guard keeps a repeated or unmatched dismiss
        // call from acting on a dialog that is not shown.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
