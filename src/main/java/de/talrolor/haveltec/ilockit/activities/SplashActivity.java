/*
 * Launch screen that decides where the app goes on start. onCreate starts a background load of all
 * stored locks and, once the first connection has been made, starts BleService. When the load
 * finishes on the main thread, an empty database plus a device from StartApplication triggers a
 * migration. The migration inserts one Lock built from SharedPreferencesManager values and then
 * goes to HomeActivity. Otherwise the lock count is stored and the user goes to the welcome intro
 * or to HomeActivity.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.services.BleService;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.List;

public class SplashActivity extends AppCompatActivity {

    private static final String LOG_TAG = SplashActivity.class.getCanonicalName();

    private LockDatabase lockDatabase;
    private SharedPreferencesManager sharedPreferencesManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allow vector drawables to be loaded from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());

        // The query runs off the main thread; navigation happens only in DataAsync.onPostExecute,
        // so the splash stays open until the database has answered.
        new DataAsync().execute();

        // Start service if the setup has finished
        if (!sharedPreferencesManager.loadFirstConnect()) {
            // startService can throw IllegalStateException when the system does not allow starting
            // a background service; the error is only printed and the splash goes on.
            try {
                Intent bleServiceIntent = new Intent(this, BleService.class);
                startService(bleServiceIntent);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Depending on the value of the IntroWelcome it gives to the next activity (Intro or Home).
     */
    private void showNextActivity() {
        if (sharedPreferencesManager.loadShowWelcomeIntro()) {
            Intent intent = new Intent(this, IntroWelcomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent myIntent = new Intent(this, HomeActivity.class);
            // Launch extras, if any, are passed on to HomeActivity together with a true
            // OPEN_FIREBASE_AD_DIALOG_FRAGMENT flag; a launch without extras adds neither.
            if (getIntent().getExtras() != null) {
                myIntent.putExtras(getIntent().getExtras());
                myIntent.putExtra("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", true);
            }
            startActivity(myIntent);
            finish();
        }
    }

    /**
     * Go to HomeActivity and disable the IntroWelcome.
     */
    private void goToHomeActivity() {
        // The migration path clears the welcome-intro flag, so a migrated user never sees the
        // intro.
        sharedPreferencesManager.saveShowWelcomeIntro(false);
        Intent myIntent = new Intent(this, HomeActivity.class);
        if (getIntent().getExtras() != null) {
            myIntent.putExtras(getIntent().getExtras());
            myIntent.putExtra("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", true);
        }
        startActivity(myIntent);
        finish();
    }

    private void version2Migration() {
        Log.i(LOG_TAG, "version2Migration: STARTING");
        // Requires StartApplication.getDevice() to be non-null, which DataAsync checks before
        // calling this method.
        Lock lock = new Lock(StartApplication.getDevice().getMacAddress(), "I-LOCK-IT", "NO HW 2", sharedPreferencesManager.loadShareCode(),
                sharedPreferencesManager.loadReconnectInterval(), sharedPreferencesManager.loadBatteryLevel(), 0, 0.0, 0.0,
                sharedPreferencesManager.loadFirmwareVersion(), 0, sharedPreferencesManager.loadIsFirebaseAnalyticsSend(), false);
        new DataAsyncAdd().execute(lock);
    }

    private class DataAsyncAdd extends AsyncTask<Lock, Void, Void> {

        @Override
        protected Void doInBackground(Lock... locks) {

            // Inserts only the first argument; the single migrated lock is the only one ever
            // passed in.
            lockDatabase.lockDao().addLock(locks[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Navigation waits until the insert has finished, so HomeActivity starts with the
            // migrated lock already in the database.
            goToHomeActivity();
        }
    }

    private class DataAsync extends AsyncTask<Void, Void, List<Lock>> {

        @Override
        protected List<Lock> doInBackground(Void... voids) {

            return lockDatabase.lockDao().getAllLocks();
        }

        @Override
        protected void onPostExecute(List<Lock> lockList) {
            super.onPostExecute(lockList);

            //If you're updating from a version 1 to a version2 and the ILockItList is empty, save the version1 device
            if (StartApplication.getDevice() != null && lockList.isEmpty()) {
                sharedPreferencesManager.sharingCodeMigration();
                version2Migration();
            } else {
                // An empty list with no device skips saving, so the stored lock count stays as it
                // was.
                if (!lockList.isEmpty()) {
                    sharedPreferencesManager.saveAmountOfLocks(lockList.size());
                }
                showNextActivity();
            }
        }
    }
}
