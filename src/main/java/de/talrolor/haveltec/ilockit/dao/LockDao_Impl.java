/*
 * Stores Lock objects in a SQLite table through Room and reads them back. The constructor builds
 * an insertion adapter, a whole-row update adapter keyed on id, and five reusable single-column or
 * delete statements. Each write method runs its statement inside a database transaction, which
 * commits only if execution returns without throwing. Each read method runs a SELECT *, looks up
 * every column index once, and then turns each row into a Lock: thirteen values go to its
 * constructor and the remaining columns are applied through setters. Booleans are stored as 1 or 0
 * in both directions, and every statement and cursor is released in a finally block.
 */
package de.talrolor.haveltec.ilockit.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import de.talrolor.haveltec.ilockit.model.Lock;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the abstract LockDao methods against the RoomDatabase passed to the constructor. Its
 * only state is that handle and the statement helpers fixed at construction, so one instance
 * serves every call.
 */
public class LockDao_Impl extends LockDao {
  /**
   * Every adapter and shared statement below is built on this same handle, so their transactions
   * and queries all run against one database.
   */
  private final RoomDatabase __db;
  /**
   * Writes a full Lock row. Its SQL and its bind order live together in the anonymous subclass
   * created in the constructor.
   */
  private final EntityInsertionAdapter __insertionAdapterOfLock;
  /**
   * Rewrites every column of the row whose id equals the Lock's id.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfLock;
  /**
   * Each SharedSQLiteStatement compiles its SQL on first use and hands out one cached statement at
   * a time. Every acquire must be paired with a release, which the update and remove methods do in
   * their finally blocks, or later calls keep compiling fresh statements.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateName;
  private final SharedSQLiteStatement __preparedStmtOfUpdatePersonalCode;
  private final SharedSQLiteStatement __preparedStmtOfUpdateShareCode;
  private final SharedSQLiteStatement __preparedStmtOfUpdateFirmwareVersion;
  private final SharedSQLiteStatement __preparedStmtOfRemoveLockById;
  /**
   * Only creates the helper objects and runs no SQL. Each query string is compiled when its helper
   * is first used.
   */
  public LockDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLock = new EntityInsertionAdapter<Lock>(__db) {
      @Override
      public String createQuery() {
        // The column list fixes placeholder positions 1 to 21, and bind must fill them in exactly
        // that order, so a new column means editing both. OR ABORT makes a duplicate primary key
        // throw, and that exception ends the insert.
        return "INSERT OR ABORT INTO `Lock`(`id`,`LOCK_ID`,`LOCK_NAME`,`PERSONAL_CODE`,`SHARE_CODE`,`RECONNECT_INTERVAL`,`BATTERY_LEVEL`,`LAST_LOCK_STATE`,`FIRMWARE_VERSION`,`HARDWARE_VERSION`,`LAST_POSITION_LANG`,`LAST_POSITION_LAT`,`SETTINGS_ALARM`,`SETTINGS_AUTOMODE`,`SETTINGS_SOUNDS`,`DO_NOT_DISTURB_MODE`,`IS_I_LOCK_IT_PLUS`,`IS_FIRMWARE_DOWNLOADED`,`SMART_BATTERY_OPTIMIZATION`,`AUTOMATIC_RECONNECT`,`FIREBASE_ANALYTICS_SEND`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Lock value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getLockId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLockId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getPersCode() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPersCode());
        }
        if (value.getShareCode() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getShareCode());
        }
        // Int values are widened to long for binding. Positions 11 and 12 carry the two
        // coordinates as doubles.
        stmt.bindLong(6, value.getReconnectInterval());
        stmt.bindLong(7, value.getBatteryLevel());
        stmt.bindLong(8, value.getLockState());
        stmt.bindLong(9, value.getFirmwareVersion());
        stmt.bindLong(10, value.getHardwareVersion());
        // LAST_POSITION_LANG receives getGpsLong and LAST_POSITION_LAT receives getGpsLat. A swap
        // here would store the coordinates silently crossed.
        stmt.bindDouble(11, value.getGpsLong());
        stmt.bindDouble(12, value.getGpsLat());
        stmt.bindLong(13, value.getSettingsAlarm());
        stmt.bindLong(14, value.getSettingsAutomode());
        stmt.bindLong(15, value.getSettingsSound());
        // Each boolean becomes 1 for true and 0 for false, for example a true do-not-disturb flag
        // is stored as 1. The read methods decode it with != 0.
        final int _tmp;
        _tmp = value.isDoNotDisturbModeActivated() ? 1 : 0;
        stmt.bindLong(16, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isILockITPlus() ? 1 : 0;
        stmt.bindLong(17, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isFirmwareDownloaded() ? 1 : 0;
        stmt.bindLong(18, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isSmartBatteryOptimizationOn() ? 1 : 0;
        stmt.bindLong(19, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isAutomaticReconnectOn() ? 1 : 0;
        stmt.bindLong(20, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isFirebaseAnalyticsSend() ? 1 : 0;
        stmt.bindLong(21, _tmp_5);
      }
    };
    this.__updateAdapterOfLock = new EntityDeletionOrUpdateAdapter<Lock>(__db) {
      @Override
      public String createQuery() {
        // The SET list also writes id, using the same getId value as the WHERE clause. The primary
        // key therefore stays unchanged and only the other twenty columns really change.
        return "UPDATE OR ABORT `Lock` SET `id` = ?,`LOCK_ID` = ?,`LOCK_NAME` = ?,`PERSONAL_CODE` = ?,`SHARE_CODE` = ?,`RECONNECT_INTERVAL` = ?,`BATTERY_LEVEL` = ?,`LAST_LOCK_STATE` = ?,`FIRMWARE_VERSION` = ?,`HARDWARE_VERSION` = ?,`LAST_POSITION_LANG` = ?,`LAST_POSITION_LAT` = ?,`SETTINGS_ALARM` = ?,`SETTINGS_AUTOMODE` = ?,`SETTINGS_SOUNDS` = ?,`DO_NOT_DISTURB_MODE` = ?,`IS_I_LOCK_IT_PLUS` = ?,`IS_FIRMWARE_DOWNLOADED` = ?,`SMART_BATTERY_OPTIMIZATION` = ?,`AUTOMATIC_RECONNECT` = ?,`FIREBASE_ANALYTICS_SEND` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Lock value) {
        // Positions 1 to 21 follow the same order and null handling as the insert binder above, so
        // both binders must change together.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getLockId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLockId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getPersCode() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPersCode());
        }
        if (value.getShareCode() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getShareCode());
        }
        stmt.bindLong(6, value.getReconnectInterval());
        stmt.bindLong(7, value.getBatteryLevel());
        stmt.bindLong(8, value.getLockState());
        stmt.bindLong(9, value.getFirmwareVersion());
        stmt.bindLong(10, value.getHardwareVersion());
        stmt.bindDouble(11, value.getGpsLong());
        stmt.bindDouble(12, value.getGpsLat());
        stmt.bindLong(13, value.getSettingsAlarm());
        stmt.bindLong(14, value.getSettingsAutomode());
        stmt.bindLong(15, value.getSettingsSound());
        final int _tmp;
        _tmp = value.isDoNotDisturbModeActivated() ? 1 : 0;
        stmt.bindLong(16, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isILockITPlus() ? 1 : 0;
        stmt.bindLong(17, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isFirmwareDownloaded() ? 1 : 0;
        stmt.bindLong(18, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isSmartBatteryOptimizationOn() ? 1 : 0;
        stmt.bindLong(19, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isAutomaticReconnectOn() ? 1 : 0;
        stmt.bindLong(20, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isFirebaseAnalyticsSend() ? 1 : 0;
        stmt.bindLong(21, _tmp_5);
        // Position 22 is the WHERE id. A null id binds NULL, and id = NULL is never true in SQL,
        // so no row is updated and no error is raised.
        if (value.getId() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getId());
        }
      }
    };
    this.__preparedStmtOfUpdateName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // LIKE compares ASCII letters case-insensitively and treats % and _ in the bound id as
        // wildcards. One call can therefore rename every row whose id matches that pattern.
        final String _query = "UPDATE LOCK SET LOCK_NAME = ? WHERE id LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePersonalCode = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same LIKE matching on id as the name update, so an id containing % or _ can change
        // several rows' PERSONAL_CODE at once.
        final String _query = "UPDATE LOCK SET PERSONAL_CODE = ? WHERE id LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateShareCode = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes only SHARE_CODE and leaves the other columns as they are. The rows are chosen by
        // the same LIKE pattern on id.
        final String _query = "UPDATE LOCK SET SHARE_CODE = ? WHERE id LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFirmwareVersion = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The new value is bound as text even though the insert path stores FIRMWARE_VERSION from
        // an int.
        final String _query = "UPDATE LOCK SET FIRMWARE_VERSION = ? WHERE id LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveLockById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Uses exact equality rather than LIKE, so only an id spelled exactly as stored is
        // deleted.
        final String _query = "DELETE FROM LOCK WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void addLock(Lock lock) {
    // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls back. The exception still reaches the caller.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLock.insert(lock);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateLock(Lock lock) {
    __db.beginTransaction();
    try {
      // handle returns the number of changed rows, but that count is dropped. A Lock whose id
      // matches no row is therefore ignored without any signal.
      __updateAdapterOfLock.handle(lock);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Lock updateAndGetNewLock(Lock lock, String id) {
    __db.beginTransaction();
    try {
      // Delegates to the LockDao implementation inside this transaction, so all the database work
      // it does commits or rolls back as one unit. Its return value, including null, is passed
      // through unchanged.
      Lock _result = super.updateAndGetNewLock(lock, id);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateName(String id, String name) {
    // The statement is acquired before the transaction begins and released only after
    // endTransaction. A bind or execute failure still returns the cached statement to its helper.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateName.acquire();
    __db.beginTransaction();
    try {
      // Placeholder 1 is the new name and placeholder 2 is the id pattern. A null name stores SQL
      // NULL, while a null id makes id LIKE NULL false for every row, so nothing changes.
      int _argIndex = 1;
      if (name == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, name);
      }
      _argIndex = 2;
      if (id == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, id);
      }
      // The affected-row count is not returned, so the caller cannot tell whether any lock
      // matched.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateName.release(_stmt);
    }
  }

  @Override
  public void updatePersonalCode(String id, String persCode) {
    // Same acquire, bind, execute, release sequence as updateName, with PERSONAL_CODE as the
    // target column.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePersonalCode.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null persCode clears the column to SQL NULL rather than skipping the update.
      if (persCode == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, persCode);
      }
      _argIndex = 2;
      if (id == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, id);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePersonalCode.release(_stmt);
    }
  }

  @Override
  public void updateShareCode(String id, String shareCode) {
    // Same sequence as updateName, with SHARE_CODE as the target column. Release stays in finally
    // so the shared statement is reused on the next call.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateShareCode.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (shareCode == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, shareCode);
      }
      _argIndex = 2;
      if (id == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, id);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateShareCode.release(_stmt);
    }
  }

  @Override
  public void updateFirmwareVersion(String id, String firmwareVersion) {
    // Same sequence as updateName, with FIRMWARE_VERSION as the target column.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFirmwareVersion.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (firmwareVersion == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, firmwareVersion);
      }
      _argIndex = 2;
      if (id == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, id);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFirmwareVersion.release(_stmt);
    }
  }

  @Override
  public void removeLockById(String id) {
    // Only one placeholder here, because the delete has no value to set.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveLockById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null id binds NULL, and id = NULL matches no row, so nothing is deleted and no error is
      // raised.
      if (id == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, id);
      }
      // Deleting an id that does not exist affects zero rows and does not throw.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveLockById.release(_stmt);
    }
  }

  @Override
  public List<Lock> getAllLocks() {
    // This query has no placeholders, hence the argument count of 0 passed to acquire.
    final String _sql = "SELECT * FROM LOCK";
    // RoomSQLiteQuery objects come from a shared pool, which is why the finally block must call
    // release after closing the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The query runs without an explicit transaction, unlike the write methods above.
    final Cursor _cursor = __db.query(_statement);
    try {
      // All column indexes are looked up once before the loop. If a column is missing,
      // getColumnIndexOrThrow throws IllegalArgumentException before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLockId = _cursor.getColumnIndexOrThrow("LOCK_ID");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("LOCK_NAME");
      final int _cursorIndexOfPersCode = _cursor.getColumnIndexOrThrow("PERSONAL_CODE");
      final int _cursorIndexOfShareCode = _cursor.getColumnIndexOrThrow("SHARE_CODE");
      final int _cursorIndexOfReconnectInterval = _cursor.getColumnIndexOrThrow("RECONNECT_INTERVAL");
      final int _cursorIndexOfBatteryLevel = _cursor.getColumnIndexOrThrow("BATTERY_LEVEL");
      final int _cursorIndexOfLockState = _cursor.getColumnIndexOrThrow("LAST_LOCK_STATE");
      final int _cursorIndexOfFirmwareVersion = _cursor.getColumnIndexOrThrow("FIRMWARE_VERSION");
      final int _cursorIndexOfHardwareVersion = _cursor.getColumnIndexOrThrow("HARDWARE_VERSION");
      final int _cursorIndexOfGpsLong = _cursor.getColumnIndexOrThrow("LAST_POSITION_LANG");
      final int _cursorIndexOfGpsLat = _cursor.getColumnIndexOrThrow("LAST_POSITION_LAT");
      final int _cursorIndexOfSettingsAlarm = _cursor.getColumnIndexOrThrow("SETTINGS_ALARM");
      final int _cursorIndexOfSettingsAutomode = _cursor.getColumnIndexOrThrow("SETTINGS_AUTOMODE");
      final int _cursorIndexOfSettingsSound = _cursor.getColumnIndexOrThrow("SETTINGS_SOUNDS");
      final int _cursorIndexOfDoNotDisturbModeActivated = _cursor.getColumnIndexOrThrow("DO_NOT_DISTURB_MODE");
      final int _cursorIndexOfILockITPlus = _cursor.getColumnIndexOrThrow("IS_I_LOCK_IT_PLUS");
      final int _cursorIndexOfFirmwareDownloaded = _cursor.getColumnIndexOrThrow("IS_FIRMWARE_DOWNLOADED");
      final int _cursorIndexOfSmartBatteryOptimizationOn = _cursor.getColumnIndexOrThrow("SMART_BATTERY_OPTIMIZATION");
      final int _cursorIndexOfAutomaticReconnectOn = _cursor.getColumnIndexOrThrow("AUTOMATIC_RECONNECT");
      final int _cursorIndexOfFirebaseAnalyticsSend = _cursor.getColumnIndexOrThrow("FIREBASE_ANALYTICS_SEND");
      // The list is sized to the row count up front. An empty table yields an empty list, never
      // null.
      final List<Lock> _result = new ArrayList<Lock>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Lock _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpPersCode;
        _tmpPersCode = _cursor.getString(_cursorIndexOfPersCode);
        final String _tmpShareCode;
        _tmpShareCode = _cursor.getString(_cursorIndexOfShareCode);
        final int _tmpReconnectInterval;
        _tmpReconnectInterval = _cursor.getInt(_cursorIndexOfReconnectInterval);
        final int _tmpBatteryLevel;
        _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        final int _tmpLockState;
        _tmpLockState = _cursor.getInt(_cursorIndexOfLockState);
        final int _tmpFirmwareVersion;
        _tmpFirmwareVersion = _cursor.getInt(_cursorIndexOfFirmwareVersion);
        final int _tmpHardwareVersion;
        _tmpHardwareVersion = _cursor.getInt(_cursorIndexOfHardwareVersion);
        final double _tmpGpsLong;
        _tmpGpsLong = _cursor.getDouble(_cursorIndexOfGpsLong);
        final double _tmpGpsLat;
        _tmpGpsLat = _cursor.getDouble(_cursorIndexOfGpsLat);
        // The constructor needs these two booleans, so they are decoded before it is called. Any
        // non-zero stored value reads as true, so 2 would give true just like 1.
        final boolean _tmpIsFirmwareDownloaded;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFirmwareDownloaded);
        _tmpIsFirmwareDownloaded = _tmp != 0;
        final boolean _tmpFirebaseAnalyticsSend;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfFirebaseAnalyticsSend);
        _tmpFirebaseAnalyticsSend = _tmp_1 != 0;
        // The argument order differs from the column order: latitude comes before longitude, the
        // two version ints come after the coordinates, and the analytics flag comes before the
        // firmware-downloaded flag. Any reordering has to match Lock's constructor exactly.
        _item = new Lock(_tmpId,_tmpName,_tmpPersCode,_tmpShareCode,_tmpReconnectInterval,_tmpBatteryLevel,_tmpLockState,_tmpGpsLat,_tmpGpsLong,_tmpFirmwareVersion,_tmpHardwareVersion,_tmpFirebaseAnalyticsSend,_tmpIsFirmwareDownloaded);
        // The columns the constructor does not take are applied through setters after
        // construction, one by one.
        final String _tmpLockId_1;
        _tmpLockId_1 = _cursor.getString(_cursorIndexOfLockId);
        _item.setLockId(_tmpLockId_1);
        final int _tmpSettingsAlarm;
        _tmpSettingsAlarm = _cursor.getInt(_cursorIndexOfSettingsAlarm);
        _item.setSettingsAlarm(_tmpSettingsAlarm);
        final int _tmpSettingsAutomode;
        _tmpSettingsAutomode = _cursor.getInt(_cursorIndexOfSettingsAutomode);
        _item.setSettingsAutomode(_tmpSettingsAutomode);
        final int _tmpSettingsSound;
        _tmpSettingsSound = _cursor.getInt(_cursorIndexOfSettingsSound);
        _item.setSettingsSound(_tmpSettingsSound);
        // The setter flags use the same 0 means false, anything else means true rule as the
        // constructor flags.
        final boolean _tmpDoNotDisturbModeActivated;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDoNotDisturbModeActivated);
        _tmpDoNotDisturbModeActivated = _tmp_2 != 0;
        _item.setDoNotDisturbModeActivated(_tmpDoNotDisturbModeActivated);
        final boolean _tmpIlockITPlus;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfILockITPlus);
        _tmpIlockITPlus = _tmp_3 != 0;
        _item.setILockITPlus(_tmpIlockITPlus);
        final boolean _tmpSmartBatteryOptimizationOn;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfSmartBatteryOptimizationOn);
        _tmpSmartBatteryOptimizationOn = _tmp_4 != 0;
        _item.setSmartBatteryOptimizationOn(_tmpSmartBatteryOptimizationOn);
        final boolean _tmpAutomaticReconnectOn;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfAutomaticReconnectOn);
        _tmpAutomaticReconnectOn = _tmp_5 != 0;
        _item.setAutomaticReconnectOn(_tmpAutomaticReconnectOn);
        // Rows are added in cursor order. The query has no ORDER BY, so SQLite decides that order.
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool, and both happen even if
      // mapping throws partway through.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Lock getLockById(String id) {
    // LIKE makes this match case-insensitively for ASCII and treats % or _ in id as wildcards.
    final String _sql = "SELECT * FROM LOCK WHERE id LIKE ?";
    // The argument count of 1 matches the single placeholder bound just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, and LIKE NULL matches nothing, so the method returns null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLockId = _cursor.getColumnIndexOrThrow("LOCK_ID");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("LOCK_NAME");
      final int _cursorIndexOfPersCode = _cursor.getColumnIndexOrThrow("PERSONAL_CODE");
      final int _cursorIndexOfShareCode = _cursor.getColumnIndexOrThrow("SHARE_CODE");
      final int _cursorIndexOfReconnectInterval = _cursor.getColumnIndexOrThrow("RECONNECT_INTERVAL");
      final int _cursorIndexOfBatteryLevel = _cursor.getColumnIndexOrThrow("BATTERY_LEVEL");
      final int _cursorIndexOfLockState = _cursor.getColumnIndexOrThrow("LAST_LOCK_STATE");
      final int _cursorIndexOfFirmwareVersion = _cursor.getColumnIndexOrThrow("FIRMWARE_VERSION");
      final int _cursorIndexOfHardwareVersion = _cursor.getColumnIndexOrThrow("HARDWARE_VERSION");
      final int _cursorIndexOfGpsLong = _cursor.getColumnIndexOrThrow("LAST_POSITION_LANG");
      final int _cursorIndexOfGpsLat = _cursor.getColumnIndexOrThrow("LAST_POSITION_LAT");
      final int _cursorIndexOfSettingsAlarm = _cursor.getColumnIndexOrThrow("SETTINGS_ALARM");
      final int _cursorIndexOfSettingsAutomode = _cursor.getColumnIndexOrThrow("SETTINGS_AUTOMODE");
      final int _cursorIndexOfSettingsSound = _cursor.getColumnIndexOrThrow("SETTINGS_SOUNDS");
      final int _cursorIndexOfDoNotDisturbModeActivated = _cursor.getColumnIndexOrThrow("DO_NOT_DISTURB_MODE");
      final int _cursorIndexOfILockITPlus = _cursor.getColumnIndexOrThrow("IS_I_LOCK_IT_PLUS");
      final int _cursorIndexOfFirmwareDownloaded = _cursor.getColumnIndexOrThrow("IS_FIRMWARE_DOWNLOADED");
      final int _cursorIndexOfSmartBatteryOptimizationOn = _cursor.getColumnIndexOrThrow("SMART_BATTERY_OPTIMIZATION");
      final int _cursorIndexOfAutomaticReconnectOn = _cursor.getColumnIndexOrThrow("AUTOMATIC_RECONNECT");
      final int _cursorIndexOfFirebaseAnalyticsSend = _cursor.getColumnIndexOrThrow("FIREBASE_ANALYTICS_SEND");
      final Lock _result;
      // Only the first row is mapped. With no match the result is null, and if a wildcard pattern
      // matches several rows, the rest are ignored, in an order SQLite chooses.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpPersCode;
        _tmpPersCode = _cursor.getString(_cursorIndexOfPersCode);
        final String _tmpShareCode;
        _tmpShareCode = _cursor.getString(_cursorIndexOfShareCode);
        final int _tmpReconnectInterval;
        _tmpReconnectInterval = _cursor.getInt(_cursorIndexOfReconnectInterval);
        final int _tmpBatteryLevel;
        _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        final int _tmpLockState;
        _tmpLockState = _cursor.getInt(_cursorIndexOfLockState);
        final int _tmpFirmwareVersion;
        _tmpFirmwareVersion = _cursor.getInt(_cursorIndexOfFirmwareVersion);
        final int _tmpHardwareVersion;
        _tmpHardwareVersion = _cursor.getInt(_cursorIndexOfHardwareVersion);
        final double _tmpGpsLong;
        _tmpGpsLong = _cursor.getDouble(_cursorIndexOfGpsLong);
        final double _tmpGpsLat;
        _tmpGpsLat = _cursor.getDouble(_cursorIndexOfGpsLat);
        final boolean _tmpIsFirmwareDownloaded;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFirmwareDownloaded);
        _tmpIsFirmwareDownloaded = _tmp != 0;
        final boolean _tmpFirebaseAnalyticsSend;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfFirebaseAnalyticsSend);
        _tmpFirebaseAnalyticsSend = _tmp_1 != 0;
        // Uses the same constructor argument order and setter sequence as getAllLocks, so a change
        // to Lock's constructor must be made in all three read methods.
        _result = new Lock(_tmpId,_tmpName,_tmpPersCode,_tmpShareCode,_tmpReconnectInterval,_tmpBatteryLevel,_tmpLockState,_tmpGpsLat,_tmpGpsLong,_tmpFirmwareVersion,_tmpHardwareVersion,_tmpFirebaseAnalyticsSend,_tmpIsFirmwareDownloaded);
        final String _tmpLockId_1;
        _tmpLockId_1 = _cursor.getString(_cursorIndexOfLockId);
        _result.setLockId(_tmpLockId_1);
        final int _tmpSettingsAlarm;
        _tmpSettingsAlarm = _cursor.getInt(_cursorIndexOfSettingsAlarm);
        _result.setSettingsAlarm(_tmpSettingsAlarm);
        final int _tmpSettingsAutomode;
        _tmpSettingsAutomode = _cursor.getInt(_cursorIndexOfSettingsAutomode);
        _result.setSettingsAutomode(_tmpSettingsAutomode);
        final int _tmpSettingsSound;
        _tmpSettingsSound = _cursor.getInt(_cursorIndexOfSettingsSound);
        _result.setSettingsSound(_tmpSettingsSound);
        final boolean _tmpDoNotDisturbModeActivated;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDoNotDisturbModeActivated);
        _tmpDoNotDisturbModeActivated = _tmp_2 != 0;
        _result.setDoNotDisturbModeActivated(_tmpDoNotDisturbModeActivated);
        final boolean _tmpIlockITPlus;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfILockITPlus);
        _tmpIlockITPlus = _tmp_3 != 0;
        _result.setILockITPlus(_tmpIlockITPlus);
        final boolean _tmpSmartBatteryOptimizationOn;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfSmartBatteryOptimizationOn);
        _tmpSmartBatteryOptimizationOn = _tmp_4 != 0;
        _result.setSmartBatteryOptimizationOn(_tmpSmartBatteryOptimizationOn);
        final boolean _tmpAutomaticReconnectOn;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfAutomaticReconnectOn);
        _tmpAutomaticReconnectOn = _tmp_5 != 0;
        _result.setAutomaticReconnectOn(_tmpAutomaticReconnectOn);
      } else {
        // No matching row: callers receive null rather than an exception.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Lock> getAllLocksWithLockId() {
    // NUll is the same keyword as NULL, since SQL keywords ignore case. Rows whose LOCK_ID is NULL
    // are left out, and every other row is mapped exactly as in getAllLocks.
    final String _sql = "SELECT * FROM LOCK WHERE LOCK_ID IS NOT NUll";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLockId = _cursor.getColumnIndexOrThrow("LOCK_ID");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("LOCK_NAME");
      final int _cursorIndexOfPersCode = _cursor.getColumnIndexOrThrow("PERSONAL_CODE");
      final int _cursorIndexOfShareCode = _cursor.getColumnIndexOrThrow("SHARE_CODE");
      final int _cursorIndexOfReconnectInterval = _cursor.getColumnIndexOrThrow("RECONNECT_INTERVAL");
      final int _cursorIndexOfBatteryLevel = _cursor.getColumnIndexOrThrow("BATTERY_LEVEL");
      final int _cursorIndexOfLockState = _cursor.getColumnIndexOrThrow("LAST_LOCK_STATE");
      final int _cursorIndexOfFirmwareVersion = _cursor.getColumnIndexOrThrow("FIRMWARE_VERSION");
      final int _cursorIndexOfHardwareVersion = _cursor.getColumnIndexOrThrow("HARDWARE_VERSION");
      final int _cursorIndexOfGpsLong = _cursor.getColumnIndexOrThrow("LAST_POSITION_LANG");
      final int _cursorIndexOfGpsLat = _cursor.getColumnIndexOrThrow("LAST_POSITION_LAT");
      final int _cursorIndexOfSettingsAlarm = _cursor.getColumnIndexOrThrow("SETTINGS_ALARM");
      final int _cursorIndexOfSettingsAutomode = _cursor.getColumnIndexOrThrow("SETTINGS_AUTOMODE");
      final int _cursorIndexOfSettingsSound = _cursor.getColumnIndexOrThrow("SETTINGS_SOUNDS");
      final int _cursorIndexOfDoNotDisturbModeActivated = _cursor.getColumnIndexOrThrow("DO_NOT_DISTURB_MODE");
      final int _cursorIndexOfILockITPlus = _cursor.getColumnIndexOrThrow("IS_I_LOCK_IT_PLUS");
      final int _cursorIndexOfFirmwareDownloaded = _cursor.getColumnIndexOrThrow("IS_FIRMWARE_DOWNLOADED");
      final int _cursorIndexOfSmartBatteryOptimizationOn = _cursor.getColumnIndexOrThrow("SMART_BATTERY_OPTIMIZATION");
      final int _cursorIndexOfAutomaticReconnectOn = _cursor.getColumnIndexOrThrow("AUTOMATIC_RECONNECT");
      final int _cursorIndexOfFirebaseAnalyticsSend = _cursor.getColumnIndexOrThrow("FIREBASE_ANALYTICS_SEND");
      // Empty when no row has a LOCK_ID, never null.
      final List<Lock> _result = new ArrayList<Lock>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Lock _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpPersCode;
        _tmpPersCode = _cursor.getString(_cursorIndexOfPersCode);
        final String _tmpShareCode;
        _tmpShareCode = _cursor.getString(_cursorIndexOfShareCode);
        final int _tmpReconnectInterval;
        _tmpReconnectInterval = _cursor.getInt(_cursorIndexOfReconnectInterval);
        final int _tmpBatteryLevel;
        _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        final int _tmpLockState;
        _tmpLockState = _cursor.getInt(_cursorIndexOfLockState);
        final int _tmpFirmwareVersion;
        _tmpFirmwareVersion = _cursor.getInt(_cursorIndexOfFirmwareVersion);
        final int _tmpHardwareVersion;
        _tmpHardwareVersion = _cursor.getInt(_cursorIndexOfHardwareVersion);
        final double _tmpGpsLong;
        _tmpGpsLong = _cursor.getDouble(_cursorIndexOfGpsLong);
        final double _tmpGpsLat;
        _tmpGpsLat = _cursor.getDouble(_cursorIndexOfGpsLat);
        final boolean _tmpIsFirmwareDownloaded;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFirmwareDownloaded);
        _tmpIsFirmwareDownloaded = _tmp != 0;
        final boolean _tmpFirebaseAnalyticsSend;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfFirebaseAnalyticsSend);
        _tmpFirebaseAnalyticsSend = _tmp_1 != 0;
        // Same constructor call as getAllLocks, so LOCK_ID is not among its arguments and is
        // applied just below through setLockId.
        _item = new Lock(_tmpId,_tmpName,_tmpPersCode,_tmpShareCode,_tmpReconnectInterval,_tmpBatteryLevel,_tmpLockState,_tmpGpsLat,_tmpGpsLong,_tmpFirmwareVersion,_tmpHardwareVersion,_tmpFirebaseAnalyticsSend,_tmpIsFirmwareDownloaded);
        final String _tmpLockId_1;
        _tmpLockId_1 = _cursor.getString(_cursorIndexOfLockId);
        // Because of the WHERE clause, the LOCK_ID set here is always non-null.
        _item.setLockId(_tmpLockId_1);
        final int _tmpSettingsAlarm;
        _tmpSettingsAlarm = _cursor.getInt(_cursorIndexOfSettingsAlarm);
        _item.setSettingsAlarm(_tmpSettingsAlarm);
        final int _tmpSettingsAutomode;
        _tmpSettingsAutomode = _cursor.getInt(_cursorIndexOfSettingsAutomode);
        _item.setSettingsAutomode(_tmpSettingsAutomode);
        final int _tmpSettingsSound;
        _tmpSettingsSound = _cursor.getInt(_cursorIndexOfSettingsSound);
        _item.setSettingsSound(_tmpSettingsSound);
        final boolean _tmpDoNotDisturbModeActivated;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDoNotDisturbModeActivated);
        _tmpDoNotDisturbModeActivated = _tmp_2 != 0;
        _item.setDoNotDisturbModeActivated(_tmpDoNotDisturbModeActivated);
        final boolean _tmpIlockITPlus;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfILockITPlus);
        _tmpIlockITPlus = _tmp_3 != 0;
        _item.setILockITPlus(_tmpIlockITPlus);
        final boolean _tmpSmartBatteryOptimizationOn;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfSmartBatteryOptimizationOn);
        _tmpSmartBatteryOptimizationOn = _tmp_4 != 0;
        _item.setSmartBatteryOptimizationOn(_tmpSmartBatteryOptimizationOn);
        final boolean _tmpAutomaticReconnectOn;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfAutomaticReconnectOn);
        _tmpAutomaticReconnectOn = _tmp_5 != 0;
        _item.setAutomaticReconnectOn(_tmpAutomaticReconnectOn);
        // Each Lock is built fully, through the constructor and every setter, before it is added
        // to the list.
        _result.add(_item);
      }
      return _result;
    } finally {
      // The same cleanup order as the other reads applies: close the cursor, then return the
      // pooled query.
      _cursor.close();
      _statement.release();
    }
  }
}
