/*
 * Inserts a single Lock.Lockstate through the lockstate DAO in the background. The database handle
 * is fetched in onPreExecute, which requires starting the task with execute. Any arguments after
 * the first are ignored.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class AddLockstate extends AsyncTask<Lock.Lockstate, Void, Void> {

    private static final String LOG_TAG = AddLockstate.class.getName();

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(Lock.Lockstate... lockstates) {
        try{
            // A constraint violation is swallowed after printing and turns the task into a
            // cancelled one, so onPostExecute does not run.
            lockDatabase.lockstateDao().addLockstate(lockstates[0]);
        } catch (SQLiteConstraintException ex){
            ex.printStackTrace();
            this.cancel(true);
        }
        return null;
    }
}
