/*
 * Drives the home screen for one paired lock. It restores the last known name, battery level and
 * lock state from SharedPreferencesManager, registers itself with the MyBleManager singleton as
 * state and progress callback, and turns those callbacks into button, icon and animation changes.
 * Taps on the lock control button or view send a one-byte command chosen by the button's current
 * text, so the text set through setBtnProgress also records which action the next tap performs.
 * Everything branches on loadFirstConnect: when it is true no BLE manager is wired and the setup
 * prompt is shown instead. Callbacks are registered in onCreate and onResume and the state
 * callback is removed in onStop, so each return to the foreground re-registers them and may start
 * a reconnect or a status update.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManagerState;
import com.transitionseverywhere.TransitionManager;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.FirebaseAdDialogFragment;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.FirmwareUpdateDialogFragment;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.MapDialogFragment;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceStateCallback;
import de.talrolor.haveltec.ilockit.interfaces.CheckCallback;
import de.talrolor.haveltec.ilockit.interfaces.ProgressCallback;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.UpdateLock;
import de.talrolor.haveltec.ilockit.util.Check;
import de.talrolor.haveltec.ilockit.util.FirebaseHelper;
import de.talrolor.haveltec.ilockit.util.Permissions;

import org.json.JSONObject;

/**
 * Implementing BleDeviceStateCallback and ProgressCallback lets MyBleManager deliver connection
 * state, battery level and progress into updateStateButton, batteryState, showProgress and
 * dismissProgress below.
 */
public class HomeActivity extends BaseNavigationDrawerActivity implements BleDeviceStateCallback, ProgressCallback {

    private static final String LOG_TAG = "HomeActivity";
    /**
     * Request code checked in onActivityResult; any result other than RESULT_OK for it switches
     * automatic open/close off on the lock.
     */
    private static final int MY_PERMISSION_BATTERY_REQUEST_CODE = 33;
    /**
     * Set by the first back press and cleared by a delayed task; onBackPressed finishes the
     * activity only while it is true.
     */
    private boolean exit = false;

    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Assigned only when loadFirstConnect is false, in onCreate or onResume; it stays null while
     * no lock has been connected.
     */
    private MyBleManager myBleManager;

    private Button btnReconnect;

    private ImageView ivBattery, ivConnectionState;
    private TextView tvLockName;
    private LottieAnimationView lavLockState;
    private Button btnSearchForIlockit;
    private Button btnLockControll;
    private ConstraintLayout constraintLayout;
    /**
     * Taken from the SET_UP_FINISH_TO_HOME extra; when true the control button is shown at once
     * instead of the reconnect button.
     */
    private boolean isSetUpFinish;
    /**
     * Static, so it is shared by every instance of this activity and readable through
     * isActivityVisible without a reference to one.
     */
    private static boolean activityVisible;
    /**
     * Second tap target whose listener repeats btnLockControll's logic; setDefaultLayout disables
     * it and setUpLayout enables it again.
     */
    private View viewLockControll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        getSupportActionBar().setTitle(getString(R.string.home_activity));

        // Extras can request the Firebase ad dialog and can flag that setup has just finished.
        if (getIntent().getExtras() != null) {
            Log.d(LOG_TAG, "onCreate: BUNDLE NOT NULL");

            Bundle bundle = getIntent().getExtras();

            // An image URL takes precedence over a message. The message-only dialog appears only
            // when no image URL is given, and no dialog appears when both are missing.
            if (bundle.getBoolean("OPEN_FIREBASE_AD_DIALOG_FRAGMENT")) {
                if (bundle.getString("imageUrl") != null) {
                    ShowDialogHelper.showDialog(FirebaseAdDialogFragment.newInstance(bundle.getString("imageUrl"),
                            bundle.getString("buttonText"),
                            bundle.getString("buttonUrl"),
                            null), this, "FIREBASE_AD_DIALOG_FRAGMENT");
                } else if (bundle.getString("dialogMessage") != null) {
                    ShowDialogHelper.showDialog(FirebaseAdDialogFragment.newInstance(null,
                                    bundle.getString("buttonText"),
                                    bundle.getString("buttonUrl"),
                                    bundle.getString("dialogMessage")),
                            this, "FIREBASE_AD_DIALOG_FRAGMENT");
                }
            }

            // A missing key reads as false, so an ordinary launch keeps the reconnect button
            // visible.
            isSetUpFinish = bundle.getBoolean("SET_UP_FINISH_TO_HOME");
        }

        Log.d(LOG_TAG, "onCreate: " + sharedPreferencesManager.loadFirstConnect());

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        constraintLayout = findViewById(R.id.layout_container);

        tvLockName = findViewById(R.id.home_activity_lock_name_tv);

        btnLockControll = findViewById(R.id.home_activity_lock_controll_btn);
        btnReconnect = findViewById(R.id.home_activity_reconnect_btn);
        btnSearchForIlockit = findViewById(R.id.home_activity_search_for_ilockit_btn);

        ivBattery = findViewById(R.id.home_activity_battery_iv);
        lavLockState = findViewById(R.id.activity_home_lock_state_iv);
        ivConnectionState = findViewById(R.id.activity_home_connection_state_iv);

        // Only a lock that was connected before gets the BLE wiring and the cached status;
        // otherwise onResume applies the setup layout.
        if (!sharedPreferencesManager.loadFirstConnect()) {
            myBleManager = MyBleManager.getInstance();
            myBleManager.setContext(this);
            myBleManager.setActivity(this);
            myBleManager.setStateCallback(this);
            myBleManager.setProgressCallback(this);

            setBatteryIcon(sharedPreferencesManager.loadBatteryLevel());
            setLockStateIcon(sharedPreferencesManager.loadLastLockState());
            tvLockName.setText(sharedPreferencesManager.loadLockName());

            // Right after setup the lock is expected to be usable, so the control button is shown;
            // in every other case the reconnect button is shown until updateStateButton reports a
            // connection.
            if (isSetUpFinish) {
                btnReconnect.setVisibility(View.GONE);
                btnLockControll.setVisibility(View.VISIBLE);
            } else {
                btnReconnect.setVisibility(View.VISIBLE);
            }

            // Hidden while a lock exists; setDefaultLayout makes it visible again when none is set
            // up.
            btnSearchForIlockit.setVisibility(View.INVISIBLE);

        }

        btnSearchForIlockit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches set FIRST_I_LOCK_IT to true; only PERMISSIONS_GRANTED reflects
                // whether the location and write permissions are currently held.
                Intent intent = new Intent(HomeActivity.this, IntroSetUpActivity.class);

                if (!Permissions.locationAndWritePermission(HomeActivity.this)) {
                    intent.putExtra("FIRST_I_LOCK_IT", true);
                    intent.putExtra("PERMISSIONS_GRANTED", false);
                } else {
                    intent.putExtra("FIRST_I_LOCK_IT", true);
                    intent.putExtra("PERMISSIONS_GRANTED", true);
                }
                startActivity(intent);
                // Finishing removes this screen, so the setup flow takes its place instead of
                // stacking on top of it.
                finish();
            }
        });

        btnLockControll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // One-byte commands passed to MyBleManager.lockControll; which one is sent depends
                // on the button text below.
                final byte[] openCommand = new byte[]{(byte) 0x01};
                final byte[] closeCommand = new byte[]{(byte) 0x02};
                Log.d("CONTROLL", btnLockControll.getText().toString());

                // A command is sent only to an initialized device. With no device or a device in
                // any other state, the disconnected layout is shown and nothing is sent.
                if (StartApplication.getDevice() != null && StartApplication.getDevice().is(BleDeviceState.INITIALIZED))
                {
                    // The counter goes up before the text check, so a tap while the button shows a
                    // progress text still counts. It feeds the rating prompt that onCreate
                    // triggers at 50.
                    sharedPreferencesManager.saveLockstateCounter(sharedPreferencesManager.loadLockstateCounter() + 1);

                    // The label decides the command. The open label sends openCommand, the close
                    // label sends closeCommand, and any other text, such as a progress label,
                    // sends nothing.
                    if (btnLockControll.getText().equals(getResources().getString(R.string.home_activity_open_lock)))
                    {
                        myBleManager.lockControll(openCommand);

                        // 0.51 is above the 0.5 threshold in startCheckAnimation, so the animation
                        // starts at 0.5 and plays the range 0.5 to 1.0.
                        startCheckAnimation(0.51f);
                        // The button stays disabled with a progress label until updateStateButton
                        // sets a new state label and enables it again.
                        setBtnProgress(btnLockControll, getString(R.string.progress_open_lock), false);
                        Log.d("CONTROLL", "Open");
                    }
                    else if(btnLockControll.getText().equals(getResources().getString(R.string.home_activity_close_lock)))
                    {
                        myBleManager.lockControll(closeCommand);

                        // 0.50 is not above the threshold, so the animation starts at 0.0 and
                        // plays the range 0.0 to 0.5.
                        startCheckAnimation(0.50f);
                        setBtnProgress(btnLockControll, getString(R.string.progress_close_lock), false);

                        Log.d("CONTROLL", "Close");
                    }
                } else {
                    setDisconnectedLayout();
                }
            }
        });

        viewLockControll = findViewById(R.id.home_activity_lock_controll_view);
        // This listener also reads btnLockControll's text, so tapping the view and tapping the
        // button always pick the same command and update the same button.
        viewLockControll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final byte[] openCommand = new byte[]{(byte) 0x01};
                final byte[] closeCommand = new byte[]{(byte) 0x02};


                if (StartApplication.getDevice() != null && StartApplication.getDevice().is(BleDeviceState.INITIALIZED))
                {
                    sharedPreferencesManager.saveLockstateCounter(sharedPreferencesManager.loadLockstateCounter() + 1);

                    if (btnLockControll.getText().equals(getResources().getString(R.string.home_activity_open_lock)))
                    {
                        myBleManager.lockControll(openCommand);

                        startCheckAnimation(0.51f);
                        setBtnProgress(btnLockControll, getString(R.string.progress_open_lock), false);

                        Log.d("CONTROLL", "Open");
                    }
                    else if(btnLockControll.getText().equals(getResources().getString(R.string.home_activity_close_lock)))
                    {
                        myBleManager.lockControll(closeCommand);

                        startCheckAnimation(0.50f);
                        setBtnProgress(btnLockControll, getString(R.string.progress_close_lock), false);

                        Log.d("CONTROLL", "Close");
                    }
                } else {
                    setDisconnectedLayout();
                }
            }
        });

        btnReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With Bluetooth off, a dialog offering to turn it on is shown instead of
                // reconnecting.
                if (myBleManager.manager.is(BleManagerState.OFF)) {
                    showBleDialog(getString(R.string.dialog_ble_title), getString(R.string.dialog_ble_text));
                } else {
                    if (StartApplication.getDevice() != null) {
                        // The manual path clears the manager's queue and calls reConnect(true).
                        // The automatic path in onResume calls reConnect(false) without clearing
                        // the queue.
                        myBleManager.manager.clearQueue();
                        Log.d(LOG_TAG, "######## RECONNECT FROM ACTIVITY #######");
                        myBleManager.reConnect(true);
                    } else {
                        ToastHelper.makeToast(HomeActivity.this, "Kein Schloss ausgewählt", Toast.LENGTH_LONG,
                                R.layout.custom_toast_info, R.id.custom_toast_container);
                    }
                }
            }
        });

        // showChangelog saves the current version before showing the dialog, so the changelog
        // appears once after each version change.
        if (!StartApplication.getAppVersion().equals(sharedPreferencesManager.loadLastAppVersion())) {
            showChangelog();
        }

        int firmwareVersion;

        // The variant flag selects which stored firmware version is read. A value of zero skips
        // the update check below.
        if (sharedPreferencesManager.loadIsILockItPlus()) {
            firmwareVersion = sharedPreferencesManager.loadFirmwareVersionPlus();
        } else {
            firmwareVersion = sharedPreferencesManager.loadFirmwareVersion();
        }

        // The check runs only with a selected device, when Check.lastUpdate returns true and a
        // firmware version is known. Only an out-of-date result opens a dialog; the other results
        // are just logged.
        if (StartApplication.getDevice() != null && Check.lastUpdate(this) && firmwareVersion != 0) {
            // The callback opens FirmwareUpdateDialogFragment with fixed arguments; the downloaded
            // flag and the JSON object it receives are only logged, not passed on.
            Check.firmwareVersion(this, new CheckCallback() {
                @Override
                public void outOfDate(boolean downloaded, JSONObject firmwareVersionObject) {
                    Log.d(LOG_TAG, "outOfDate: ");

                    ShowDialogHelper.showDialog(FirmwareUpdateDialogFragment.newInstance(false, false, 0, (byte) 0),
                            HomeActivity.this, "TAG_CHECK_FOR_UPDATEES");
                }

                @Override
                public void upToDate() {
                    Log.d(LOG_TAG, "upToDate: ");
                }

                @Override
                public void error() {
                    Log.d(LOG_TAG, "error: ");
                }
            });
        }

        // The counter grows by one for each lock control tap on an initialized device; the rating
        // check runs only when the user has not rated yet.
        if (sharedPreferencesManager.loadLockstateCounter() >= 50) {
            if (!sharedPreferencesManager.loadHasRated()) {
                Check.lastRating(this);
            }
        }

        Log.d(LOG_TAG, "onCreate: amount of locks " + sharedPreferencesManager.loadAmountOfLocks());
        // Analytics data is gathered only when a device exists, nothing has been sent yet,
        // Check.isMoreThan2Days returns true, at least one lock is stored and the lock is not the
        // plus variant.
        if (StartApplication.getDevice() != null && !sharedPreferencesManager.loadIsFirebaseAnalyticsSend() && Check.isMoreThan2Days(this) && sharedPreferencesManager.loadAmountOfLocks() >= 1 && !sharedPreferencesManager.loadIsILockItPlus()) {
            FirebaseHelper.getAnalyticData(this);
        }

    }

    /**
     * Plays one half of the lock animation. A value at or below 0.5 plays 0.0 to 0.5 and anything
     * above plays 0.5 to 1.0; for example, 0.51 sets progress 0.5 and range 0.5 to 1.0 before
     * playing.
     */
    private void startCheckAnimation(float v) {
        if (v <= 0.5f) {
            lavLockState.setProgress(0.0f);
            lavLockState.setMinAndMaxProgress(0.0f, 0.5f);
        } else {
            lavLockState.setProgress(0.5f);
            lavLockState.setMinAndMaxProgress(0.5f, 1.0f);
        }

        lavLockState.playAnimation();
    }

    /**
     * Swaps the control button for the reconnect button and shows the disconnected icon. The
     * reconnect label is restored and enabled only when a device exists and is not retrying, so a
     * retry in progress keeps its progress label and disabled state.
     */
    private void setDisconnectedLayout() {
        btnLockControll.setVisibility(View.INVISIBLE);
        btnReconnect.setVisibility(View.VISIBLE);

        if (StartApplication.getDevice() != null) {
            if (!StartApplication.getDevice().is(BleDeviceState.RETRYING_BLE_CONNECTION)) {
                setBtnProgress(btnReconnect, getString(R.string.home_activity_reconnect), true);
            }
        }

        ivConnectionState.setImageDrawable(getResources().getDrawable(R.drawable.icons_home_screen_disconnected));
    }

    /**
     * Used whenever loadFirstConnect is true, from onResume and setUpLayout; it also disables
     * viewLockControll so taps cannot reach the BLE manager.
     */
    private void setDefaultLayout() {
        btnReconnect.setVisibility(View.INVISIBLE);
        btnSearchForIlockit.setVisibility(View.VISIBLE);

        tvLockName.setText(getString(R.string.home_activity_set_up_text));
        lavLockState.setImageDrawable(getResources().getDrawable(R.drawable.einrichten_jetzt_starten));

        ivBattery.setVisibility(View.INVISIBLE);
        ivConnectionState.setVisibility(View.INVISIBLE);
        viewLockControll.setEnabled(false);
    }

    /**
     * Public and refreshes only from stored values. Unlike onResume, it neither registers
     * callbacks nor starts a reconnect.
     */
    public void setUpLayout() {
        Log.d(LOG_TAG, "setUpLayout: " + sharedPreferencesManager.loadLockName());
        getSupportActionBar().setTitle(getString(R.string.home));

        if (sharedPreferencesManager.loadFirstConnect()) {
            setDefaultLayout();
        } else {

            viewLockControll.setEnabled(true);
            setBatteryIcon(sharedPreferencesManager.loadBatteryLevel());
            setLockStateIcon(sharedPreferencesManager.loadLastLockState());
            tvLockName.setText(sharedPreferencesManager.loadLockName());

        }
    }

    /**
     * State 0 selects the first half of the animation and state 1 the second half. The range is
     * changed only when nothing is playing, so an open or close animation started by a tap runs to
     * its end.
     */
    private void setLockStateIcon(int state) {
        Log.d(LOG_TAG, "setLockStateIcon: " + state);

        switch (state) {
            case 0:
                if (!lavLockState.isAnimating()) {
                    lavLockState.setMinAndMaxProgress(0.0f, 0.5f);
                    lavLockState.setProgress(0.0f);
                    Log.d(LOG_TAG, "setLockStateIcon: " + lavLockState.getProgress());
                }
                break;
            case 1:

                if (!lavLockState.isAnimating()) {
                    lavLockState.setMinAndMaxProgress(0.5f, 1.0f);
                    lavLockState.setProgress(0.5f);
                }
                break;
        }

        // States 3, 4 and 5 pause the animation. Any other value outside 0 and 1 leaves it
        // untouched.
        if (state == 3 || state == 4 || state == 5) {
            lavLockState.pauseAnimation();
        }
    }

    /**
     * Picks one of five icons in steps of 20. For example, 65 shows the 80 icon, and 35 shows the
     * 40 icon plus a low-battery toast. Every value from 0 to 39 shows the toast, and a negative
     * value matches no branch and leaves the icon as it was.
     */
    private void setBatteryIcon(int batteryLevel) {
        if (batteryLevel >= 80 ) {
            TransitionManager.beginDelayedTransition(constraintLayout);
            ivBattery.setImageDrawable(getResources().getDrawable(R.drawable.icons_home_screen_batterie_100));
        } else if (batteryLevel >= 60 ) {
            TransitionManager.beginDelayedTransition(constraintLayout);
            ivBattery.setImageDrawable(getResources().getDrawable(R.drawable.icons_home_screen_batterie_80));
        } else if (batteryLevel >= 40 ) {
            TransitionManager.beginDelayedTransition(constraintLayout);
            ivBattery.setImageDrawable(getResources().getDrawable(R.drawable.icons_home_screen_batterie_60));
        } else if (batteryLevel >= 20 ) {
            TransitionManager.beginDelayedTransition(constraintLayout);
            ivBattery.setImageDrawable(getResources().getDrawable(R.drawable.icons_home_screen_batterie_40));
            ToastHelper.makeToast(this, getString(R.string.toast_battery_level_low), Toast.LENGTH_LONG,R.layout.custom_toast_warning, R.id.custom_toast_container);
        } else if (batteryLevel >= 0 ) {
            TransitionManager.beginDelayedTransition(constraintLayout);
            ivBattery.setImageDrawable(getResources().getDrawable(R.drawable.icons_home_screen_batterie_20));
            ToastHelper.makeToast(this, getString(R.string.toast_battery_level_low), Toast.LENGTH_LONG,R.layout.custom_toast_warning, R.id.custom_toast_container);
        }
    }

    /**
     * Reflects the latest lifecycle call of any instance; only onResume sets it true, while
     * onPause, onStop and onDestroy set it false.
     */
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused();
        // Leaving the foreground resets the reconnect button so it does not keep the connecting
        // label shown by showProgress.
        dismissProgress(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("STOP", "STOP");
        activityPaused();
        if (myBleManager != null) {
            // Only the state callback is removed; the progress callback stays set until onCreate
            // or onResume sets it again.
            myBleManager.unSetStateCallback(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("RESUME", "RESUME");
        activityResumed();

        // Repeats the wiring from onCreate because onStop removed the state callback. A lock set
        // up since onCreate is also picked up here.
        if (!sharedPreferencesManager.loadFirstConnect()) {
            myBleManager = MyBleManager.getInstance();
            myBleManager.setContext(this);
            myBleManager.setActivity(this);

            setBatteryIcon(sharedPreferencesManager.loadBatteryLevel());
            setLockStateIcon(sharedPreferencesManager.loadLastLockState());
            tvLockName.setText(sharedPreferencesManager.loadLockName());

            myBleManager.setStateCallback(this);
            myBleManager.setProgressCallback(this);

            // The Bluetooth dialog is wrapped in a try block; any exception it throws is printed
            // and the rest of onResume continues.
            if (myBleManager.manager.is(BleManagerState.OFF)) {
                try {
                    showBleDialog(getString(R.string.dialog_ble_title), getString(R.string.dialog_ble_text));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ((StartApplication.getDevice() != null) && !getIntent().getBooleanExtra("DONT_RECONNECT_AUTO_ID", false)) {
                // Automatic reconnect is skipped when the intent carries DONT_RECONNECT_AUTO_ID as
                // true. A device that is already connected gets update() instead of a reconnect.
                if (!StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
                    Log.d(LOG_TAG, "onResume: NOT CONNECTED");
                    setDisconnectedLayout();
                    myBleManager.reConnect(false);
                } else {
                    myBleManager.update();
                }
            }
            // On the first resume the menu may not exist yet; in that case onCreateOptionsMenu
            // applies the same icon and checked state later.
            if (itemDoNotDisturb != null) {
                if (sharedPreferencesManager.loadDoNotDisturbMode()) {
                    itemDoNotDisturb.setIcon(R.drawable.ic_do_not_disturb_on_white_24dp);
                    itemDoNotDisturb.setChecked(true);
                } else {
                    itemDoNotDisturb.setIcon(R.drawable.ic_do_not_disturb_off_white_24dp);
                    itemDoNotDisturb.setChecked(false);
                }
            }
        } else {
            setDefaultLayout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityPaused();
        Log.d("DESTROY", "ON_DESTORY");
    }

    @Override
    public void onBackPressed() {

        if (exit) {
            finish();

        } else {
            Toast.makeText(this, R.string.on_back_pressed_exit, Toast.LENGTH_SHORT).show();
            // While exit is true, a second press takes the finish branch above.
            exit = true;
            // a second back press within 3 seconds closes the activity
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);

        }
    }

    @Override
    public void updateStateButton(final boolean isConnected, final String stateText, final int state) {

        Log.d("UPDATE", "UPDATE BUTTON //  state: " + state + " connected: " + isConnected);

        if (btnLockControll != null) {
            setLockStateIcon(state);

            // The reconnect label counts as disconnected even if isConnected is true.
            if (isConnected && !(stateText.equals(getString(R.string.home_activity_reconnect)))) {
                // The view changes run through runOnUiThread from a newly started thread, after
                // setLockStateIcon has already run directly.
                new Thread() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                btnReconnect.setVisibility(View.INVISIBLE);
                                btnLockControll.setVisibility(View.VISIBLE);

                                // Enables the button with the state label; the next tap compares
                                // that label with the open and close labels.
                                setBtnProgress(btnLockControll, stateText, true);

                                ivConnectionState.setImageDrawable(getResources().getDrawable(R.drawable.icons_home_screen_connected));

                                // itemDoNotDisturb is null until the options menu is created, and
                                // the catch blocks cover that case.
                                if (sharedPreferencesManager.loadDoNotDisturbMode()) {
                                    try {
                                        itemDoNotDisturb.setIcon(R.drawable.ic_do_not_disturb_on_white_24dp);
                                        itemDoNotDisturb.setChecked(true);
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        itemDoNotDisturb.setIcon(R.drawable.ic_do_not_disturb_off_white_24dp);
                                        itemDoNotDisturb.setChecked(false);
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }.start();
            } else {
                setDisconnectedLayout();
            }
        } else {
            Log.d(LOG_TAG, "updateStateButton: is null");
        }
    }

    @Override
    public void batteryState(byte batteryState) {
        // The signed byte is widened to int. Values 0 to 127 go through the thresholds in
        // setBatteryIcon, and negative values leave the icon unchanged.
        setBatteryIcon(batteryState);
    }

    @Override
    public void showProgress(String text) {
        // Changes only the reconnect button, and only while it is visible. It always shows the
        // fixed connecting label and disables the button, whatever text is passed.
        if (btnReconnect.getVisibility() == View.VISIBLE) {
            setBtnProgress(btnReconnect, getString(R.string.progress_connect_with_lock), false);
        }
    }

    @Override
    public void dismissProgress(boolean connected) {
        Log.d(LOG_TAG, "dismissProgress: ");
        if (connected) {
            try {
                if (!StartApplication.getDevice().is(BleDeviceState.RETRYING_BLE_CONNECTION)) {
                    setBtnProgress(btnReconnect, getString(R.string.home_activity_reconnect), true);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (!StartApplication.getDevice().is(BleDeviceState.RETRYING_BLE_CONNECTION)) {
                    setBtnProgress(btnReconnect, getString(R.string.home_activity_reconnect), true);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    private void showBleDialog(String title, String msg) {
        // The action key TURN_BLUETOOTH_ON and the tag identify this dialog to
        // AlertDialogFragment; no neutral button text is passed.
        ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(
                title,
                msg,
                getString(R.string.dialog_ble_turn_ble_on),
                getString(R.string.cancel),
                null,
                "TURN_BLUETOOTH_ON", null), this, "TAG_TURN_BLUETOOTH_ON");
    }

    /**
     * Null until onCreateOptionsMenu runs; onResume checks for null and updateStateButton catches
     * the exception.
     */
    public MenuItem itemDoNotDisturb;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu_home, menu);

        // Stored in the field so onResume and updateStateButton can update the icon and checked
        // state when the mode changes outside the menu.
        itemDoNotDisturb = menu.findItem(R.id.toolbar_menu_do_not_disturb);

        Log.d(LOG_TAG, "onCreateOptionsMenu: " + sharedPreferencesManager.loadDoNotDisturbMode());
        // Icon and checked state mirror the stored do-not-disturb flag.
        if (sharedPreferencesManager.loadDoNotDisturbMode()) {
            itemDoNotDisturb.setIcon(R.drawable.ic_do_not_disturb_on_white_24dp);
            itemDoNotDisturb.setChecked(true);
        } else {
            itemDoNotDisturb.setIcon(R.drawable.ic_do_not_disturb_off_white_24dp);
            itemDoNotDisturb.setChecked(false);
        }

        return true;
    }

    /**
     * Holds the most recently selected menu item, assigned before the switch runs.
     */
    public MenuItem item;
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        this.item = item;

        switch (item.getItemId()) {

            case R.id.toolbar_menu_home_map:

                // The map item is disabled once the map dialog is shown; this class never enables
                // it again.
                ShowDialogHelper.showDialog(new MapDialogFragment(), HomeActivity.this, "TAG_MAP");
                try {
                    item.setEnabled(false);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                break;

            case R.id.toolbar_menu_do_not_disturb:


                // The toggle needs a selected device, Bluetooth switched on and an initialized
                // device. Each failing condition gets its own dialog or toast and leaves the
                // stored flag unchanged.
                if (StartApplication.getDevice() != null)
                {
                    if (myBleManager.manager.is(BleManagerState.OFF))
                    {
                        showBleDialog(getString(R.string.dialog_ble_title), getString(R.string.dialog_ble_text));
                    }
                    else if (StartApplication.getDevice().is(BleDeviceState.INITIALIZED))
                    {
                        // The item's checked state, not the stored preference, decides the
                        // direction. The preference is saved after the command, so the item and
                        // the stored flag end up matching.
                        if (item.isChecked())
                        {
                            deactivateDoNotDisturbMode();
                            item.setChecked(false);
                            item.setIcon(R.drawable.ic_do_not_disturb_off_white_24dp);
                            sharedPreferencesManager.saveDoNotDisturbMode(false);
                        }
                        else
                        {
                            activateDoNotDisturbMode();
                            item.setChecked(true);
                            item.setIcon(R.drawable.ic_do_not_disturb_on_white_24dp);
                            sharedPreferencesManager.saveDoNotDisturbMode(true);
                        }

                    }
                    else
                    {
                        ToastHelper.makeToast(HomeActivity.this, getString(R.string.toast_do_not_disturb_mode_must_be_connected), Toast.LENGTH_SHORT,
                                R.layout.custom_toast_info, R.id.custom_toast_container);
                    }
                }

                else {
                    ToastHelper.makeToast(HomeActivity.this, getString(R.string.no_i_lock_it_existing), Toast.LENGTH_SHORT,
                            R.layout.custom_toast_error, R.id.custom_toast_container);
                }
                break;

            default:
               // Every other item, including the drawer toggle handled by the base class, is
               // passed to the superclass.
               return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Sends the command first, then stores a Lock snapshot with the mode set to false.
     */
    private void deactivateDoNotDisturbMode() {
        Log.d(LOG_TAG, "deactivateDoNotDisturbMode: ");
        myBleManager.deactivateDoNotDisturbMode();
        updateLock(false);
    }

    /**
     * Sends the command and stores a Lock snapshot with the mode set to true. It also shows the
     * help dialog while loadDoNotDisturbModeShowHelpText is true; that dialog offers a
     * never-show-again button.
     */
    private void activateDoNotDisturbMode() {
        Log.d(LOG_TAG, "activateDoNotDisturbMode: ");
        myBleManager.activateDoNotDisturbMode();
        updateLock(true);

        if (sharedPreferencesManager.loadDoNotDisturbModeShowHelpText()) {
            ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(
                    getString(R.string.dialog_do_not_disturb_mode_title),
                    getString(R.string.dialog_do_not_disturb_mode_text),
                    getString(R.string.sb_ok),
                    null,
                    getString(R.string.never_show_again),
                    "DO_NOT_DISTURB_MODE", null), this, "TAG_DO_NOT_DISTURB_HELP");
        }
    }

    /**
     * Builds a Lock from the current preferences plus doNotDisturbMode and passes it to an
     * UpdateLock task. StartApplication.getDevice() must be non-null; the menu handler checks this
     * before calling in.
     */
    private void updateLock(boolean doNotDisturbMode) {
        Lock lock;

        // The two branches differ only in which firmware version and firmware-downloaded flag go
        // into the constructor and in the value passed to setILockITPlus.
        if (sharedPreferencesManager.loadIsILockItPlus()) {
            lock = new Lock(
                    StartApplication.getDevice().getMacAddress(),
                    sharedPreferencesManager.loadLockName(),
                    sharedPreferencesManager.loadPersCode(),
                    sharedPreferencesManager.loadShareCode(),
                    sharedPreferencesManager.loadReconnectInterval(),
                    sharedPreferencesManager.loadBatteryLevel(),
                    sharedPreferencesManager.loadLastLockState(),
                    sharedPreferencesManager.loadGPSLat(),
                    sharedPreferencesManager.loadGPSLong(),
                    sharedPreferencesManager.loadFirmwareVersionPlus(),
                    sharedPreferencesManager.loadHardwareVersion(),
                    sharedPreferencesManager.loadIsFirebaseAnalyticsSend(),
                    sharedPreferencesManager.loadIsFirmwarePlusDownloaded()
            );

            lock.setSettingsAlarm(sharedPreferencesManager.loadAlarm());
            lock.setSettingsAutomode(sharedPreferencesManager.loadAutomode());
            lock.setSettingsSound(sharedPreferencesManager.loadSounds());
            lock.setSmartBatteryOptimizationOn(sharedPreferencesManager.loadIsBatteryOptimization());
            lock.setAutomaticReconnectOn(sharedPreferencesManager.loadAutomaticReconnect());
            lock.setDoNotDisturbModeActivated(doNotDisturbMode);
            lock.setILockITPlus(true);
        } else {
            lock = new Lock(
                    StartApplication.getDevice().getMacAddress(),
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
                    sharedPreferencesManager.loadIsFirmwareDownloaded()
            );

            lock.setSettingsAlarm(sharedPreferencesManager.loadAlarm());
            lock.setSettingsAutomode(sharedPreferencesManager.loadAutomode());
            lock.setSettingsSound(sharedPreferencesManager.loadSounds());
            lock.setDoNotDisturbModeActivated(doNotDisturbMode);
            lock.setSmartBatteryOptimizationOn(sharedPreferencesManager.loadIsBatteryOptimization());
            lock.setAutomaticReconnectOn(sharedPreferencesManager.loadAutomaticReconnect());
            lock.setILockITPlus(false);
        }

        // A new task is created for each call and executed with the single Lock as its argument.
        new UpdateLock().execute(lock);
    }

    private void showChangelog() {

        // The version is saved before the dialog is built, so the check in onCreate fails next
        // time even if the dialog is never confirmed.
        sharedPreferencesManager.saveLastAppVersion(StartApplication.getAppVersion());
        // Not cancelable, so only the OK button closes it.
        new AlertDialog.Builder(this)
                .setMessage(getText(R.string.dialog_changelog_text))
                .setTitle(getString(R.string.dialog_changelog_title))
                .setCancelable(false)
                .setPositiveButton(R.string.sb_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * The text also acts as state for the lock control listeners, which compare it with the open
     * and close labels; a disabled button ignores taps until it is enabled again.
     */
    private void setBtnProgress(Button btn, String text, boolean isEnabled) {
        Log.d(LOG_TAG, "setBtnProgress: " + text);
        btn.setText(text);
        btn.setEnabled(isEnabled);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK for this request sends the single-byte autoOpenCloseOff
        // command through MyBleManager.
        if (requestCode == MY_PERMISSION_BATTERY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Log.d(LOG_TAG, "onActivityResult: REQUEST OK");

            } else {
                Log.d(LOG_TAG, "onActivityResult: REQUEST CANCEL ");
                byte[] autoOpenCloseOff = new byte[]{(byte) 0x00};
                // Uses the myBleManager field directly, which onCreate and onResume assign only
                // when a lock has been connected before.
                myBleManager.autoOpenClose(autoOpenCloseOff);
            }
        }
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }
}
