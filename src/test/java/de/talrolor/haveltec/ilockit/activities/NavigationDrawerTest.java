/*
 * Exercises the home screen's navigation drawer through the rows of its RecyclerView: switching to
 * another saved lock, renaming through the pen dialog, the add-lock row, every menu entry, and a
 * row rebound by recycling. Tests start HomeActivity with startHome and poll with waitFor, both
 * taken from HomeActivityTest. The row helper is the shared step: it waits for the adapter and
 * lays out the wanted position. All row numbers below therefore follow the drawer order described
 * in the class comment.
 */
package de.talrolor.haveltec.ilockit.activities;

import static de.talrolor.haveltec.ilockit.activities.HomeActivityTest.startHome;
import static de.talrolor.haveltec.ilockit.activities.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.idevicesinc.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.FirmwareUpdateDialogFragment;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.services.BleService;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The drawer of HomeActivity with the set-up lock: row 0 is that lock, then one row per other saved
 * lock, the "add lock" row, and the menu entries from Home to Exit.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    /**
     * MAC of the second saved lock. It differs from SetUpLock.MAC so the switch test can tell the
     * two devices apart.
     */
    private static final String OTHER_MAC = "02:00:00:00:00:03";

    /** The drawer row at a position, once DataAsync has loaded the locks. */
    private static View row(BaseNavigationDrawerActivity activity, int position) throws Exception {
        RecyclerView list = activity.findViewById(R.id.navigation_drawer_list_rv);
        // The list has no adapter until the locks are loaded, and before that no position has a
        // view holder.
        waitFor(() -> list.getAdapter() != null);
        // Scrolling and then idling lets the RecyclerView lay out the position. A position that
        // was never laid out has no holder, and the return line would throw NullPointerException.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tapMenuEntry(HomeActivity home, int position) throws Exception {
        // Menu entries react to clicks on their subtext view, not on the row as a whole.
        row(home, position).findViewById(R.id.navigation_drawer_list_item_subtext_view).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void switchingLocksReconnectsToTheChosenLock() throws Exception {
        // A second lock is handed to startHome, and the assertion below expects it at row 1, right
        // after the set-up lock.
        Lock other = new Lock(OTHER_MAC, "second", SetUpLock.PERSONAL_CODE, "NULL", 0, 0, 0, 0.0D, 0.0D, 0, 0, false, false);
        other.setILockITPlus(true);
        HomeActivity home = startHome(other);
        View otherRow = row(home, 1);
        assertEquals("second", ((TextView) otherRow.findViewById(R.id.navigation_drawer_list_item_locks_name_tv)).getText().toString());

        otherRow.findViewById(R.id.navigation_drawer_list_item_locks_name_view).performClick();
        // Polls until the app's current device is the chosen lock and has begun connecting.
        waitFor(() -> OTHER_MAC.equals(StartApplication.getDevice().getMacAddress())
                && StartApplication.getDevice().is(BleDeviceState.CONNECTING_OVERALL));
        // The previously set-up lock must no longer be connected after the switch.
        assertFalse(MyBleManager.getInstance().manager.getDevice(SetUpLock.MAC).is(BleDeviceState.CONNECTED));
        assertEquals("second", SharedPreferencesManager.getInstance().loadLockName());
    }

    @Test
    public void thePenRenamesALockButRefusesAnEmptyName() throws Exception {
        HomeActivity home = startHome();
        // The pen icon on row 0, the current lock, opens the rename dialog under the tag
        // TAG_CHANGE_LOCK_NAME.
        row(home, 0).findViewById(R.id.navigation_drawer_list_item_locks_change_name_iv).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("TAG_CHANGE_LOCK_NAME");
        EditText name = dialog.getView().findViewById(R.id.dialog_fragment_change_lock_name_et);
        View accept = dialog.getView().findViewById(R.id.dialog_fragment_change_lock_name_accpet_btn);

        name.setText("");
        accept.performClick();
        ShadowLooper.idleMainLooper();
        // An empty name keeps the dialog on screen and sets a non-empty error on its
        // TextInputLayout instead of renaming.
        assertTrue(dialog.isAdded());
        assertFalse(((TextInputLayout) dialog.getView().findViewById(R.id.dialog_fragment_change_lock_name_til)).getError().toString().isEmpty());

        name.setText("Garage");
        accept.performClick();
        // The new name reaches the drawer asynchronously. Once row 0 shows it, the home title and
        // the stored lock name must match too.
        waitFor(() -> ((TextView) home.findViewById(R.id.navigation_drawer_list_item_locks_name_tv)).getText().toString().equals("Garage"));
        assertEquals("Garage", ((TextView) home.findViewById(R.id.home_activity_lock_name_tv)).getText().toString());
        assertEquals("Garage", SharedPreferencesManager.getInstance().loadLockName());
    }

    @Test
    public void addLockOpensSetUp() throws Exception {
        HomeActivity home = startHome();
        // With no other lock saved, row 1 is the add-lock row.
        row(home, 1).findViewById(R.id.navigation_drawer_list_item_add_lock_view).performClick();
        waitFor(home::isFinishing);
        assertEquals(IntroSetUpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachMenuEntryOpensItsScreenAndExitEndsTheApp() throws Exception {
        HomeActivity home = startHome();
        // Row 2 is Home. Tapping it while already on the home screen starts nothing and leaves the
        // activity open.
        tapMenuEntry(home, 2);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());

        Class<?>[] screens = {SettingsActivity.class, HistoryActivity.class, HelpActivity.class, MailSupportActivity.class};
        // Rows 3 to 6 map one to one onto the screens array.
        for (int i = 0; i < screens.length; i++) {
            tapMenuEntry(home, 3 + i);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // Row 7 is the update check, covered by its own test, so About sits at row 8.
        tapMenuEntry(home, 8);
        assertEquals(AboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Row 9 is Exit. It stops BleService, leaves the lock disconnected and finishes the home
        // screen.
        tapMenuEntry(home, 9);
        Application application = RuntimeEnvironment.getApplication();
        assertEquals(BleService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        assertFalse(SetUpLock.device().is(BleDeviceState.CONNECTED));
        assertTrue(home.isFinishing());
    }

    @Test
    public void theHighlightedHomeRowReusedForSettingsOpensSettings() throws Exception {
        HomeActivity home = startHome();
        // Lays out row 2, the Home entry, so its holder can be taken and rebound to Settings.
        row(home, 2);
        RecyclerView list = home.findViewById(R.id.navigation_drawer_list_rv);
        RecyclerView.ViewHolder homeRow = list.findViewHolderForAdapterPosition(2);
        // what the list does when it reuses the row for another entry
        list.getAdapter().bindViewHolder(homeRow, 3);

        // The click must follow the entry bound last, Settings at position 3, not the Home entry
        // the holder was first bound to.
        homeRow.itemView.findViewById(R.id.navigation_drawer_list_item_subtext_view).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkForUpdatesOpensTheFirmwareDialog() throws Exception {
        HomeActivity home = startHome();
        tapMenuEntry(home, 7);
        // The tag is matched exactly as the app spells it.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("TAG_CHECK_FOR_UPDATEES") instanceof FirmwareUpdateDialogFragment);
    }
}
