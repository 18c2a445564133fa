/*
 * Shows a dialog that cannot be cancelled. It checks whether newer firmware exists for the
 * connected lock or for a key fob, downloads the image into app-private storage with Volley, and
 * flashes it over Bluetooth through a DfuServiceInitiator. onCreateView either asks for storage
 * write permission or calls showInitFirmwareProgress. That method starts MyBleManager reads and a
 * Check query, and the query's callbacks set the text, downloadLink and the main button's label.
 * The main button acts on its current label, so every layout method that relabels it also changes
 * what the next click does. Shared-preference "downloaded" flags mark an image that is stored but
 * not yet flashed; updateStateButton uses them to offer the update again, and onDfuCompleted
 * clears them.
 */
package de.talrolor.haveltec.ilockit.fragment.dialogfragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.enums.KeyFobFirmwareStatuses;
import de.talrolor.haveltec.ilockit.helper.DownloadHelper;
import de.talrolor.haveltec.ilockit.helper.Util;
import de.talrolor.haveltec.ilockit.interfaces.BleDeviceStateCallback;
import de.talrolor.haveltec.ilockit.interfaces.BleKeyFobFirmwareCallback;
import de.talrolor.haveltec.ilockit.interfaces.CheckCallback;
import de.talrolor.haveltec.ilockit.services.DfuService;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.util.Check;
import de.talrolor.haveltec.ilockit.util.Permissions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both manager callbacks, so MyBleManager reports lock state and battery to
 * updateStateButton and batteryState, and reports key fob preparation to onSuccess or onError.
 */
public class FirmwareUpdateDialogFragment extends DialogFragment implements BleDeviceStateCallback, BleKeyFobFirmwareCallback {

    private static final String LOG_TAG = FirmwareUpdateDialogFragment.class.getName();

    /**
     * Matched in onRequestPermissionsResult; any other request code falls through the switch with
     * no effect.
     */
    private static final int MY_PERMISSION_WRITE_REQUEST_CODE = 31;

    /**
     * The bundle keys must match the ones read back in showInitFirmwareProgress. serialNum later
     * picks the device whose native name contains "KEYFOB-" plus that number, and firmwareVersion
     * is passed to Check.keyFobFirmwareVersion.
     */
    public static FirmwareUpdateDialogFragment newInstance(boolean isKeyFob, boolean isKeyFobCH, int serialNum, byte firmwareVersion) {

        Bundle bundle = new Bundle();
        bundle.putBoolean("FIRMWARE_UPDATE_DIALOG_IS_KEY_FOB", isKeyFob);
        bundle.putBoolean("FIRMWARE_UPDATE_DIALOG_IS_KEY_FOB_CH", isKeyFobCH);
        bundle.putInt("FIRMWARE_UPDATE_DIALOG_KEY_FOB_SERIAL_NUM", serialNum);
        bundle.putByte("FIRMWARE_UPDATE_DIALOG_KEY_FOB_FIRMWARE_VERSION", firmwareVersion);

        FirmwareUpdateDialogFragment fragment = new FirmwareUpdateDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    private TextView mText;
    private Button mButton;
    private Button btnClose;
    private ProgressBar mProgressBar;
    private ProgressBar mProgressBarHori;

    private SharedPreferencesManager sharedPreferencesManager;

    private RequestQueue mRequestQueue;

    /**
     * Filled asynchronously by updateStateButton and batteryState and read by prepareLock. Until
     * those callbacks arrive they hold false and 0, so a click before then shows the firmware
     * alert instead of starting.
     */
    private boolean isLockOpen;
    private byte batteryLevel;
    private boolean isKeyFob;
    private boolean isKeyFobCH;
    private byte firmwareVersion;
    private int serialNum;
    /**
     * Assigned only in showInitFirmwareProgress, so it stays null while storage permission has not
     * been granted.
     */
    private MyBleManager myBleManager;

    /**
     * Set only by firmwareIsOutOfDate and read by downloadFirmware, so the download label must not
     * appear before a version check has filled it.
     */
    private String downloadLink;

    /**
     * Set to true in onDfuProcessStarting, which stops checkTransferStart from replacing the
     * progress layout when lock-state callbacks keep arriving during a transfer.
     */
    private boolean isFirmwareUpdateStarted = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_fragment_firmware, container, false);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        // Back press and touches outside the dialog do not dismiss it; only the OK label or the
        // close button call dismiss.
        setCancelable(false);

        mText = view.findViewById(R.id.dialog_fragment_firmware_text_tv);
        mButton = view.findViewById(R.id.dialog_fragment_firmware_button_btn);
        btnClose = view.findViewById(R.id.dialog_fragment_firmware_close_btn);
        mProgressBar = view.findViewById(R.id.dialog_fragment_firmware_update_progress);
        mProgressBarHori = view.findViewById(R.id.dialog_fragment_firmware_update_progress_hori);

        // Captured here because inside the anonymous click listener below, this refers to the
        // listener, not the fragment.
        final BleKeyFobFirmwareCallback keyFobCallback = this;

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The displayed label is the dialog's state. Download fetches the image, OK
                // dismisses, start-update and try-again run prepareLock before flashing, and agree
                // requests the permission. Comparing against the resource strings keeps this
                // working in any app language.
                if (mButton.getText().equals(getContext().getResources().getString(R.string.download)))
                    downloadFirmware(isKeyFob);
                else if (mButton.getText().equals(getContext().getResources().getString(R.string.sb_ok)))
                    getDialog().dismiss();
                else if(mButton.getText().equals(getContext().getResources().getString(R.string.firmware_start_update))) {
                    if(prepareLock()) {
                        // A lock is flashed immediately. A key fob is first prepared by
                        // MyBleManager, which answers through onSuccess (and from there
                        // startFirmwareUpdate) or onError.
                        if(!isKeyFob) {
                            myBleManager.setFirmwareUpdateStarted(true);
                            startFirmwareUpdate(isKeyFob);
                        }else{
                            myBleManager.keyFobPlusFirmwareUpdate(keyFobCallback, serialNum);
                        }
                    }
                }
                else if(mButton.getText().equals(getString(R.string.try_again))) {

                    if(prepareLock()) {

                        if (!isKeyFob) {
                            myBleManager.setFirmwareUpdateStarted(true);
                            startFirmwareUpdate(isKeyFob);
                        }else{

                            myBleManager.keyFobPlusFirmwareUpdate(keyFobCallback, serialNum);
                        }
                    }
                }
                else if(mButton.getText().equals(getString(R.string.agree))) {

                    // The fragment's own requestPermissions is used, so the result arrives in this
                    // fragment's onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_WRITE_REQUEST_CODE);
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getDialog().dismiss();
            }
        });

        // Without write permission, the BLE reads and the version check are postponed until
        // onRequestPermissionsResult reports a grant and calls showInitFirmwareProgress.
        if(!Permissions.writePermission(getContext())) {

            mText.setText(getString(R.string.firmware_update_write_permission_txt));
            mButton.setText(getString(R.string.agree));

            mButton.setVisibility(View.VISIBLE);
            mText.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
        }else {

            showInitFirmwareProgress();
        }

        return view;
    }

    /**
     * Starts the BLE reads for firmware, battery and lock state, and registers this fragment as
     * the state callback so the answers reach updateStateButton and batteryState. It then creates
     * the Volley queue, reads the arguments and, if the network is up, runs the version check for
     * the device type.
     */
    private void showInitFirmwareProgress() {

        myBleManager = MyBleManager.getInstance();

        myBleManager.readFirmwareVersion();
        myBleManager.setStateCallback(this);
        myBleManager.readBatteryLevel();
        myBleManager.readLockState();

        // downloadFirmware and showChangelog add requests to this queue, so they only work after
        // this method has run.
        mRequestQueue = Volley.newRequestQueue(getContext());

        // Arguments are read here rather than in onCreateView, so isKeyFob, isKeyFobCH, serialNum
        // and firmwareVersion stay at their defaults until this method runs.
        if (getArguments() != null) {

            isKeyFob = getArguments().getBoolean("FIRMWARE_UPDATE_DIALOG_IS_KEY_FOB");
            isKeyFobCH = getArguments().getBoolean("FIRMWARE_UPDATE_DIALOG_IS_KEY_FOB_CH");
            serialNum = getArguments().getInt("FIRMWARE_UPDATE_DIALOG_KEY_FOB_SERIAL_NUM");
            firmwareVersion = getArguments().getByte("FIRMWARE_UPDATE_DIALOG_KEY_FOB_FIRMWARE_VERSION");
        }

        // Without a network connection no check runs and the layout keeps its initial spinner.
        if (Util.isNetworkAvailable(getContext())) {

            if (isKeyFob) {

                if (isKeyFobCH) {
                    // When an image of this kind is already stored, the check is skipped; the
                    // start-update offer then comes from updateStateButton via checkTransferStart.
                    if(!sharedPreferencesManager.loadIsKeyFobFirmwareCHDownloaded()) {
                        Check.keyFobFirmwareVersion(getActivity(), firmwareVersion, isKeyFobCH, new CheckCallback() {
                            @Override
                            public void outOfDate(boolean outOfDate, JSONObject jsonObject) {
                                if(outOfDate) {
                                    try {
                                        // The same "ili+_keyfob_v2" object is passed twice, so
                                        // both the download URL and the changelog text come from
                                        // that one entry.
                                        firmwareIsOutOfDate(jsonObject.getJSONObject("ili+_keyfob_v2"), jsonObject.getJSONObject("ili+_keyfob_v2"), isKeyFob);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void upToDate() {
                                showFirmwareUpToDateLayout();
                            }

                            @Override
                            public void error() {
                                showErrorLayout();
                            }
                        });
                    }
                } else {

                    if(!sharedPreferencesManager.loadIsKeyFobFirmwareDownloaded()) {
                        Check.keyFobFirmwareVersion(getActivity(), firmwareVersion, isKeyFobCH, new CheckCallback() {
                            @Override
                            public void outOfDate(boolean outOfDate, JSONObject jsonObject) {
                                if(outOfDate) {
                                    try {
                                        firmwareIsOutOfDate(jsonObject.getJSONObject("ili+_keyfob"), jsonObject.getJSONObject("ili+_keyfob"), isKeyFob);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void upToDate() {
                                showFirmwareUpToDateLayout();
                            }

                            @Override
                            public void error() {
                                showErrorLayout();
                            }
                        });
                    }
                }
            } else {

                // For the lock, the plus flag chooses between two variants, and each variant has
                // its own downloaded flag and file name.
                if (sharedPreferencesManager.loadIsILockItPlus()) {

                    if (!sharedPreferencesManager.loadIsFirmwarePlusDownloaded())
                        firmwareVersionCheck();
                } else {

                    if (!sharedPreferencesManager.loadIsFirmwareDownloaded())
                        firmwareVersionCheck();
                }
            }
        }

        // Registered on every call of this method; onDestroy unregisters it.
        DfuServiceListenerHelper.registerProgressListener(getContext(), mDfuProgressListener);
    }

    /**
     * The OK label makes the next click dismiss the dialog, and the close button is hidden, so OK
     * is the only way out.
     */
    private void showNoInternetConnectionLayout() {

        mText.setVisibility(View.VISIBLE);
        mButton.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mText.setText(getString(R.string.error_internet_not_connected));
        mButton.setText(getString(R.string.sb_ok));
        btnClose.setVisibility(View.INVISIBLE);
    }

    /**
     * Called from updateStateButton when an image is already stored. It offers start-update only
     * when no transfer has begun and prepareLock passes; when prepareLock fails, that method has
     * already shown its own alert.
     */
    private void checkTransferStart() {

        Log.d(LOG_TAG, "checkTransferStart: ");

        if (!isFirmwareUpdateStarted) {

            if(prepareLock()) {

                mProgressBar.setVisibility(View.INVISIBLE);
                mButton.setVisibility(View.VISIBLE);
                mText.setVisibility(View.VISIBLE);
                mText.setText(R.string.firmware_still_downloaded);
                mButton.setText(R.string.firmware_start_update);
            }
        }
    }

    /**
     * Returns true only when the device is connected, the lock was reported open and the battery
     * is at least 40. For example, an open lock at 35 gets the alert with an OK label, so the next
     * click dismisses. When the device is not connected and this is a key fob, it returns false
     * without changing the layout.
     */
    private boolean prepareLock() {

        if (StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
            if (isLockOpen && batteryLevel >= 40) {

                return true;
            } else {

                mText.setText(getContext().getResources().getString(R.string.alert_dialog_firmware_update_text));
                mButton.setText(getContext().getResources().getString(R.string.sb_ok));

                mText.setVisibility(View.VISIBLE);
                mButton.setVisibility(View.VISIBLE);
                btnClose.setVisibility(View.INVISIBLE);

                return false;
            }
        } else {

            if(!isKeyFob) {

                mText.setText(getContext().getResources().getString(R.string.alert_not_connected_fw_update));
                mButton.setText(getContext().getResources().getString(R.string.sb_ok));

                mText.setVisibility(View.VISIBLE);
                mButton.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                btnClose.setVisibility(View.INVISIBLE);
            }

            return false;
        }
    }

    /**
     * Volley and Check callbacks can arrive after the fragment has been detached, and getString
     * would throw then, so the layout only changes while the fragment is added. The main button is
     * hidden, which leaves the close button as the exit if it is visible.
     */
    private void showErrorLayout() {

        if (getActivity() != null && isAdded()) {

            mButton.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mText.setVisibility(View.VISIBLE);
            mText.setText(getString(R.string.volley_firmware_update_error));
        }
    }

    /**
     * Hides the controls, shows the spinner and fetches downloadLink as raw bytes. The file name
     * and downloaded flag are chosen by device type; for example, a key fob with isKeyFobCH gives
     * "key_fob_fw_ch". These names must match the ones startFirmwareUpdate opens.
     */
    private void downloadFirmware(final boolean isKeyFob) {

        btnClose.setVisibility(View.INVISIBLE);
        mButton.setVisibility(View.INVISIBLE);
        mText.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);

        Log.d(LOG_TAG, "downloadFirmware: " + downloadLink);

        final DownloadHelper downloadHelper = new DownloadHelper(Request.Method.GET, downloadLink, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // The controls return with the label still reading download, so the next click
                // retries the same request.
                error.printStackTrace();
                btnClose.setVisibility(View.VISIBLE);
                mButton.setVisibility(View.VISIBLE);
                mText.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }, new Response.Listener<byte[]>() {

            @Override
            public void onResponse(byte[] response) {

                // A null body changes nothing, so the spinner stays visible and the controls stay
                // hidden.
                if (response != null) {

                    try {
                        String fileName = "";

                        if (isKeyFob) {
                            if(isKeyFobCH) {
                                fileName = "key_fob_fw_ch";
                                sharedPreferencesManager.saveIsKeyFobFirmwareCHDownloaded(true);
                            }else{
                                fileName = "key_fob_fw";
                                sharedPreferencesManager.saveIsKeyFobFirmwareDownloaded(true);
                            }
                        }else {
                            if (sharedPreferencesManager.loadIsILockItPlus()) {
                                fileName = "i_lock_it_fw_plus";
                                sharedPreferencesManager.saveIsFirmwarePlusDownloaded(true);
                            } else {
                                fileName = "i_lock_it_fw";
                                sharedPreferencesManager.saveIsFirmwareDownloaded(true);
                            }
                        }

                        // Through the application, so the file is written even when the dialog has
                        // been closed or its screen left while downloading.
                        FileOutputStream fos = StartApplication.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE);

                        // openFileOutput with MODE_PRIVATE replaces any earlier image of the same
                        // name in getFilesDir, which is the directory startFirmwareUpdate reads
                        // from.
                        fos.write(response);
                        fos.close();

                        Log.i(LOG_TAG, "onResponse: Download complete & file write");

                        mButton.setVisibility(View.VISIBLE);
                        btnClose.setVisibility(View.VISIBLE);
                        mText.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.INVISIBLE);

                        mText.setText(R.string.firmware_download_success);
                        // The next click on this label runs prepareLock and then starts the
                        // update.
                        mButton.setText(R.string.firmware_start_update);
                    } catch (Exception e) {

                        // Any failure while writing restores the controls with the label still
                        // reading download, so the user can download again.
                        btnClose.setVisibility(View.VISIBLE);
                        mButton.setVisibility(View.VISIBLE);
                        mText.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.INVISIBLE);
                        e.printStackTrace();
                    }
                }
            }
        }, null);

        // The request runs asynchronously, and Volley delivers both listeners on the main thread,
        // which lets them touch the views directly.
        mRequestQueue.add(downloadHelper);
    }

    /**
     * Both outcomes call firmwareIsOutOfDate with the "ilockit" entry; only the changelog key
     * differs ("ili+_changelog" when out of date, "android_changelog" otherwise). So a false flag
     * still ends in the download prompt.
     */
    private void firmwareVersionCheck() {

        Check.firmwareVersion(getActivity(), new CheckCallback() {
            @Override
            public void outOfDate(boolean outOfDate, JSONObject jsonObject) {

                if(outOfDate){

                    try {
                        firmwareIsOutOfDate(jsonObject.getJSONObject("ilockit"), jsonObject.getJSONObject("ili+_changelog"), isKeyFob);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{

                    try {
                        firmwareIsOutOfDate(jsonObject.getJSONObject("ilockit"), jsonObject.getJSONObject("android_changelog"), isKeyFob);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void upToDate() {

                showFirmwareUpToDateLayout();
            }

            @Override
            public void error() {

                showErrorLayout();
            }
        });
    }

    /**
     * Shows the changelog in the device language and picks downloadLink from response according to
     * the app version and the variant, then sets the download label. A missing JSON key, or a null
     * such as getContext() after detach, leads to showErrorLayout.
     */
    private void firmwareIsOutOfDate(JSONObject response, JSONObject changelog, boolean isKeyFob) {

        Log.i(LOG_TAG, "onResponse: FIRMWARE IS OUT OF DATE");

        try {

            if (getActivity() != null && isAdded()) {

                // Only "en" and "de" are handled; for any other language the text keeps its
                // previous content.
                if (Locale.getDefault().getLanguage().equals("en"))
                    mText.setText(getString(R.string.firmware_need_download) + "\n" + getString(R.string.changes) + "\n" + changelog.getString("fw_changelog_text_eng"));
                else if (Locale.getDefault().getLanguage().equals("de"))
                    mText.setText(getString(R.string.firmware_need_download) + "\n" + getString(R.string.changes) + "\n" + changelog.getString("fw_changelog_text_ger"));
            }

            mText.setVisibility(View.VISIBLE);
            mButton.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);

            // An app version containing "beta" selects debug URLs. For a plus lock that is
            // "url_fw_+_debug" instead of "url_fw_+", and for the standard lock "url_debug"
            // instead of "url". Key fobs use "url_fw" in both cases.
            if(StartApplication.getAppVersion().contains("beta")){

                if (sharedPreferencesManager.loadIsILockItPlus()) {
                    if (isKeyFob) {
                        if (isKeyFobCH) {
                            downloadLink = response.getString("url_fw");
                        } else {
                            downloadLink = response.getString("url_fw");
                        }
                    } else {
                        downloadLink = response.getString("url_fw_+_debug");
                    }
                } else {
                    downloadLink = response.getString("url_debug");
                }
            }else {

                if (sharedPreferencesManager.loadIsILockItPlus()) {
                    if (isKeyFob) {
                        if (isKeyFobCH) {
                            downloadLink = response.getString("url_fw");
                        } else {
                            downloadLink = response.getString("url_fw");
                        }
                    } else {
                        downloadLink = response.getString("url_fw_+");
                    }
                } else {
                    downloadLink = response.getString("url");
                }
            }

            Log.d(LOG_TAG, "onResponse: " + downloadLink);

            mButton.setText(getContext().getResources().getString(R.string.download));

            // fw_version is only logged, but a missing key here still jumps to the catch and shows
            // the error layout after downloadLink and the label are already set.
            Log.d("RESPONSE", response.getString("fw_version"));

        } catch (JSONException | NullPointerException je) {
            je.printStackTrace();
            showErrorLayout();
        }
    }

    /**
     * The OK label makes the next click dismiss, and the close button is hidden.
     */
    private void showFirmwareUpToDateLayout() {

        Log.i(LOG_TAG, "onResponse: FIRMWARE IS UP TO DATE");

        mText.setText(R.string.firmware_most_recent);
        mButton.setText(R.string.sb_ok);
        btnClose.setVisibility(View.INVISIBLE);

        mText.setVisibility(View.VISIBLE);
        mButton.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Fetches the version JSON and replaces the text with the "android_changelog" entry in English
     * or German. It needs mRequestQueue from showInitFirmwareProgress.
     */
    private void showChangelog() {

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "http://app.example/version.json", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject changelog = response.getJSONObject("android_changelog");

                    Log.d(LOG_TAG, "onResponse: " + changelog.getString("fw_changelog_text_ger"));

                    if (Locale.getDefault().getLanguage().equals("en"))
                        mText.setText(changelog.getString("fw_changelog_text_eng"));
                    else if (Locale.getDefault().getLanguage().equals("de"))
                        mText.setText(changelog.getString("fw_changelog_text_ger"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorLayout();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(LOG_TAG, "onErrorResponse: " + error);
                showErrorLayout();
            }
        });

        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Opens the file that downloadFirmware wrote for this device type and shows the indeterminate
     * bar. It builds the DFU starter from the saved MAC for a lock (keeping the bond) or from the
     * matching key fob's address (dropping the bond), then starts DfuService.
     */
    private void startFirmwareUpdate(boolean isKeyFob) {
        File file;

        // For a key fob, the application's current device is disconnected before the key fob is
        // looked up.
        if(isKeyFob) {
           StartApplication.getDevice().disconnect();
        }

        if(isKeyFob) {

            if(isKeyFobCH) {
                file = new File(getContext().getFilesDir(), "key_fob_fw_ch");
            }else{
                file = new File(getContext().getFilesDir(), "key_fob_fw");
            }
        }else {

            if (sharedPreferencesManager.loadIsILockItPlus())
                file = new File(getContext().getFilesDir(), "i_lock_it_fw_plus");
            else
                file = new File(getContext().getFilesDir(), "i_lock_it_fw");
        }

        Log.i(LOG_TAG, "startFirmwareUpdate: file path "+file.getAbsolutePath());

        mProgressBarHori.setVisibility(View.VISIBLE);
        mProgressBarHori.setIndeterminate(true);
        mText.setVisibility(View.INVISIBLE);
        btnClose.setVisibility(View.INVISIBLE);
        mButton.setVisibility(View.INVISIBLE);

        DfuServiceInitiator starter = null;

        if(isKeyFob) {

            for(final BleDevice device : myBleManager.manager.getDevices_List()) {

                Log.d(LOG_TAG, "startFirmwareUpdate: "+device.getName_native());

                // The first device whose native name contains "KEYFOB-" plus serialNum is used;
                // for example, serial 1234 matches a device named "KEYFOB-1234".
                if (device.getName_native().contains("KEYFOB-"+serialNum)) {

                    Log.d(LOG_TAG, "startFirmwareUpdate: KEY FOB FOUND START UPDATE!");
                    starter = new DfuServiceInitiator(device.getMacAddress())
                            .setKeepBond(false);
                    break;
                }
            }
        }else {
            starter = new DfuServiceInitiator(sharedPreferencesManager.loadMac())
                    .setKeepBond(true);
        }

        // Android O and later need a notification channel before the DFU service can post its
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(getContext());
        }

        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // The downloaded file is handed to the DFU library as the firmware zip package.
        starter.setZip(file.getAbsolutePath());

        // Progress and results come back through mDfuProgressListener, which
        // showInitFirmwareProgress registered.
        starter.start(getContext(), DfuService.class);
    }

    //-------------------DfuProgressListener------------------
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {

            // The listener callbacks only update the dialog's views and flags; the transfer itself
            // runs in DfuService.
            mProgressBarHori.setVisibility(View.VISIBLE);
            mProgressBarHori.setIndeterminate(true);
            mText.setVisibility(View.INVISIBLE);
            mButton.setVisibility(View.INVISIBLE);
            btnClose.setVisibility(View.INVISIBLE);

            Log.i(LOG_TAG, "onDeviceConnecting: connecting");
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {

            Log.i(LOG_TAG, "onDeviceConnected: connected");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {

            // From here on, checkTransferStart leaves the layout alone.
            isFirmwareUpdateStarted = true;

            mProgressBarHori.setIndeterminate(true);
            mText.setVisibility(View.VISIBLE);
            mText.setText(R.string.firmware_update_started_text);
            mButton.setVisibility(View.INVISIBLE);
            btnClose.setVisibility(View.INVISIBLE);

            Log.i(LOG_TAG, "onDfuProcessStarting: starting");
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {

            Log.i(LOG_TAG, "onDfuProcessStarted: ");
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {

            mProgressBarHori.setIndeterminate(true);

            Log.i(LOG_TAG, "onEnablingDfuMode: ");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {

            // percent runs from 0 to 100, which matches the ProgressBar's default maximum; 42
            // fills the bar to 42 percent.
            mProgressBarHori.setIndeterminate(false);
            mProgressBarHori.setProgress(percent);
            mText.setText(getString(R.string.firmware_update_transfer_text));
            mButton.setVisibility(View.INVISIBLE);
            btnClose.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {

            mProgressBarHori.setIndeterminate(true);

            Log.i(LOG_TAG, "onFirmwareValidating: ");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {

            mProgressBarHori.setIndeterminate(true);

            Log.i(LOG_TAG, "onDeviceDisconnecting: ");
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {

            Log.i(LOG_TAG, "onDeviceDisconnected: ");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {

            Log.i(LOG_TAG, "onDfuCompleted: ");

            // A lock tells the manager that the update ended and clears the plus or standard
            // downloaded flag. A key fob reports success with its address and clears its own flag.
            // Cleared flags stop updateStateButton from offering the transfer again, and the next
            // dialog runs a fresh version check.
            if(!isKeyFob) {
                myBleManager.setFirmwareUpdateEnded(true);

                if (sharedPreferencesManager.loadIsILockItPlus())
                    sharedPreferencesManager.saveIsFirmwarePlusDownloaded(false);
                else
                    sharedPreferencesManager.saveIsFirmwareDownloaded(false);
            }else {

                myBleManager.keyFobPlusFirmwareUpdateSuccess(deviceAddress);

                if(isKeyFobCH)
                    sharedPreferencesManager.saveIsKeyFobFirmwareCHDownloaded(false);
                else
                    sharedPreferencesManager.saveIsKeyFobFirmwareDownloaded(false);
            }

            mProgressBarHori.setVisibility(View.INVISIBLE);
            mText.setVisibility(View.VISIBLE);
            mText.setText(R.string.firmware_update_success);
            mButton.setVisibility(View.INVISIBLE);
            btnClose.setVisibility(View.VISIBLE);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {

            Log.i(LOG_TAG, "onDfuAborted: ");

            // Only a lock gets the try-again label; a key fob is left with just the close button.
            mProgressBarHori.setIndeterminate(false);
            mProgressBarHori.setVisibility(View.INVISIBLE);
            mText.setVisibility(View.VISIBLE);
            mText.setText(R.string.firmware_update_error);
            btnClose.setVisibility(View.VISIBLE);

            if(!isKeyFob) {

                mButton.setVisibility(View.VISIBLE);
                mButton.setText(R.string.try_again);
            }
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {

            Log.i(LOG_TAG, "onError: " + message);

            // For a key fob, the manager is closed and a device object for the reporting address
            // is obtained from the manager, which then gets disconnect, unbond and clearAllData.
            if(isKeyFob) {

                myBleManager.close();

                BleDevice myDevice = myBleManager.manager.newDevice(deviceAddress);
                myDevice.disconnect();
                myDevice.unbond();
                myDevice.clearAllData();
            }

            mText.setVisibility(View.VISIBLE);
            mText.setText(R.string.firmware_update_error);
            btnClose.setVisibility(View.VISIBLE);

            // As on abort, only the lock path offers try-again, which repeats prepareLock and the
            // direct update.
            if(!isKeyFob) {

                mButton.setVisibility(View.VISIBLE);
                mButton.setText(R.string.try_again);
            }
        }
    };

    /**
     * Unregisters the DFU listener that showInitFirmwareProgress registered, so its callbacks no
     * longer touch this fragment's views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        DfuServiceListenerHelper.unregisterProgressListener(getContext(), mDfuProgressListener);
    }

    /**
     * Removes this fragment as the state callback. The null check covers the path where permission
     * was never granted, because then myBleManager was never assigned.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(myBleManager != null)
            myBleManager.unSetStateCallback(this);
    }

    /**
     * The lock counts as open when the manager's label offers to close it. After that, a stored
     * but unflashed image for the current device type leads to checkTransferStart; for example, a
     * plus lock with its plus flag set.
     */
    @Override
    public void updateStateButton(boolean isDoorClosed, String text, int batteryLevel) {

        if(getActivity() != null) {

            isLockOpen = text.equals(getString(R.string.home_activity_close_lock));

            Log.i(LOG_TAG, "updateStateButton: "+isLockOpen);

            if (!isKeyFob) {
                //IF FIRMWARE WAS DOWNLOADED BUT USER CANCEL UPDATE
                if (sharedPreferencesManager.loadIsILockItPlus() && sharedPreferencesManager.loadIsFirmwarePlusDownloaded()) {

                    checkTransferStart();
                } else if(!sharedPreferencesManager.loadIsILockItPlus() && sharedPreferencesManager.loadIsFirmwareDownloaded()) {

                    checkTransferStart();
                }
            }else {

                if(!isKeyFobCH && sharedPreferencesManager.loadIsKeyFobFirmwareDownloaded()) {

                    checkTransferStart();
                }else if(isKeyFobCH && sharedPreferencesManager.loadIsKeyFobFirmwareCHDownloaded()) {

                    checkTransferStart();
                }
            }
        }
    }

    /**
     * Stores the level that prepareLock compares with 40 and hides the spinner once the reading
     * has arrived.
     */
    @Override
    public void batteryState(byte batteryLevel) {

        this.batteryLevel = batteryLevel;
        Log.i(LOG_TAG, "batteryState: "+this.batteryLevel);
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Reached after keyFobPlusFirmwareUpdate has prepared the key fob, so isKeyFob is true here
     * and the key fob path of startFirmwareUpdate runs.
     */
    @Override
    public void onSuccess(int serialNumber, byte firmwareVersion, boolean updateAvailable) {

        startFirmwareUpdate(isKeyFob);
    }

    /**
     * Any failure to prepare the key fob shows the generic firmware error layout.
     */
    @Override
    public void onError(KeyFobFirmwareStatuses error) {

        showErrorLayout();
    }

    /**
     * Only request code 31 is handled. A grant starts the BLE reads and the version check. A
     * denial leaves the agree label in place, so the user can tap it to ask again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {

            case MY_PERMISSION_WRITE_REQUEST_CODE: {

                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showInitFirmwareProgress();
                    Log.i(LOG_TAG, "onRequestPermissionsResult: WRITE GEHT KLAR");
                }else {

                    Log.i(LOG_TAG, "onRequestPermissionsResult: WRITE GEHT NICHT KLAR!");
                }
            }
        }
    }
}
