/*
 * Lets the user create, show, share, replace and deactivate a six-digit colour code for the
 * connected lock, and open a teach-new-device dialog on newer firmware. On creation it reads the
 * lock name, the settings list and the firmware version from the preferences singleton. It then
 * registers itself as state and progress callback on the BLE manager singleton and wires the
 * buttons. A generated code is written to the lock over BLE and drawn as six tinted images by
 * setCode, with the first Settings entry holding it as a digit string. Connection callbacks switch
 * the buttons' enabled state, and the firmware version picks the write path and whether the teach
 * button is offered.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.TeachNewDeviceDialogFragment;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceStateCallback;
import de.talrolor.haveltec.ilockit.interfaces.ProgressCallback;
import de.talrolor.haveltec.ilockit.model.Settings;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

public class SettingsSharingActivity extends BaseActivity implements BleDeviceStateCallback, ProgressCallback {

    /**
     * Visibility of the four code buttons is switched by toggleSharingOptions and, after a code
     * write, by MyBleManager; enableSettings and disableSettings set the enabled state of all but
     * Share.
     */
    private Button btnChangeCode, btnCreateCode, btnDeactivateCode, btnShareCode, btnTeachNewDevice;
    /**
     * One image per code position, left to right, tinted green, blue or red for the digits 0, 1
     * and 2.
     */
    private ImageView codeIv1, codeIv2, codeIv3, codeIv4, codeIv5, codeIv6;
    /**
     * Holds the firmware version of whichever lock type is stored; 15 gates the teach button and
     * 20 selects the single-write share code path.
     */
    private int firmwareVersion;
    private StringBuffer sbCode = new StringBuffer();
    /**
     * Only element 0 is ever read or changed, so every method here expects the loaded list to be
     * non-empty.
     */
    private ArrayList<Settings> settings;
    private SharedPreferencesManager sharedPreferencesManager;
    private ProgressDialog progressDialog;
    MyBleManager myBleManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_sharing);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        getSupportActionBar().setTitle(getString(R.string.settings_sharing));
        getSupportActionBar().setSubtitle(sharedPreferencesManager.loadLockName());

        settings = sharedPreferencesManager.loadSettings();

        // The plus model keeps its firmware version under a separate stored value, so the lock
        // type decides which one is loaded.
        if (sharedPreferencesManager.loadIsILockItPlus()) {
            firmwareVersion = sharedPreferencesManager.loadFirmwareVersionPlus();
        } else {
            firmwareVersion = sharedPreferencesManager.loadFirmwareVersion();
        }

        myBleManager = MyBleManager.getInstance();
        // The manager is set up before the callbacks are attached; onStop later removes only the
        // state callback, not the progress callback.
        myBleManager.init(this, this);
        myBleManager.setProgressCallback(this);
        myBleManager.setStateCallback(this);

        progressDialog = new ProgressDialog(this);
        // With cancel turned off the user cannot close the dialog by hand; in this class only
        // dismissProgress closes it.
        progressDialog.setCancelable(false);

        btnCreateCode = findViewById(R.id.settingsBtnCreateCode);
        btnCreateCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                generateCode();
            }
        });

        btnShareCode = findViewById(R.id.settingsBtnShare);
        btnShareCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareCode();
            }
        });

        btnChangeCode = findViewById(R.id.settingsBtnChangeCode);
        btnChangeCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the change path shows a progress dialog before writing; the create button
                // calls generateCode directly.
                showProgress(getString(R.string.settings_sharing_generating));
                generateCode();
            }
        });

        btnDeactivateCode = findViewById(R.id.settingsBtnDeactivateCode);
        btnDeactivateCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The deactivate command is the single byte 3.
                myBleManager.disableShareCodeV1(new byte[]{3});
                // Only the in-memory first Settings entry is cleared here; this handler neither
                // saves it nor changes which buttons are visible.
                settings.get(0).setCode("");

            }
        });

        codeIv1 = findViewById(R.id.settings_activity_code_iv_1);
        codeIv2 = findViewById(R.id.settings_activity_code_iv_2);
        codeIv3 = findViewById(R.id.settings_activity_code_iv_3);
        codeIv4 = findViewById(R.id.settings_activity_code_iv_4);
        codeIv5 = findViewById(R.id.settings_activity_code_iv_5);
        codeIv6 = findViewById(R.id.settings_activity_code_iv_6);

        btnTeachNewDevice = findViewById(R.id.settings_sharing_activity_teach_new_device_btn);
        // Below firmware 15 the teach button is hidden and never gets a listener, though enable
        // and disable calls still reach it.
        if (firmwareVersion < 15) {
            btnTeachNewDevice.setVisibility(View.GONE);
        } else {
            btnTeachNewDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowDialogHelper.showDialog(new TeachNewDeviceDialogFragment(), SettingsSharingActivity.this, "TAG_TEACH_NEW_DEVICE");
                }
            });
        }
        // A null code shows only Create. Any other stored value shows Share, Change and
        // Deactivate, and setCode(null) repaints the stored digits without replacing them.
        toggleSharingOptions(settings.get(0).getCode() != null);
        if (settings.get(0).getCode() != null) {
            setCode(null);
        }

        // If the lock is not connected when the screen opens, the buttons start disabled, and a
        // later onConnected enables them again.
        if (!myBleManager.isConnectedSettings()) {
            disableSettings();
        }

        ImageButton btnSharingHelp = findViewById(R.id.settingsHelpSharing);
        btnSharingHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder helpBuilder = new AlertDialog.Builder(SettingsSharingActivity.this);
                helpBuilder.setMessage(getString(R.string.settings_sharing_help));
                AlertDialog helpDialog = helpBuilder.create();
                helpDialog.show();
            }
        });
    }

    /**
     * Switches between the no-code layout (only Create) and the has-code layout (Share, Change,
     * Deactivate).
     */
    private void toggleSharingOptions(boolean shared) {
        if (shared) {
            btnCreateCode.setVisibility(View.GONE);
            btnShareCode.setVisibility(View.VISIBLE);
            btnChangeCode.setVisibility(View.VISIBLE);
            btnDeactivateCode.setVisibility(View.VISIBLE);
        } else {
            btnCreateCode.setVisibility(View.VISIBLE);
            btnShareCode.setVisibility(View.GONE);
            btnChangeCode.setVisibility(View.GONE);
            btnDeactivateCode.setVisibility(View.GONE);
        }
    }

    /**
     * Each call builds and shows a new indefinite snackbar that stays until its hide action is
     * tapped.
     */
    private void disableSettings() {
        btnChangeCode.setEnabled(false);
        btnDeactivateCode.setEnabled(false);
        btnCreateCode.setEnabled(false);
        btnTeachNewDevice.setEnabled(false);
        // The message is wrapped in an HTML font tag so it renders in white on the alarm-red
        // background set next.
        final Snackbar snackbar = Snackbar.make((ConstraintLayout) findViewById(R.id.container), Html.fromHtml("<font color=" + "#FFFFFF" + ">" + getResources().getString(R.string.snackbar_settings_not_connected_text) + "</font>"), Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.alarmRed));
        snackbar.setAction(getString(R.string.snackbar_hide), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        }).show();
    }

    private void enableSettings() {
        btnChangeCode.setEnabled(true);
        btnDeactivateCode.setEnabled(true);
        btnCreateCode.setEnabled(true);
        btnTeachNewDevice.setEnabled(true);
    }

    /**
     * Required by BleDeviceStateCallback; this screen takes no action on it.
     */
    @Override
    public void updateStateButton(final boolean enabled, final String buttonText, final int alertState) {
    }

    /**
     * Turns the stored digit string into colour words, appends a map link to the stored position,
     * and hands the text to the system share chooser.
     */
    private void shareCode() {
        String code = settings.get(0).getCode();
        StringBuilder colorNames = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            if (code.charAt(i) == '0') {
                // The language check repeats for each digit; "en" gives English names and any
                // other language gets the German ones.
                if (Locale.getDefault().getLanguage().equals("en")) {
                    colorNames.append(" " + "GREEN" + " ");
                } else {
                    colorNames.append(" " + "GRÜN" + " ");
                }
            } else if (code.charAt(i) == '1') {
                if (Locale.getDefault().getLanguage().equals("en")) {
                    colorNames.append(" " + "BLUE" + " ");
                } else {
                    colorNames.append(" " + "BLAU" + " ");
                }
            } else if (code.charAt(i) == '2') {
                if (Locale.getDefault().getLanguage().equals("en")) {
                    colorNames.append(" " + "RED" + " ");
                } else {
                    colorNames.append(" " + "ROT" + " ");
                }
            }
        }

        // The map link is built from the stored coordinates without a null check on the loaded
        // value.
        LatLng latLng = sharedPreferencesManager.loadGPS();

        String uri = "http://maps.google.com/maps?saddr=" + latLng.latitude + "," + latLng.longitude;
        String sendMessage = getResources().getString(R.string.settings_share_code) + colorNames.toString() + "\n" + uri;

        // A plain-text send intent goes through a chooser so the user picks the app that receives
        // the message.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, sendMessage);
        startActivity(Intent.createChooser(intent, getString(R.string.settings_share)));
    }

    /**
     * Draws six digits, packs them into three bytes, and writes them to the lock by the path the
     * firmware version selects; the digit array goes along with the write.
     */
    private void generateCode() {
        byte[] digits = new byte[6];
        byte codeByte1;
        byte codeByte2;
        byte codeByte3;

        // the share code unlocks the lock, so it is drawn from a secure source
        SecureRandom secureRandom = new SecureRandom();
        for (int i = 0; i < 6; i++) {
            // Each digit is 0, 1 or 2, so there are 3^6 = 729 possible codes.
            digits[i] = (byte) secureRandom.nextInt(3);
        }

        // each pair of color digits is sent as one byte
        codeByte1 = Byte.parseByte("" + digits[0] + digits[1]);
        // Pairs are joined as decimal text, so digits 2 and 1 become byte 21 and digits 0 and 1
        // become byte 1; every value lies in 0..22 and fits a byte.
        codeByte2 = Byte.parseByte("" + digits[2] + digits[3]);
        codeByte3 = Byte.parseByte("" + digits[4] + digits[5]);

        // Firmware 20 and above gets all three bytes in one call. Older firmware gets three
        // one-byte writes in order, and only the last is flagged true and carries the digit array.
        if (firmwareVersion >= 20) {
            byte[] value = {codeByte1, codeByte2, codeByte3};
            myBleManager.writeShareCodeV2(value, digits);
        } else {
            byte[] value1 = {codeByte1};
            myBleManager.writeShareCodeV1(value1, false, null);
            byte[] value2 = {codeByte2};
            myBleManager.writeShareCodeV1(value2, false, null);
            byte[] value3 = {codeByte3};
            myBleManager.writeShareCodeV1(value3, true, digits);
        }
        Log.i("RANDOM NUM", "generateCode");
    }

    /**
     * With a non-null array it first stores the six digits as a string, so {2,0,1,1,0,2} becomes
     * "201102". It then tints each image from the stored string.
     */
    public void setCode(byte[] digits) {
        if (digits != null)
            settings.get(0).setCode("" + digits[0] + digits[1] + digits[2] + digits[3] + digits[4] + digits[5]);

        sbCode.delete(0, sbCode.length());

        // Characters other than 0, 1 or 2 leave their image unchanged, and positions past the
        // sixth have no image to tint.
        for (int i = 0; i < settings.get(0).getCode().length(); i++) {
            if (settings.get(0).getCode().charAt(i) == '0') {
                if (i == 0) {
                    codeIv1.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
                } else if (i == 1) {
                    codeIv2.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
                } else if (i == 2) {
                    codeIv3.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
                } else if (i == 3) {
                    codeIv4.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
                } else if (i == 4) {
                    codeIv5.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
                } else if (i == 5) {
                    codeIv6.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
                }
            } else if (settings.get(0).getCode().charAt(i) == '1') {
                if (i == 0) {
                    codeIv1.setColorFilter(ContextCompat.getColor(this, R.color.blue), PorterDuff.Mode.SRC_IN);
                } else if (i == 1) {
                    codeIv2.setColorFilter(ContextCompat.getColor(this, R.color.blue), PorterDuff.Mode.SRC_IN);
                } else if (i == 2) {
                    codeIv3.setColorFilter(ContextCompat.getColor(this, R.color.blue), PorterDuff.Mode.SRC_IN);
                } else if (i == 3) {
                    codeIv4.setColorFilter(ContextCompat.getColor(this, R.color.blue), PorterDuff.Mode.SRC_IN);
                } else if (i == 4) {
                    codeIv5.setColorFilter(ContextCompat.getColor(this, R.color.blue), PorterDuff.Mode.SRC_IN);
                } else if (i == 5) {
                    codeIv6.setColorFilter(ContextCompat.getColor(this, R.color.blue), PorterDuff.Mode.SRC_IN);
                }
            } else if (settings.get(0).getCode().charAt(i) == '2') {
                if (i == 0) {
                    codeIv1.setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.SRC_IN);
                } else if (i == 1) {
                    codeIv2.setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.SRC_IN);
                } else if (i == 2) {
                    codeIv3.setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.SRC_IN);
                } else if (i == 3) {
                    codeIv4.setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.SRC_IN);
                } else if (i == 4) {
                    codeIv5.setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.SRC_IN);
                } else if (i == 5) {
                    codeIv6.setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.SRC_IN);
                }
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

    /**
     * Detaches this screen from state updates so the singleton manager no longer calls a stopped
     * activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (myBleManager != null) {
            myBleManager.unSetStateCallback(this);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation always opens SettingsActivity and closes this screen, whatever the back
        // stack holds.
        Intent intent = new Intent(SettingsSharingActivity.this, SettingsActivity.class);
        startActivity(intent);
        finish();

        return true;
    } // home or Navigate up

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then SettingsActivity is started as for up
        // navigation.
        super.onBackPressed();

        Intent intent = new Intent(SettingsSharingActivity.this, SettingsActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Battery reports are ignored on this screen.
     */
    @Override
    public void batteryState(byte level) {

    }

    @Override
    public void onDisconnected() {
        // A lost connection disables the buttons and shows the not-connected snackbar.
        disableSettings();
    }

    @Override
    public void onConnected() {
        // Reconnecting enables the buttons again but does not dismiss a snackbar already shown.
        enableSettings();
    }

    @Override
    public void showProgress(String msg) {
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    @Override
    public void dismissProgress(boolean success) {
        // The isShowing check makes a call with no dialog open do nothing, and the success flag is
        // not used.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }
}
