/*
 * Shows a troubleshooting screen of up to five numbered text and image steps, whose header, texts
 * and visible rows are chosen by an integer argument stored under "INTRO_ERROR_SET_LAYOUT".
 * onCreateView binds every view to a field first and only then calls setLayout, which needs those
 * fields. Without arguments the fragment leaves at once by reopening IntroSetUpActivity and
 * finishing its host activity, the same exit the main button takes. The back button pops the
 * fragment back stack, returning to the screen that added this one.
 */
package de.talrolor.haveltec.ilockit.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.IntroSetUpActivity;

/**
 * This Fragment is used to display an Intro tutorial to get a new connection
 * between Lock and App
 */

public class IntroErrorSteps extends Fragment {

    /**
     * Header and step rows one to five; setLayout rewrites their texts and hides unused rows, so
     * they must be assigned before it runs.
     */
    private TextView tvStepOne, tvStepTwo, tvStepThree, tvStepFour, tvStepFive, tvHeader;
    private ImageView ivStepOne, ivStepTwo, ivStepThree, ivStepFour, ivStepFive;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_error_steps, container, false);

        tvHeader = (TextView) view.findViewById(R.id.fragment_intro_error_steps_header_tv);
        tvStepOne = (TextView)view.findViewById(R.id.fragment_intro_error_steps_one_tv);
        tvStepTwo = (TextView)view.findViewById(R.id.fragment_intro_error_steps_two_tv);
        tvStepThree = (TextView)view.findViewById(R.id.fragment_intro_error_steps_three_tv);
        tvStepFour = (TextView)view.findViewById(R.id.fragment_intro_error_steps_four_tv);
        tvStepFive = (TextView)view.findViewById(R.id.fragment_intro_error_steps_five_tv);
        ivStepOne = (ImageView) view.findViewById(R.id.fragment_intro_error_steps_one_iv);
        ivStepTwo = (ImageView) view.findViewById(R.id.fragment_intro_error_steps_two_iv);
        ivStepThree = (ImageView) view.findViewById(R.id.fragment_intro_error_steps_three_iv);
        ivStepFour = (ImageView) view.findViewById(R.id.fragment_intro_error_steps_four_iv);
        ivStepFive = (ImageView) view.findViewById(R.id.fragment_intro_error_steps_five_iv);
        Button button = (Button)view.findViewById(R.id.fragment_intro_error_steps_btn);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //back to set up process
                Intent intent = new Intent(getActivity(), IntroSetUpActivity.class);
                // The boolean extra tells IntroSetUpActivity that it is reopened from the error
                // path; finish() then removes the current activity, so Back does not return to it.
                intent.putExtra("BACK_TO_SET_UP_FROM_ERROR", true);
                startActivity(intent);
                getActivity().finish();
            }
        });
        Button backButton = (Button) view.findViewById(R.id.fragment_intro_error_steps_back_btn);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes the last back-stack transaction, such as the replace done by
                // IntroErrorTasterFragment, so the previous screen shows again.
                getFragmentManager().popBackStack();

            }
        });
        setLayout();

        return view;
    }

    private void setLayout() {
        if(getArguments() != null) {
            // getInt returns 0 when the key is absent; 0, the 1 sent for the smartphone path and
            // any other value match no case below, so the layout keeps its inflated texts and all
            // five rows.
            int layout = getArguments().getInt("INTRO_ERROR_SET_LAYOUT");

            switch (layout) {
                // Value 4 shows three color code steps; rows four and five are hidden.
                case 4:
                    ivStepFive.setVisibility(View.GONE);
                    ivStepFour.setVisibility(View.GONE);
                    tvStepFive.setVisibility(View.GONE);
                    tvStepFour.setVisibility(View.GONE);
                    tvHeader.setText(R.string.fragment_intro_error_color_code_header);
                    tvStepOne.setText(R.string.fragment_intro_error_color_code_step_one);
                    tvStepTwo.setText(R.string.fragment_intro_error_color_code_step_two);
                    tvStepThree.setText(R.string.fragment_intro_error_color_code_step_three);
                    break;
                // Value 3 uses the same key fob header as value 2 but with the v2 texts and only
                // three steps.
                case 3:
                    ivStepFive.setVisibility(View.GONE);
                    tvStepFive.setVisibility(View.GONE);
                    ivStepFour.setVisibility(View.GONE);
                    tvStepFour.setVisibility(View.GONE);
                    tvHeader.setText(R.string.fragment_intro_error_key_fob_header);
                    tvStepOne.setText(R.string.fragment_intro_error_key_fob_v2_step_one);
                    tvStepTwo.setText(R.string.fragment_intro_error_key_fob_v2_step_two);
                    tvStepThree.setText(R.string.fragment_intro_error_key_fob_v2_step_three);
                    break;
                // Value 2 shows four steps with the v1 key fob texts; only row five is hidden.
                case 2:
                    ivStepFive.setVisibility(View.GONE);
                    tvStepFive.setVisibility(View.GONE);
                    tvHeader.setText(R.string.fragment_intro_error_key_fob_header);
                    tvStepOne.setText(R.string.fragment_intro_erro_key_fob_v1_step_one);
                    tvStepTwo.setText(R.string.fragment_intro_error_key_fob_v1_step_two);
                    tvStepThree.setText(R.string.fragment_intro_error_key_fob_v1_step_three);
                    tvStepFour.setText(R.string.fragment_intro_error_key_fob_v1_step_four);
                    break;
            }
        } else {
            //back to set up process
            Intent intent = new Intent(getActivity(), IntroSetUpActivity.class);
            // With no arguments there is no layout to choose, so control goes back to the set-up
            // activity and the host is finished.
            intent.putExtra("BACK_TO_SET_UP_FROM_ERROR", true);
            startActivity(intent);
            getActivity().finish();
        }

    }
}
