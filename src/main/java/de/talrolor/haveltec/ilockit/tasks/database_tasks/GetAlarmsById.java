/*
 * Loads all alarms stored for the lock id passed as the first argument, using the alarm DAO on a
 * worker thread. No callback is attached, so the list is reachable only through AsyncTask.get() or
 * an overriding subclass.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

import java.util.List;

public class GetAlarmsById extends AsyncTask<String, Void, List<Lock.Alarm>> {

    private static final String LOG_TAG = GetAlarmsById.class.getName();

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected List<Lock.Alarm> doInBackground(String... strings) {
        return lockDatabase.alarmDao().getAlarmsById(strings[0]);
    }
}
