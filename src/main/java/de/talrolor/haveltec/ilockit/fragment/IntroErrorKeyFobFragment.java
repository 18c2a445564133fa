/*
 * Asks the user which of two key fob models they have, then opens IntroErrorSteps with a layout
 * number that matches the choice. The two model images act as paired toggles with at most one
 * selected. selectedChecker keeps the continue button enabled only while one of them is selected.
 * Continue pushes the next step onto the back stack, and back pops it.
 */
package de.talrolor.haveltec.ilockit.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import de.talrolor.haveltec.ilockit.R;

public class IntroErrorKeyFobFragment extends Fragment {
    private ImageView ivKeyFobModel1, ivKeyFobModel2;
    private Button btnContinue;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_intro_error_key_fob,container, false);

        ivKeyFobModel1 = (ImageView) view.findViewById(R.id.fragment_intro_error_key_fob_model_1_iv);
        ivKeyFobModel2 = (ImageView) view.findViewById(R.id.fragment_intro_error_key_fob_model_2_iv);
        btnContinue = (Button) view.findViewById(R.id.fragment_intro_error_key_fob_continue_btn);
        Button btnBack = (Button) view.findViewById(R.id.fragment_intro_error_key_fob_back_btn);

        // Neither model starts selected, so continue starts disabled, matching what
        // selectedChecker would set.
        btnContinue.setEnabled(false);

        ivKeyFobModel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping one model first deselects the other, then toggles itself, so a second
                // tap on the same model clears the choice.
                if(ivKeyFobModel2.isSelected()){
                    ivKeyFobModel2.setSelected(false);
                }
                ivKeyFobModel1.setSelected(!ivKeyFobModel1.isSelected());

                selectedChecker();
            }
        });

        ivKeyFobModel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(ivKeyFobModel1.isSelected()){
                    ivKeyFobModel1.setSelected(false);
                }
                ivKeyFobModel2.setSelected(!ivKeyFobModel2.isSelected());

                selectedChecker();
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                IntroErrorSteps introErrorSteps = new IntroErrorSteps();
                Bundle args = new Bundle();

                // Model 1 maps to layout 2 and model 2 to layout 3. The button is enabled only
                // while one model is selected, so one of these branches always applies.
                if(ivKeyFobModel1.isSelected()){
                    args.putInt("INTRO_ERROR_SET_LAYOUT", 2);
                    introErrorSteps.setArguments(args);
                }else if(ivKeyFobModel2.isSelected()){
                    args.putInt("INTRO_ERROR_SET_LAYOUT", 3);
                    introErrorSteps.setArguments(args);
                }

                // The next step replaces the content of the activity's frameLayout, and the
                // transaction goes on the back stack, so back returns to this chooser.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frameLayout, introErrorSteps, "TAG_ERROR_STEPS");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });


        return view;
    }

    /**
     * Enables continue exactly when one model is selected. Both can never be selected at once,
     * because each click handler clears the other first.
     */
    private void selectedChecker(){
        if(!ivKeyFobModel1.isSelected() && !ivKeyFobModel2.isSelected()){
            btnContinue.setEnabled(false);
        }else{
            btnContinue.setEnabled(true);
        }
    }
}
