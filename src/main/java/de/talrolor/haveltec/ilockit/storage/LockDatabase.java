/*
 * The app's Room database: locks plus each lock's state history, GPS data and alarms. Room's
 * generated LockDatabase_Impl implements it. getInstance builds one database for the whole
 * process from the application context.
 */
package de.talrolor.haveltec.ilockit.storage;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import de.talrolor.haveltec.ilockit.dao.AlarmDao;
import de.talrolor.haveltec.ilockit.dao.LockDao;
import de.talrolor.haveltec.ilockit.dao.LockGPSDao;
import de.talrolor.haveltec.ilockit.dao.LockstateDao;
import de.talrolor.haveltec.ilockit.model.Lock;

@Database(entities = {Lock.class, Lock.Lockstate.class, Lock.LockGPSData.class, Lock.Alarm.class}, version = 9, exportSchema = false)
public abstract class LockDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "lock_database";

    private static LockDatabase instance;

    public abstract LockDao lockDao();

    public abstract AlarmDao alarmDao();

    public abstract LockGPSDao lockGPSDao();

    public abstract LockstateDao lockstateDao();

    /**
     * Every query runs in an AsyncTask or through LiveData, so main-thread queries stay disallowed.
     */
    public static synchronized LockDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), LockDatabase.class, DATABASE_NAME)
                    .build();
        }
        return instance;
    }
}
