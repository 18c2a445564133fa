/*
 * Each test starts the update server, grants storage and Bluetooth-connect permissions and
 * connects the lock. It then opens a screen, remembers the tag of its firmware dialog and drives
 * that dialog through its buttons. The text and button helpers find the dialog's views by that
 * tag. waitFor idles the main looper with real sleeps because the server, the download and the DFU
 * service answer on other threads. Downloads are compared byte for byte with the files the server
 * serves, and runDfuOn starts each DFU service request by hand.
 */
package de.talrolor.haveltec.ilockit.fragment.dialogfragment;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.idevicesinc.sweetblue.utils.Uuids;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.activities.SettingsActivity;
import de.talrolor.haveltec.ilockit.activities.SettingsKeyFobActivity;
import de.talrolor.haveltec.ilockit.activities.SettingsMyILockItActivity;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.services.DfuService;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.dfu.DfuBaseService;
import updateserver.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The firmware update dialog against the update server's stand-in and the stand-in lock, which
 * has firmware 24 (the server offers 25), is locked and has 85 % battery.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateDialogFragmentTest {

    /**
     * The standard Bluetooth Battery Service; setBattery writes the lock's battery level under it.
     */
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    private final Application application = RuntimeEnvironment.getApplication();
    private UpdateServer server;
    private FragmentActivity activity;
    private String tag;

    @Before
    public void setUp() throws Exception {
        server = UpdateServer.start();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT);
        SetUpLock.connect();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void drawerCheckForUpdatesSaysUpToDate() {
        // The lock reports firmware 25, the version the server offers, so the check must find it
        // current.
        SetUpLock.play(Constants.FIRMWARE_VERSION, new byte[]{25, 2, 25});
        open(SettingsActivity.class, "TAG_CHECK_FOR_UPDATEES");
        RecyclerView menu = activity.findViewById(R.id.navigation_drawer_list_rv);
        waitFor(() -> menu.getAdapter() != null);
        // Rows are scrolled into view one by one because RecyclerView binds only visible rows, and
        // findViewHolderForAdapterPosition gives null for the rest.
        for (int row = 0; row < menu.getAdapter().getItemCount(); row++) {
            menu.scrollToPosition(row);
            ShadowLooper.idleMainLooper();
            View item = menu.findViewHolderForAdapterPosition(row).itemView;
            TextView name = item.findViewById(R.id.navigation_drawer_list_item_subtext_tv);
            // The row is found by its subtext, and its subtext view takes the click.
            if (name != null && name.getText().toString().equals(activity.getString(R.string.check_for_updates))) {
                item.findViewById(R.id.navigation_drawer_list_item_subtext_view).performClick();
                break;
            }
        }
        waitForText(R.string.firmware_most_recent);
        assertEquals(activity.getString(R.string.sb_ok), button().getText().toString());
    }

    @Test
    public void settingsDownloadsTheFirmwareAndStartsTheDfuUntilTryAgain() throws Exception {
        open(SettingsMyILockItActivity.class, "TAG_FIRMWARE_UPDATE");
        activity.findViewById(R.id.activity_settings_my_i_lock_it_firmware_update_btn).performClick();
        waitForButton(R.string.download);
        assertTrue(text().getText().toString().endsWith("Plus lock firmware 25: steadier alarm."));

        button().performClick();
        waitForButton(R.string.firmware_start_update);
        // The download sets the Plus-downloaded flag and stores the zip in the app's files
        // directory under i_lock_it_fw_plus.
        assertTrue(SharedPreferencesManager.getInstance().loadIsFirmwarePlusDownloaded());
        assertStored("i_lock_it_fw_plus", "firmware/lock_plus_25.zip");

        // The lock reports a state that lets the update start; the DFU then fails to connect, so
        // the dialog ends on try again with the error text.
        SetUpLock.play(Constants.LOCKSTATE, new byte[]{0, 0, 0});
        button().performClick();
        runDfuOn(SetUpLock.MAC, () -> button().getText().toString().equals(activity.getString(R.string.try_again)));
        assertEquals(activity.getString(R.string.firmware_update_error), text().getText().toString());
    }

    @Test
    public void startUpdateNeedsTheLockConnectedOpenAndAtFortyPercent() {
        // At 39 %, one below 40, the start must be refused with the requirements text.
        setBattery(39);
        SetUpLock.play(Constants.LOCKSTATE, new byte[]{0, 0, 0});
        open(SettingsMyILockItActivity.class, "TAG_FIRMWARE_UPDATE");
        View firmware = activity.findViewById(R.id.activity_settings_my_i_lock_it_firmware_update_btn);
        firmware.performClick();
        waitForButton(R.string.download);
        button().performClick();
        waitForButton(R.string.firmware_start_update);
        button().performClick();
        assertEquals(activity.getString(R.string.alert_dialog_firmware_update_text), text().getText().toString());

        // Opened again, the dialog checks the downloaded firmware's start at once.
        setBattery(40);
        // Now at 40 % but with the first LOCKSTATE byte at 1, reopening the dialog shows the
        // requirements text again; switching that byte to 0 lets the check pass with the firmware
        // already downloaded.
        SetUpLock.play(Constants.LOCKSTATE, new byte[]{1, 0, 0});
        firmware.performClick();
        waitForText(R.string.alert_dialog_firmware_update_text);
        SetUpLock.play(Constants.LOCKSTATE, new byte[]{0, 0, 0});
        waitForText(R.string.firmware_still_downloaded);

        // With the lock gone, the start must answer with the not-connected text.
        SetUpLock.device().disconnect();
        ShadowLooper.idleMainLooper();
        button().performClick();
        assertEquals(activity.getString(R.string.alert_not_connected_fw_update), text().getText().toString());
    }

    @Test
    public void homeWeeklyCheckOffersTheDownload() {
        open(HomeActivity.class, "TAG_CHECK_FOR_UPDATEES");
        // HomeActivity's weekly check finds the lock's firmware older than the one offered and
        // offers the download.
        waitForButton(R.string.download);
    }

    @Test
    public void keyFobUpdateGoesThroughTheLockToTheDfu() throws Exception {
        // The lock reports its key fob: serial 4660 (0x1234), firmware 2 (the server offers 3).
        SetUpLock.device().write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_PLUS_SERIE_FW, new byte[]{0x34, 0x12, 0, 2}, event -> { });
        SetUpLock.play(Constants.LOCKSTATE, new byte[]{0, 0, 0});
        open(SettingsKeyFobActivity.class, "TAG_FIRMWARE_UPDATE");
        activity.findViewById(R.id.activity_settings_key_fob_fw_update_btn).performClick();
        waitForButton(R.string.download);
        assertTrue(text().getText().toString().endsWith("Key fob firmware 3: longer battery life."));

        button().performClick();
        waitForButton(R.string.firmware_start_update);
        assertStored("key_fob_fw", "firmware/keyfob_3.zip");

        // Start update sends 0x0F to the lock, then scans for KEYFOB-4660, connects and bonds it.
        button().performClick();
        // The DFU targets the key fob's own address, not the lock's, and must end on the error
        // text.
        runDfuOn("02:00:00:00:00:02", () -> text().getText().toString().equals(activity.getString(R.string.firmware_update_error)));
    }

    @Test
    public void stoppedServerShowsTheError() throws Exception {
        // Stopping the server before the dialog asks makes the request fail, which must show the
        // request error text.
        server.stop();
        open(SettingsMyILockItActivity.class, "TAG_FIRMWARE_UPDATE");
        activity.findViewById(R.id.activity_settings_my_i_lock_it_firmware_update_btn).performClick();
        waitForText(R.string.volley_firmware_update_error);
    }

    /**
     * Builds the screen through its whole start lifecycle and records which dialog tag the helpers
     * look up.
     */
    private void open(Class<? extends FragmentActivity> screen, String dialogTag) {
        activity = Robolectric.buildActivity(screen).setup().get();
        tag = dialogTag;
    }

    /**
     * Writes a single byte, the percent, as the lock's battery level and idles so the app sees it.
     */
    private static void setBattery(int percent) {
        SetUpLock.device().write(BATTERY_SERVICE, Uuids.BATTERY_LEVEL, new byte[]{(byte) percent}, event -> { });
        ShadowLooper.idleMainLooper();
    }

    /**
     * Both view lookups go through the fragment under tag and throw if it is not shown yet, so the
     * waits check it for null first.
     */
    private TextView text() {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.dialog_fragment_firmware_text_tv);
    }

    private TextView button() {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.dialog_fragment_firmware_button_btn);
    }

    private void waitForText(int text) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && text().getText().toString().equals(activity.getString(text)));
    }

    private void waitForButton(int text) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && button().getText().toString().equals(activity.getString(text)));
    }

    /**
     * Idles the main looper while the server, the download and the DFU service answer on their
     * own threads, for at most 20 seconds.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int step = 0; !condition.getAsBoolean(); step++) {
            // 400 steps of 50 ms make up the 20 s limit; each step first runs posted main-thread
            // work.
            assertTrue("waited 20 s", step < 400);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Compares the resource served under served, read from the server's class path, with the file
     * the download wrote under file.
     */
    private void assertStored(String file, String served) throws Exception {
        try (InputStream in = UpdateServer.class.getResourceAsStream(served)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(application.getFilesDir(), file).toPath()));
        }
    }

    /**
     * Runs the DFU service that the dialog started, and each restart that it asks for, until the
     * dialog shows the end. The library goes as far as connecting the device, which can't be had:
     * Android answers that as for a device out of reach (GATT error 133, disconnected).
     */
    private void runDfuOn(String address, BooleanSupplier ended) {
        BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter must be on for the DFU library to try a connection; the interceptor then
        // answers every connect to address with status 133 and disconnected.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(gatt ->
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        waitFor(() -> {
            Intent start = nextDfuStart();
            if (start != null) {
                assertEquals(address, start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
                // Each DFU start the dialog asks for, restarts included, must target address and
                // is run as a service with start id 1.
                Robolectric.buildService(DfuService.class, start).create().startCommand(0, 1);
            }
            return ended.getAsBoolean();
        });
    }

    private Intent nextDfuStart() {
        // Drains the started-service queue: intents for other services are passed over and
        // dropped, and null means no DFU start is waiting.
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(DfuService.class.getName())) {
                return intent;
            }
        }
        return null;
    }
}
