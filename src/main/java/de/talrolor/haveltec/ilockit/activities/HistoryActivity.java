/*
 * Shows a lock's event history in a RecyclerView, built from the lock states and alarms stored for
 * the current device's MAC address. onCreate loads the lock synchronously through getLockData,
 * which passes its lists to unionList; unionList creates the shared histories list and the
 * adapter. Every later step changes that same list and pushes it back with replaceAll. Three
 * toggle icons remove or re-add lock-state, alarm and lock-error entries, while LiveData observers
 * append the newest stored lock state or alarm. A clear icon asks for confirmation, and a further
 * icon flips a persisted logging flag.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.adapter.HistoryAdapter;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.interfaces.AlertDialogListener;
import de.talrolor.haveltec.ilockit.interfaces.OnDatabaseTask;
import de.talrolor.haveltec.ilockit.model.History;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.GetAllLockDataByLockId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class HistoryActivity extends BaseNavigationDrawerActivity implements OnDatabaseTask, AlertDialogListener {
    private static final String LOG_TAG = HistoryActivity.class.getName();
    /**
     * Orders entries newest first by comparing b's time against a's. For a at 11:00 and b at
     * 10:00, 10:00.compareTo(11:00) is negative, so the 11:00 entry sorts ahead.
     */
    private static final Comparator<History> SORT_BY_DATE = new Comparator<History>() {
        @Override
        public int compare(History a, History b) {
            return b.getHistoryTime().compareTo(a.getHistoryTime());
        }
    };
    private RecyclerView rvLogs;
    private HistoryAdapter adapter;
    private LockDatabase lockDatabase;
    /**
     * Single list shared by the filters, the observers and the adapter. It is created in
     * unionList, so it stays null until getLockData has succeeded.
     */
    private List<History> histories;
    /**
     * Loaded lock with its cached lock states and alarms. The filter methods and the clear icon
     * act only while it is non-null, and positiveClick sets it to null.
     */
    private Lock lock;
    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Each filter flag starts true because unionList loads all three kinds of entries. A click
     * flips the flag, swaps the icon and removes or re-adds that kind.
     */
    private boolean isLockstateFilter = true;
    private boolean isAlarmFilter = true;
    private boolean isLockErrorFilter = true;
    /**
     * Mirrors the stored logging setting: it is read once in onCreate and written back on every
     * toggle.
     */
    private boolean isLogOnOff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.history));
        getSupportActionBar().setSubtitle(sharedPreferencesManager.loadLockName());
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        lockDatabase = LockDatabase.getInstance(this);
        isLogOnOff = sharedPreferencesManager.loadIsLogOnOff();

        final ImageView ivLockStateFilter = findViewById(R.id.activity_history_filter_lock_states_iv);
        final ImageView ivLockErrorFilter = findViewById(R.id.activity_history_filter_lock_errors_iv);
        final ImageView ivAlarmFilter = findViewById(R.id.activity_history_filter_alarm_iv);
        final ImageView ivClearLogs = findViewById(R.id.activity_history_clear_logs_iv);
        final ImageView ivOnOffLogging = findViewById(R.id.activity_history_log_on_off_iv);
        if (isLogOnOff) {
            ivOnOffLogging.setImageDrawable(getResources().getDrawable(R.drawable.icon_log_on));
        } else {
            ivOnOffLogging.setImageDrawable(getResources().getDrawable(R.drawable.icon_log_off));
        }
        rvLogs = findViewById(R.id.activity_history_logs_rv);
        rvLogs.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvLogs.setLayoutManager(layoutManager);

        // This must run before any listener or observer fires, because unionList creates the
        // histories list and adapter they all use. A failure is only printed, and the activity
        // carries on.
        try {
            getLockData();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ivLockStateFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLockstateFilter) {
                    isLockstateFilter = false;
                    ivLockStateFilter.setImageDrawable(getResources().getDrawable(R.drawable.icon_filter_schliessen_off));
                    removeAllLockstates();
                } else {
                    isLockstateFilter = true;
                    ivLockStateFilter.setImageDrawable(getResources().getDrawable(R.drawable.icon_filter_schliessen_on));
                    addAllLockstates();
                }
            }
        });
        ivAlarmFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAlarmFilter) {
                    isAlarmFilter = false;
                    ivAlarmFilter.setImageDrawable(getResources().getDrawable(R.drawable.icon_filter_alarm_off));
                    removeAllAlarms();
                } else {
                    isAlarmFilter = true;
                    ivAlarmFilter.setImageDrawable(getResources().getDrawable(R.drawable.icon_filter_alarm_on));
                    addAllAlarms();
                }
            }
        });
        ivLockErrorFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLockErrorFilter) {
                    isLockErrorFilter = false;
                    ivLockErrorFilter.setImageDrawable(getResources().getDrawable(R.drawable.icon_filter_schliessfehler_off));
                    removeAllLockstateErrors();
                } else {
                    isLockErrorFilter = true;
                    ivLockErrorFilter.setImageDrawable(getResources().getDrawable(R.drawable.icon_filter_schliessfehler_on));
                    addAllLockstateErrors();
                }
            }
        });
        ivClearLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lock != null) {
                    // The activity implements AlertDialogListener, whose positiveClick below
                    // empties the displayed history.
                    AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                            getString(R.string.dialog_fragment_clear_history_title),
                            getString(R.string.dialog_fragment_clear_history_title),
                            getString(R.string.clear),
                            getString(R.string.cancel),
                            null,
                            "CLEAR_HISTORY_LOG",
                            null);
                    ShowDialogHelper.showDialog(alertDialogFragment, HistoryActivity.this, "TAG_CLEAR_HISTORY");
                }
            }
        });
        ivOnOffLogging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLogOnOff) {
                    isLogOnOff = false;
                    // The new value is saved at once so the setting outlasts this screen. This
                    // class does nothing else with the flag.
                    sharedPreferencesManager.saveIsLogOnOff(isLogOnOff);
                    ivOnOffLogging.setImageDrawable(getResources().getDrawable(R.drawable.icon_log_off));
                } else {
                    isLogOnOff = true;
                    sharedPreferencesManager.saveIsLogOnOff(isLogOnOff);
                    ivOnOffLogging.setImageDrawable(getResources().getDrawable(R.drawable.icon_log_on));
                }
            }
        });

        // Each emission appends one History built from the final element of the emitted list, not
        // from the whole list. Error-free states become LOCKSTATE entries, with coordinates copied
        // when the state is 1, and states with an error become LOCK_ERROR entries. An empty
        // emission is ignored.
        lockDatabase.lockstateDao().observeLockstateData(StartApplication.getDevice().getMacAddress()).observe(this, new Observer<List<Lock.Lockstate>>() {
            @Override
            public void onChanged(@Nullable List<Lock.Lockstate> lockstateData) {

                if (!lockstateData.isEmpty()) {
                    if (lockstateData.get(lockstateData.size() - 1).getLockError() == null) {
                        History history = new History(History.Event.LOCKSTATE, lockstateData.get(lockstateData.size() - 1).getState(), lockstateData.get(lockstateData.size() - 1).getZdt(), null);
                        if (history.getLockstate() == 1) {
                            history.setLongitude(lockstateData.get(lockstateData.size() - 1).getLongitude());
                            history.setLatitude(lockstateData.get(lockstateData.size() - 1).getLatitude());
                        }
                        histories.add(history);
                    } else {

                        histories.add(new History(History.Event.LOCK_ERROR, lockstateData.get(lockstateData.size() - 1).getState(), lockstateData.get(lockstateData.size() - 1).getZdt(), lockstateData.get(lockstateData.size() - 1).getLockError()));
                    }
                    // Debug output of getLockstateStatistics. For example, [3, 2] means three
                    // error-free state-0 entries and two error-free state-1 entries.
                    Log.d(LOG_TAG, "onChanged: " + Arrays.toString(getLockstateStatistics(lockstateData)));

                    adapter.replaceAll(histories);
                }
            }
        });
        // Same pattern for alarms: each emission adds only its final alarm, as an ALARM entry that
        // holds just the time.
        lockDatabase.alarmDao().observeAlarmData(StartApplication.getDevice().getMacAddress()).observe(this, new Observer<List<Lock.Alarm>>() {
            @Override
            public void onChanged(@Nullable List<Lock.Alarm> alarmData) {

                if (!alarmData.isEmpty()) {
                    histories.add(new History(History.Event.ALARM, alarmData.get(alarmData.size() - 1).getZdt()));
                    adapter.replaceAll(histories);
                    Log.d(LOG_TAG, "onChanged: " + alarmData.size());
                }

            }
        });
    }

    /**
     * Inverse of removeAllLockstateErrors. It re-adds every cached lock state that carries an
     * error, taken from lock, so nothing happens once positiveClick has cleared it.
     */
    private void addAllLockstateErrors() {
        if (lock != null) {
            for (Lock.Lockstate lockstate : lock.getLockstates()) {
                if (lockstate.getLockError() != null) {
                    histories.add(new History(History.Event.LOCK_ERROR, lockstate.getState(), lockstate.getZdt(), lockstate.getLockError()));
                }
            }
            adapter.replaceAll(histories);
        }
    }

    private void removeAllLockstateErrors() {
        if (lock != null) {
            // Removal goes through the iterator because calling histories.remove inside a for-each
            // loop over an ArrayList throws ConcurrentModificationException.
            Iterator<History> itErrors = histories.iterator();
            while (itErrors.hasNext()) {
                if (itErrors.next().getEvent() == History.Event.LOCK_ERROR) {
                    itErrors.remove();
                }
            }
            adapter.replaceAll(histories);
        }
    }

    private void removeAllAlarms() {
        if (lock != null) {
            // Same iterator removal as for lock errors, this time dropping every ALARM entry
            // before the adapter is refreshed.
            Iterator<History> itAlarm = histories.iterator();
            while (itAlarm.hasNext()) {
                if (itAlarm.next().getEvent() == History.Event.ALARM) {
                    itAlarm.remove();
                }
            }
            adapter.replaceAll(histories);
        }

    }

    /**
     * Rebuilds one ALARM entry per cached alarm, each holding only the alarm's time.
     */
    private void addAllAlarms() {
        if (lock != null) {
            for (Lock.Alarm alarm : lock.getAlarms()) {
                histories.add(new History(History.Event.ALARM, alarm.getZdt()));
            }
            adapter.replaceAll(histories);
        }
    }

    /**
     * Follows unionList's lock-state rule: error-free states become LOCKSTATE entries, and state 1
     * also gets latitude and longitude. States with errors are left to addAllLockstateErrors.
     */
    private void addAllLockstates() {
        if (lock != null) {
            for (Lock.Lockstate lockstate : lock.getLockstates()) {
                if (lockstate.getLockError() == null) {
                    History history = new History(History.Event.LOCKSTATE, lockstate.getState(), lockstate.getZdt(), null);
                    if (lockstate.getState() == 1) {
                        history.setLongitude(lockstate.getLongitude());
                        history.setLatitude(lockstate.getLatitude());
                    }
                    histories.add(history);
                }
            }
            adapter.replaceAll(histories);
        }
    }

    private void removeAllLockstates() {
        if (lock != null) {
            // Removes every LOCKSTATE entry in place, leaving alarms and lock errors in the shared
            // list.
            Iterator<History> itLockstates = histories.iterator();
            while (itLockstates.hasNext()) {
                if (itLockstates.next().getEvent() == History.Event.LOCKSTATE) {
                    itLockstates.remove();
                }
            }
            adapter.replaceAll(histories);
        }
    }

    /**
     * Builds histories fresh and creates a new adapter with SORT_BY_DATE, so calling it again
     * replaces both. A lock state is first built as LOCKSTATE and then swapped for a LOCK_ERROR
     * entry when it has an error. For example, an error-free state 1 keeps its coordinates, while
     * a state 1 with an error gets none.
     */
    private void unionList(List<Lock.Lockstate> lockstates, List<Lock.Alarm> alarms, List<Lock.LockGPSData> lockGPSData) {
        histories = new ArrayList<>();

        for (Lock.Lockstate lockstate : lockstates) {
            History history = new History(History.Event.LOCKSTATE, lockstate.getState(), lockstate.getZdt(), null);
            if (lockstate.getLockError() != null) {
                history = new History(History.Event.LOCK_ERROR, lockstate.getState(), lockstate.getZdt(), lockstate.getLockError());
            } else if (lockstate.getState() == 1) {
                history.setLongitude(lockstate.getLongitude());
                history.setLatitude(lockstate.getLatitude());
            }
            histories.add(history);
        }
        for (Lock.Alarm alarm : alarms) {
            histories.add(new History(History.Event.ALARM, alarm.getZdt()));
        }
        adapter = new HistoryAdapter(this, histories, SORT_BY_DATE);
        rvLogs.setAdapter(adapter);
    }

    private void getLockData() throws ExecutionException, InterruptedException {
        // execute(...).get() blocks the calling thread until the database task returns the lock
        // for the device's MAC address. That is why the caller has to handle ExecutionException
        // and InterruptedException.
        lock = new GetAllLockDataByLockId(HistoryActivity.this).execute(StartApplication.getDevice().getMacAddress()).get();
        unionList(lock.getLockstates(), lock.getAlarms(), lock.getLockGpsData());
        Log.d(LOG_TAG, "getLockData: " + Arrays.toString(getLockstateStatistics(lock.getLockstates())) + "\n" + lock.getAlarms().size());
    }

    /**
     * Returns two counters: index 0 counts error-free entries with state 0, and index 1 counts
     * error-free entries with state 1. Any other state, and any entry with an error, is skipped.
     * For states 0, 1, 1 and a 1 with an error, the result is [1, 2].
     */
    private int[] getLockstateStatistics(List<Lock.Lockstate> lockstateData) {
        int[] lockStateStats = new int[2];
        for (Lock.Lockstate lockstate : lockstateData) {

            if (lockstate.getState() == 0 && lockstate.getLockError() == null) {
                lockStateStats[0]++;
            } else if (lockstate.getState() == 1 && lockstate.getLockError() == null) {
                lockStateStats[1]++;
            }
        }
        return lockStateStats;
    }

    @Override
    public void positiveClick() {
        // With lock null, the filter methods and the clear icon stop acting, since each checks
        // lock first. Both histories and the adapter are emptied so the view matches the list.
        lock = null;
        histories.clear();
        adapter.clear();
    }

    @Override
    public void negativeClick() {

    }

    /**
     * The lock is read through get() in getLockData, so these OnDatabaseTask callbacks have
     * nothing to handle.
     */
    @Override
    public void onTaskStarted() {

    }

    @Override
    public void onTaskCompleted(boolean isSuccess) {

    }

    @Override
    public void onTaskCanceled() {

    }

    /**
     * Back always opens HomeActivity and finishes this activity, rather than returning to whatever
     * screen lies below it.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    public void onComplete(String fragmentTag, Bundle data) {

    }
}
