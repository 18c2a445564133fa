/*
 * Implements LockGPSDao on a Room database by mapping Lock.LockGPSData objects to LOCKGPSDATA
 * rows, each holding a lock MAC, a longitude, a latitude and a timestamp. The constructor builds
 * one insert adapter and two reusable delete statements. Each write method runs its statement in
 * its own transaction, so a failure rolls the change back. Reads bind the MAC to a LIKE query,
 * walk the cursor, and turn the stored long timestamp back into a ZonedDateTime through
 * Converters. observeLockGPSData wraps the same query in LiveData that runs again whenever the
 * table changes.
 */
package de.talrolor.haveltec.ilockit.dao;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.util.Converters;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.threeten.bp.ZonedDateTime;

@SuppressWarnings({"unchecked", "deprecation"})
public class LockGPSDao_Impl implements LockGPSDao {
  // Every statement and query runs against this database, which also owns the transactions and the
  // invalidation tracker used by observeLockGPSData.
  private final RoomDatabase __db;

  // Built once here and reused by every addLockGPSData call to bind one entity into the insert
  // below.
  private final EntityInsertionAdapter __insertionAdapterOfLockGPSData;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLockGPSData;

  // Backs checkTheLimit; a shared statement is compiled once, lent out by acquire and taken back
  // by release.
  private final SharedSQLiteStatement __preparedStmtOfCheckTheLimit;

  public LockGPSDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLockGPSData = new EntityInsertionAdapter<Lock.LockGPSData>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a gpsId of 0 into NULL, so an entity that was never stored lets the
        // database choose its key instead of claiming 0. OR ABORT makes a constraint conflict
        // throw, which leaves the caller's transaction unmarked.
        return "INSERT OR ABORT INTO `LockGPSData`(`gpsId`,`LOCK_MAC`,`LONGITUDE`,`LATITUDE`,`TIMESTAMP`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Lock.LockGPSData value) {
        // Placeholder numbers must follow the column list above: 1 gpsId, 2 LOCK_MAC, 3 LONGITUDE,
        // 4 LATITUDE, 5 TIMESTAMP. If 3 and 4 were swapped, latitude would be stored as longitude
        // without any error.
        stmt.bindLong(1, value.getGpsId());
        if (value.getLockMac() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLockMac());
        }
        stmt.bindDouble(3, value.getLongitude());
        stmt.bindDouble(4, value.getLatitude());
        // Converters gives the stored long; a null result is bound as SQL NULL rather than
        // unboxed, which would throw.
        final Long _tmp;
        _tmp = Converters.zoneDateTimeToTimestamp(value.getZdt());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteLockGPSData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Uses = instead of the LIKE in the reads, so the MAC must match exactly; a null MAC binds
        // NULL, and NULL = NULL is never true, so nothing is deleted.
        final String _query = "DELETE FROM LOCKGPSDATA WHERE LOCK_MAC = ?";
        return _query;
      }
    };
    this.__preparedStmtOfCheckTheLimit = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The limit covers the whole table, not each lock. The subquery takes the 100 largest
        // timestamps over all locks, and every other row is deleted. Rows that share a kept
        // timestamp all stay, so more than 100 rows can remain.
        final String _query = "DELETE FROM LOCKGPSDATA WHERE TIMESTAMP NOT IN (SELECT TIMESTAMP FROM LOCKGPSDATA ORDER BY TIMESTAMP DESC LIMIT 100)";
        return _query;
      }
    };
  }

  @Override
  public void addLockGPSData(Lock.LockGPSData lockGPSData) {
    // setTransactionSuccessful is reached only if insert did not throw; endTransaction in finally
    // then commits, and otherwise it rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLockGPSData.insert(lockGPSData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLockGPSData(String lockMac) {
    // Acquired before the transaction and released in finally after it ends, so the statement goes
    // back to the shared slot even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLockGPSData.acquire();
    __db.beginTransaction();
    try {
      if (lockMac == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, lockMac);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteLockGPSData.release(_stmt);
    }
  }

  @Override
  public void checkTheLimit() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfCheckTheLimit.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfCheckTheLimit.release(_stmt);
    }
  }

  @Override
  public List<Lock.LockGPSData> getLockGPSData(String lockMac) {
    // LIKE treats % and _ in lockMac as wildcards and, in SQLite, ignores ASCII case by default, so
    // one call can return rows for more than one MAC; a null lockMac matches nothing.
    final String _sql = "SELECT * FROM LOCKGPSDATA WHERE LOCK_MAC LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (lockMac == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lockMac);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once, before the loop; getColumnIndexOrThrow throws if a
      // column is missing.
      final int _cursorIndexOfGpsId = _cursor.getColumnIndexOrThrow("gpsId");
      final int _cursorIndexOfLockMac = _cursor.getColumnIndexOrThrow("LOCK_MAC");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("LONGITUDE");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("LATITUDE");
      final int _cursorIndexOfZdt = _cursor.getColumnIndexOrThrow("TIMESTAMP");
      // Sized to the row count; no matching rows give an empty list, never null.
      final List<Lock.LockGPSData> _result = new ArrayList<Lock.LockGPSData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Lock.LockGPSData _item;
        final String _tmpLockMac;
        _tmpLockMac = _cursor.getString(_cursorIndexOfLockMac);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final ZonedDateTime _tmpZdt;
        final Long _tmp;
        // isNull is checked before getLong so that a NULL timestamp reaches Converters as null,
        // not as a number.
        if (_cursor.isNull(_cursorIndexOfZdt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfZdt);
        }
        _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
        // The constructor takes no id, so gpsId is set afterwards from its own column.
        _item = new Lock.LockGPSData(_tmpLockMac,_tmpLongitude,_tmpLatitude,_tmpZdt);
        final int _tmpGpsId;
        _tmpGpsId = _cursor.getInt(_cursorIndexOfGpsId);
        _item.setGpsId(_tmpGpsId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Lock.LockGPSData>> observeLockGPSData(String lockMac) {
    final String _sql = "SELECT * FROM LOCKGPSDATA WHERE LOCK_MAC LIKE ?";
    // Bound once and reused by every recompute, which is why it is released in finalize and not
    // after each query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (lockMac == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lockMac);
    }
    return new ComputableLiveData<List<Lock.LockGPSData>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Lock.LockGPSData> compute() {
        // The observer is created and registered only on the first compute. After that, any write
        // to LOCKGPSDATA calls invalidate, ComputableLiveData runs compute again, and the new list
        // is posted.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("LOCKGPSDATA") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          // The tracker holds the observer only weakly, so the _observer field is what keeps it
          // registered while this ComputableLiveData is reachable.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Same row mapping as getLockGPSData, but only the cursor is closed; the statement stays
        // bound for the next invalidation.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfGpsId = _cursor.getColumnIndexOrThrow("gpsId");
          final int _cursorIndexOfLockMac = _cursor.getColumnIndexOrThrow("LOCK_MAC");
          final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("LONGITUDE");
          final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("LATITUDE");
          final int _cursorIndexOfZdt = _cursor.getColumnIndexOrThrow("TIMESTAMP");
          final List<Lock.LockGPSData> _result = new ArrayList<Lock.LockGPSData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Lock.LockGPSData _item;
            final String _tmpLockMac;
            _tmpLockMac = _cursor.getString(_cursorIndexOfLockMac);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            final ZonedDateTime _tmpZdt;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfZdt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfZdt);
            }
            _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
            _item = new Lock.LockGPSData(_tmpLockMac,_tmpLongitude,_tmpLatitude,_tmpZdt);
            final int _tmpGpsId;
            _tmpGpsId = _cursor.getInt(_cursorIndexOfGpsId);
            _item.setGpsId(_tmpGpsId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Hands the shared query back when this object is garbage collected.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public Lock.LockGPSData getLockGPS(String lockMac) {
    final String _sql = "SELECT * FROM LOCKGPSDATA WHERE LOCK_MAC LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (lockMac == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lockMac);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfGpsId = _cursor.getColumnIndexOrThrow("gpsId");
      final int _cursorIndexOfLockMac = _cursor.getColumnIndexOrThrow("LOCK_MAC");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("LONGITUDE");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("LATITUDE");
      final int _cursorIndexOfZdt = _cursor.getColumnIndexOrThrow("TIMESTAMP");
      final Lock.LockGPSData _result;
      // Only the first row is read. The query has no ORDER BY, so which matching row comes first
      // is up to SQLite, and no match returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpLockMac;
        _tmpLockMac = _cursor.getString(_cursorIndexOfLockMac);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final ZonedDateTime _tmpZdt;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfZdt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfZdt);
        }
        _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
        _result = new Lock.LockGPSData(_tmpLockMac,_tmpLongitude,_tmpLatitude,_tmpZdt);
        final int _tmpGpsId;
        _tmpGpsId = _cursor.getInt(_cursorIndexOfGpsId);
        _result.setGpsId(_tmpGpsId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
