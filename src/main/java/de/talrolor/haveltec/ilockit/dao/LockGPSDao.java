/*
 * Room data access interface for GPS rows per lock MAC, built like AlarmDao: insert, observable
 * and plain reads, a per-lock delete and a global trim.
 */
package de.talrolor.haveltec.ilockit.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import de.talrolor.haveltec.ilockit.model.Lock;

import java.util.List;

@Dao
public interface LockGPSDao {

    @Insert
    void addLockGPSData(Lock.LockGPSData lockGPSData);


    @Query("SELECT * FROM LOCKGPSDATA WHERE LOCK_MAC LIKE :lockMac")
    LiveData<List<Lock.LockGPSData>> observeLockGPSData(String lockMac);

    @Query("SELECT * FROM LOCKGPSDATA WHERE LOCK_MAC LIKE :lockMac")
    List<Lock.LockGPSData> getLockGPSData(String lockMac);

    /**
     * Yields only the first matching row, or null when none matches.
     */
    @Query("SELECT * FROM LOCKGPSDATA WHERE LOCK_MAC LIKE :lockMac")
    Lock.LockGPSData getLockGPS(String lockMac);

    @Query("DELETE FROM LOCKGPSDATA WHERE LOCK_MAC = :lockMac")
    void deleteLockGPSData(String lockMac);

    /**
     * Keeps rows whose timestamp is among the 100 newest across all locks; ties at the cut-off
     * keep extra rows.
     */
    @Query("DELETE FROM LOCKGPSDATA WHERE TIMESTAMP NOT IN (SELECT TIMESTAMP FROM LOCKGPSDATA ORDER BY TIMESTAMP DESC LIMIT 100)")
    void checkTheLimit();
}
