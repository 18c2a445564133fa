/*
 * Inserts a single Lock through the lock DAO on a worker thread, using the database handle fetched
 * in onPreExecute. onPostExecute adds nothing to the base behaviour, so callers get no completion
 * signal from this class. Only locks[0] is stored.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.util.Log;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class AddLock extends AsyncTask<Lock, Void, Void> {

    private final static String LOG_TAG = AddLock.class.getName();

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    @Override
    protected Void doInBackground(Lock... locks) {
        Log.i(LOG_TAG, "doInBackground: DO DATABASE WORK");
        try{
            // On a constraint violation the stack trace is printed and the task is cancelled. The
            // exception is not rethrown, so the caller sees only the cancelled state.
            lockDatabase.lockDao().addLock(locks[0]);
        } catch (SQLiteConstraintException ex){
            ex.printStackTrace();
            this.cancel(true);
        }
        return null;
    }
}
