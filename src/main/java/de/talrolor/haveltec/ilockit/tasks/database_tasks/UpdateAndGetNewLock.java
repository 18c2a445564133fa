/*
 * Stores a lock under a given id on a background thread and makes the lock returned by that call
 * the BLE manager's current device. It then drops connections to other devices that pass the name
 * filter. A flag read from the returned lock is carried from doInBackground to onPostExecute and
 * passed to the callback.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import com.idevicesinc.sweetblue.BleDevice;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.interfaces.OnDatabaseTask;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class UpdateAndGetNewLock extends AsyncTask<Lock, Void, Void> {

    private LockDatabase lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    private OnDatabaseTask onDatabaseTask;
    private String id;
    /**
     * Written on the worker thread and read in onPostExecute. It stays false unless doInBackground
     * gets a lock back.
     */
    private boolean isIlockItPlus = false;

    public UpdateAndGetNewLock(String id, OnDatabaseTask onDatabaseTask) {
        this.onDatabaseTask = onDatabaseTask;
        this.id = id;
    }

    @Override
    protected Void doInBackground(Lock... locks) {
        Lock lock = lockDatabase.lockDao().updateAndGetNewLock(locks[0], id);
        isIlockItPlus = lock.isILockITPlus();
        MyBleManager myBleManager = MyBleManager.getInstance();
        myBleManager.setDevice(lock);
        // Every known device whose normalized name contains the filter text is disconnected when
        // its MAC address differs from the new lock's id, so only the selected lock stays linked.
        for (BleDevice bleDevice : myBleManager.manager.getDevices_List()) {
            if (bleDevice.getName_normalized().contains("ilockit")) {
                if (!bleDevice.getMacAddress().equals(lock.getId())) {
                    bleDevice.disconnect();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        onDatabaseTask.onTaskCompleted(isIlockItPlus);
    }
}
