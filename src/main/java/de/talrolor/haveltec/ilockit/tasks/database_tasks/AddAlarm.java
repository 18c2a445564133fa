/*
 * Inserts a single Lock.Alarm through the alarm DAO on a background thread. The database handle is
 * fetched in onPreExecute, so the task must be started with execute. Only the first argument is
 * stored and any extra ones are ignored.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class AddAlarm extends AsyncTask<Lock.Alarm, Void, Void> {

    private static final String LOG_TAG = AddAlarm.class.getName();

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(Lock.Alarm... alarms) {
        try{
            // A constraint violation is printed and the task is marked cancelled, so onCancelled
            // runs instead of onPostExecute.
            lockDatabase.alarmDao().addAlarm(alarms[0]);
        } catch (SQLiteConstraintException ex){
            ex.printStackTrace();
            this.cancel(true);
        }
        return null;
    }
}
