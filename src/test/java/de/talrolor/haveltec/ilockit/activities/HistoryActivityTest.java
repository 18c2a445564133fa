/*
 * Tests the history screen against rows stored before it opens. It covers their newest-first
 * order, the three filter toggles, the map dialog of a closed entry with a position, clearing with
 * confirmation, and logging of the lock states the lock notifies. Rows are read by laying out the
 * RecyclerView at a fixed size and taking the first line of each item's text, so the assertions
 * compare localized labels. Database writes go through the app's own tasks and are waited on with
 * get, so the data is in place before the activity is built.
 */
package de.talrolor.haveltec.ilockit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.MapDialogFragment;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.AddAlarm;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.AddLockstate;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.GetAllLockDataByLockId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.threeten.bp.ZonedDateTime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * Truncated to whole seconds. All test rows lie hours before this instant, so their order does
     * not depend on how long setup takes.
     */
    private static final ZonedDateTime NOW = ZonedDateTime.now().withNano(0);

    private HistoryActivity activity;

    /** The set-up lock with an opened, a closed (with its place), a lock error and an alarm row, oldest first. */
    @Before
    public void setUp() throws Exception {
        SetUpLock.connect();
        // Per the assertions below, state 1 shows as closed and state 0 as opened. Only this
        // closed row gets a position, which makes its map icon visible.
        Lock.Lockstate closed = new Lock.Lockstate(SetUpLock.MAC, 1, NOW.minusHours(3));
        closed.setLongitude(13.4);
        closed.setLatitude(52.5);
        // Stored oldest first: opened 4 h ago, closed 3 h ago, the row built with a fourth
        // argument 2 h ago, and the alarm 1 h ago. The list is expected in reverse order.
        new AddLockstate().execute(new Lock.Lockstate(SetUpLock.MAC, 0, NOW.minusHours(4))).get(10, TimeUnit.SECONDS);
        new AddLockstate().execute(closed).get(10, TimeUnit.SECONDS);
        new AddLockstate().execute(new Lock.Lockstate(SetUpLock.MAC, 0, NOW.minusHours(2), 0x51)).get(10, TimeUnit.SECONDS);
        new AddAlarm().execute(new Lock.Alarm(SetUpLock.MAC, NOW.minusHours(1))).get(10, TimeUnit.SECONDS);
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // One simulated second lets the screen's background load post its result before the list
        // is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void listsTheHistoryNewestFirstFiltersLockStatesAndShowsTheMapOfAClosedEntry() {
        List<String> all = list(R.string.history_entry_alarm, R.string.history_error_move_lock,
                R.string.history_entry_closed, R.string.history_entry_opened);
        // Newest first: alarm (1 h), error (2 h), closed (3 h), opened (4 h).
        assertEquals(all, rows());

        // The lock-states filter hides both plain state rows. It keeps the error row, even though
        // that row is stored as a lock state too.
        click(R.id.activity_history_filter_lock_states_iv);
        assertEquals(list(R.string.history_entry_alarm, R.string.history_error_move_lock), rows());
        // A second click toggles the filter off and restores all four rows.
        click(R.id.activity_history_filter_lock_states_iv);
        assertEquals(all, rows());

        // Position 2 is the closed row in the newest-first order.
        View map = row(2).findViewById(R.id.history_list_item_map_iv);
        assertEquals(View.VISIBLE, map.getVisibility());
        map.performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_MAP");
        assertTrue(dialog instanceof MapDialogFragment);
        assertTrue(dialog.getDialog().isShowing());
        // The stored longitude 13.4 and latitude 52.5 travel as dialog arguments. The marker takes
        // them as LatLng(latitude, longitude), so swapping them fails the last check.
        assertEquals(13.4, dialog.getArguments().getDouble("MAP_DIALOG_LONGITUDE"), 0);
        assertEquals(52.5, dialog.getArguments().getDouble("MAP_DIALOG_LATITUDE"), 0);
        assertEquals(new LatLng(52.5, 13.4), HomeActivityTest.googleMap(dialog).getMarkers().get(0).getPosition());
    }

    @Test
    public void alarmAndErrorFiltersHideAndShowOnlyTheirKind() {
        // The filters combine: with alarms hidden, the three state rows remain; hiding errors as
        // well leaves only closed and opened.
        click(R.id.activity_history_filter_alarm_iv);
        assertEquals(list(R.string.history_error_move_lock, R.string.history_entry_closed,
                R.string.history_entry_opened), rows());
        click(R.id.activity_history_filter_lock_errors_iv);
        assertEquals(list(R.string.history_entry_closed, R.string.history_entry_opened), rows());
        // Toggling both filters off again restores the full list.
        click(R.id.activity_history_filter_alarm_iv);
        click(R.id.activity_history_filter_lock_errors_iv);
        assertEquals(list(R.string.history_entry_alarm, R.string.history_error_move_lock,
                R.string.history_entry_closed, R.string.history_entry_opened), rows());
    }

    @Test
    public void clearAsksFirstThenRemovesTheStoredHistory() throws Exception {
        // The clear icon only opens a confirmation. The unchanged count of 4 shows nothing is
        // removed before the positive button is pressed.
        click(R.id.activity_history_clear_logs_iv);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_CLEAR_HISTORY");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(4, rows().size());

        dialog.getDialog().findViewById(R.id.dialog_fragment_alert_positive_btn).performClick();
        ShadowLooper.idleMainLooper();
        // After confirmation the list is empty, and the database holds no lock states or alarms
        // for the lock.
        assertEquals(new ArrayList<String>(), rows());
        Lock stored = stored();
        assertTrue(stored.getLockstates().isEmpty());
        assertTrue(stored.getAlarms().isEmpty());
    }

    @Test
    public void notifiedLockStatesAreListedUntilTheLoggingIconTurnsLoggingOff() throws Exception {
        String opened = activity.getString(R.string.history_entry_opened);
        // Plays a closed value and then an opened value, the first byte carrying the state. The
        // newest row should then be opened.
        SetUpLock.play(Constants.LOCKSTATE, new byte[]{1, 0, 0});
        SetUpLock.play(Constants.LOCKSTATE, new byte[]{0, 0, 0});
        // Rows are written on a background thread, so the list is polled instead of read once.
        waitUntil(() -> rows().size() > 4 && rows().get(0).equals(opened));
        // The stored count at this point is the baseline for the check made once logging is off.
        int logged = stored().getLockstates().size();

        // The icon toggles the saved log flag; reading the preference back confirms it is now off.
        click(R.id.activity_history_log_on_off_iv);
        assertFalse(SharedPreferencesManager.getInstance().loadIsLogOnOff());
        SetUpLock.play(Constants.LOCKSTATE, new byte[]{1, 0, 0});
        SetUpLock.play(Constants.LOCKSTATE, new byte[]{0, 0, 0});
        // No new rows: notified states are not stored while the flag is off.
        assertEquals(logged, stored().getLockstates().size());
    }

    private List<String> list(int... labels) {
        List<String> list = new ArrayList<>();
        for (int label : labels) {
            list.add(activity.getString(label));
        }
        return list;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so a
        // row beyond the 2000-pixel height would throw NullPointerException here.
        return layout().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The label (first line) of each row the list shows, top to bottom. */
    private List<String> rows() {
        RecyclerView list = layout();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            String text = ((TextView) row(i).findViewById(R.id.history_list_item_text)).getText().toString();
            // Only the first line, the entry's label, is kept; later lines are not compared.
            rows.add(text.split("\n")[0]);
        }
        return rows;
    }

    private RecyclerView layout() {
        RecyclerView list = activity.findViewById(R.id.activity_history_logs_rv);
        // Lets pending adapter updates post before the forced measure and layout bind the rows.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** The lock with its stored lock states and alarms, read as the screen reads it. */
    private Lock stored() throws Exception {
        // Reads through the same task the screen uses, waiting at most 10 s.
        return new GetAllLockDataByLockId(activity).execute(SetUpLock.MAC).get(10, TimeUnit.SECONDS);
    }

    /**
     * Polls up to 100 times. Each round advances the looper 100 ms and sleeps 50 ms of real time
     * for background threads, about 5 s of wall clock in all, before it fails.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met");
    }
}
