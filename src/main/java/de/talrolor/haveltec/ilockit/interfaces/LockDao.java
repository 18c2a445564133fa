/*
 * Room data access interface for the lock table: insert, update, list all, look up one lock by id
 * and delete by id.
 */
package de.talrolor.haveltec.ilockit.interfaces;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import de.talrolor.haveltec.ilockit.model.Lock;

import java.util.List;

@Dao
public interface LockDao {

    @Insert
    void addLock(Lock lock);

    @Update
    void updateLock(Lock lock);

    @Query("SELECT * FROM lock")
    List<Lock> getAllLocks();

    /**
     * LIKE with no wildcard matches like equality, except that it ignores ASCII case and any % or
     * _ in lockId acts as a pattern.
     */
    @Query("SELECT * FROM LOCK WHERE id LIKE :lockId")
    Lock getLockById(String lockId);

    @Query("DELETE FROM LOCK WHERE id = :lockId")
    void removeLockById(String lockId);
}
