/*
 * Changes one stored field of the lock whose id is the current device's MAC address. The field is
 * chosen by a task constant passed as the first execute argument, and the new value is the second
 * argument. The database handle is fetched in onPreExecute, which AsyncTask runs before
 * doInBackground, so the handle is set by the time the worker uses it.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

/**
 * An {@link AsyncTask} can be {@link #execute(Object...)} ed with 2 Strings: 1 -> Task,
 * 2 -> New value which will be updated in database for the current device.
 *
 * TASKS:
 * {@link #TASK_NAME}
 * {@link #TASK_PERS_CODE}
 * {@link #TASK_SHARE_CODE}
 * {@link #TASK_FIRMWARE_VERSION}
 */

public class UpdateGeneralLockData extends AsyncTask<String, Void, Void> {
    public static final String LOG_TAG = UpdateGeneralLockData.class.getName();

    public static final String TASK_NAME = "TASK_NAME";
    public static final String TASK_PERS_CODE = "TASK_PERS_CODE";
    public static final String TASK_SHARE_CODE = "TASK_SHARE_CODE";
    public static final String TASK_FIRMWARE_VERSION = "TASK_FIRMWARE_VERSION";

    private LockDatabase lockDatabase;

    @Override
    protected Void doInBackground(String... strings) {
        // Arguments are read by index, so calling with no string throws here, and a known task
        // with no second string throws at its update. A task string that matches no constant falls
        // through every branch and changes nothing.
        String task = strings[0];

        if (TASK_NAME.equals(task)) {
            lockDatabase.lockDao().updateName(StartApplication.getDevice().getMacAddress(), strings[1]);
        } else if (TASK_PERS_CODE.equals(task)) {
            lockDatabase.lockDao().updatePersonalCode(StartApplication.getDevice().getMacAddress(),
                    strings[1]);
        } else if (TASK_SHARE_CODE.equals(task)) {
            lockDatabase.lockDao().updateShareCode(StartApplication.getDevice().getMacAddress(),
                    strings[1]);
        } else if (TASK_FIRMWARE_VERSION.equals(task)) {
            Log.d(LOG_TAG, "doInBackground: FIRMWARE");
            lockDatabase.lockDao().updateFirmwareVersion(StartApplication.getDevice().getMacAddress(), strings[1]);
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }
}
