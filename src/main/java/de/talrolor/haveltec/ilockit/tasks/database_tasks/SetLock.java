/*
 * Loads every stored lock on a background thread and gives the first one to the shared BLE manager
 * as its current device. It then tells the caller through its callback.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.interfaces.OnDatabaseTask;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

import java.util.List;

public class SetLock extends AsyncTask<Void, Void, List<Lock>> {

    private LockDatabase lockDatabase;
    private OnDatabaseTask onDatabaseTask;

    public SetLock(OnDatabaseTask onDatabaseTask) {
        this.onDatabaseTask = onDatabaseTask;
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected List<Lock> doInBackground(Void... aVoid) {
        return lockDatabase.lockDao().getAllLocks();
    }

    @Override
    protected void onPostExecute(List<Lock> locks) {
        super.onPostExecute(locks);
        try {
            // Only index 0 is used. An empty table throws here, the error is logged, and the
            // manager's device stays unchanged.
            MyBleManager.getInstance().setDevice(locks.get(0));
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        // Runs whether or not a lock was set, and always reports false to the caller.
        onDatabaseTask.onTaskCompleted(false);
    }

}
