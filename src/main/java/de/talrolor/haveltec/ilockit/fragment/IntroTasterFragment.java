/*
 * Shows an intro text with an animated GIF and a yes/no choice, and passes the answer to
 * IntroSetUpActivity: yes jumps to a later page through skip, and no calls onError.
 */
package de.talrolor.haveltec.ilockit.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.IntroSetUpActivity;

import pl.droidsonroids.gif.GifImageView;

/**
 * This Fragment is used to display an Intro tutorial to get a new connection
 * between Lock and App
 */

public class IntroTasterFragment extends Fragment {

    private static final String LOG_TAG = "de.talrolor.haveltec.ilockit.fragment.IntroTasterFragment";
    private ConstraintLayout layoutContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_intro_taster, container, false);
        layoutContainer = (ConstraintLayout) view.findViewById(R.id.layout_container);
        TextView tvIntro = (TextView) view.findViewById(R.id.fragment_second_intro_tv);
        GifImageView gifIntro = (GifImageView) view.findViewById(R.id.fragment_intro_taster_gif);
        Button btnYes = (Button)view.findViewById(R.id.fragment_intro_taster_yes_btn);
        Button btnNo = (Button)view.findViewById(R.id.fragment_intro_taster_no_btn);

        // Both listeners cast the host to IntroSetUpActivity, so this fragment must only be
        // attached to that activity, or a click throws ClassCastException.
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This follows the same rule as the forward button of IntroPressTasterFragment,
                // with every target one higher. First-time set-up without granted permissions goes
                // to page 5 on Android 6.0 and above and to page 4 below; everything else goes to
                // page 2, including an intent without extras.
                if(getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT")  && !getActivity().getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
                    //Show pages for permissions
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //if user is on Marshmallow or higher
                        ((IntroSetUpActivity) getActivity()).skip(5);
                    } else {
                        ((IntroSetUpActivity) getActivity()).skip(4);
                    }
                } else if(getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT") && getActivity().getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
                    ((IntroSetUpActivity) getActivity()).skip(2);

                } else {
                    ((IntroSetUpActivity) getActivity()).skip(2);
                }
            }
        });
        // The error path is left to the activity; the fragment only reports the no answer.
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IntroSetUpActivity) getActivity()).onError();
            }
        });

        return view;
    }
}
