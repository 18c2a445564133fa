/*
 * Help dialog listing up to five hints, each beside a dot image, whose texts come from string
 * resources chosen by an integer argument. onCreateView looks up every view first and then calls
 * setLayout, which reads INTRO_HELP_SET_LAYOUT to fill the header and hints. The Close button
 * dismisses the dialog.
 */
package de.talrolor.haveltec.ilockit.fragment.dialogfragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;

public class HelpDialogFragment extends DialogFragment {
    private TextView tvHelpOne, tvHelpTwo, tvHelpThree, tvHelpFour, tvHelpFive, tvHeader;
    private ImageView ivDotOne, ivDotTwo, ivDotThree, ivDotFour, ivDotFive;

    public HelpDialogFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_help, container, false);
        tvHeader = rootView.findViewById(R.id.dialog_fragment_help_text_header_tv);
        tvHelpOne = rootView.findViewById(R.id.dialog_fragment_help_text_one_tv);
        tvHelpTwo = rootView.findViewById(R.id.dialog_fragment_help_text_two_tv);
        tvHelpThree = rootView.findViewById(R.id.dialog_fragment_help_text_three_tv);
        tvHelpFour = rootView.findViewById(R.id.dialog_fragment_help_text_four_tv);
        tvHelpFive = rootView.findViewById(R.id.dialog_fragment_help_text_five_tv);
        ivDotOne = rootView.findViewById(R.id.dialog_fragment_help_dot_one_iv);
        ivDotTwo = rootView.findViewById(R.id.dialog_fragment_help_dot_two_iv);
        ivDotThree = rootView.findViewById(R.id.dialog_fragment_help_dot_three_iv);
        ivDotFour = rootView.findViewById(R.id.dialog_fragment_help_dot_four_iv);
        ivDotFive = rootView.findViewById(R.id.dialog_fragment_help_dot_five_iv);

        Button bClose = rootView.findViewById(R.id.dialog_fragment_help_close_btn);
        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        // Has to run after all the lookups above, since setLayout writes into those fields.
        setLayout();
        return rootView;
    }

    /**
     * Requires the caller to set the argument bundle with INTRO_HELP_SET_LAYOUT. A bundle without
     * that key yields 0 and any other unmatched value also hits no case, so the layout keeps its
     * own texts.
     */
    private void setLayout() {
        // 1: search error help, 2: bonding error help
        switch (getArguments().getInt("INTRO_HELP_SET_LAYOUT")) {
            // The search error help has only four hints, so the fifth text and its dot are removed
            // from the layout.
            case 1:
                tvHelpFive.setVisibility(View.GONE);
                ivDotFive.setVisibility(View.GONE);
                tvHeader.setText(R.string.dialog_fragment_help_search_error_text_header);
                tvHelpOne.setText(R.string.dialog_fragment_help_search_error_text_one);
                tvHelpTwo.setText(R.string.dialog_fragment_help_search_error_text_two);
                tvHelpThree.setText(R.string.dialog_fragment_help_search_error_text_three);
                tvHelpFour.setText(R.string.dialog_fragment_help_search_error_text_four);
                break;
            // The bonding error help uses all five hints and leaves the fifth row visible.
            case 2:
                tvHeader.setText(R.string.dialog_fragment_help_bonding_error_text_header);
                tvHelpOne.setText(R.string.dialog_fragment_help_bonding_error_text_one);
                tvHelpTwo.setText(R.string.dialog_fragment_help_bonding_error_text_two);
                tvHelpThree.setText(R.string.dialog_fragment_help_bonding_error_text_three);
                tvHelpFour.setText(R.string.dialog_fragment_help_bonding_error_text_four);
                tvHelpFive.setText(R.string.dialog_fragment_help_bonding_error_text_five);
                break;
        }
    }
}
