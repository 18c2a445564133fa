/*
 * Inserts a single Lock.LockGPSData row through the GPS DAO on a background thread. The database
 * handle is obtained in onPreExecute, so the task must run via execute. Only the first argument is
 * inserted.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class AddGPS extends AsyncTask<Lock.LockGPSData, Void, Void> {

    private static final String LOG_TAG = AddGPS.class.getName();

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(Lock.LockGPSData... lockGPSData) {
        try{
            // A constraint violation is printed and the task is cancelled, which makes AsyncTask
            // skip onPostExecute and call onCancelled.
            lockDatabase.lockGPSDao().addLockGPSData(lockGPSData[0]);
        } catch (SQLiteConstraintException ex){
            ex.printStackTrace();
            this.cancel(true);
        }
        return null;
    }
}
