/*
 * Returns every lock row from the lock DAO in the background, without child data. onPreExecute is
 * declared after doInBackground but still runs first, which is what makes the database handle
 * available.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

import java.util.List;

public class GetAllLocks extends AsyncTask<Void, Void, List<Lock>> {

    private LockDatabase lockDatabase;

    @Override
    protected List<Lock> doInBackground(Void... voids) {
        return lockDatabase.lockDao().getAllLocks();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }
}
