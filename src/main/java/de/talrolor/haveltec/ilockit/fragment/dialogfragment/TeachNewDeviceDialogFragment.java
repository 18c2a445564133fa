/*
 * Shows a dialog that back presses and outside touches cannot cancel, asking whether to teach a
 * new device, with wording chosen by the stored ILockItPlus flag. The teach button calls
 * MyBleManager.teachNewDevice, then animates the text to a success message and replaces the teach
 * and cancel buttons with an OK button. OK starts HomeActivity with DONT_RECONNECT_AUTO_ID set and
 * finishes the host activity. Cancel only dismisses the dialog.
 */
package de.talrolor.haveltec.ilockit.fragment.dialogfragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.transitionseverywhere.TransitionManager;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class TeachNewDeviceDialogFragment extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.teach_new_device_dialog, container, false);

        final TextView newDeviceTv = (TextView) v.findViewById(R.id.dialog_fragment_teach_new_device_tv);
        final Button teachBtn = (Button) v.findViewById(R.id.dialog_fragment_teach_new_device_btn);
        final Button cancelBtn = (Button) v.findViewById(R.id.dialog_fragment_teach_new_device_cancel_btn);
        final Button okBtn = (Button) v.findViewById(R.id.dialog_fragment_teach_new_device_ok_btn);
        final ConstraintLayout constraintLayout = (ConstraintLayout) v.findViewById(R.id.layout_container);

        final MyBleManager myBleManager = MyBleManager.getInstance();

        // Leaves the teach, cancel and OK buttons as the only ways out of the dialog.
        getDialog().setCancelable(false);

        if (SharedPreferencesManager.getInstance().loadIsILockItPlus()) {
            newDeviceTv.setText(R.string.settings_new_device_plus_text);
        } else {
            newDeviceTv.setText(R.string.settings_new_device_text);
        }

        teachBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myBleManager.teachNewDevice();
                // Must be called before the text and visibility changes below so that the
                // container animates them.
                TransitionManager.beginDelayedTransition(constraintLayout);
                newDeviceTv.setText(getString(R.string.teach_device_success_text));
                // Hiding teach and cancel leaves OK as the only exit, so teaching cannot be
                // requested twice from the same dialog.
                teachBtn.setVisibility(View.INVISIBLE);
                cancelBtn.setVisibility(View.INVISIBLE);
                okBtn.setVisibility(View.VISIBLE);
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), HomeActivity.class);
                // The flag is passed as true. After the new HomeActivity starts, the host activity
                // is finished and the dialog dismissed.
                intent.putExtra("DONT_RECONNECT_AUTO_ID", true);
                startActivity(intent);
                getActivity().finish();
                getDialog().dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        return v;

    }
}
