/*
 * Full-screen dialog where the user enters a six-slot colour code by tapping green, blue or red,
 * then sends it to the lock as three bytes and saves it in preferences. The list colors holds one
 * ColorCode per slot, with 99 marking an empty slot, and while input remains exactly one slot is
 * flagged selected as the next one to fill. addColor and removeColor move that selected marker
 * forward and back and redraw the affected slots through updateColorCode and updateItemSelector.
 * Each tap then calls setVisibilityOfTransferCodeBtn, which shows the send button only once the
 * sixth slot is filled, so the send handler can assume all six codes are 0 to 2.
 */
package de.talrolor.haveltec.ilockit.fragment.dialogfragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.SettingsMyILockItActivity;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.helper.Util;
import de.talrolor.haveltec.ilockit.model.ColorCode;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.ArrayList;

public class ColorPickerDialogFragment extends DialogFragment {


    private static final String LOG_TAG = ColorPickerDialogFragment.class.getName();
    /**
     * Holds six entries after setUpList, where index 0 to 5 matches ivCode1 to ivCode6 and
     * codeColor is 0 for green, 1 for blue, 2 for red or 99 for empty.
     */
    private ArrayList<ColorCode> colors = new ArrayList<>();
    private ImageView ivCode2, ivCode3, ivCode4, ivCode5, ivCode1, ivCode6;
    private Button btnSendCode, btnCancel;
    /**
     * Set only by the send handler; the same three bytes are saved and written to the lock.
     */
    private byte[] data;
    private SharedPreferencesManager sharedPreferencesManager;


    public ColorPickerDialogFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_color_picker, container, false);
        // Back press and outside taps can't close the dialog, so it closes only through Cancel or
        // a completed send.
        setCancelable(false);
        // Must run before any click, because every handler indexes slots 0 to 5 of colors.
        setUpList();
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        ImageView redCode = rootView.findViewById(R.id.dialog_fragment_color_picker_red_iv);
        ImageView blueCode = rootView.findViewById(R.id.dialog_fragment_color_picker_blue_iv);
        ImageView greenCode = rootView.findViewById(R.id.dialog_fragment_color_picker_green_iv);
        ivCode1 = rootView.findViewById(R.id.fragment_create_color_code_1_iv);
        ivCode2 = rootView.findViewById(R.id.fragment_create_color_code_2_iv);
        ivCode3 = rootView.findViewById(R.id.fragment_create_color_code_3_iv);
        ivCode4 = rootView.findViewById(R.id.fragment_create_color_code_4_iv);
        ivCode5 = rootView.findViewById(R.id.fragment_create_color_code_5_iv);
        ivCode6 = rootView.findViewById(R.id.fragment_create_color_code_6_iv);
        TextView tvRemove = rootView.findViewById(R.id.dialog_fragment_color_picker_remove_tv);
        btnSendCode = rootView.findViewById(R.id.dialog_fragment_color_picker_transfer_code_btn);
        btnCancel = rootView.findViewById(R.id.dialog_fragment_color_picker_cancel_btn);

        // These codes (green 0, blue 1, red 2) are the ones updateColorCode draws and the send
        // handler packs into bytes.
        greenCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addColor(0);
                setVisibilityOfTransferCodeBtn();
            }
        });
        blueCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addColor(1);
                setVisibilityOfTransferCodeBtn();
            }
        });
        redCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addColor(2);
                setVisibilityOfTransferCodeBtn();
            }
        });
        // Steps back one slot and then updates the buttons, so a full code loses its send button
        // again.
        tvRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeColor();
                setVisibilityOfTransferCodeBtn();
            }
        });
        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each byte is the two slot codes joined as decimal digits, e.g. red(2) then
                // blue(1) gives "21", which is 21. Any pair of codes 0 to 2 stays between 0 and
                // 22, well inside the byte range.
                byte firstValue = Byte.parseByte(colors.get(0).getCodeColor() + "" + colors.get(1).getCodeColor());
                byte secondValue = Byte.parseByte(colors.get(2).getCodeColor() + "" + colors.get(3).getCodeColor());
                byte thirdValue = Byte.parseByte(colors.get(4).getCodeColor() + "" + colors.get(5).getCodeColor());

                // Slots 1-2, 3-4 and 5-6 become bytes 0, 1 and 2 in that order.
                data = new byte[]{firstValue, secondValue, thirdValue};

                // save personalCode
                sharedPreferencesManager.savePersCode(Util.formatByteCode(data));

                // write personal code to iLockIt
                MyBleManager.getInstance().writePersonalCode(data, false);
                // Only the settings activity is told to redraw its layout; any other host gets no
                // refresh.
                if (getContext() instanceof SettingsMyILockItActivity) {
                    ((SettingsMyILockItActivity) getContext()).setLayout();
                }
                getDialog().cancel();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reachable only while the send button is hidden, because
                // setVisibilityOfTransferCodeBtn shows one of the two buttons at a time.
                getDialog().cancel();
            }
        });
        return rootView;
    }

    /**
     * Clears the most recently entered colour by finding the first empty-and-unselected slot i
     * whose successor is selected, then moving the selection back to i. Example: with three
     * colours entered, slot 3 is selected, so at i = 2 slot 3 is reset and slot 2 becomes the
     * empty selected slot. With nothing entered, slot 0 is selected and nothing changes.
     */
    private void removeColor() {
        for (int i = 0; i < colors.size(); i++) {
            // Reached only when all six slots are filled, because no slot is selected then and no
            // earlier index breaks the loop; slot 5 is emptied and selected.
            if (i == 5) {
                colors.set(i, new ColorCode(99, true));
                updateItemSelector(i);
            } else if (i == 0 && colors.get(i).isSelected()) {
                break;
            } else if (!colors.get(i).isSelected()) {
                if (colors.get(i + 1).isSelected()) {
                    colors.set(i + 1, new ColorCode(99, false));
                    colors.set(i, new ColorCode(99, true));
                    updateItemSelector(i + 1);
                    updateItemSelector(i);
                    break;
                }
            }
        }
    }

    /**
     * Writes the colour into the selected slot, draws it and moves the selection one slot forward.
     * When the last slot is filled, no slot stays selected, so further colour taps change nothing
     * until removeColor runs.
     */
    private void addColor(int codeColor) {
        for (int i = 0; i < colors.size(); i++) {
            if (colors.get(i).isSelected()) {
                colors.set(i, new ColorCode(codeColor, false));
                updateColorCode(i);
                // Slot 5 has no successor, so the loop runs on, finds no other selected slot and
                // ends.
                if (i != 5) {
                    colors.set(i + 1, new ColorCode(99, true));
                    updateItemSelector(i + 1);
                    break;
                }
            }
        }
    }

    /**
     * Draws slot i's outline in the selected or unselected style. This replaces any colour fill
     * set earlier, which suits removeColor because the slots it redraws are empty.
     */
    private void updateItemSelector(int i) {
        if (i == 0) {
            if (colors.get(i).isSelected()) {
                ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else {
                ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
            }
        } else if (i == 1) {
            if (colors.get(i).isSelected()) {
                ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else {
                ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
            }
        } else if (i == 2) {
            if (colors.get(i).isSelected()) {
                ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else {
                ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
            }
        } else if (i == 3) {
            if (colors.get(i).isSelected()) {
                ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else {
                ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
            }
        } else if (i == 4) {
            if (colors.get(i).isSelected()) {
                ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else {
                ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
            }
        } else if (i == 5) {
            if (colors.get(i).isSelected()) {
                ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else {
                ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
            }
        }
    }

    /**
     * Fills slot i with the drawable for its colour code.
     */
    private void updateColorCode(int i) {
        if (i == 0) {
            switch (colors.get(i).getCodeColor()) {
                case 0:
                    ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                    break;
                case 1:
                    ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                    break;
                case 2:
                    ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                    break;
                // Code 99 (empty) matches no case, so the slot keeps its current background.
                default:
                    break;
            }
        } else if (i == 1) {
            switch (colors.get(i).getCodeColor()) {
                case 0:
                    ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                    break;
                case 1:
                    ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                    break;
                case 2:
                    ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                    break;
                default:
                    break;
            }
        } else if (i == 2) {
            switch (colors.get(i).getCodeColor()) {
                case 0:
                    ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                    break;
                case 1:
                    ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                    break;
                case 2:
                    ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                    break;
                default:
                    break;
            }
        } else if (i == 3) {
            switch (colors.get(i).getCodeColor()) {
                case 0:
                    ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                    break;
                case 1:
                    ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                    break;
                case 2:
                    ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                    break;
                default:
                    break;
            }
        } else if (i == 4) {
            switch (colors.get(i).getCodeColor()) {
                case 0:
                    ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                    break;
                case 1:
                    ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                    break;
                case 2:
                    ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                    break;
                default:
                    break;
            }
        } else if (i == 5) {
            switch (colors.get(i).getCodeColor()) {
                case 0:
                    ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                    break;
                case 1:
                    ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                    break;
                case 2:
                    ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The full state depends only on slot 5, because slots always fill in order from 0. Cancel is
     * hidden while the send button shows.
     */
    private void setVisibilityOfTransferCodeBtn() {
        if (colors.get(5).getCodeColor() != 99) {
            btnSendCode.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.INVISIBLE);
        } else {
            btnSendCode.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts with all slots empty and the first one selected, the state that addColor and
     * removeColor expect.
     */
    private void setUpList() {
        for (int i = 0; i < 6; i++) {
            if (i == 0) {
                colors.add(i, new ColorCode(99, true));
            } else {
                colors.add(i, new ColorCode(99, false));
            }
        }
    }

    @Override
    public void onResume() {
        // Stretches the dialog window to full screen each time it resumes, before the base class
        // continues its resume.
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        super.onResume();
    }
}
