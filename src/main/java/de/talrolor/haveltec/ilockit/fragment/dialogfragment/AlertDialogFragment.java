/*
 * Shows one reusable, non-cancelable alert dialog whose title, message, button labels, task key
 * and optional help link all come from the arguments bundle built by newInstance. onCreateView
 * reads that bundle through setContent and wires the three buttons to startTask, which dispatches
 * on the task key to a handler per task. Each handler then reacts to which button was pressed: it
 * dismisses the dialog, opens another screen, sends a command through the shared MyBleManager,
 * saves a preference, or reports back to the host through AlertDialogListener. The listener is set
 * in onAttach, and only when the host is a SettingsAutoModeActivity or a HistoryActivity.
 */
package de.talrolor.haveltec.ilockit.fragment.dialogfragment;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.idevicesinc.sweetblue.BleManager;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.HelpActivity;
import de.talrolor.haveltec.ilockit.activities.HistoryActivity;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.activities.SettingsAutoModeActivity;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.interfaces.AlertDialogListener;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class AlertDialogFragment extends DialogFragment {
    private static final int MY_PERMISSION_BATTERY_REQUEST_CODE = 33;
    private static final String LOG_TAG = AlertDialogFragment.class.getName();
    /**
     * Button identifiers passed to startTask so that a single handler per task can branch on which
     * button was pressed.
     */
    private static final int POSITIVE_CLICK = 0;
    private static final int NEUTRAL_CLICK = 1;
    private static final int NEGATIVE_CLICK = 2;

    private TextView tvTitle;
    private TextView tvMessage;
    private Button btnPositive;
    private Button btnNeutral;
    private Button btnNegative;

    private MyBleManager myBleManager;
    /**
     * Set only in onAttach, and stays null for any other host activity, so only tasks started from
     * those two hosts may call it.
     */
    private AlertDialogListener alertDialogListener;
    private SharedPreferencesManager sharedPreferencesManager;

    /**
     * Help-page link copied from the arguments in setContent when one is present, and read later
     * by errorLockControllInfo.
     */
    private String link;

    public AlertDialogFragment() {
    }

    /**
     * Stores every value in the arguments bundle instead of in fields, so the values survive when
     * the framework recreates the fragment through the empty constructor. Null button texts hide
     * those buttons. For example, newInstance("T", "M", "OK", null, null, "BOND_INFO", null) shows
     * only the positive button.
     */
    public static AlertDialogFragment newInstance(String title, String text, String positiveBtnText, String negativeBtnText, String neutralBtnText, String task, String link) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("ALERT_DIALOG_TITLE", title);
        args.putString("ALERT_DIALOG_MESSAGE", text);
        args.putString("ALERT_DIALOG_POSITIVE_BTN_TEXT", positiveBtnText);
        args.putString("ALERT_DIALOG_NEGATIVE_BTN_TEXT", negativeBtnText);
        args.putString("ALERT_DIALOG_NEUTRAL_BTN_TEXT", neutralBtnText);
        args.putString("ALERT_DIALOG_FRAGMENT_TASK", task);
        args.putString("ALERT_DIALOG_LINK", link);

        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_alert, container, false);
        // The dialog cannot be closed by back press or an outside touch, so each task handler must
        // dismiss it explicitly on the buttons it handles.
        setCancelable(false);

        myBleManager = MyBleManager.getInstance();
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        //init views
        tvTitle = (TextView) view.findViewById(R.id.dialog_fragment_alert_title_tv);
        tvMessage = (TextView) view.findViewById(R.id.dialog_fragment_alert_message_tv);
        btnPositive = (Button) view.findViewById(R.id.dialog_fragment_alert_positive_btn);
        btnNegative = (Button) view.findViewById(R.id.dialog_fragment_alert_negative_btn);
        btnNeutral = (Button) view.findViewById(R.id.dialog_fragment_alert_neutral_btn);

        // Must run after the views above are looked up, because setContent writes into them and
        // may hide buttons.
        setContent();

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getArguments() != null) {
                    startTask(getArguments().getString("ALERT_DIALOG_FRAGMENT_TASK"), NEGATIVE_CLICK);
                }
            }
        });

        btnNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getArguments() != null) {
                    startTask(getArguments().getString("ALERT_DIALOG_FRAGMENT_TASK"), NEUTRAL_CLICK);
                }
            }
        });

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getArguments() != null) {
                    startTask(getArguments().getString("ALERT_DIALOG_FRAGMENT_TASK"), POSITIVE_CLICK);
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsAutoModeActivity) {
            alertDialogListener = (AlertDialogListener) context;
        } else if (context instanceof HistoryActivity) {
            alertDialogListener = (AlertDialogListener) context;
        }
    }

    /**
     * starts the respective task for the fragment
     *
     * @param task
     * @param whichClick which button was clicked
     */
    private void startTask(String task, int whichClick) {
        // task must not be null, since switching on a null String throws NullPointerException. An
        // unknown key dismisses the dialog on any button.
        switch (task) {
            case "FACTORY_RESET":
                factoryReset(whichClick);
                break;
            case "INFO_LOCK_CONTROLL_ERROR":
                errorLockControllInfo(whichClick);
                break;
            case "IGNORE_BATTERY_OPTIMIZATION":
                ignoreBatteryOptimization(whichClick);
                break;
            case "LOCKING_SOUND_INFO":
                getDialog().dismiss();
                break;
            case "BOND_INFO":
                bondAlert(whichClick);
                break;
            case "TURN_BLUETOOTH_ON":
                turnBluetoothOn(whichClick);
                break;
            case "BLE_RESET":
                bleReset(whichClick);
                break;
            case "DO_NOT_DISTURB_MODE":
                doNotDisturbMode(whichClick);
                break;
            case "CLEAR_HISTORY_LOG":
                clearHistoryLog(whichClick);
                break;
            case "PRE_ALARM":
                handlePreAlarmTask(whichClick);
                break;
            default:
                getDialog().dismiss();
                break;
        }
    }


    /**
     * OnClick of the buttons results in respective task
     * @param whichClick which button was clicked
     */
    private void handlePreAlarmTask(int whichClick) {
        // A negative click matches neither branch and leaves the dialog open; neutral opens the
        // history screen before dismissing.
        if (whichClick == POSITIVE_CLICK) {
            getDialog().dismiss();
        } else if (whichClick == NEUTRAL_CLICK) {
            getActivity().startActivity(new Intent(getActivity(), HistoryActivity.class));
            getDialog().dismiss();
        }

    }

    /**
     * Passes the confirmation or refusal to clear the history on to the listener.
     * @param whichClick
     */
    private void clearHistoryLog(int whichClick) {
        // Requires a listener, which means the host must be a HistoryActivity or a
        // SettingsAutoModeActivity. A neutral click does nothing here.
        if (whichClick == POSITIVE_CLICK) {
            alertDialogListener.positiveClick();
            getDialog().dismiss();
        } else if (whichClick == NEGATIVE_CLICK) {
            alertDialogListener.negativeClick();
            getDialog().dismiss();

        }
    }

    /**
     * Hides Help text, but does not deactivate the mode
     *
     * @param whichClick
     */
    private void doNotDisturbMode(int whichClick) {
        if (whichClick == POSITIVE_CLICK) {
            getDialog().dismiss();
        } else if (whichClick == NEUTRAL_CLICK) {
            // Only the neutral button stores that the help text should no longer be shown; the
            // positive button just closes the dialog for now.
            sharedPreferencesManager.saveDoNotDisturbModeShowHelpText(false);
            getDialog().dismiss();
        }
    }

    /**
     * Resets the BLE manager and restarts the HomeActivity afterwards.
     *
     * @param whichClick
     */
    private void bleReset(int whichClick) {
        // Turns the dialog into a status message with its action buttons gone, then resets the BLE
        // manager. When the reset listener fires, a fresh HomeActivity is started and the host
        // finished. The NullPointerException catch covers the case where the fragment has already
        // lost its activity by the time the event arrives.
        if (whichClick == POSITIVE_CLICK) {
            tvMessage.setText(R.string.ble_reseted);
            btnPositive.setVisibility(View.GONE);
            btnNegative.setVisibility(View.GONE);
            btnNegative.setText(R.string.close);
            myBleManager.manager.reset(new BleManager.ResetListener() {
                @Override
                public void onEvent(ResetEvent resetEvent) {
                    try {
                        startActivity(new Intent(getActivity(), HomeActivity.class));
                        getActivity().finish();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (whichClick == NEGATIVE_CLICK) {
            getDialog().dismiss();
        }
    }

    /**
     * Opens the standard bluetooth settings Activity so that the user can remove the bonds.
     *
     * @param whichClick
     */
    private void bondAlert(int whichClick) {
        // Launches the system Bluetooth settings screen by its explicit component name in a new
        // task. The dialog stays open behind it.
        if (whichClick == POSITIVE_CLICK) {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);

        } else if (whichClick == NEGATIVE_CLICK) {
            getDialog().dismiss();
        }
    }

    /**
     * start a factory reset of iLockit via a request.
     *
     * @param whichClick
     */
    private void factoryReset(int whichClick) {
        // The command payload is a single byte. Clearing the BLE queue first makes the factory
        // command run next, and an IndexOutOfBoundsException from clearQueue is swallowed so the
        // command is still sent.
        if (whichClick == POSITIVE_CLICK) {
            byte[] data = new byte[1];
            data[0] = 2;
            try {
                myBleManager.manager.clearQueue();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();

            }
            myBleManager.factory(data);
            getDialog().dismiss();
        } else if (whichClick == NEGATIVE_CLICK) {
            getDialog().dismiss();
        }
    }

    /**
     * Opens the help page, with the given link if there is one.
     *
     * @param whichClick
     */
    private void errorLockControllInfo(int whichClick) {
        // Dismisses the dialog, opens the help screen with the stored link as "LINK_ID" when one
        // was given, and finishes the host activity. The catch covers a fragment that is no longer
        // attached.
        if (whichClick == NEUTRAL_CLICK) {
            getDialog().dismiss();
            Intent intent = new Intent(getContext(), HelpActivity.class);
            if (link != null) {
                intent.putExtra("LINK_ID", link);
            }
            startActivity(intent);
            try {
                getActivity().finish();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        } else if (whichClick == POSITIVE_CLICK) {
            getDialog().dismiss();
        }
    }

    /**
     * Open the battery optimization settings, so that the user can exclude this app from battery optimization to work in the background.
     *
     * @param whichClick
     */
    private void ignoreBatteryOptimization(int whichClick) {
        // The dialog is dismissed before any branch runs, so every button closes it.
        getDialog().dismiss();
        if (whichClick == POSITIVE_CLICK) {
            try {
                // Started on the activity rather than the fragment, so the result goes to the host
                // activity's onActivityResult and not to this fragment. If the direct per-app
                // request screen is missing, the general battery optimization list is opened
                // instead.
                getActivity().startActivityForResult(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getActivity().getPackageName())), MY_PERMISSION_BATTERY_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                getActivity().startActivityForResult(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), MY_PERMISSION_BATTERY_REQUEST_CODE);
            }
        } else if (whichClick == NEGATIVE_CLICK) {
            // Declining sends a single zero byte to the auto open/close command. When the host is
            // the auto-mode settings screen, the listener also receives the task key and a false
            // flag so it can update its switch.
            byte[] sending = {0};
            myBleManager.autoOpenClose(sending);
            //updates the switch in the view based on the callback
            if (getActivity() instanceof SettingsAutoModeActivity) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("ALERT_DIALOG_FRAGMENT_LISTENER_AUTO_OPEN", false);
                alertDialogListener.onComplete("IGNORE_BATTERY_OPTIMIZATION", bundle);
            }
        }
    }

    /**
     * Turns on bluetooth.
     *
     * @param whichClick
     */
    private void turnBluetoothOn(int whichClick) {
        if (whichClick == POSITIVE_CLICK) {
            // Asks the BLE manager to enable the Bluetooth adapter and closes the dialog right
            // away, without waiting for the adapter to report its new state.
            myBleManager.manager.turnOn();
            getDialog().dismiss();
        } else if (whichClick == NEGATIVE_CLICK) {
            getDialog().dismiss();
        }
    }


    /**
     * sets title, message and button text based on the given arguments
     */
    private void setContent() {
        // Title, message and positive text are always applied. The negative and neutral buttons
        // are each shown only when their text is non-null, so a null text hides that button.
        if (getArguments() != null) {

            tvTitle.setText(getArguments().getString("ALERT_DIALOG_TITLE"));
            tvMessage.setText(getArguments().getString("ALERT_DIALOG_MESSAGE"));

            //negative only if a text is given
            btnPositive.setText(getArguments().getString("ALERT_DIALOG_POSITIVE_BTN_TEXT"));
            if (getArguments().getString("ALERT_DIALOG_NEGATIVE_BTN_TEXT") == null) {
                btnNegative.setVisibility(View.GONE);
            } else {
                btnNegative.setText(getArguments().getString("ALERT_DIALOG_NEGATIVE_BTN_TEXT"));
            }


            //Neutral only if it is needed
            if(getArguments().getString("ALERT_DIALOG_NEUTRAL_BTN_TEXT") != null){
                btnNeutral.setVisibility(View.VISIBLE);
                btnNeutral.setText(getArguments().getString("ALERT_DIALOG_NEUTRAL_BTN_TEXT"));
            }else{
                btnNeutral.setVisibility(View.GONE);
            }
            if (getArguments().getString("ALERT_DIALOG_LINK") != null) {
                link = getArguments().getString("ALERT_DIALOG_LINK");
            }
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume so the dialog window fills the screen width while its height
        // follows the content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs, because the battery optimization request is started on the activity and its
        // result does not reach this fragment.
        Log.d(LOG_TAG, "onActivityResult: ");
    }
}
