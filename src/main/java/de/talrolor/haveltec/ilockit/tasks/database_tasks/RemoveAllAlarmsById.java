/*
 * Deletes every alarm of the lock id passed as the first argument, via the alarm DAO on a worker
 * thread. The database handle is fetched in onPreExecute, so execute must be used.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class RemoveAllAlarmsById extends AsyncTask<String, Void, Void> {

    private final static String LOG_TAG = RemoveAllAlarmsById.class.getName();

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(String... strings) {
        lockDatabase.alarmDao().deleteAlarms(strings[0]);
        return null;
    }
}
