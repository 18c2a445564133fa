/*
 * Deletes the lock row with the id given as the first argument, through removeLockById on a worker
 * thread. The alarm, lockstate and GPS rows of that lock are not touched by this task;
 * RemoveAllHistoryData clears them by the same id.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class RemoveLock extends AsyncTask<String, Void, Void> {

    private final static String LOG_TAG = RemoveLock.class.getName();

    private LockDatabase lockDatabase;
    private SharedPreferencesManager sharedPreferencesManager;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
    }

    @Override
    protected Void doInBackground(String... strings) {
        lockDatabase.lockDao().removeLockById(strings[0]);
        // Logged after the delete, so the message appears only if removeLockById returned without
        // throwing.
        Log.i(LOG_TAG, "doInBackground: REMOVE LOCK " + strings[0]);
        return null;
    }
}
