/*
 * Offers a single BLE reset action in the miscellaneous settings. The button opens a confirmation
 * AlertDialogFragment tagged "BLE_RESET", and the activity registers as MyBleManager's state and
 * progress callback. The manager can then show and dismiss a blocking progress dialog while it
 * works. Connection, battery and lock state callbacks are ignored here.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceStateCallback;
import de.talrolor.haveltec.ilockit.interfaces.ProgressCallback;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class SettingsMiscActivity extends BaseActivity implements BleDeviceStateCallback, ProgressCallback
{
    private Button btnBleReset;
    /**
     * Made non-cancelable so it cannot be dismissed by the user while the manager reports
     * progress.
     */
    private ProgressDialog progressDialog;
    private SharedPreferencesManager sharedPreferencesManager;
    MyBleManager myBleManager;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_misc);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        getSupportActionBar().setTitle(getString(R.string.settings_others));
        getSupportActionBar().setSubtitle(sharedPreferencesManager.loadLockName());

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        myBleManager = MyBleManager.getInstance();
        myBleManager.init(this, this);
        myBleManager.setStateCallback(this);
        // Lets the manager drive showProgress and dismissProgress; onStop unregisters only the
        // state callback, not this one.
        myBleManager.setProgressCallback(this);

        btnBleReset = findViewById(R.id.activity_settings_misc_ble_reset_btn);
        btnBleReset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // "BLE_RESET" is passed to the dialog while "TAG_BLE_RESET" is the fragment tag;
                // the reset itself starts only from the dialog, not from this click.
                ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(getString(R.string.ble_reset), getString(R.string.ble_reset_dialog_txt), getString(R.string.execute), getString(R.string.cancel), null, "BLE_RESET", null), SettingsMiscActivity.this, "TAG_BLE_RESET");
            }
        });
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (myBleManager != null)
            myBleManager.unSetStateCallback(this);
    }

    /**
     * Up and back both lead explicitly to SettingsActivity and finish this activity.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        startActivity(new Intent(SettingsMiscActivity.this, SettingsActivity.class));
        finish();
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        startActivity(new Intent(SettingsMiscActivity.this, SettingsActivity.class));
        finish();
    }

    @Override
    public void onConnected()
    {

    }

    @Override
    public void showProgress(String message)
    {
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * The success flag is ignored, so the dialog closes either way. The isShowing check lets a
     * call arrive when no progress is shown.
     */
    @Override
    public void dismissProgress(boolean success)
    {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void batteryState(byte batteryState)
    {
    }

    @Override
    public void onDisconnected()
    {

    }

    @Override
    public void updateStateButton(boolean enabled, String buttonText, int alertState)
    {

    }
}
