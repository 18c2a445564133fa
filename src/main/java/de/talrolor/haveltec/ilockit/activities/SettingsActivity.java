/*
 * Settings hub for the connected lock, with eight categories that each open their own settings
 * screen. Every category is a triple of icon, background view and label: the icon's touch listener
 * takes the whole gesture, mirrors the pressed state onto its background view, and on release
 * starts the matching activity and finishes this one. When StartApplication has no device, hide()
 * replaces the grid with a prompt whose button opens the set-up flow instead. The toolbar title
 * and subtitle are set in onCreate and set again on every resume from the stored lock name. Back
 * always returns to HomeActivity rather than to whatever started this screen.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class SettingsActivity extends BaseNavigationDrawerActivity {
    private static final String LOG_TAG = SettingsActivity.class.getCanonicalName();
    private DrawerLayout drawer;
    /**
     * Shared singleton, bound in onCreate; its stored lock name becomes the toolbar subtitle.
     */
    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Icons are the only touch targets of the category grid; the matching views and labels below
     * never get listeners of their own.
     */
    private ImageView ivAccount;
    private ImageView ivAutomaticLockControl;
    private ImageView ivSecurity;
    private ImageView ivShare;
    private View viewAccount;
    private View viewAutomaticLockControl;
    private View viewSecurity;
    private View viewShare;
    private TextView tvAccount;
    private TextView tvAutomaticLockControl;
    private TextView tvSecurity;
    private TextView tvShare;
    private Button btnEmpty;
    private TextView tvEmpty;
    private ImageView ivSounds;
    private View viewSounds;
    private TextView tvSounds;
    private ImageView ivAutoReconnect;
    private View viewAutoReconnect;
    private TextView tvAutoReconnect;
    private ImageView ivKeyFob;
    private View viewKeyFob;
    private TextView tvKeyFob;
    private ImageView ivOthers;
    private View viewOthers;
    private TextView tvOthers;

    /**
     * Silences the lint warning for touch listeners that never call performClick, which applies to
     * every icon listener set in this method.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, and setContentView must run before any findViewById
        // below, or every lookup would return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The singleton is handed this activity before loadLockName is first called a few lines
        // down.
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        sharedPreferencesManager.setActivity(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // getSupportActionBar only returns this toolbar after setSupportActionBar, so the title
        // and subtitle calls must follow it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_settings));
        getSupportActionBar().setSubtitle(sharedPreferencesManager.loadLockName());
        // The title colour is set directly on the toolbar.
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        ivAccount = findViewById(R.id.activity_settings_account_iv);
        ivAutomaticLockControl = findViewById(R.id.activity_settings_automatic_lock_controll_iv);
        ivSecurity = findViewById(R.id.activity_settings_security_iv);
        ivShare = findViewById(R.id.activity_settings_share_iv);
        ivSounds = findViewById(R.id.activity_settings_sounds_iv);
        // The auto-reconnect icon and label are bound to the battery_optimization ids, and their
        // listener opens SettingsBatteryOptimizationActivity.
        ivAutoReconnect = findViewById(R.id.activity_settings_battery_optimization_iv);
        ivKeyFob = findViewById(R.id.activity_settings_key_fob_iv);
        ivOthers = findViewById(R.id.activity_settings_others_iv);

        // Background views only show the pressed highlight; the icon listeners set and clear it
        // together with the icon's own state.
        viewAccount = findViewById(R.id.activity_settings_account_view);
        viewAutomaticLockControl = findViewById(R.id.activity_settings_automodus_view);
        viewSecurity = findViewById(R.id.activity_settings_security_view);
        viewShare = findViewById(R.id.activity_settings_share_view);
        viewSounds = findViewById(R.id.activity_settings_sound_view);
        viewAutoReconnect = findViewById(R.id.activity_settings_auto_reconnect_view);
        viewKeyFob = findViewById(R.id.activity_settings_key_fob_view);
        viewOthers = findViewById(R.id.activity_settings_other_view);

        // Labels are never touched after lookup except by hide().
        tvAccount = findViewById(R.id.activity_settings_account_tv);
        tvAutomaticLockControl = findViewById(R.id.activity_settings_automatic_lock_controll_tv);
        tvSecurity = findViewById(R.id.activity_settings_security_tv);
        tvShare = findViewById(R.id.activity_settings_share_tv);
        tvSounds = findViewById(R.id.activity_settings_sounds_tv);
        tvAutoReconnect = findViewById(R.id.activity_settings_battery_optimization_tv);
        tvKeyFob = findViewById(R.id.activity_settings_key_fob_tv);
        tvOthers = findViewById(R.id.activity_settings_others_tv);

        // Empty-state prompt and button, which only hide() makes visible.
        tvEmpty = findViewById(R.id.activity_settings_empty_text);
        btnEmpty = findViewById(R.id.activity_settings_empty_btn);

        // Without a selected lock only the set-up prompt is shown
        if (StartApplication.getDevice() == null) hide();

        // Returning true on ACTION_DOWN claims the gesture, so the later UP and CANCEL events are
        // sent to this listener; returning false there would mean no UP ever arrives and nothing
        // would open. UP clears the highlight and navigates. CANCEL, for example when a parent
        // takes over the gesture, only clears the highlight. Other actions such as MOVE return
        // false but do not end the gesture.
        ivAccount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        viewAccount.setPressed(true);
                        ivAccount.setPressed(true);
                        return true;
                    case MotionEvent.ACTION_UP:
                        viewAccount.setPressed(false);
                        ivAccount.setPressed(false);
                        // The new screen is started before this one finishes, so this hub is not
                        // kept under it.
                        startActivity(new Intent(SettingsActivity.this, SettingsMyILockItActivity.class));
                        finish();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        viewAccount.setPressed(false);
                        ivAccount.setPressed(false);
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Same gesture pattern; the automatic lock control row opens SettingsAutoModeActivity.
        ivAutomaticLockControl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        viewAutomaticLockControl.setPressed(true);
                        ivAutomaticLockControl.setPressed(true);
                        return true;
                    case MotionEvent.ACTION_UP:
                        viewAutomaticLockControl.setPressed(false);
                        ivAutomaticLockControl.setPressed(false);
                        startActivity(new Intent(SettingsActivity.this, SettingsAutoModeActivity.class));
                        finish();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        viewAutomaticLockControl.setPressed(false);
                        ivAutomaticLockControl.setPressed(false);
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Same gesture pattern as the other rows, but it also logs every action code it receives,
        // including MOVE. The security row opens SettingsAlarmActivity.
        ivSecurity.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(LOG_TAG, "onTouch: " + event.getAction());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        viewSecurity.setPressed(true);
                        ivSecurity.setPressed(true);
                        return true;
                    case MotionEvent.ACTION_UP:
                        viewSecurity.setPressed(false);
                        ivSecurity.setPressed(false);
                        startActivity(new Intent(SettingsActivity.this, SettingsAlarmActivity.class));
                        finish();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        viewSecurity.setPressed(false);
                        ivSecurity.setPressed(false);
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Same gesture pattern; the share row opens SettingsSharingActivity.
        ivShare.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        viewShare.setPressed(true);
                        ivShare.setPressed(true);
                        return true;
                    case MotionEvent.ACTION_UP:
                        viewShare.setPressed(false);
                        ivShare.setPressed(false);
                        startActivity(new Intent(SettingsActivity.this, SettingsSharingActivity.class));
                        finish();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        viewShare.setPressed(false);
                        ivShare.setPressed(false);
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Same gesture pattern; the sounds row opens SettingsSoundsActivity.
        ivSounds.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        viewSounds.setPressed(true);
                        ivSounds.setPressed(true);
                        return true;
                    case MotionEvent.ACTION_UP:
                        viewSounds.setPressed(false);
                        ivSounds.setPressed(false);
                        startActivity(new Intent(SettingsActivity.this, SettingsSoundsActivity.class));
                        finish();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        viewSounds.setPressed(false);
                        ivSounds.setPressed(false);
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Same gesture pattern; release opens the battery optimization screen.
        ivAutoReconnect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        viewAutoReconnect.setPressed(true);
                        ivAutoReconnect.setPressed(true);
                        return true;
                    case MotionEvent.ACTION_UP:
                        viewAutoReconnect.setPressed(false);
                        ivAutoReconnect.setPressed(false);
                        startActivity(new Intent(SettingsActivity.this, SettingsBatteryOptimizationActivity.class));
                        finish();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        viewAutoReconnect.setPressed(false);
                        ivAutoReconnect.setPressed(false);
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Same gesture pattern; the others row opens SettingsMiscActivity.
        ivOthers.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        viewOthers.setPressed(true);
                        ivOthers.setPressed(true);
                        return true;
                    case MotionEvent.ACTION_UP:
                        viewOthers.setPressed(false);
                        ivOthers.setPressed(false);
                        startActivity(new Intent(SettingsActivity.this, SettingsMiscActivity.class));
                        finish();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        viewOthers.setPressed(false);
                        ivOthers.setPressed(false);
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Same gesture pattern; the key fob row opens SettingsKeyFobActivity. It is registered
        // last but behaves like the rest.
        ivKeyFob.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        viewKeyFob.setPressed(true);
                        ivKeyFob.setPressed(true);
                        return true;
                    case MotionEvent.ACTION_UP:
                        viewKeyFob.setPressed(false);
                        ivKeyFob.setPressed(false);
                        startActivity(new Intent(SettingsActivity.this, SettingsKeyFobActivity.class));
                        finish();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        viewKeyFob.setPressed(false);
                        ivKeyFob.setPressed(false);
                        return true;
                    default:
                        return false;
                }
            }
        });

        // A plain click listener is enough here, since the button draws its own pressed state. It
        // opens IntroSetUpActivity and closes this screen.
        btnEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, IntroSetUpActivity.class));
                finish();
            }
        });

    }

    /**
     * Called only from onCreate, after all views are found, when there is no device. INVISIBLE
     * keeps each view's space in the layout, so the empty prompt appears without the grid
     * shifting. The touch listeners are still attached afterwards, but only the prompt is shown.
     */
    private void hide() {
        ivAccount.setVisibility(View.INVISIBLE);
        ivAutomaticLockControl.setVisibility(View.INVISIBLE);
        ivSecurity.setVisibility(View.INVISIBLE);
        ivShare.setVisibility(View.INVISIBLE);
        ivSounds.setVisibility(View.INVISIBLE);
        ivAutoReconnect.setVisibility(View.INVISIBLE);
        ivKeyFob.setVisibility(View.INVISIBLE);
        ivOthers.setVisibility(View.INVISIBLE);

        viewAccount.setVisibility(View.INVISIBLE);
        viewAutomaticLockControl.setVisibility(View.INVISIBLE);
        viewSecurity.setVisibility(View.INVISIBLE);
        viewShare.setVisibility(View.INVISIBLE);
        viewSounds.setVisibility(View.INVISIBLE);
        viewAutoReconnect.setVisibility(View.INVISIBLE);
        viewKeyFob.setVisibility(View.INVISIBLE);
        viewOthers.setVisibility(View.INVISIBLE);

        tvAccount.setVisibility(View.INVISIBLE);
        tvAutomaticLockControl.setVisibility(View.INVISIBLE);
        tvSecurity.setVisibility(View.INVISIBLE);
        tvShare.setVisibility(View.INVISIBLE);
        tvSounds.setVisibility(View.INVISIBLE);
        tvAutoReconnect.setVisibility(View.INVISIBLE);
        tvKeyFob.setVisibility(View.INVISIBLE);
        tvOthers.setVisibility(View.INVISIBLE);

        // The prompt is set VISIBLE explicitly; nothing in this class hides it again.
        btnEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the lock name again on every call, so a name changed while this screen was in the
     * background shows up when it returns.
     */
    public void setUpLayout() {
        getSupportActionBar().setTitle(getString(R.string.title_activity_settings));
        getSupportActionBar().setSubtitle(sharedPreferencesManager.loadLockName());
    }

    /**
     * Starting HomeActivity and finishing replaces the default back behaviour, so back always
     * lands on Home even when this screen was reached some other way.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /**
     * setUpLayout runs on every resume, including the first one right after onCreate, so the
     * subtitle always reflects the latest stored lock name.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setUpLayout();
    }

    /**
     * Only logs; there is no state here to save or release on pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause: ");
    }
}
