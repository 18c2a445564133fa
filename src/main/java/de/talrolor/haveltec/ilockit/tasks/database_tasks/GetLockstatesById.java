/*
 * Loads all lockstates stored for the lock id given as the first argument, via the lockstate DAO
 * in the background. No callback is attached, so the list is read through AsyncTask.get() or a
 * subclass.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

import java.util.List;

public class GetLockstatesById extends AsyncTask<String, Void, List<Lock.Lockstate>> {

    private static final String LOG_TAG = GetLockstatesById.class.getName();

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected List<Lock.Lockstate> doInBackground(String... strings) {
        return lockDatabase.lockstateDao().getLockstatesById(strings[0]);
    }
}
