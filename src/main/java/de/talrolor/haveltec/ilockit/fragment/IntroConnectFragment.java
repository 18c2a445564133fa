/*
 * Intro setup step that finds and connects to the lock over Bluetooth through the shared
 * MyBleManager singleton, switching its screen between searching, success and several error
 * layouts. onCreateView initialises the manager, registers this fragment as its IntroSetUpCallback
 * and turns Bluetooth on. The scan itself starts only when the page becomes visible, after
 * SweetBlue's BluetoothEnabler confirms location permission and location services. Results come
 * back through stateUpdate, colorCode and setUpSuccess, and the public set...Layout methods swap
 * in error screens. The forward button picks the next intro page from whether a code arrived, the
 * FIRST_I_LOCK_IT and PERMISSIONS_GRANTED extras, and the API level.
 */
package de.talrolor.haveltec.ilockit.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.idevicesinc.sweetblue.utils.BluetoothEnabler;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.activities.IntroSetUpActivity;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.interfaces.IntroSetUpCallback;
import de.talrolor.haveltec.ilockit.interfaces.OnDatabaseTask;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import pl.droidsonroids.gif.GifImageView;

public class IntroConnectFragment extends Fragment implements IntroSetUpCallback, OnDatabaseTask {
    private static final String LOG_TAG = IntroConnectFragment.class.getName();
    private MyBleManager myBleManager;
    /**
     * Set by colorCode. While it is null, the forward button targets one page lower than it does
     * once a code has arrived; for example, the default target is 3 instead of 4.
     */
    private String code;
    private TextView tvState, tvBePatient;
    private Button btnForward, btnSuccess, btnSearchAgain, btnRestartTut, btnGoToPlayStore;
    private GifImageView gif;

    private SharedPreferencesManager sharedPreferencesManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_connect_intro, container, false);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        tvState = (TextView) v.findViewById(R.id.fragment_connect_intro_tv);
        btnForward = (Button) v.findViewById(R.id.fragment_connect_intro_forward_btn);
        btnSuccess = (Button) v.findViewById(R.id.fragment_connect_intro_success_btn);
        btnSearchAgain = (Button) v.findViewById(R.id.fragment_connect_intro_restart_scan_btn);
        btnGoToPlayStore = (Button) v.findViewById(R.id.fragment_connect_intro_go_to_play_store_btn);
        btnRestartTut = (Button) v.findViewById(R.id.fragment_connect_intro_restart_tut_btn);
        gif = (GifImageView) v.findViewById(R.id.fragment_connect_intro_gif);
        tvBePatient = (TextView) v.findViewById(R.id.fragment_connect_intro_be_patient_tv);

        // MyBleManager is a singleton, so setting the callback below points its reports at this
        // fragment instance, replacing any earlier receiver.
        myBleManager = MyBleManager.getInstance();
        myBleManager.init(getContext(), getActivity());
        myBleManager.setIntroSetUpCallback(this);
        // Bluetooth is switched on here, but no scan starts until setUserVisibleHint or the rescan
        // button passes the BluetoothEnabler checks.
        myBleManager.manager.turnOn();

        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Targets with no code: on a first lock without granted permissions, the
                // target is 6 on API 23+ and 5 below it; every other case goes to 3. With a code,
                // each target is one higher (7, 6 or 4). The else-if and else arms always lead to
                // the same page.
                if (code == null) {
                    // FIRST I LOCK IT EXTRA AN UND PERMISSIONS ES WURDEN KEINE BERECHTIGUNGEN VERTEILT
                    if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT") && !getActivity().getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ((IntroSetUpActivity) getActivity()).skip(6);
                        } else {
                            ((IntroSetUpActivity) getActivity()).skip(5);
                        }
                    }
                    // FIRST I LOCK IT EXTRA AN UND PERMISSIONS ES WURDEN BERECHTIGUNGEN VERTEILT
                    else if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT") && getActivity().getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
                            ((IntroSetUpActivity) getActivity()).skip(3);
                    }
                    else {
                        ((IntroSetUpActivity) getActivity()).skip(3);
                    }
                } else {

                    // FIRST I LOCK IT EXTRA AN UND PERMISSIONS ES WURDEN KEINE BERECHTIGUNGEN VERTEILT
                    if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT") && !getActivity().getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ((IntroSetUpActivity) getActivity()).skip(7);
                        } else {
                            ((IntroSetUpActivity) getActivity()).skip(6);
                        }
                    }
                    // FIRST I LOCK IT EXTRA AN UND PERMISSIONS ES WURDEN BERECHTIGUNGEN VERTEILT
                    else if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT") && getActivity().getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
                            ((IntroSetUpActivity) getActivity()).skip(4);
                    }
                    else {
                        ((IntroSetUpActivity) getActivity()).skip(4);
                    }
                }
            }
        });

        btnSuccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The success flag is set on the host before HomeActivity is started and the host
                // is finished.
                Intent i = new Intent(getActivity(), HomeActivity.class);
                ((IntroSetUpActivity) getActivity()).setSuccessfullySetUp(true);
                getActivity().startActivity(i);
                getActivity().finish();
            }
        });

        btnSearchAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Repeats the permission and location services check before rescanning.
                // setSearchLayout clears the error screen first, so the search state is visible
                // while scanning.
                BluetoothEnabler.start(getContext(), new BluetoothEnabler.DefaultBluetoothEnablerFilter() {
                    @Override
                    public Please onEvent(BluetoothEnablerEvent e) {

                        if (e.isEnabled(Stage.LOCATION_PERMISSION) && e.isEnabled(Stage.LOCATION_SERVICES)) {
                            setSearchLayout();
                            myBleManager.scanAndConnect();
                        } else {
                            setLocationPermissionErrorLayout();
                        }
                        // Delegates to the default filter so its normal handling of each enabler
                        // stage still applies after this check.
                        return super.onEvent(e);
                    }
                });
            }
        });

        btnRestartTut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a fresh IntroSetUpActivity. The FIRST_I_LOCK_IT and PERMISSIONS_GRANTED
                // extras are copied only when FIRST_I_LOCK_IT is true; otherwise the new activity
                // gets no extras. The current activity is not finished.
                Intent i = new Intent(getActivity(), IntroSetUpActivity.class);

                if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT") && !getActivity().getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
                    i.putExtra("FIRST_I_LOCK_IT", true);
                    i.putExtra("PERMISSIONS_GRANTED", false);
                    getActivity().startActivity(i);
                } else if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT") && getActivity().getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
                    i.putExtra("FIRST_I_LOCK_IT", true);
                    i.putExtra("PERMISSIONS_GRANTED", true);
                    getActivity().startActivity(i);
                } else {
                    getActivity().startActivity(i);
                }
            }
        });
        btnGoToPlayStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = getContext().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        return v;
    }

    /**
     * Shows the not-found text, reveals the rescan button and the host's cancel and help buttons,
     * and sets help id 1. Like every layout method here, it needs the fragment attached: getString
     * and the cast host calls fail when it is detached.
     */
    public void setSearchErrorLayout() {
        btnSearchAgain.setVisibility(View.VISIBLE);
        tvBePatient.setVisibility(View.GONE);
        gif.setImageResource(R.drawable.kreuz);
        tvState.setText(getString(R.string.intro_connect_not_found_error));

        ((IntroSetUpActivity) getActivity()).setBtnCancel(View.VISIBLE);
        ((IntroSetUpActivity) getActivity()).setBtnHelp(View.VISIBLE);
        ((IntroSetUpActivity) getActivity()).setHelpId(1);

    }

    /**
     * Unlike the other rescan error screen, this one does not touch the help button or the help
     * id, so both keep whatever state they had.
     */
    private void setLocationPermissionErrorLayout() {
        btnSearchAgain.setVisibility(View.VISIBLE);
        tvBePatient.setVisibility(View.GONE);
        gif.setImageResource(R.drawable.kreuz);
        tvState.setText(getString(R.string.intro_connect_no_location_permission));

        ((IntroSetUpActivity) getActivity()).setBtnCancel(View.VISIBLE);
    }

    /**
     * Undoes the error layouts: it hides rescan, cancel and help, and restores the patience text
     * and the search image.
     */
    private void setSearchLayout() {
        btnSearchAgain.setVisibility(View.GONE);
        tvBePatient.setVisibility(View.VISIBLE);
        gif.setImageResource(R.drawable.lupe_suche);
        tvState.setText(getString(R.string.intro_connect_search_for_i_lock_it));

        ((IntroSetUpActivity) getActivity()).setBtnCancel(View.GONE);
        ((IntroSetUpActivity) getActivity()).setBtnHelp(View.GONE);
    }

    /**
     * Offers restarting the tutorial instead of rescanning, shows the help button and sets help id
     * 2.
     */
    public void setBondingErrorLayout() {
        tvState.setText(getString(R.string.intro_connect_bonding_error));
        gif.setImageResource(R.drawable.kreuz);
        tvBePatient.setVisibility(View.GONE);
        btnRestartTut.setVisibility(View.VISIBLE);
        ((IntroSetUpActivity) getActivity()).setBtnCancel(View.VISIBLE);

        ((IntroSetUpActivity) getActivity()).setBtnHelp(View.VISIBLE);
        ((IntroSetUpActivity) getActivity()).setHelpId(2);
    }

    /**
     * Same screen as the bonding error, but without changing the help button or the help id.
     */
    public void setSqlAddErrorLayout() {
        tvState.setText(getString(R.string.intro_connect_sql_add_error));
        gif.setImageResource(R.drawable.kreuz);
        tvBePatient.setVisibility(View.GONE);
        btnRestartTut.setVisibility(View.VISIBLE);
        ((IntroSetUpActivity) getActivity()).setBtnCancel(View.VISIBLE);
    }

    /**
     * Replaces the status with the outdated-version text and reveals the button that opens the
     * store listing.
     */
    public void setOldAppVersion() {
        btnGoToPlayStore.setVisibility(View.VISIBLE);
        tvBePatient.setVisibility(View.GONE);
        gif.setImageResource(R.drawable.kreuz);
        tvState.setText(getString(R.string.intro_connect_old_app_version));
        ((IntroSetUpActivity) getActivity()).setBtnCancel(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only stops scanning; the manager is not shut down here, unlike onTaskCompleted, and it
        // still holds this fragment as its callback.
        myBleManager.manager.stopAllScanning();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A scan starts only when the page is both visible and resumed; a hint that arrives before
        // the fragment is resumed starts nothing.
        if (isVisibleToUser && this.isResumed()) {

            BluetoothEnabler.start(getContext(), new BluetoothEnabler.DefaultBluetoothEnablerFilter() {
                @Override
                public Please onEvent(BluetoothEnablerEvent e) {
                    if (e.isEnabled(Stage.LOCATION_PERMISSION) && e.isEnabled(Stage.LOCATION_SERVICES)) {
                        myBleManager.scanAndConnect();
                    } else {
                        setLocationPermissionErrorLayout();
                    }
                    return super.onEvent(e);
                }
            });

        }
    }

    @Override
    public void setUpSuccess(boolean state) {
        // Both outcomes show the check-mark image. true reveals the forward button to the next
        // intro page; false reveals the success button, which goes straight to HomeActivity.
        if (state) {
            gif.setImageResource(R.drawable.haken);
            btnForward.setVisibility(View.VISIBLE);
            tvBePatient.setVisibility(View.GONE);
        } else {
            gif.setImageResource(R.drawable.haken);
            tvBePatient.setVisibility(View.GONE);
            btnSuccess.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void stateUpdate(String state) {
        // Overwrites whatever status or error text is showing; the surrounding views are not
        // reset.
        tvState.setText(state);
    }

    @Override
    public void colorCode(String code) {
        Log.i(LOG_TAG, "colorCode: " + code);
        // Storing the code changes the forward button's targets. The second log prints the code
        // loaded from SharedPreferencesManager next to the received one.
        this.code = code;
        Log.i(LOG_TAG, "colorCode: " + this.sharedPreferencesManager.loadPersCode());
    }

    @Override
    public void onTaskCompleted(boolean completed) {
        // The completed flag is ignored. The manager is shut down completely and the screen moves
        // to home even when the task did not succeed.
        myBleManager.manager.shutdown();
        startActivity(new Intent(getActivity(), HomeActivity.class));
        getActivity().finish();
    }

    @Override
    public void onTaskStarted() {
    }

    @Override
    public void onTaskCanceled() {
    }
}
