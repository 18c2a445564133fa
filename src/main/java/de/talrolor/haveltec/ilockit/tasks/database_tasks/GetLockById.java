/*
 * Copies one lock's stored fields from the database into shared preferences, then asks the
 * starting screen to rebuild its layout. All nine preference writes happen in doInBackground, so
 * they are done before onPostExecute calls setUpLayout. Only a HomeActivity or SettingsActivity
 * context triggers a refresh; any other context gets none.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.activities.SettingsActivity;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class GetLockById extends AsyncTask<String, Void, Void> {

    private final static String LOG_TAG = GetLockById.class.getName();

    private SharedPreferencesManager sharedPreferencesManager;
    private LockDatabase lockDatabase;
    /**
     * Held for the whole life of the task, because onPostExecute uses it to find the screen to
     * refresh.
     */
    private Context context;

    public GetLockById(Context context){
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
    }

    @Override
    protected Void doInBackground(String... strings) {
        // Each field is saved with its own call in this order. Latitude and longitude go into one
        // saveGPS call.
        Lock lock = lockDatabase.lockDao().getLockById(strings[0]);
        sharedPreferencesManager.saveLockName(lock.getName());
        sharedPreferencesManager.savePersCode(lock.getPersCode());
        sharedPreferencesManager.saveShareCode(lock.getShareCode());
        sharedPreferencesManager.saveReconnectInterval(lock.getReconnectInterval());
        sharedPreferencesManager.saveBatteryLevel(lock.getBatteryLevel());
        sharedPreferencesManager.saveLastLockState(lock.getLockState());
        sharedPreferencesManager.saveFirmwareVersion(lock.getFirmwareVersion());
        sharedPreferencesManager.saveHardwareVersion(lock.getHardwareVersion());
        sharedPreferencesManager.saveGPS(lock.getGpsLat(), lock.getGpsLong());
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Log.i(LOG_TAG, "onPostExecute: DATABASE WORK IS DONE");
       // HomeActivity is tested first. A context that is neither activity makes onPostExecute only
       // log.
       if(context instanceof HomeActivity)
           ((HomeActivity)context).setUpLayout();
       else if(context instanceof SettingsActivity)
           ((SettingsActivity)context).setUpLayout();

    }
}
