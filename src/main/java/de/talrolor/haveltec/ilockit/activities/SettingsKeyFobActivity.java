/*
 * Shows the key fob settings page for the current lock. It reads the stored settings and firmware
 * version from SharedPreferencesManager, seeds the switches and the interval spinner from the
 * first Settings entry, and sends each user change straight to the lock through MyBleManager write
 * calls. The activity is registered as both the BLE state callback and the key fob firmware
 * callback. Connection changes therefore enable or disable the controls, and the key fob
 * information read started in onCreate either reveals the key fob Plus section or shows an info
 * snackbar. Visibility is layered: hide() removes the classic section, and hideAutoMode() removes
 * only the auto mode sub-options.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.enums.KeyFobFirmwareStatuses;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.FirmwareUpdateDialogFragment;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.TeachNewDeviceDialogFragment;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceStateCallback;
import de.talrolor.haveltec.ilockit.interfaces.BleKeyFobFirmwareCallback;
import de.talrolor.haveltec.ilockit.model.Settings;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.ArrayList;

public class SettingsKeyFobActivity extends BaseActivity implements BleDeviceStateCallback, BleKeyFobFirmwareCallback
{
    private static final String LOG_TAG = SettingsKeyFobActivity.class.getName();
    private ImageView ivSeparator1, ivSeparator2, ivSeparator4;
    private Spinner spReconnectInterval;
    private TextView tvAutoMode, tvReconnectInterval, tvAutoOpen, tvAutoClose, tvKeyFobClassicTitle, tvKeyFobPlusTitle, tvKeyFobPlusSerialNum, tvKeyFobPlusFirmwareVersion;
    private Switch swAutoMode, swAutoOpen, swAutoClose;
    /**
     * Cached switch states. Each listener updates its own flag before building the combined byte,
     * so the auto-open and auto-close handlers always see the other switch's current value.
     */
    private boolean isKeyFobAutoMode, isKeyFobAutoOpen, isKeyFobAutoClose;
    private ImageButton ibKeyFobHelp, ibKeyFobHelpReconnectInterval;
    /**
     * Loaded once in onCreate and only index 0 is ever read, so an empty list would make onCreate
     * throw IndexOutOfBoundsException.
     */
    private ArrayList<Settings> settings;
    private SharedPreferencesManager sharedPreferencesManager;
    private MyBleManager myBleManager;
    private ContentLoadingProgressBar progressBar;
    private Button btnTeachKeyFob, btnFirmwareUpdate;
    /**
     * Taken from the Plus or the classic stored value depending on loadIsILockItPlus, then
     * compared against 20 to decide whether the classic key fob section stays visible.
     */
    private int firmwareVersion;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_key_fob);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        getSupportActionBar().setTitle(getString(R.string.settings_key_fob));
        getSupportActionBar().setSubtitle(sharedPreferencesManager.loadLockName());
        settings = sharedPreferencesManager.loadSettings();
        if (sharedPreferencesManager.loadIsILockItPlus())
            firmwareVersion = sharedPreferencesManager.loadFirmwareVersionPlus();
        else
            firmwareVersion = sharedPreferencesManager.loadFirmwareVersion();

        // The local flags start from the stored settings, not from the lock, and are only changed
        // afterwards by the switch listeners.
        isKeyFobAutoMode = settings.get(0).isKeyFobAutoMode();
        isKeyFobAutoOpen = settings.get(0).isKeyFobAutoOpen();
        isKeyFobAutoClose = settings.get(0).isKeyFobAutoClose();

        myBleManager = MyBleManager.getInstance();
        // The manager is a shared singleton, so this activity re-initialises it with itself and
        // registers as state callback; onStop removes that registration again.
        myBleManager.init(this, this);
        myBleManager.setStateCallback(this);
        // Assigned before the read starts because both onSuccess and onError of this activity call
        // progressBar.hide().
        progressBar = findViewById(R.id.progressBar);
        // Passes this activity as the firmware callback. Success reveals the Plus section with
        // serial number and firmware version, NO_KEY_FOB_CONNECTED shows the info snackbar, and
        // any other error only hides the progress bar.
        myBleManager.readKeyFobPlusInformations(this);

        tvAutoMode = findViewById(R.id.activity_settings_key_fob_automode_tv);
        tvReconnectInterval = findViewById(R.id.activity_settings_key_fob_reconncet_interval_tv);
        tvAutoOpen = findViewById(R.id.activity_settings_key_fob_auto_open_tv);
        tvAutoClose = findViewById(R.id.activity_settings_key_fob_auto_close_tv);
        tvKeyFobClassicTitle = findViewById(R.id.activity_settings_key_fob_classic_tv);
        tvKeyFobPlusFirmwareVersion= findViewById(R.id.activity_settings_key_fob_plus_firmware_tv);
        tvKeyFobPlusSerialNum = findViewById(R.id.activity_settings_key_fob_plus_serial_num_tv);
        tvKeyFobPlusTitle = findViewById(R.id.activity_settings_key_fob_plus_tv);
        spReconnectInterval = findViewById(R.id.activity_settings_key_fob_reconnect_interval_sp);
        swAutoMode = findViewById(R.id.activity_settings_key_fob_sw);
        swAutoOpen = findViewById(R.id.activity_settings_key_fob_open_sw);
        swAutoClose = findViewById(R.id.activity_settings_key_fob_close_sw);
        ibKeyFobHelp = findViewById(R.id.activity_settings_key_fob_help_auto_mode_ib);
        ibKeyFobHelpReconnectInterval = findViewById(R.id.activity_settings_key_fob_help_reconnect_interval_ib);
        ivSeparator1 = findViewById(R.id.settingsSeparator1);
        ivSeparator2 = findViewById(R.id.settingsSeparator2);
        ivSeparator4 = findViewById(R.id.settingsSeparator4);
        btnTeachKeyFob = findViewById(R.id.activity_settings_key_fob_teach_btn);
        btnFirmwareUpdate = findViewById(R.id.activity_settings_key_fob_fw_update_btn);


        // Array position is the interval code: index 0 to 3 matches both the stored value and the
        // byte written by the listener, e.g. "30 min" at index 2 is sent as 0x02.
        final String[] reconnectIntervals = {"10 min", "20 min", "30 min", "1 h"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, reconnectIntervals);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spReconnectInterval.setAdapter(adapter);

        // The stored interval is used as the spinner position. A value outside 0
        // to 3 matches no case and leaves the spinner on its default first entry.
        switch (settings.get(0).getKeyFobReconnectInterval())
        {
            case 0:
                spReconnectInterval.setSelection(0);
                break;

            case 1:
                spReconnectInterval.setSelection(1);
                break;

            case 2:
                spReconnectInterval.setSelection(2);
                break;

            case 3:
                spReconnectInterval.setSelection(3);
                break;
        }

        spReconnectInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            // the first selection event comes from the initial setSelection and is ignored
            private int spCheck = 0;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                Log.d(LOG_TAG, "onItemSelected: " + parent.getItemAtPosition(position).toString());

                // The counter is incremented for every callback, including the one caused by
                // setSelection above.
                this.spCheck++;

                if (spCheck > 1)
                {
                    int value = -1;

                    // Maps the label back to its code. A label not listed keeps -1, which matches
                    // no case below, so nothing is written.
                    String period = parent.getItemAtPosition(position).toString();

                    switch (period)
                    {
                        case "10 min":
                            value = 0;
                            break;

                        case "20 min":
                            value = 1;
                            break;

                        case "30 min":
                            value = 2;
                            break;

                        case "1 h":
                            value = 3;
                            break;
                    }

                    // Each code is sent as a single byte equal to itself, e.g. picking "1 h" gives
                    // value 3 and writes {0x03}.
                    switch (value)
                    {
                        case 0:
                            myBleManager.writeKeyFobReconnectInterval(new byte[]{0x00});
                            break;

                        case 1:
                            myBleManager.writeKeyFobReconnectInterval(new byte[]{0x01});
                            break;

                        case 2:
                            myBleManager.writeKeyFobReconnectInterval(new byte[]{0x02});
                            break;

                        case 3:
                            myBleManager.writeKeyFobReconnectInterval(new byte[]{0x03});
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // setChecked runs before the listener is attached, so seeding the initial state sends
        // nothing to the lock; the same order is kept for the other two switches.
        swAutoMode.setChecked(isKeyFobAutoMode);
        swAutoMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Turning auto mode on reveals the sub-options and writes 0x03 with the bits of
                // the auto-open (0x04) and auto-close (0x08) switches as they show, and turning it
                // off hides them and writes 0x01.
                isKeyFobAutoMode = isChecked;

                if (isKeyFobAutoMode)
                {
                    showAutoMode();
                    byte[] keyFobAutoModeData = {(byte) (0x03 | (isKeyFobAutoOpen ? 0x04 : 0) | (isKeyFobAutoClose ? 0x08 : 0))};
                    myBleManager.writeKeyFobAutoMode(keyFobAutoModeData);
                }
                else
                {
                    hideAutoMode();
                    byte[] keyFobAutoModeData = {0x01};
                    myBleManager.writeKeyFobAutoMode(keyFobAutoModeData);
                }

            }
        });

        swAutoOpen.setChecked(isKeyFobAutoOpen);
        swAutoOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                isKeyFobAutoOpen = isChecked;

                // The two flags select one of four bytes: both on gives 0x0f, only close gives
                // 0x0b, only open gives 0x07, and neither gives 0x03. For example, with auto-close
                // already on, switching auto-open on sends 0x0f.
                if (isKeyFobAutoOpen && isKeyFobAutoClose)
                {
                    byte[] keyFobAutoModeData = {0x0f};
                    myBleManager.writeKeyFobAutoMode(keyFobAutoModeData);
                }
                else if (!isKeyFobAutoOpen && isKeyFobAutoClose)
                {
                    byte[] keyFobAutoModeData = {0x0b};
                    myBleManager.writeKeyFobAutoMode(keyFobAutoModeData);
                }
                else if (isKeyFobAutoOpen && !isKeyFobAutoClose)
                {
                    byte[] keyFobAutoModeData = {0x07};
                    myBleManager.writeKeyFobAutoMode(keyFobAutoModeData);
                }
                else
                {
                    byte[] keyFobAutoModeData = {0x03};
                    myBleManager.writeKeyFobAutoMode(keyFobAutoModeData);
                }
            }
        });

        swAutoClose.setChecked(isKeyFobAutoClose);
        swAutoClose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                isKeyFobAutoClose = isChecked;

                // Same table as the auto-open listener, because either switch rewrites the full
                // combination. Any change to the byte values must be made in both handlers.
                if (isKeyFobAutoOpen && isKeyFobAutoClose)
                {
                    byte[] keyFobAutoModeData = {0x0f};
                    myBleManager.writeKeyFobAutoMode(keyFobAutoModeData);
                }
                else if (!isKeyFobAutoOpen && isKeyFobAutoClose)
                {
                    byte[] keyFobAutoModeData = {0x0b};
                    myBleManager.writeKeyFobAutoMode(keyFobAutoModeData);
                }
                else if (isKeyFobAutoOpen && !isKeyFobAutoClose)
                {
                    byte[] keyFobAutoModeData = {0x07};
                    myBleManager.writeKeyFobAutoMode(keyFobAutoModeData);
                }
                else
                {
                    byte[] keyFobAutoModeData = {0x03};
                    myBleManager.writeKeyFobAutoMode(keyFobAutoModeData);
                }
            }
        });

        btnTeachKeyFob.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The teach dialog is opened regardless of key fob type; the button is only
                // disabled while the lock is not connected.
                ShowDialogHelper.showDialog(new TeachNewDeviceDialogFragment(), SettingsKeyFobActivity.this, "TAG_TEACH_NEW_DEVICE");
            }
        });

        btnFirmwareUpdate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Re-reads the key fob information with its own callback rather than this
                // activity. The result therefore opens the firmware update dialog with the fresh
                // serial number, firmware version and update flag, and the Plus section is left as
                // it is.
                myBleManager.readKeyFobPlusInformations(new BleKeyFobFirmwareCallback()
                {
                    @Override
                    public void onSuccess(int serialNum, byte firmwareVersion, boolean isUpdateAvailable)
                    {
                        ShowDialogHelper.showDialog(FirmwareUpdateDialogFragment.newInstance(true, isUpdateAvailable, serialNum, firmwareVersion), SettingsKeyFobActivity.this, "TAG_FIRMWARE_UPDATE");
                    }

                    @Override
                    public void onError(KeyFobFirmwareStatuses error)
                    {
                        // Only these two statuses produce an error toast; any other status ends
                        // the click with no visible feedback.
                        switch (error)
                        {
                            case SOME_ERROR:
                                ToastHelper.makeToast(SettingsKeyFobActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
                                break;

                            case NO_KEY_FOB_CONNECTED:
                                ToastHelper.makeToast(SettingsKeyFobActivity.this, getString(R.string.toast_key_fob_plus_not_connected_error), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
                                break;
                        }
                    }
                });
            }
        });

        ibKeyFobHelp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsKeyFobActivity.this);
                alertDialogBuilder.setMessage(getString(R.string.settings_key_fob_auto_mode_help));
                alertDialogBuilder.create().show();
            }
        });

        ibKeyFobHelpReconnectInterval.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsKeyFobActivity.this);
                alertDialogBuilder.setMessage(getString(R.string.settings_key_fob_reconnect_interval_help));
                alertDialogBuilder.create().show();
            }
        });

        // Connection is checked once here; later changes arrive through onConnected and
        // onDisconnected.
        if (!myBleManager.isConnectedSettings())
            disableSettings();

        // The classic section needs firmware 20 or above and a stored set-up flag. For example,
        // firmware 19 hides it regardless of the flag, while firmware 25 hides it only when
        // loadKeyFobIsSetUp returns false.
        if (firmwareVersion >= 20)
        {
            if (!sharedPreferencesManager.loadKeyFobIsSetUp())
                hide();
        }
        else
            hide();

        // Uses the stored setting rather than the switch, which at this point holds the same value
        // since it was seeded from it.
        if (!settings.get(0).isKeyFobAutoMode())
            hideAutoMode();

        Log.i(LOG_TAG, "onCreate: " + settings.get(0).isKeyFobAutoClose() + " " + settings.get(0).isKeyFobAutoOpen() + " " + settings.get(0).isKeyFobAutoMode());
    }

    /**
     * The firmwareVersion parameter shadows the field of the same name, so the text shows the
     * value reported by the key fob. Both numbers are turned into decimal strings by concatenation
     * before being used as format arguments.
     */
    private void showKeyFobPlusSettings(int serialNum, byte firmwareVersion)
    {
        btnFirmwareUpdate.setVisibility(View.VISIBLE);
        ivSeparator4.setVisibility(View.VISIBLE);
        tvKeyFobPlusTitle.setVisibility(View.VISIBLE);
        tvKeyFobPlusSerialNum.setVisibility(View.VISIBLE);
        tvKeyFobPlusFirmwareVersion.setVisibility(View.VISIBLE);

        tvKeyFobPlusFirmwareVersion.setText(getString(R.string.settings_key_fob_plus_firmware_version, "" + firmwareVersion));
        tvKeyFobPlusSerialNum.setText(getString(R.string.settings_key_fob_plus_serial_num, "" + serialNum));
    }

    /**
     * Hides only the auto mode sub-options. swAutoMode and its title stay visible so auto mode can
     * be turned back on; showAutoMode restores exactly this set of views.
     */
    private void hideAutoMode()
    {
        tvReconnectInterval.setVisibility(View.GONE);
        spReconnectInterval.setVisibility(View.GONE);
        tvAutoClose.setVisibility(View.GONE);
        tvAutoOpen.setVisibility(View.GONE);
        swAutoClose.setVisibility(View.GONE);
        swAutoOpen.setVisibility(View.GONE);
        ibKeyFobHelpReconnectInterval.setVisibility(View.GONE);
        ivSeparator1.setVisibility(View.GONE);
        ivSeparator2.setVisibility(View.GONE);
    }

    private void showAutoMode()
    {
        tvReconnectInterval.setVisibility(View.VISIBLE);
        spReconnectInterval.setVisibility(View.VISIBLE);
        tvAutoClose.setVisibility(View.VISIBLE);
        tvAutoOpen.setVisibility(View.VISIBLE);
        swAutoClose.setVisibility(View.VISIBLE);
        swAutoOpen.setVisibility(View.VISIBLE);
        ibKeyFobHelpReconnectInterval.setVisibility(View.VISIBLE);
        ivSeparator1.setVisibility(View.VISIBLE);
        ivSeparator2.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the whole classic section, including the auto mode switch and its help button. It
     * does not touch the teach button, the firmware update button or the Plus views.
     */
    private void hide()
    {
        tvKeyFobClassicTitle.setVisibility(View.GONE);
        spReconnectInterval.setVisibility(View.GONE);
        swAutoMode.setVisibility(View.GONE);
        tvReconnectInterval.setVisibility(View.GONE);
        tvAutoMode.setVisibility(View.GONE);
        ibKeyFobHelp.setVisibility(View.GONE);
        ivSeparator1.setVisibility(View.GONE);
        ivSeparator2.setVisibility(View.GONE);
        tvAutoClose.setVisibility(View.GONE);
        tvAutoOpen.setVisibility(View.GONE);
        swAutoClose.setVisibility(View.GONE);
        swAutoOpen.setVisibility(View.GONE);
        ibKeyFobHelpReconnectInterval.setVisibility(View.GONE);
    }

    /**
     * Disables every input and shows an indefinite red snackbar until its hide action is tapped.
     * enableSettings only re-enables the inputs. Each call builds a new snackbar, so every
     * disconnect shows one again.
     */
    private void disableSettings()
    {
        spReconnectInterval.setEnabled(false);
        swAutoMode.setEnabled(false);
        btnTeachKeyFob.setEnabled(false);
        swAutoClose.setEnabled(false);
        swAutoOpen.setEnabled(false);
        btnFirmwareUpdate.setEnabled(false);

        // The message is wrapped in a font tag so the text renders white on the red background set
        // on the next line.
        final Snackbar snackbar = Snackbar.make(((ConstraintLayout) findViewById(R.id.container)), Html.fromHtml("<font color=#FFFFFF>" + getResources().getString(R.string.snackbar_settings_not_connected_text) + "</font>"), Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.alarmRed));
        snackbar.setAction(getString(R.string.snackbar_hide), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * Shown only when the read started in onCreate reports NO_KEY_FOB_CONNECTED. The text view is
     * allowed up to five lines so the longer info message fits.
     */
    private void showHSPlusSnackbarInfo()
    {
        final Snackbar snackbar = Snackbar.make(((ConstraintLayout) findViewById(R.id.container)), R.string.snackbar_hs_plus_info, Snackbar.LENGTH_INDEFINITE);

        View view = snackbar.getView();
        view.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        TextView tv = view.findViewById(android.support.design.R.id.snackbar_text);
        tv.setMaxLines(5);
        tv.setTextColor(getResources().getColor(R.color.colorAccent));

        snackbar.setAction(getString(R.string.snackbar_hide), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    private void enableSettings()
    {
        spReconnectInterval.setEnabled(true);
        swAutoMode.setEnabled(true);
        btnTeachKeyFob.setEnabled(true);
        swAutoClose.setEnabled(true);
        swAutoOpen.setEnabled(true);
        btnFirmwareUpdate.setEnabled(true);
    }

    /**
     * Registers again for the connect and disconnect events that onStop stopped.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        myBleManager.setStateCallback(this);
    }

    /**
     * Only the state callback is removed. While stopped, connection changes no longer enable or
     * disable the controls here.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (myBleManager != null)
            myBleManager.unSetStateCallback(this);
    }

    /**
     * Up navigation explicitly starts SettingsActivity and finishes this one, so leaving always
     * lands on the settings overview.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        startActivity(new Intent(SettingsKeyFobActivity.this, SettingsActivity.class));
        finish();
        return true;
    }

    /**
     * super.onBackPressed already finishes the activity; the explicit start makes the back key
     * lead to SettingsActivity, the same as up navigation.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        startActivity(new Intent(SettingsKeyFobActivity.this, SettingsActivity.class));
        finish();
    }

    /**
     * Battery state is not shown on this page.
     */
    @Override
    public void batteryState(byte batteryState)
    {

    }

    /**
     * Fired by MyBleManager while this activity is its state callback; it also shows the
     * not-connected snackbar again.
     */
    @Override
    public void onDisconnected()
    {
        disableSettings();
    }

    @Override
    public void onConnected()
    {
        enableSettings();
    }

    /**
     * Lock state is not shown on this page.
     */
    @Override
    public void updateStateButton(boolean enabled, String buttonText, int alertState)
    {

    }

    /**
     * Result of the read started in onCreate; it stops the progress bar and reveals the Plus
     * section.
     */
    @Override
    public void onSuccess(int serialNum, byte firmwareVersion, boolean isUpdateAvailable)
    {
        progressBar.hide();
        showKeyFobPlusSettings(serialNum, firmwareVersion);
    }

    /**
     * The progress bar is hidden for every error. Only NO_KEY_FOB_CONNECTED additionally shows the
     * Plus info snackbar.
     */
    @Override
    public void onError(KeyFobFirmwareStatuses error)
    {
        progressBar.hide();
        switch (error)
        {
            case NO_KEY_FOB_CONNECTED:
                showHSPlusSnackbarInfo();
                break;
        }
    }
}
