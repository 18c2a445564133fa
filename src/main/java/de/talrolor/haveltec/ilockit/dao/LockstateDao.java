package de.talrolor.haveltec.ilockit.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import de.talrolor.haveltec.ilockit.model.Lock;

import java.util.List;

/**
 * Performs database operations, when data of connected locks have changed.
 * Lockstates are looked up by the MAC address of their lock.
 */
@Dao
public interface LockstateDao {

    /**
     * Adds Lockstate into DB
     * @param lockstate - state of a lock.
     */
    @Insert
    void addLockstate(Lock.Lockstate lockstate);

    /**
     * Deletes the Lockstates of the lock with the given MAC address.
     * Usually used by deleting lock
     * @param lockMac
     */
    @Query("DELETE FROM LOCKSTATE WHERE LOCK_MAC = :lockMac")
    void deleteLockstates(String lockMac);

    /**
     * Returns a LiveData List of the Lockstates of the given lock
     * @return LiveData<List<LockState>>
     */
    @Query("SELECT * FROM LOCKSTATE WHERE LOCK_MAC LIKE :lockMac")
    LiveData<List<Lock.Lockstate>> observeLockstateData(String lockMac);

    /**
     * Returns a List of the Lockstates of the given lock
     * @return List<LockState>
     */
    @Query("SELECT * FROM LOCKSTATE WHERE LOCK_MAC LIKE :lockMac")
    List<Lock.Lockstate> getLockstatesById(String lockMac);

    /**
     * Returns the first Lockstate of the given lock, or null if there is none
     * @return LockState
     */
    @Query("SELECT * FROM LOCKSTATE WHERE LOCK_MAC LIKE :lockMac")
    Lock.Lockstate getLockstateById(String lockMac);

    /**
     * Deletes older Lockstates.
     * Only the 100 "newest" Lockstates are kept.
     */
    @Query("DELETE FROM LOCKSTATE WHERE TIMESTAMP NOT IN (SELECT TIMESTAMP FROM LOCKSTATE ORDER BY TIMESTAMP DESC LIMIT 100)")
    void checkTheLimit();
}
