/*
 * Loads all GPS data rows stored for the lock id given as the first argument, using the GPS DAO on
 * a worker thread. There is no callback, so the result is available through AsyncTask.get() or a
 * subclass.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

import java.util.List;

public class GetGPSDataById extends AsyncTask<String, Void, List<Lock.LockGPSData>> {

    private static final String LOG_TAG = GetGPSDataById.class.getName();

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected List<Lock.LockGPSData> doInBackground(String... strings) {
        return lockDatabase.lockGPSDao().getLockGPSData(strings[0]);
    }
}
