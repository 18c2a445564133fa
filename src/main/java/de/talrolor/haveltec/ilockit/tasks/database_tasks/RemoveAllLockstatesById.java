/*
 * Deletes every lockstate stored for the lock id given as the first argument, through the
 * lockstate DAO on a worker thread. The database handle is fetched in onPreExecute, so it must run
 * via execute.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class RemoveAllLockstatesById extends AsyncTask<String, Void, Void> {

    private static final String LOG_TAG = RemoveAllLockstatesById.class.getName();

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(String... strings) {
        lockDatabase.lockstateDao().deleteLockstates(strings[0]);
        return null;
    }
}
