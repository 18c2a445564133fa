/*
 * Shows an intro text with a forward button that asks IntroSetUpActivity.skip to jump to a page
 * index chosen from the launching intent's extras and the Android version. Building the view also
 * asks SweetBlue's BleManager to turn Bluetooth on.
 */
package de.talrolor.haveltec.ilockit.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.idevicesinc.sweetblue.BleManager;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.IntroSetUpActivity;

/**
 * This Fragment is used to display an Intro tutorial to get a new connection
 * between Lock and App
 */

public class IntroPressTasterFragment extends Fragment {

    private static final String LOG_TAG = "de.talrolor.haveltec.ilockit.fragment.IntroPressTasterFragment";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_intro_press_taster, container, false);

        TextView tvIntro = (TextView) view.findViewById(R.id.fragment_first_intro_tv);
        Button btnForward = (Button)view.findViewById(R.id.fragment_first_intro_forward_btn);

        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // First-time set-up ("FIRST_I_LOCK_IT") without "PERMISSIONS_GRANTED" goes to page
                // 4 on Android 6.0 (M) and above and to page 3 below; every other case goes to
                // page 1, including an intent without extras. getBoolean returns false for an
                // absent key, so a missing flag counts as false.
                if(getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT") && !getActivity().getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
                    //Show pages for permissions
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //if user is on Marshmallow or higher
                        ((IntroSetUpActivity) getActivity()).skip(4);
                    } else {
                        ((IntroSetUpActivity) getActivity()).skip(3);
                    }
                } else if(getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT") && getActivity().getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
                    ((IntroSetUpActivity) getActivity()).skip(1);

                } else {
                    ((IntroSetUpActivity) getActivity()).skip(1);

                }
            }
        });
        // Requested on every onCreateView, so the adapter is switched on as soon as this page is
        // built, not only when the button is pressed.
        BleManager.get(getContext()).turnOn();

        tvIntro.setText(getActivity().getResources().getString(R.string.first_intro_new_set_up_taster));

        return view;
    }
}
