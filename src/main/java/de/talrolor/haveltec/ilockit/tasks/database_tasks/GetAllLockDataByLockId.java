/*
 * Loads one lock by id and attaches its alarms, lockstates and GPS data. The OnDatabaseTask
 * callback then receives only the lock's isILockITPlus flag. The assembled Lock is handed to
 * onPostExecute but is not passed on. The database handle comes from onPreExecute, so execute must
 * be used.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.interfaces.OnDatabaseTask;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class GetAllLockDataByLockId extends AsyncTask<String, Void, Lock> {

    private static final String LOG_TAG = GetAllLockDataByLockId.class.getName();

    private LockDatabase lockDatabase;
    private OnDatabaseTask onDatabaseTask;
    /**
     * Written on the worker thread and read in onPostExecute. AsyncTask runs onPostExecute after
     * doInBackground returns, so the value is visible there.
     */
    private boolean wasILockItPlus;

    public GetAllLockDataByLockId(OnDatabaseTask onDatabaseTask){
        this.onDatabaseTask = onDatabaseTask;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Lock doInBackground(String... strings) {
        Lock lock = lockDatabase.lockDao().getLockById(strings[0]);
        // The child lists are queried with lock.getId() rather than strings[0], so they follow the
        // id stored on the loaded row.
        lock.setAlarms(lockDatabase.alarmDao().getAlarmsById(lock.getId()));
        lock.setLockstates(lockDatabase.lockstateDao().getLockstatesById(lock.getId()));
        lock.setLockGpsData(lockDatabase.lockGPSDao().getLockGPSData(lock.getId()));
        wasILockItPlus = lock.isILockITPlus();
        return lock;
    }

    @Override
    protected void onPostExecute(Lock lock) {
        super.onPostExecute(lock);
        // Only the flag reaches the callback. A caller that needs the Lock itself must read it
        // another way.
        onDatabaseTask.onTaskCompleted(wasILockItPlus);
    }
}
