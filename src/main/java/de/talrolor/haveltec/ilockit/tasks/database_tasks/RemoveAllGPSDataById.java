/*
 * Deletes all GPS data rows for the lock id given as the first argument, using the GPS DAO in the
 * background. The handle comes from onPreExecute, so the task must be started with execute.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class RemoveAllGPSDataById extends AsyncTask<String, Void, Void> {

    private static final String LOG_TAG = RemoveAllGPSDataById.class.getName();

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(String... strings) {
        lockDatabase.lockGPSDao().deleteLockGPSData(strings[0]);
        return null;
    }
}
