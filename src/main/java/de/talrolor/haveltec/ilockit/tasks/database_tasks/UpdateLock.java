/*
 * Writes a whole Lock object back to the database on a background thread. It logs the start, the
 * lock's name and completion, and returns no result or callback to the caller.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class UpdateLock extends AsyncTask<Lock, Void, Void> {
        private static final String LOG_TAG = UpdateLock.class.getName();
        private LockDatabase lockDatabase;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i(LOG_TAG, "onPreExecute: START DATABASEWORK");
            lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
        }

        @Override
        protected Void doInBackground(Lock... locks) {
            // Only the first argument is used, and any further locks passed to execute are
            // ignored. The name is logged before the write, so a call with no argument fails on
            // this log line.
            Log.i(LOG_TAG, "doInBackground: DATABASEWORKING " + locks[0].getName());
            lockDatabase.lockDao().updateLock(locks[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i(LOG_TAG, "onPostExecute: DATABASE WORK DONE");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }
