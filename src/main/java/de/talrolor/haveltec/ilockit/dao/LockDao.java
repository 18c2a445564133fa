/*
 * Room data access class for saved locks. It offers whole-entity insert and update, single-column
 * updates addressed by id, lookups and deletion.
 */
package de.talrolor.haveltec.ilockit.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Transaction;
import android.arch.persistence.room.Update;

import de.talrolor.haveltec.ilockit.model.Lock;

import java.util.List;

@Dao
public abstract class LockDao {

    @Insert
    public abstract void addLock(Lock lock);

    @Update
    public abstract void updateLock(Lock lock);

    /**
     * LIKE on id ignores ASCII case in SQLite and treats % and _ as wildcards, while
     * removeLockById uses =.
     */
    @Query("SELECT * FROM LOCK WHERE id LIKE :id")
    public abstract Lock getLockById(String id);

    @Query("SELECT * FROM LOCK")
    public abstract List<Lock> getAllLocks();

    @Query("UPDATE LOCK SET LOCK_NAME = :name WHERE id LIKE :id")
    public abstract void updateName(String id, String name);

    @Query("UPDATE LOCK SET SHARE_CODE = :shareCode WHERE id LIKE :id")
    public abstract void updateShareCode(String id, String shareCode);

    @Query("UPDATE LOCK SET PERSONAL_CODE = :persCode WHERE id LIKE :id")
    public abstract void updatePersonalCode(String id, String persCode);

    @Query("UPDATE LOCK SET FIRMWARE_VERSION = :firmwareVersion WHERE id LIKE :id")
    public abstract void updateFirmwareVersion(String id, String firmwareVersion);

    /**
     * Returns only the locks whose LOCK_ID column is set.
     */
    @Query("SELECT * FROM LOCK WHERE LOCK_ID IS NOT NUll")
    public abstract List<Lock> getAllLocksWithLockId();

    @Query("DELETE FROM LOCK WHERE id = :id")
    public abstract void removeLockById(String id);

    /**
     * The update and the re-read run in one transaction, so no other write can fall between them.
     * The update matches by the entity's primary key, while the read uses the id argument.
     */
    @Transaction
    public Lock updateAndGetNewLock(Lock lock, String id){
        updateLock(lock);
        return getLockById(id);
    }
}
