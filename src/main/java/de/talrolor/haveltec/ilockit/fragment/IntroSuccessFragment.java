/*
 * Shows a stored code as six colored circles and then leaves the set-up for the home or settings
 * screen. The code is read from SharedPreferencesManager when the view is built and again whenever
 * the page becomes visible, because setUserVisibleHint can run before or after onCreateView. The
 * fragment registers itself with the MyBleManager singleton as its IntroSetUpCallback; of those
 * callbacks only setUpSuccess acts, moving IntroSetUpActivity to a page chosen by the first-time
 * flag and the Android version. Both exit buttons mark the set-up as successful on the activity
 * before finishing it.
 */
package de.talrolor.haveltec.ilockit.fragment;

import android.content.Intent;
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
import android.widget.ImageView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.activities.IntroSetUpActivity;
import de.talrolor.haveltec.ilockit.activities.SettingsActivity;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.interfaces.IntroSetUpCallback;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

/**
 * This Fragment is shown after a successful set up and displays the personal color code
 */

public class IntroSuccessFragment extends Fragment implements IntroSetUpCallback {

    private static final String LOG_TAG = "de.talrolor.haveltec.ilockit.fragment.IntroSuccessFragment";

    private SharedPreferencesManager sharedPreferencesManager;
    private MyBleManager myBleManager;
    /**
     * Digits of the stored code; positions 0 to 5 map to ivCode1 to ivCode6.
     */
    private String code;
    private ImageView ivCode1, ivCode2, ivCode3, ivCode4, ivCode5, ivCode6;
    /**
     * Set at the end of onCreateView; setUserVisibleHint checks it because before then the image
     * views and sharedPreferencesManager are still null.
     */
    private boolean isCreated = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_success_intro, container, false);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        myBleManager = MyBleManager.getInstance();
        // From here on MyBleManager reports set-up results to this fragment, which drives the page
        // jump in setUpSuccess.
        myBleManager.setIntroSetUpCallback(this);

        ivCode1 = (ImageView) view.findViewById(R.id.imageView1);
        ivCode2 = (ImageView) view.findViewById(R.id.imageView2);
        ivCode3 = (ImageView) view.findViewById(R.id.imageView3);
        ivCode4 = (ImageView) view.findViewById(R.id.imageView4);
        ivCode5 = (ImageView) view.findViewById(R.id.imageView5);
        ivCode6 = (ImageView) view.findViewById(R.id.imageView6);

        // A null code leaves the circles with their layout backgrounds; setUserVisibleHint tries
        // again later.
        if(sharedPreferencesManager.loadPersCode() != null) {
            code = sharedPreferencesManager.loadPersCode();
            setUpCode();
        }

        Button homeButton = (Button) view.findViewById(R.id.fragment_success_intro_to_home_btn);
        Button settingsButton = (Button) view.findViewById(R.id.fragment_success_intro_to_settings_btn);

        // setSuccessfullySetUp(true) is called before finish(), so the activity records success
        // before it is torn down.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IntroSetUpActivity)getActivity()).setSuccessfullySetUp(true);
                // The extra tells HomeActivity it was reached from the finished set-up; the
                // settings button below starts SettingsActivity without it.
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.putExtra("SET_UP_FINISH_TO_HOME", true);
                startActivity(intent);
                getActivity().finish();
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IntroSetUpActivity)getActivity()).setSuccessfullySetUp(true);
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                getActivity().finish();
            }
        });
        isCreated = true;
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The code is reloaded each time the page is shown, so a code stored after the view was
        // built still appears; isCreated keeps this from touching views that do not exist yet.
        if(isVisibleToUser && isCreated) {
            code = sharedPreferencesManager.loadPersCode();
            if(code != null) {
                setUpCode();
            }
        }
    }

    private void setUpCode() {
        Log.i(LOG_TAG, "setUpCode: " + code);
        // Each character paints one circle: '0' green, '1' blue, '2' red; other characters and
        // positions past index 5 are skipped. For "0120" the first four circles become green,
        // blue, red and green, and circles five and six keep their previous background.
        for(int i = 0; i < code.length(); i++) {
            Log.i(LOG_TAG, "setUpCode: " + code.charAt(i));
            if(code.charAt(i) == '0') {
                Log.i(LOG_TAG, "setUpCode: GREEN");
                if(i == 0) {
                    ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                } else if(i == 1) {
                    ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                } else if(i == 2) {
                    ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                } else if(i == 3) {
                    ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                } else if(i == 4) {
                    ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                } else if(i == 5) {
                    ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));

                }
            } else if(code.charAt(i) == '1') {
                Log.i(LOG_TAG, "setUpCode: BLUE");
                if(i == 0) {
                    ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                } else if(i == 1) {
                    ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                } else if(i == 2) {
                    ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                } else if(i == 3) {
                    ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                } else if(i == 4) {
                    ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                } else if(i == 5) {
                    ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));

                }
            } else if(code.charAt(i) == '2') {
                Log.i(LOG_TAG, "setUpCode: RED");
                if(i == 0) {
                    ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                } else if(i == 1) {
                    ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                } else if(i == 2) {
                    ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                } else if(i == 3) {
                    ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                } else if(i == 4) {
                    ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                } else if(i == 5) {
                    ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));

                }
            }
        }

    }

    //**** IntroSetUpCallback ****
    @Override
    public void colorCode(String colorCode) {
        //do nothing
    }

    @Override
    public void setUpSuccess(boolean isSuccess) {
        Log.d(LOG_TAG, "setUpSuccess: ");
        // First-time set-up jumps to page 7 on Android 6.0 and above and to page 6 below;
        // otherwise it jumps to page 4. Every call jumps, whatever isSuccess holds.
        if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //if user is on Marshmallow or higher
                ((IntroSetUpActivity) getActivity()).skip(7);
                Log.d(LOG_TAG, "setUpSuccess: PAGE 7");
            } else {
                ((IntroSetUpActivity) getActivity()).skip(6);
                Log.d(LOG_TAG, "setUpSuccess: PAGE 6");
            }
        } else {
            ((IntroSetUpActivity) getActivity()).skip(4);
            Log.d(LOG_TAG, "setUpSuccess: PAGE 4");
        }
    }

    /**
     * State texts from MyBleManager are ignored here, like colorCode above.
     */
    @Override
    public void stateUpdate(String text) {
        //do nothing
    }
}
