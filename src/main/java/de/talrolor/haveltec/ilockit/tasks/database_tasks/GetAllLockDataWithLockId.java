/*
 * Builds the list of locks returned by getAllLocksWithLockId, each with its alarms, lockstates and
 * GPS data attached. Everything runs in doInBackground using the handle fetched in onPreExecute.
 * An empty query result yields an empty list.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

import java.util.ArrayList;
import java.util.List;

public class GetAllLockDataWithLockId extends AsyncTask<Void, Void, List<Lock>> {

    private final static String LOG_TAG = GetAllLockDataWithLockId.class.getName();

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected List<Lock> doInBackground(Void... voids) {
        // The log line runs the same lock query once more before the loop, so the DAO is hit twice
        // for the lock list.
        Log.d(LOG_TAG, "doInBackground: " +lockDatabase.lockDao().getAllLocksWithLockId());
        List<Lock> locks = new ArrayList<>();
        // Each lock triggers three child queries. For example, 4 locks cost 1 logged query, 1 loop
        // query and 12 child queries, 14 in total.
        for(Lock lock : lockDatabase.lockDao().getAllLocksWithLockId()){
            lock.setAlarms(lockDatabase.alarmDao().getAlarmsById(lock.getId()));
            lock.setLockstates(lockDatabase.lockstateDao().getLockstatesById(lock.getId()));
            lock.setLockGpsData(lockDatabase.lockGPSDao().getLockGPSData(lock.getId()));
            locks.add(lock);
        }
        return locks;
    }
}
