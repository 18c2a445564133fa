/*
 * Room data access interface for per-lock alarm rows keyed by lock MAC; AlarmDao_Impl runs these
 * SQL strings.
 */
package de.talrolor.haveltec.ilockit.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import de.talrolor.haveltec.ilockit.model.Lock;

import java.util.List;

@Dao
public interface AlarmDao {


    @Insert
    void addAlarm(Lock.Alarm alarm);

    @Query("SELECT * FROM ALARM WHERE LOCK_MAC LIKE :lockMac")
    List<Lock.Alarm> getAlarmsById(String lockMac);

    /**
     * Returns only the first matching row, or null when none matches.
     */
    @Query("SELECT * FROM ALARM WHERE LOCK_MAC LIKE :lockMac")
    Lock.Alarm getAlarmById(String lockMac);

    @Query("SELECT * FROM ALARM WHERE LOCK_MAC LIKE :lockMac")
    LiveData<List<Lock.Alarm>> observeAlarmData(String lockMac);

    @Query("DELETE FROM ALARM WHERE LOCK_MAC = :lockMac")
    void deleteAlarms(String lockMac);

    /**
     * Keeps the 100 newest timestamps across all locks, not per lock; all rows that share a kept
     * timestamp survive.
     */
    @Query("DELETE FROM ALARM WHERE TIMESTAMP NOT IN (SELECT TIMESTAMP FROM ALARM ORDER BY TIMESTAMP DESC LIMIT 100)")
    void checkTheLimit();

}
