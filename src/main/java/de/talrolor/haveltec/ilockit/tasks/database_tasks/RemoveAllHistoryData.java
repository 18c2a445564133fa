/*
 * Clears a lock's history for the id in the first argument by deleting its alarms, GPS data and
 * lockstates. The lock row itself is kept.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class RemoveAllHistoryData extends AsyncTask<String, Void, Void> {

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(String... strings) {
        // These are three separate DAO calls. If a later one throws, the earlier deletions stay in
        // place.
        lockDatabase.alarmDao().deleteAlarms(strings[0]);
        lockDatabase.lockGPSDao().deleteLockGPSData(strings[0]);
        lockDatabase.lockstateDao().deleteLockstates(strings[0]);
        return null;
    }
}
