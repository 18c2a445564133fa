/*
 * Lets the user enter a six-slot colour code by tapping green, blue and red, shows it in six slot
 * views, and writes it to the lock over BLE as three bytes. The colors list is the shared state.
 * Each slot holds a code (0 green, 1 blue, 2 red, 99 empty) and a selected flag that marks the
 * cursor, which is the slot the next tap fills. addColor and removeColor move that cursor, and
 * updateItemSelector and updateColorCode repaint the slots they touch. Set-up callbacks move the
 * host IntroSetUpActivity to another page, swap in an error layout, or restart the activity.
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
import android.widget.TextView;
import android.widget.Toast;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.IntroSetUpActivity;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.interfaces.IntroSetUpCallback;
import de.talrolor.haveltec.ilockit.interfaces.OnDatabaseTask;
import de.talrolor.haveltec.ilockit.model.ColorCode;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.ArrayList;

public class IntroCreateColorCodeFragment extends Fragment implements IntroSetUpCallback, OnDatabaseTask {

    private static final String LOG_TAG = IntroCreateColorCodeFragment.class.getName();
    /**
     * Six slots in order, where index i is drawn by ivCode(i+1). Through the tap handlers at most
     * one slot is selected at a time, and none once all six hold a colour.
     */
    private ArrayList<ColorCode> colors = new ArrayList<>();
    private MyBleManager myBleManager;
    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Bytes last handed to writePersonalCode, rebuilt on every send.
     */
    private byte[] data;
    private ImageView ivRed, ivBlue, ivGreen, ivCode1, ivCode2, ivCode3, ivCode4, ivCode5, ivCode6, ivCross;
    private TextView tvExplain, tvPersonalCode, tvError, tvRestartError, tvRemove;
    private Button btnRestartSetUp, btnSendCode;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_create_color_code_intro, container, false);

        // Get BleManager reference from singleton
        myBleManager = MyBleManager.getInstance();

        // Initialize sharedPreferences
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        // views and btns
        ivRed = (ImageView) view.findViewById(R.id.fragment_create_color_code_red_iv);
        ivBlue = (ImageView) view.findViewById(R.id.fragment_create_color_code_blue_iv);
        ivGreen = (ImageView) view.findViewById(R.id.fragment_create_color_code_green_iv);

        ivCode1 = (ImageView) view.findViewById(R.id.fragment_create_color_code_1_iv);
        ivCode2 = (ImageView) view.findViewById(R.id.fragment_create_color_code_2_iv);
        ivCode3 = (ImageView) view.findViewById(R.id.fragment_create_color_code_3_iv);
        ivCode4 = (ImageView) view.findViewById(R.id.fragment_create_color_code_4_iv);
        ivCode5 = (ImageView) view.findViewById(R.id.fragment_create_color_code_5_iv);
        ivCode6 = (ImageView) view.findViewById(R.id.fragment_create_color_code_6_iv);

        ivCross = (ImageView) view.findViewById(R.id.fragment_create_color_code_restart_set_up_error_iv);

        tvExplain = (TextView) view.findViewById(R.id.fragment_create_color_code_explain_tv);
        tvPersonalCode = (TextView) view.findViewById(R.id.fragment_create_color_code_tv);
        tvError = (TextView) view.findViewById(R.id.fragment_create_color_code_restart_set_up_error_bold_tv);
        tvRestartError = (TextView) view.findViewById(R.id.fragment_create_color_code_restart_set_up_error_tv);

        btnRestartSetUp = (Button) view.findViewById(R.id.fragment_create_color_code_restart_set_up_btn);
        tvRemove = (TextView) view.findViewById(R.id.fragment_create_color_code_remove_tv);
        btnSendCode = (Button) view.findViewById(R.id.fragment_create_color_code_transfer_code_btn);

        // Taps map to the codes stored in the slots: green 0, blue 1, red 2. Each tap fills and
        // repaints a slot first, then rechecks whether the send button should show, so the check
        // sees the new state.
        ivGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addColor(0);
                setVisibilityOfTransferCodeBtn();
            }
        });
        ivBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addColor(1);
                setVisibilityOfTransferCodeBtn();
            }
        });
        ivRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addColor(2);
                setVisibilityOfTransferCodeBtn();
            }
        });

        // Undo for the last entered colour, followed by the same button recheck so removing the
        // sixth colour hides the send button again.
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

                // if not complete
                if (colors != null && colors.get(5).getCodeColor() == 99) {

                    ToastHelper.makeToast(getActivity(), "Color code muss 6 stellen lang sein", Toast.LENGTH_SHORT, R.layout.custom_toast_warning, R.id.custom_toast_container);

                } else {

                    // two color digits are packed into one byte as a decimal number
                    final byte bDigit1 = Byte.parseByte(colors.get(0).getCodeColor() + "" + colors.get(1).getCodeColor());
                    final byte bDigit2 = Byte.parseByte(colors.get(2).getCodeColor() + "" + colors.get(3).getCodeColor());
                    final byte bDigit3 = Byte.parseByte(colors.get(4).getCodeColor() + "" + colors.get(5).getCodeColor());

                    data = new byte[]{bDigit1, bDigit2, bDigit3};

                    myBleManager.writePersonalCode(data, true);
                }
            }
        });

        btnRestartSetUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The BLE manager is shut down before the page change in every branch below.
                myBleManager.manager.shutdown();
                // A first lock set-up whose permissions were not granted goes back to page 3 on
                // Android 6.0 (M) and later, or page 2 before it. Every other case, including
                // missing extras, goes to page 0. The cast requires the host activity to be an
                // IntroSetUpActivity, or it throws ClassCastException.
                if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT")
                        && !getActivity().getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ((IntroSetUpActivity) getActivity()).skip(3);
                    } else {
                        ((IntroSetUpActivity) getActivity()).skip(2);
                    }
                } else if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getBoolean(
                        "FIRST_I_LOCK_IT") && getActivity().getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
                    ((IntroSetUpActivity) getActivity()).skip(0);
                } else {
                    ((IntroSetUpActivity) getActivity()).skip(0);
                }
            }
        });

        return view;
    }

    /**
     * Empties the most recently filled slot and moves the cursor back onto it. The loop looks for
     * the first unselected slot that is followed by the selected one. For example, with slots 0
     * and 1 filled and slot 2 selected, i=1 matches: slot 2 becomes empty and unselected, and slot
     * 1 becomes empty and selected.
     */
    private void removeColor() {

        for (int i = 0; i < colors.size(); i++) {

            // Only reached when no earlier slot matched, which means no slot is selected because
            // all six are filled. The sixth slot is then emptied and becomes the cursor.
            if (i == 5) {
                colors.set(5, new ColorCode(99, true));
                updateItemSelector(5);
            } else {

                // A selected first slot means nothing has been entered, so there is nothing to
                // remove.
                if (i == 0 && colors.get(i).isSelected()) {
                    return;
                }

                if (!colors.get(i).isSelected() && colors.get(i + 1).isSelected()) {
                    colors.set(i + 1, new ColorCode(99, false));
                    colors.set(i, new ColorCode(99, true));
                    updateItemSelector(i + 1);
                    updateItemSelector(i);
                    return;
                }
            }
        }
    }

    /**
     * Fills the selected slot with the colour, paints it, and advances the cursor one slot. If no
     * slot is selected, as after all six are filled, the loop finds nothing and the tap is ignored
     * until removeColor selects a slot again.
     */
    private void addColor(int color) {

        for (int i = 0; i < colors.size(); i++) {
            if (colors.get(i).isSelected()) {
                colors.set(i, new ColorCode(color, false));
                updateColorCode(i);

                // Index 5 has no next slot, so filling it leaves no cursor, and the loop runs on
                // without another match.
                if (i != 5) {
                    colors.set(i + 1, new ColorCode(99, true));
                    updateItemSelector(i + 1);
                    return;
                }
            }
        }
    }

    /**
     * Sets only the outline drawable of one slot view: the selected stroke for the cursor, the
     * plain stroke otherwise. Because it replaces the whole background, calling it on a slot also
     * wipes any filled colour, which is how removeColor clears a slot on screen. Positions outside
     * 0 to 5 are ignored.
     */
    private void updateItemSelector(int position) {

        if (position == 0) {
            if (colors.get(position).isSelected()) {
                ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else {
                ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
            }
        } else if (position == 1) {
            if (colors.get(position).isSelected()) {
                ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else {
                ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
            }
        } else if (position == 2) {
            if (colors.get(position).isSelected()) {
                ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else {
                ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
            }
        } else if (position == 3) {
            if (colors.get(position).isSelected()) {
                ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else {
                ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
            }
        } else if (position == 4) {
            if (colors.get(position).isSelected()) {
                ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else {
                ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
            }
        } else if (position == 5) {
            if (colors.get(position).isSelected()) {
                ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else {
                ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
            }
        }
    }

    /**
     * Paints the slot with the filled drawable for its code. A code outside 0 to 2, such as the
     * empty marker 99, matches no case and leaves the background unchanged.
     */
    private void updateColorCode(int position) {

        if (position == 0) {
            switch (colors.get(position).getCodeColor()) {
                case 0:
                    ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                    break;
                case 1:
                    ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                    break;
                case 2:
                    ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                    break;
            }
        } else if (position == 1) {
            switch (colors.get(position).getCodeColor()) {
                case 0:
                    ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                    break;
                case 1:
                    ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                    break;
                case 2:
                    ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                    break;
            }
        } else if (position == 2) {
            switch (colors.get(position).getCodeColor()) {
                case 0:
                    ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                    break;
                case 1:
                    ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                    break;
                case 2:
                    ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                    break;
            }
        } else if (position == 3) {
            switch (colors.get(position).getCodeColor()) {
                case 0:
                    ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                    break;
                case 1:
                    ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                    break;
                case 2:
                    ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                    break;
            }
        } else if (position == 4) {
            switch (colors.get(position).getCodeColor()) {
                case 0:
                    ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                    break;
                case 1:
                    ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                    break;
                case 2:
                    ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                    break;
            }
        } else if (position == 5) {
            switch (colors.get(position).getCodeColor()) {
                case 0:
                    ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_green));
                    break;
                case 1:
                    ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                    break;
                case 2:
                    ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_filled_red));
                    break;
            }
        }
    }

    /**
     * Shows the restart prompt and hides the code entry. Unlike the two layouts below, it sets no
     * text, so tvError keeps the text it already shows.
     */
    public void setColorCodeErrorLayout() {
        tvRestartError.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.VISIBLE);
        ivCross.setVisibility(View.VISIBLE);
        btnRestartSetUp.setVisibility(View.VISIBLE);

        btnRestartSetUp.setVisibility(View.VISIBLE);
        hide();
    }

    /**
     * Same error layout, with the bonding error message.
     */
    public void setBondingErrorLayout() {
        tvError.setText(getString(R.string.intro_connect_bonding_error));
        tvRestartError.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.VISIBLE);
        ivCross.setVisibility(View.VISIBLE);
        btnRestartSetUp.setVisibility(View.VISIBLE);
        hide();
    }

    /**
     * Same error layout, with the intro_connect_sql_add_error message.
     */
    public void setSqlAddErrorLayout() {
        tvError.setText(getString(R.string.intro_connect_sql_add_error));
        tvRestartError.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.VISIBLE);
        ivCross.setVisibility(View.VISIBLE);
        btnRestartSetUp.setVisibility(View.VISIBLE);
        hide();
    }

    /**
     * GONE rather than INVISIBLE, so the hidden entry views take no room and the error views can
     * use the space.
     */
    private void hide() {
        ivCode1.setVisibility(View.GONE);
        ivCode2.setVisibility(View.GONE);
        ivCode3.setVisibility(View.GONE);
        ivCode4.setVisibility(View.GONE);
        ivCode5.setVisibility(View.GONE);
        ivCode6.setVisibility(View.GONE);

        ivGreen.setVisibility(View.GONE);
        ivBlue.setVisibility(View.GONE);
        ivRed.setVisibility(View.GONE);

        tvRemove.setVisibility(View.GONE);
        tvExplain.setVisibility(View.GONE);
        tvPersonalCode.setVisibility(View.GONE);
        btnSendCode.setVisibility(View.GONE);
    }

    /**
     * Keyed on the sixth slot alone, because slots fill strictly in order and the sixth holds a
     * colour only when all six do. INVISIBLE keeps the button's space, so the layout does not
     * shift when it appears.
     */
    private void setVisibilityOfTransferCodeBtn() {
        if (colors.get(5).getCodeColor() != 99) {
            btnSendCode.setVisibility(View.VISIBLE);
        } else {
            btnSendCode.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Appends six slots with the cursor on the first. Slot view backgrounds are not touched here
     * and keep what the layout gives them.
     */
    private void setUpList(){
        // 99 marks an empty slot, the first slot starts selected
        for (int i = 0; i < 6; i++) {
            if (i == 0) {
                colors.add(i, new ColorCode(99, true));
            } else {
                colors.add(i, new ColorCode(99, false));
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Slots are built when the page is first shown to the user, not in onCreateView. Every
        // handler indexes into colors, so this must have run before the first tap; on a return to
        // the page the slots keep what was entered, as their views do.
        if (isVisibleToUser && colors.isEmpty()) {
            setUpList();
        }
    }

    @Override
    public void setUpSuccess(boolean isSuccess) {
        Log.d(LOG_TAG,"setUpSuccess: ");
        if(getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT")){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((IntroSetUpActivity) getActivity()).skip(7);
                Log.d(LOG_TAG,"setUpSuccess: PAGE 7");
            }else{
                ((IntroSetUpActivity) getActivity()).skip(6);
                Log.d(LOG_TAG,"setUpSuccess: PAGE 6");
            }
        }else{
            ((IntroSetUpActivity) getActivity()).skip(4);
            Log.d(LOG_TAG,"setUpSuccess: PAGE 4");
        }
    }

    @Override
    public void stateUpdate(String msg) {

    }

    @Override
    public void colorCode(String colorCode) {
        Log.d(LOG_TAG,"colorCode: " + colorCode);
    }

    @Override
    public void onTaskCompleted(boolean success) {
        myBleManager.manager.shutdown();
        startActivity(new Intent(getActivity(), IntroSetUpActivity.class));
        getActivity().finish();
    }

    @Override
    public void onTaskStarted() {

    }

    @Override
    public void onTaskCanceled() {

    }
}
