/*
 * Keeps the lock's BLE characteristics and the app's stored settings and screens in step. Each
 * method issues one asynchronous read or write through the device returned by
 * StartApplication.getDevice() and acts only inside its listener callback. Confirmed results go
 * into the shared SharedPreferencesManager, toasts appear on the held activity, and share-code
 * changes also update the sharing screen's views. Key fob mode values use one byte table for both
 * reading and writing, so readKeyFobIsSetUp and writeKeyFobAutoMode must be changed together. The
 * firmware update path chains a lock write, a scan through manager, a connect and a bond before it
 * reports to the caller.
 */
package de.talrolor.haveltec.ilockit.ble;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.hardware.SensorEventListener;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.SettingsSharingActivity;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.enums.KeyFobFirmwareStatuses;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.interfaces.AsyncTaskCallback;
import de.talrolor.haveltec.ilockit.interfaces.BleKeyFobFirmwareCallback;
import de.talrolor.haveltec.ilockit.interfaces.StorageCallback;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import java.util.Arrays;

public class MyBleManager implements StorageCallback, AsyncTaskCallback, SensorEventListener {

    private static final String LOG_TAG;

    /**
     * Must be a SettingsSharingActivity whenever disableShareCodeV1 runs, because that method
     * casts it. It is also the source for colors and strings.
     */
    private Context context;
    /**
     * Receives each value the lock confirms. Callbacks overwrite the stored settings directly,
     * without comparing them to what was stored before.
     */
    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Hosts the toasts. If it is null, building a toast throws NullPointerException;
     * disableShareCodeV1 catches that and prints the stack trace.
     */
    private Activity activity;
    /**
     * Used only by keyFobPlusFirmwareUpdate, to start the key fob scan and to stop it once the fob
     * is found.
     */
    public BleManager manager;
    public BleDevice device;



    /**
     * Sends data to the lock's OTHERS characteristic. Only after the write succeeds does it reset
     * the sharing screen to its "no code" state and drop the stored share code.
     */
    public void disableShareCodeV1(byte data[]) {
        // All views are looked up before the write so the listener can capture them as final
        // locals. The cast throws ClassCastException if context is any other activity.
        final Button btn_change = (Button) ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnChangeCode);
        final Button btn_deactivate = (Button) ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnDeactivateCode);
        final Button shareCodeBtn = (Button) ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnShare);
        final ImageView imageView1 = (ImageView) ((SettingsSharingActivity) context).findViewById(R.id.settings_activity_code_iv_1);
        final ImageView imageView2 = (ImageView) ((SettingsSharingActivity) context).findViewById(R.id.settings_activity_code_iv_2);
        final ImageView imageView3 = (ImageView) ((SettingsSharingActivity) context).findViewById(R.id.settings_activity_code_iv_3);
        final ImageView imageView4 = (ImageView) ((SettingsSharingActivity) context).findViewById(R.id.settings_activity_code_iv_4);
        final ImageView imageView5 = (ImageView) ((SettingsSharingActivity) context).findViewById(R.id.settings_activity_code_iv_5);
        final ImageView imageView6 = (ImageView) ((SettingsSharingActivity) context).findViewById(R.id.settings_activity_code_iv_6);
        final Button createShareCodeBtn = (Button) ((SettingsSharingActivity) context).findViewById(R.id.settingsBtnCreateCode);

        StartApplication.getDevice().write(Constants.SERVICE, Constants.OTHERS, data, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {

                // The six code indicators go back to the primary color, and only the create button
                // stays visible, so the screen matches the removed stored code.
                if (event.wasSuccess()) {
                    imageView1.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    imageView2.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    imageView3.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    imageView4.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    imageView5.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    imageView6.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    sharedPreferencesManager.removeShareCode();
                    btn_change.setVisibility(View.GONE);
                    btn_deactivate.setVisibility(View.GONE);
                    shareCodeBtn.setVisibility(View.GONE);
                    createShareCodeBtn.setVisibility(View.VISIBLE);

                    // The screen and stored state are already updated at this point, so a missing
                    // activity only loses the toast.
                    try {
                        ToastHelper.makeToast(activity, activity.getString(R.string.toast_code_deactivatet), Toast.LENGTH_LONG, R.layout.custom_toast_info, R.id.custom_toast_container);
                    } catch (NullPointerException nullPointerException) {
                        nullPointerException.printStackTrace();

                    }


                    Log.d(LOG_TAG, "DISABLE COLOR CODE SUCCCESS");
                } else {
                    // Only a cancelled write is reported. Other failed writes produce no toast and
                    // no log.
                    if (event.wasCancelled()) {
                        try {
                            ToastHelper.makeToast(activity, activity.getString(R.string.toast_error_code_deactivatet), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);

                        } catch (NullPointerException nullPointerException) {
                            nullPointerException.printStackTrace();
                        }
                        Log.e(LOG_TAG, "DISABLE COLOR CODE ERROR");
                    }
                }
            }
        });
    }

    /**
     * READ Key Fob Is Set Up
     */
    private void readKeyFobIsSetUp() {
        // Reads the single mode byte and expands it into four stored flags. Each bit stands for
        // one flag, as in the writeKeyFobAutoMode table: bit 0 set up, bit 1 auto mode, bit 2 auto
        // open, bit 3 auto close.
        StartApplication.getDevice().read(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                // Example: 0x07 is binary 0111, so the fob is stored as set up, in auto mode, with
                // auto open on and auto close off. For 0x00 only the set-up flag is written; the
                // other flags keep their old values.
                if (event.wasSuccess() && event.data_byte() == 0x00) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB SET UP " + event.data_byte());
                    sharedPreferencesManager.saveKeyFobIsSetUp(false);
                } else if (event.wasSuccess() && event.data_byte() == 0x01) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB SET UP " + event.data_byte());
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(false);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", false);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", false);
                } else if (event.wasSuccess() && event.data_byte() == 0x03) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB SET UP " + event.data_byte());
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", false);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", false);
                } else if (event.wasSuccess() && event.data_byte() == 0x07) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB SET UP " + event.data_byte());
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", false);
                } else if (event.wasSuccess() && event.data_byte() == 0x0B) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB SET UP " + event.data_byte());
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", false);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", true);
                } else if (event.wasSuccess() && event.data_byte() == 0x0F) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB SET UP " + event.data_byte());
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", true);
                } else {
                    Log.e(LOG_TAG, "onEvent: READ KEY FOB SET UP ERROR " + event.status());
                }
            }
        });
    }

    /**
     * READ Key Fob Reconnect Interval
     */
    private void readKeyFobReconnectInterval() {
        // Accepts only the interval codes 0x00 to 0x05 and stores the code unchanged, not as a
        // converted time.
        StartApplication.getDevice().read(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_RECONNECT_INTERVAL, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess() && event.data_byte() == 0x00) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB RECONECT INTERVAL");
                    sharedPreferencesManager.saveKeyFobReconnectInterval(0x00);
                } else if (event.wasSuccess() && event.data_byte() == 0x01) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB RECONECT INTERVAL");
                    sharedPreferencesManager.saveKeyFobReconnectInterval(0x01);
                } else if (event.wasSuccess() && event.data_byte() == 0x02) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB RECONECT INTERVAL");
                    sharedPreferencesManager.saveKeyFobReconnectInterval(0x02);
                } else if (event.wasSuccess() && event.data_byte() == 0x03) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB RECONECT INTERVAL");
                    sharedPreferencesManager.saveKeyFobReconnectInterval(0x03);
                } else if (event.wasSuccess() && event.data_byte() == 0x04) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB RECONECT INTERVAL");
                    sharedPreferencesManager.saveKeyFobReconnectInterval(0x04);
                } else if (event.wasSuccess() && event.data_byte() == 0x05) {
                    Log.d(LOG_TAG, "onEvent: READ KEY FOB RECONECT INTERVAL");
                    sharedPreferencesManager.saveKeyFobReconnectInterval(0x05);
                } else {
                    Log.e(LOG_TAG, "onEvent: READ KEY FOB RECONNECT INTVERAL ERROR " + event.status());
                }
            }
        });
    }

    /**
     * WRITE Key Fob Reconnect Interval
     * The first byte of the written data is saved as the new interval on success.
     *
     * @param data Byte Array
     */
    public void writeKeyFobReconnectInterval(final byte data[]) {
        // data must hold at least one byte, because the success path stores data[0]. A failed
        // write leaves the stored interval untouched and shows no toast.
        StartApplication.getDevice().write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_RECONNECT_INTERVAL, data, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess()) {
                    sharedPreferencesManager.saveKeyFobReconnectInterval(data[0]);
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                } else {
                    Log.e(LOG_TAG, "onEvent: KEY FOB RECONNECT INTERVAL: " + event.status());
                }
            }
        });
    }

    /**
     * WRITE MODE
     * 00000000 0x00 - not set up
     * 00000001 0x01 - set up, no Auto Mode
     * 00000011 0x03 - Auto Mode
     * 00000111 0x07 - Auto Open (in Auto Mode)
     * 00001011 0x0B - Auto Close (in Auto Mode)
     * 00001111 0x0F - Auto Open and Close (in Auto Mode)
     *
     * @param data Byte Array
     */
    public void writeKeyFobAutoMode(final byte data[]) {
        // The write is sent, and then the byte carried by the write event is matched against the
        // same table readKeyFobIsSetUp uses. A save toast is added for each recognized value.
        StartApplication.getDevice().write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE, data, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                // For 0x00 only the set-up flag is cleared. The auto flags keep their previous
                // stored values.
                if (event.wasSuccess() && event.data_byte() == 0x00) {
                    Log.d(LOG_TAG, "onEvent: WRITE KEY FOB AUTO MODE");
                    sharedPreferencesManager.saveKeyFobIsSetUp(false);
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                } else if (event.wasSuccess() && event.data_int(true) == 0x01) {
                    Log.d(LOG_TAG, "onEvent: WRITE KEY FOB AUTO MODE");
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(false);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", false);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", false);
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                } else if (event.wasSuccess() && event.data_byte() == 0x03) {
                    Log.d(LOG_TAG, "onEvent: WRITE KEY FOB AUTO MODE");
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", false);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", false);
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                } else if (event.wasSuccess() && event.data_byte() == 0x07) {
                    Log.d(LOG_TAG, "onEvent: WRITE KEY FOB AUTO MODE");
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", false);
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                } else if (event.wasSuccess() && event.data_byte() == 0x0B) {
                    Log.d(LOG_TAG, "onEvent: WRITE KEY FOB AUTO MODE");
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", false);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", true);
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                } else if (event.wasSuccess() && event.data_byte() == 0x0F) {
                    Log.d(LOG_TAG, "onEvent: WRITE KEY FOB AUTO MODE");
                    sharedPreferencesManager.saveKeyFobIsSetUp(true);
                    sharedPreferencesManager.saveKeyFobAutoMode(true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_OPEN_LS", true);
                    sharedPreferencesManager.saveKeyFobAutoOpenClose("KEY_FOB_AUTO_CLOSE_LS", true);
                    ToastHelper.makeToast(activity, context.getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
                } else {
                    Log.e(LOG_TAG, "onEvent: WRITE KEY FOB AUTO MODE ERROR " + event.status());
                }
            }
        });
    }

    /**
     * READ Key Fob Plus Informations (serial number from the first bytes, fourth byte passed on)
     */
    public void readKeyFobPlusInformations(final BleKeyFobFirmwareCallback bleKeyFobFirmwareCallback) {
        // A successful read whose first byte is 0 is reported as NO_KEY_FOB_CONNECTED. Every
        // callback is skipped when bleKeyFobFirmwareCallback is null.
        StartApplication.getDevice().read(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_PLUS_SERIE_FW, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess() && event.data_byte() != 0) {
                    boolean isKeyFobV1 = false;
                    Log.d(LOG_TAG, "onEvent: KEY FOB PLUS " + Arrays.toString(event.data()));
                    // The bytes are little-endian. Masking with 0xFF stops sign extension, so a
                    // byte 0xF0 adds 240 rather than -16.
                    int serialNum = (event.data()[0] & 0xFF) + ((event.data()[1] & 0xFF) << 8);
                    // When the third byte is 0xF3, the fob is flagged as V1 and the serial number
                    // stays at two bytes. Example: bytes 34 12 F3 give 0x1234 = 4660.
                    if (event.data()[2] == (byte) 0xF3) {
                        isKeyFobV1 = true;
                        // no more shift needed
                    } else {
                        // Example: bytes 34 12 05 give 0x1234 + (0x05 << 16) = 0x051234 = 332340.
                        serialNum = serialNum + ((event.data()[2] & 0xFF) << 16);
                    }
                    Log.d(LOG_TAG, "onEvent: KEY FOB PLUS SERIALNUM " + serialNum);
                    if (bleKeyFobFirmwareCallback != null) {
                        // The fourth byte is passed through unchanged, so the read must return at
                        // least four bytes or indexing throws.
                        bleKeyFobFirmwareCallback.onSuccess(serialNum, event.data()[3], isKeyFobV1);
                    }
                } else if (event.wasSuccess()) {
                    if (bleKeyFobFirmwareCallback != null) {
                        bleKeyFobFirmwareCallback.onError(KeyFobFirmwareStatuses.NO_KEY_FOB_CONNECTED);
                    }
                } else {
                    if (bleKeyFobFirmwareCallback != null) {
                        bleKeyFobFirmwareCallback.onError(KeyFobFirmwareStatuses.SOME_ERROR);
                    }
                }
            }
        });
    }

    /**
     * trigger Key Fob Firmware Update
     * @param bleKeyFobFirmwareCallback BleKeyFobFirmwareCallback Interface
     * @param serialNum KeyFob Serialnumber
     */
    public void keyFobPlusFirmwareUpdate(final BleKeyFobFirmwareCallback bleKeyFobFirmwareCallback, final int serialNum) {
        // Send command 0x0F to the lock before looking for the key fob
        byte[] data = {0x0F};
        // The order is fixed: write 0x0F to the lock, then scan, connect and bond. The scan starts
        // only after the lock confirms the write. bleKeyFobFirmwareCallback is called without a
        // null check, so callers must supply one.
        StartApplication.getDevice().write(Constants.SERVICE, Constants.OTHERS, data, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent event) {
                if (event.wasSuccess()) {
                    // scan for the key fob whose name contains its serial number
                    manager.startScan(keyFobScanFilter, new BleManager.DiscoveryListener() {
                        @Override
                        public void onEvent(DiscoveryEvent discoveryEvent) {
                            // A fob is picked when its native name contains "KEYFOB-" followed by
                            // the decimal serial number passed in, for example KEYFOB-4660.
                            if (discoveryEvent.device().getName_native().contains("KEYFOB-" + serialNum)) {
                                // All scanning stops at the first match, so later discovery events
                                // cannot start a second connect.
                                manager.stopAllScanning();
                                Log.d(LOG_TAG, "CONNECT TO KEY FOB " + discoveryEvent.device().getName_native());
                                //connect / bond device to update
                                discoveryEvent.device().connect(new BleDevice.StateListener() {
                                    @Override
                                    public void onEvent(StateEvent stateEvent) {
                                        // Bonding is requested only after the connection reaches
                                        // INITIALIZED. Reaching BONDED then reports success with
                                        // placeholder arguments 0, 0x00 and false instead of real
                                        // fob data.
                                        if (stateEvent.didEnter(BleDeviceState.INITIALIZED)) {
                                            stateEvent.device().bond();
                                        } else {
                                            if (stateEvent.didEnter(BleDeviceState.BONDED)) {
                                                bleKeyFobFirmwareCallback.onSuccess(0, (byte) 0x00, false);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    bleKeyFobFirmwareCallback.onError(KeyFobFirmwareStatuses.SOME_ERROR);
                }
            }
        });
    }



}
