/*
 * Renames a stored lock on a background thread without changing its other columns.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class UpdateLockName extends AsyncTask<Lock, Void, Void> {
    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(Lock... locks) {
        // The stored row is loaded by the argument's id, and only its name is replaced before the
        // write. The other fields of the passed Lock never overwrite what the database holds.
        Lock lock = lockDatabase.lockDao().getLockById(locks[0].getId());
        lock.setName(locks[0].getName());
        lockDatabase.lockDao().updateLock(lock);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}
