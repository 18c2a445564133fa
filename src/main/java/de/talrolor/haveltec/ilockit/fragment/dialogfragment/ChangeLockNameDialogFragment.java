/*
 * Shows a non-cancelable dialog for renaming a lock, pre-filled with the current name passed
 * through newInstance. Accept checks the input, writes the new name through UpdateLockName, and
 * then refreshes whichever host screen opened the dialog. isActivatedLock decides which identifier
 * the saved Lock carries and whether the name is also stored in SharedPreferencesManager. The
 * position argument selects the refresh path: 99 leads to the settings screen branch, and any
 * other value is passed to the navigation drawer adapter. The arguments bundle must be present,
 * since it is read without a null check.
 */
package de.talrolor.haveltec.ilockit.fragment.dialogfragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.BaseNavigationDrawerActivity;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.activities.SettingsActivity;
import de.talrolor.haveltec.ilockit.activities.SettingsMyILockItActivity;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.UpdateLockName;

public class ChangeLockNameDialogFragment extends DialogFragment {

    private static final String LOG_TAG = ChangeLockNameDialogFragment.class.getName();
    private UpdateLockName updateLockName;
    private SharedPreferencesManager sharedPreferencesManager;

    public ChangeLockNameDialogFragment() {
    }

    /**
     * position doubles as a selector: 99 takes the settings-screen path on accept, and any other
     * value is handed to updateAdapter as a list position.
     */
    public static ChangeLockNameDialogFragment newInstance(String id, String currentDeviceName, int position) {
        ChangeLockNameDialogFragment frag = new ChangeLockNameDialogFragment();
        Bundle args = new Bundle();
        args.putInt("CHANGE_NAME_POS", position);
        args.putString("CHANGE_NAME_CURRENT_NAME", currentDeviceName);
        args.putString("CHANGE_NAME_ID", id);

        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_change_lock_name, container, false);
        setCancelable(false);

        updateLockName = new UpdateLockName();
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        final EditText etChangeLockName = (EditText) view.findViewById(R.id.dialog_fragment_change_lock_name_et);
        final TextInputLayout tilChangeLockName = (TextInputLayout) view.findViewById(R.id.dialog_fragment_change_lock_name_til);
        Button btnAccept = (Button) view.findViewById(R.id.dialog_fragment_change_lock_name_accpet_btn);
        Button btnCancel = (Button) view.findViewById(R.id.dialog_fragment_change_lock_name_cancel_btn);

        etChangeLockName.setText(getArguments().getString("CHANGE_NAME_CURRENT_NAME"));

        // Enabling the error slot up front keeps the layout from jumping when the first error
        // appears.
        tilChangeLockName.setErrorEnabled(true);
        etChangeLockName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every edit clears the error, so the message disappears as soon as the user
                // starts typing.
                tilChangeLockName.setError("");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().cancel();
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Rejects an empty name and also the default new-lock name string, showing the
                // inline error instead of saving anything.
                if (!etChangeLockName.getText().toString().equals("") && !etChangeLockName.getText().toString().equals(getString(R.string.newLockName))) {
                    if (isActivatedLock()) {

                        // For the currently connected lock, the record is keyed by the device's
                        // MAC address and the name is also saved to preferences. Any other lock is
                        // keyed by the id argument alone.
                        Lock lock = new Lock(StartApplication.getDevice().getMacAddress());
                        lock.setName(etChangeLockName.getText().toString());

                        updateLockName.execute(lock);

                        sharedPreferencesManager.saveLockName(etChangeLockName.getText().toString());
                    } else {
                        Lock lock = new Lock(getArguments().getString("CHANGE_NAME_ID"));
                        lock.setName(etChangeLockName.getText().toString());

                        updateLockName.execute(lock);
                    }

                    // With position 99, only a SettingsMyILockItActivity host has its layout
                    // rebuilt before dismissal. Otherwise the host must be a
                    // BaseNavigationDrawerActivity, because the cast throws for any other
                    // activity.
                    if (getArguments().getInt("CHANGE_NAME_POS") == 99) {
                        if (getContext() instanceof SettingsMyILockItActivity) {
                            ((SettingsMyILockItActivity) getContext()).setLayout();
                        }
                        getDialog().dismiss();
                    } else {
                        ((BaseNavigationDrawerActivity) getActivity()).updateAdapter(getArguments().getInt("CHANGE_NAME_POS"));

                        if (getContext() instanceof HomeActivity) {
                            ((HomeActivity) getContext()).setUpLayout();
                        } else if (getContext() instanceof SettingsActivity) {
                            ((SettingsActivity) getContext()).setUpLayout();
                        }
                        getDialog().cancel();
                    }
                } else {
                    tilChangeLockName.setError("Bitte geben Sie einen Schlossnamen ein!");
                }
            }
        });
        return view;
    }

    private boolean isActivatedLock() {
        // The null check short-circuits, so without a connected device every lock counts as not
        // activated and its MAC address is never read.
        return StartApplication.getDevice() != null && StartApplication.getDevice().getMacAddress().equals(getArguments().getString("CHANGE_NAME_ID"));


    }
}
