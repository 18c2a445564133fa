/*
 * Offers three ways to continue after a failed set-up and routes each to its help screen. The
 * smartphone and color code buttons create an IntroErrorSteps with layout number 1 or 4 in its
 * arguments, and the key fob button opens IntroErrorKeyFobFragment. Each one replaces the content
 * of R.id.frameLayout in a single transaction and adds it to the back stack, so the help screen's
 * back button or the system Back key returns here. The remaining button leaves the error flow and
 * reopens IntroSetUpActivity.
 */
package de.talrolor.haveltec.ilockit.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.IntroSetUpActivity;

/**
 * This Fragment is used to display an Overview of all error options
 */

public class IntroErrorTasterFragment extends Fragment {


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_error_taster, container, false);

        Button smartphoneSetUp = (Button) view.findViewById(R.id.fragment_intro_error_taster_smartphone_set_btn);
        Button keyFobSetUp = (Button) view.findViewById(R.id.fragment_intro_error_taster_key_fob_set_btn);
        Button colorCodeSetUp = (Button) view.findViewById(R.id.fragment_intro_error_taster_color_code_set_btn);
        Button button = (Button) view.findViewById(R.id.fragment_intro_error_taster_back_btn);
        smartphoneSetUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntroErrorSteps smartphone = new IntroErrorSteps();
                //set layout
                Bundle b = new Bundle();
                // IntroErrorSteps has no case for 1, so this path shows that layout's default five
                // steps unchanged.
                b.putInt("INTRO_ERROR_SET_LAYOUT", 1);
                smartphone.setArguments(b);

                //jump to the new fragment

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Both step variants use the tag "TAG_ERROR_STEPS", so a lookup by that tag finds
                // whichever one is showing.
                fragmentTransaction.replace(R.id.frameLayout, smartphone, "TAG_ERROR_STEPS");
                // Without this entry, popBackStack() in IntroErrorSteps would have nothing to
                // undo, and this overview could not come back.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        keyFobSetUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntroErrorKeyFobFragment keyFob = new IntroErrorKeyFobFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frameLayout, keyFob, "TAG_ERROR_KEY_FOB");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        colorCodeSetUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntroErrorSteps colorCode = new IntroErrorSteps();
                //set layout
                Bundle b = new Bundle();
                // 4 selects the three color code steps in IntroErrorSteps.setLayout.
                b.putInt("INTRO_ERROR_SET_LAYOUT", 4);
                colorCode.setArguments(b);

                //jump to the new fragment

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frameLayout, colorCode, "TAG_ERROR_STEPS");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //back to set up process
                Intent intent = new Intent(getActivity(), IntroSetUpActivity.class);
                // Same exit as in IntroErrorSteps: the extra marks the return from the error path,
                // and finish() drops the current activity.
                intent.putExtra("BACK_TO_SET_UP_FROM_ERROR", true);
                startActivity(intent);
                getActivity().finish();
            }
        });
        return view;
    }
}
