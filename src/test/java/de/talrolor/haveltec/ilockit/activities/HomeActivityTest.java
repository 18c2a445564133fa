/*
 * Robolectric tests that drive HomeActivity against the lock that SetUpLock connects. They check
 * that taps on the screen write the expected bytes to the lock's characteristics, and that values
 * the lock plays back change the button label, the animation, the icons, the toasts, the saved
 * preferences and the stored lock row. connect prepares the lock, any extra saved locks and the
 * firmware-check time. openHome then builds the activity and waits for a state label, and
 * startHome runs the two in that order. The other static helpers read views, the map or the
 * database so the tests can assert on them.
 */
package de.talrolor.haveltec.ilockit.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManagerState;
import com.idevicesinc.sweetblue.utils.Uuids;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.MapDialogFragment;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.AddLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Service UUID under which the battery test writes a level into the lock's battery
     * characteristic, before the manager is asked to read it back.
     */
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    /**
     * Connects the set-up lock, with other saved locks beside it, as the app finds it after a set-up.
     */
    static void connect(Lock... otherLocks) throws Exception {
        // The set-up lock is connected first. Each extra lock is then inserted through the app's
        // own AddLock task, and the test blocks up to ten seconds on each one so all rows exist
        // before any activity opens. A slower insert throws a TimeoutException and fails the
        // calling test.
        SetUpLock.connect();
        for (Lock lock : otherLocks) {
            new AddLock().execute(lock).get(10, TimeUnit.SECONDS);
        }
        // The weekly firmware check ran just now: it goes through Volley, which needs the
        // org.apache.http classes of a phone's legacy library, and this class path lacks them.
        SharedPreferencesManager.getInstance().saveLastUpdateCheck(System.currentTimeMillis());
    }

    /**
     * Opens HomeActivity as the launcher does and waits until the lock control button shows the
     * lock's state.
     */
    static HomeActivity openHome() throws Exception {
        // setup() carries the activity through create, start and resume, so the views and
        // listeners exist before the wait begins.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Either label is accepted, because which one shows depends on the lock state the screen
        // reads. If neither appears, waitFor fails with an assertion error.
        waitFor(() -> controlText(home).equals(home.getString(R.string.home_activity_open_lock))
                || controlText(home).equals(home.getString(R.string.home_activity_close_lock)));
        return home;
    }

    static HomeActivity startHome(Lock... otherLocks) throws Exception {
        // connect finishes before the activity is built, so the screen opens with the lock already
        // connected and the firmware check already marked as done.
        connect(otherLocks);
        return openHome();
    }

    /**
     * Idles the main looper until the condition holds; updateStateButton reaches the views from a
     * thread of its own.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds. Each round sleeps 10 ms of real time so that other threads can post
        // their work, then runs main-looper work that falls due within 100 ms of the looper clock.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The closing check turns a wait that ran out into a failed assertion instead of a silent
        // return.
        assertTrue(condition.getAsBoolean());
    }

    static String controlText(HomeActivity home) {
        // The lock tests compare this label with the open-lock and close-lock strings to learn
        // which state the screen believes the lock is in.
        return ((Button) home.findViewById(R.id.home_activity_lock_controll_btn)).getText().toString();
    }

    /** Taps the toolbar's own view of a menu item. */
    static void clickToolbarItem(HomeActivity home, int itemId) {
        // The item is found under the toolbar view rather than through the activity's menu, so the
        // click goes through the toolbar's own listener.
        home.findViewById(R.id.toolbar).findViewById(itemId).performClick();
        // Idling runs the work the click posted, such as showing a dialog, before the caller
        // asserts on it.
        ShadowLooper.idleMainLooper();
    }

    /** The map stand-in that the map dialog's MapView handed to the dialog's onMapReady. */
    static GoogleMap googleMap(Fragment mapDialog) {
        // A one-element array lets the callback hand the map out, since a lambda may only capture
        // effectively final locals.
        GoogleMap[] ready = new GoogleMap[1];
        ((MapView) mapDialog.getView().findViewById(R.id.dialog_fragment_map_mv)).getMapAsync(map -> ready[0] = map);
        // The getMapAsync callback runs only once the main looper is idled. If it was never
        // delivered, the method returns null.
        ShadowLooper.idleMainLooper();
        return ready[0];
    }

    /** The set-up lock's row in the database, read off the main thread as the app's tasks do. */
    private static Lock storedLock() {
        // The query runs on a new thread while the test blocks on its FutureTask for up to ten
        // seconds.
        LockDatabase database = LockDatabase.getInstance(StartApplication.getAppContext());
        FutureTask<Lock> read = new FutureTask<>(() -> database.lockDao().getLockById(SetUpLock.MAC));
        new Thread(read).start();
        try {
            return read.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Timeouts, interrupts and query failures are wrapped in an unchecked exception so
            // that callers such as a BooleanSupplier passed to waitFor can use this method.
            throw new IllegalStateException(e);
        }
    }

    private static int drawableOf(HomeActivity home, int imageViewId) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, which the tests
        // compare with R.drawable constants.
        return shadowOf(((ImageView) home.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void lockAndUnlock() throws Exception {
        HomeActivity home = startHome();
        LottieAnimationView lockState = home.findViewById(R.id.activity_home_lock_state_iv);
        // Right after start-up the screen shows the open-lock label.
        assertEquals(home.getString(R.string.home_activity_open_lock), controlText(home));

        // With that label showing, a tap writes command 1 to CONTROLL.
        home.findViewById(R.id.home_activity_lock_controll_btn).performClick();
        assertArrayEquals(new byte[]{1}, SetUpLock.received(Constants.CONTROLL));
        // Advances the main looper clock by five seconds, so delayed work posted after the write
        // runs before the lock reports back.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // State byte 0 is the open lock. The label flips to close, the animation returns to
        // progress 0, and 0 is saved as the last lock state.
        SetUpLock.play(Constants.LOCKSTATE, (byte) 0, (byte) 0, (byte) 0);
        waitFor(() -> controlText(home).equals(home.getString(R.string.home_activity_close_lock)));
        assertEquals(0.0f, lockState.getProgress(), 0.001f);
        assertEquals(0, SharedPreferencesManager.getInstance().loadLastLockState());

        // This tap goes to the surrounding control view instead of the button, and it also sends a
        // command. With the lock now open, the command is 2.
        home.findViewById(R.id.home_activity_lock_controll_view).performClick();
        assertArrayEquals(new byte[]{2}, SetUpLock.received(Constants.CONTROLL));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // State byte 1, the closed lock, brings back the open label, an animation progress near
        // 0.5 and a saved last state of 1.
        SetUpLock.play(Constants.LOCKSTATE, (byte) 1, (byte) 0, (byte) 0);
        waitFor(() -> controlText(home).equals(home.getString(R.string.home_activity_open_lock)));
        // Lottie turns the progress into a whole frame of the animation.
        assertEquals(0.5f, lockState.getProgress(), 0.02f);
        assertEquals(1, SharedPreferencesManager.getInstance().loadLastLockState());
    }

    @Test
    public void theButtonTextFollowsTheLockStateAndOnlyAStateTextSends() throws Exception {
        // Only the connection is made here, so the state below is played before openHome reads it.
        connect();
        // The lock is open when the screen opens, so the state it reads gives the close label.
        SetUpLock.play(Constants.LOCKSTATE, (byte) 0, (byte) 0, (byte) 0);
        HomeActivity home = openHome();
        assertEquals(home.getString(R.string.home_activity_close_lock), controlText(home));

        Button button = home.findViewById(R.id.home_activity_lock_controll_btn);
        // A tap on the close label writes 2. The label then switches to the progress text and the
        // button is disabled.
        button.performClick();
        assertArrayEquals(new byte[]{2}, SetUpLock.received(Constants.CONTROLL));
        assertEquals(home.getString(R.string.progress_close_lock), controlText(home));
        assertFalse(button.isEnabled());

        // The lock overwrites CONTROLL with 0. A further tap while the progress text still shows
        // leaves that 0 in place, so no new command is sent.
        SetUpLock.play(Constants.CONTROLL, (byte) 0);
        button.performClick();
        assertArrayEquals(new byte[]{0}, SetUpLock.received(Constants.CONTROLL));
    }

    @Test
    public void homeStatus() throws Exception {
        HomeActivity home = startHome();
        // After start-up the screen shows the lock's name, the connected icon and the full-battery
        // icon.
        assertEquals(SetUpLock.NAME, ((TextView) home.findViewById(R.id.home_activity_lock_name_tv)).getText().toString());
        assertEquals(R.drawable.icons_home_screen_connected, drawableOf(home, R.id.activity_home_connection_state_iv));
        assertEquals(R.drawable.icons_home_screen_batterie_100, drawableOf(home, R.id.home_activity_battery_iv));

        // The disconnect starts on the lock's side. The screen reacts by showing the reconnect
        // button and the disconnected icon.
        SetUpLock.device().disconnect();
        Button reconnect = home.findViewById(R.id.home_activity_reconnect_btn);
        waitFor(() -> reconnect.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.icons_home_screen_disconnected, drawableOf(home, R.id.activity_home_connection_state_iv));
        // Reconnecting is complete only once the device is INITIALIZED and the control button is
        // visible again.
        reconnect.performClick();
        waitFor(() -> SetUpLock.device().is(BleDeviceState.INITIALIZED)
                && home.findViewById(R.id.home_activity_lock_controll_btn).getVisibility() == View.VISIBLE);

        // With Bluetooth turned off, the reconnect tap shows the turn-Bluetooth-on dialog instead
        // of connecting. Its positive button switches the manager back ON.
        MyBleManager.getInstance().manager.turnOff();
        ShadowLooper.idleMainLooper();
        reconnect.performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("TAG_TURN_BLUETOOTH_ON");
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.dialog_fragment_alert_positive_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(MyBleManager.getInstance().manager.is(BleManagerState.ON));
    }

    @Test
    public void batteryIconInFiveStepsAndLowBatteryToastBelowForty() throws Exception {
        HomeActivity home = startHome();
        // Each row holds the level written, the icon expected and the number of new toasts. Levels
        // 80 and above show the full icon, 79 shows the 80 icon, 40 shows 60, 39 shows 40 and 0
        // shows 20. Only the levels below 40 raise a toast: 39 and 0 each add one, while 40 adds
        // none.
        int[][] steps = {
                {80, R.drawable.icons_home_screen_batterie_100, 0},
                {79, R.drawable.icons_home_screen_batterie_80, 0},
                {40, R.drawable.icons_home_screen_batterie_60, 0},
                {39, R.drawable.icons_home_screen_batterie_40, 1},
                {0, R.drawable.icons_home_screen_batterie_20, 1}};
        for (int[] step : steps) {
            // The count is taken again for each step, so each step is judged only by the toasts it
            // raised itself.
            int toasts = ShadowToast.shownToastCount();
            // The level is written at the lock, and the app then reads it through the manager so
            // that HomeActivity redraws the icon.
            SetUpLock.device().write(BATTERY_SERVICE, Uuids.BATTERY_LEVEL, new byte[]{(byte) step[0]}, event -> { });
            MyBleManager.getInstance().readBatteryLevel();
            ShadowLooper.idleMainLooper();
            // The level is put in the failure message so a failing row can be told apart from the
            // others.
            assertEquals("level " + step[0], step[1], drawableOf(home, R.id.home_activity_battery_iv));
            assertEquals("level " + step[0], step[2], ShadowToast.shownToastCount() - toasts);
        }
    }

    @Test
    public void doNotDisturb() throws Exception {
        HomeActivity home = startHome();
        // Turning the mode on writes 0 to ALARM, 3 to TON and 0 to AUTO_OPEN_CLOSE. It also saves
        // the mode and checks the menu item.
        clickToolbarItem(home, R.id.toolbar_menu_do_not_disturb);
        assertArrayEquals(new byte[]{0}, SetUpLock.received(Constants.ALARM));
        assertArrayEquals(new byte[]{3}, SetUpLock.received(Constants.TON));
        assertArrayEquals(new byte[]{0}, SetUpLock.received(Constants.AUTO_OPEN_CLOSE));
        assertTrue(SharedPreferencesManager.getInstance().loadDoNotDisturbMode());
        assertTrue(home.itemDoNotDisturb.isChecked());
        // The lock row is updated off the main thread, so the test polls until the flag is stored.
        // The stored firmware version must then match the one in preferences.
        waitFor(() -> storedLock().isDoNotDisturbModeActivated());
        assertEquals(SharedPreferencesManager.getInstance().loadFirmwareVersionPlus(), storedLock().getFirmwareVersion());

        // The help dialog appears when the mode is turned on. Its neutral button stops the help
        // text from being shown again.
        DialogFragment help = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("TAG_DO_NOT_DISTURB_HELP");
        assertNotNull(help);
        help.getView().findViewById(R.id.dialog_fragment_alert_neutral_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(SharedPreferencesManager.getInstance().loadDoNotDisturbModeShowHelpText());
    }

    @Test
    public void doNotDisturbRestoresTheSavedSettingsAlsoAfterAReconnect() throws Exception {
        HomeActivity home = startHome();
        MyBleManager manager = MyBleManager.getInstance();
        // These writes become the lock's settings before do-not-disturb is turned on, so they are
        // the values the mode must put back.
        manager.setTon(new byte[]{5});
        manager.setAlarm(new byte[]{1});
        manager.autoOpenClose(new byte[]{3});
        ShadowLooper.idleMainLooper();

        // The mode is turned on and the connection is dropped and rebuilt. After the reconnect the
        // saved mode is still on.
        clickToolbarItem(home, R.id.toolbar_menu_do_not_disturb);
        SetUpLock.device().disconnect();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.home_activity_reconnect_btn).performClick();
        waitFor(() -> SetUpLock.device().is(BleDeviceState.INITIALIZED));
        assertTrue(SharedPreferencesManager.getInstance().loadDoNotDisturbMode());

        // Turning the mode off again writes back tone 5, alarm 1 and auto-open-close 3, the values
        // from before it was turned on.
        clickToolbarItem(home, R.id.toolbar_menu_do_not_disturb);
        assertArrayEquals(new byte[]{5}, SetUpLock.received(Constants.TON));
        assertArrayEquals(new byte[]{1}, SetUpLock.received(Constants.ALARM));
        assertArrayEquals(new byte[]{3}, SetUpLock.received(Constants.AUTO_OPEN_CLOSE));
        assertFalse(SharedPreferencesManager.getInstance().loadDoNotDisturbMode());
    }

    @Test
    public void mapHoldsOneMarkerAtTheStoredPosition() throws Exception {
        HomeActivity home = startHome();
        // The position is saved after Home opens but before the map is tapped, so the dialog reads
        // it when it opens.
        SharedPreferencesManager.getInstance().saveGPS(52.5, 13.4);
        clickToolbarItem(home, R.id.toolbar_menu_home_map);
        Fragment map = home.getSupportFragmentManager().findFragmentByTag("TAG_MAP");
        assertTrue(map instanceof MapDialogFragment);
        // The map menu item stays disabled while the dialog is open and is enabled again once the
        // dialog is closed.
        assertFalse(home.item.isEnabled());
        // Exactly one marker is placed at the saved point, and the camera is centred on it at zoom
        // 15.
        GoogleMap googleMap = googleMap(map);
        assertEquals(1, googleMap.getMarkers().size());
        assertEquals(new LatLng(52.5, 13.4), googleMap.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(52.5, 13.4), googleMap.getCameraPosition().target);
        assertEquals(15, googleMap.getCameraPosition().zoom, 0);

        map.getView().findViewById(R.id.dialog_fragment_map_close_iv).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.item.isEnabled());
    }
}
