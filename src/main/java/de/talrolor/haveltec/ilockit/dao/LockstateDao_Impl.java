/*
 * Implements LockstateDao on a Room database by storing Lock.Lockstate objects as LOCKSTATE rows,
 * each holding a lock MAC, a numeric state, a timestamp, an optional error code and a position.
 * Inserts and both deletes run inside their own transaction, using statements the constructor
 * builds once and then reuses. The three reads share one LIKE query on LOCK_MAC and one row
 * mapping. getLockstatesById returns every match, getLockstateById returns the first, and
 * observeLockstateData wraps the query in LiveData that recomputes whenever LOCKSTATE is written.
 * checkTheLimit keeps only the rows whose timestamp is among the 100 newest in the whole table.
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
public class LockstateDao_Impl implements LockstateDao {
  // Supplies transactions, cursors and the invalidation tracker for every method here.
  private final RoomDatabase __db;

  // Reused by every addLockstate call; it compiles the insert below once and binds one entity per
  // call.
  private final EntityInsertionAdapter __insertionAdapterOfLockstate;

  // Compiled once and lent to deleteLockstates for the length of one call through acquire and
  // release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteLockstates;

  private final SharedSQLiteStatement __preparedStmtOfCheckTheLimit;

  public LockstateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLockstate = new EntityInsertionAdapter<Lock.Lockstate>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a lockstateId of 0 into NULL, so a Lockstate that was never stored lets the
        // database pick its key. OR ABORT throws on a constraint conflict, so addLockstate's
        // transaction is never marked successful.
        return "INSERT OR ABORT INTO `Lockstate`(`lockstateId`,`LOCK_MAC`,`STATE`,`TIMESTAMP`,`LOCK_ERROR`,`LOCKSTATE_LAT`,`LOCKSTATE_LONG`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Lock.Lockstate value) {
        // Indexes follow the column list: 1 id, 2 LOCK_MAC, 3 STATE, 4 TIMESTAMP, 5 LOCK_ERROR, 6
        // LOCKSTATE_LAT, 7 LOCKSTATE_LONG. Latitude therefore goes to 6 and longitude to 7.
        stmt.bindLong(1, value.getLockstateId());
        if (value.getLockMac() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLockMac());
        }
        // The int state widens to a long, and SQLite stores either one as INTEGER.
        stmt.bindLong(3, value.getState());
        // Converters yields the stored long; null is bound as NULL instead of being unboxed, which
        // would throw.
        final Long _tmp;
        _tmp = Converters.zoneDateTimeToTimestamp(value.getZdt());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        // LOCK_ERROR is an Integer and may be absent. Null becomes SQL NULL here, and the read
        // methods turn NULL back into null.
        if (value.getLockError() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getLockError());
        }
        stmt.bindDouble(6, value.getLatitude());
        stmt.bindDouble(7, value.getLongitude());
      }
    };
    this.__preparedStmtOfDeleteLockstates = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Exact match, unlike the LIKE in the reads. A null MAC binds NULL and deletes nothing,
        // because NULL never equals anything in SQL.
        final String _query = "DELETE FROM LOCKSTATE WHERE LOCK_MAC = ?";
        return _query;
      }
    };
    this.__preparedStmtOfCheckTheLimit = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Counted across all locks, so states from one busy lock can push out another lock's older
        // states. All rows tied on a kept timestamp remain, so the table can hold more than 100
        // rows.
        final String _query = "DELETE FROM LOCKSTATE WHERE TIMESTAMP NOT IN (SELECT TIMESTAMP FROM LOCKSTATE ORDER BY TIMESTAMP DESC LIMIT 100)";
        return _query;
      }
    };
  }

  @Override
  public void addLockstate(Lock.Lockstate lockstate) {
    // If insert returns normally, the next line marks the transaction and endTransaction commits
    // it; if insert throws, the mark is skipped and the insert rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLockstate.insert(lockstate);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLockstates(String lockMac) {
    // Taken before the transaction begins and handed back in finally after it ends, so a delete
    // that fails still frees the shared statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLockstates.acquire();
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
      __preparedStmtOfDeleteLockstates.release(_stmt);
    }
  }

  @Override
  public void checkTheLimit() {
    // No arguments to bind; each call runs the same compiled delete inside its own transaction.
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
  public List<Lock.Lockstate> getLockstatesById(String lockMac) {
    // LIKE treats % and _ in lockMac as wildcards and, in SQLite, ignores ASCII case by default, so
    // a pattern can return states of several locks.
    final String _sql = "SELECT * FROM LOCKSTATE WHERE LOCK_MAC LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (lockMac == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lockMac);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Each column is located once; if one is missing, getColumnIndexOrThrow throws
      // IllegalArgumentException before any row is read.
      final int _cursorIndexOfLockstateId = _cursor.getColumnIndexOrThrow("lockstateId");
      final int _cursorIndexOfLockMac = _cursor.getColumnIndexOrThrow("LOCK_MAC");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("STATE");
      final int _cursorIndexOfZdt = _cursor.getColumnIndexOrThrow("TIMESTAMP");
      final int _cursorIndexOfLockError = _cursor.getColumnIndexOrThrow("LOCK_ERROR");
      final int _cursorIndexOfLockstateLat = _cursor.getColumnIndexOrThrow("LOCKSTATE_LAT");
      final int _cursorIndexOfLockstateLong = _cursor.getColumnIndexOrThrow("LOCKSTATE_LONG");
      final List<Lock.Lockstate> _result = new ArrayList<Lock.Lockstate>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Lock.Lockstate _item;
        final String _tmpLockMac;
        _tmpLockMac = _cursor.getString(_cursorIndexOfLockMac);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final ZonedDateTime _tmpZdt;
        final Long _tmp;
        // isNull is tested first because getLong has no null result; a NULL timestamp reaches
        // Converters as null.
        if (_cursor.isNull(_cursorIndexOfZdt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfZdt);
        }
        _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
        final Integer _tmpLockError;
        // The same check applies to LOCK_ERROR: getInt would return a number, so a NULL is kept as
        // a null Integer.
        if (_cursor.isNull(_cursorIndexOfLockError)) {
          _tmpLockError = null;
        } else {
          _tmpLockError = _cursor.getInt(_cursorIndexOfLockError);
        }
        // The four-argument constructor leaves out the id and the position, so the setters that
        // follow fill them in from their own columns.
        _item = new Lock.Lockstate(_tmpLockMac,_tmpState,_tmpZdt,_tmpLockError);
        final int _tmpLockstateId;
        _tmpLockstateId = _cursor.getInt(_cursorIndexOfLockstateId);
        _item.setLockstateId(_tmpLockstateId);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLockstateLat);
        _item.setLatitude(_tmpLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLockstateLong);
        _item.setLongitude(_tmpLongitude);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released in finally, so the cursor and the pooled query are freed even if a row fails to
      // map.
      _statement.release();
    }
  }

  @Override
  public Lock.Lockstate getLockstateById(String lockMac) {
    final String _sql = "SELECT * FROM LOCKSTATE WHERE LOCK_MAC LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (lockMac == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lockMac);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfLockstateId = _cursor.getColumnIndexOrThrow("lockstateId");
      final int _cursorIndexOfLockMac = _cursor.getColumnIndexOrThrow("LOCK_MAC");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("STATE");
      final int _cursorIndexOfZdt = _cursor.getColumnIndexOrThrow("TIMESTAMP");
      final int _cursorIndexOfLockError = _cursor.getColumnIndexOrThrow("LOCK_ERROR");
      final int _cursorIndexOfLockstateLat = _cursor.getColumnIndexOrThrow("LOCKSTATE_LAT");
      final int _cursorIndexOfLockstateLong = _cursor.getColumnIndexOrThrow("LOCKSTATE_LONG");
      final Lock.Lockstate _result;
      // Reads only the first row. With no ORDER BY, that is whichever matching row SQLite returns
      // first, and null is returned when nothing matches.
      if(_cursor.moveToFirst()) {
        final String _tmpLockMac;
        _tmpLockMac = _cursor.getString(_cursorIndexOfLockMac);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final ZonedDateTime _tmpZdt;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfZdt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfZdt);
        }
        _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
        final Integer _tmpLockError;
        if (_cursor.isNull(_cursorIndexOfLockError)) {
          _tmpLockError = null;
        } else {
          _tmpLockError = _cursor.getInt(_cursorIndexOfLockError);
        }
        _result = new Lock.Lockstate(_tmpLockMac,_tmpState,_tmpZdt,_tmpLockError);
        final int _tmpLockstateId;
        _tmpLockstateId = _cursor.getInt(_cursorIndexOfLockstateId);
        _result.setLockstateId(_tmpLockstateId);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLockstateLat);
        _result.setLatitude(_tmpLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLockstateLong);
        _result.setLongitude(_tmpLongitude);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Lock.Lockstate>> observeLockstateData(String lockMac) {
    final String _sql = "SELECT * FROM LOCKSTATE WHERE LOCK_MAC LIKE ?";
    // Acquired and bound once for the life of the LiveData, since every recompute runs it again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (lockMac == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lockMac);
    }
    return new ComputableLiveData<List<Lock.Lockstate>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Lock.Lockstate> compute() {
        // Registered lazily on the first compute. After that, each write to LOCKSTATE calls
        // invalidate, and ComputableLiveData then calls compute again and posts a new list.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("LOCKSTATE") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          // addWeakObserver holds the observer only weakly, so the _observer field is what keeps
          // it registered.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Only the cursor is closed after this query; the statement must stay usable for the next
        // recompute.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfLockstateId = _cursor.getColumnIndexOrThrow("lockstateId");
          final int _cursorIndexOfLockMac = _cursor.getColumnIndexOrThrow("LOCK_MAC");
          final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("STATE");
          final int _cursorIndexOfZdt = _cursor.getColumnIndexOrThrow("TIMESTAMP");
          final int _cursorIndexOfLockError = _cursor.getColumnIndexOrThrow("LOCK_ERROR");
          final int _cursorIndexOfLockstateLat = _cursor.getColumnIndexOrThrow("LOCKSTATE_LAT");
          final int _cursorIndexOfLockstateLong = _cursor.getColumnIndexOrThrow("LOCKSTATE_LONG");
          // Sized to the row count; an empty table or no match posts an empty list, not null.
          final List<Lock.Lockstate> _result = new ArrayList<Lock.Lockstate>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Lock.Lockstate _item;
            final String _tmpLockMac;
            _tmpLockMac = _cursor.getString(_cursorIndexOfLockMac);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final ZonedDateTime _tmpZdt;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfZdt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfZdt);
            }
            _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
            final Integer _tmpLockError;
            if (_cursor.isNull(_cursorIndexOfLockError)) {
              _tmpLockError = null;
            } else {
              _tmpLockError = _cursor.getInt(_cursorIndexOfLockError);
            }
            _item = new Lock.Lockstate(_tmpLockMac,_tmpState,_tmpZdt,_tmpLockError);
            final int _tmpLockstateId;
            _tmpLockstateId = _cursor.getInt(_cursorIndexOfLockstateId);
            _item.setLockstateId(_tmpLockstateId);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLockstateLat);
            _item.setLatitude(_tmpLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLockstateLong);
            _item.setLongitude(_tmpLongitude);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The shared query is handed back only when this object is collected, because compute may
        // need it until then.
        _statement.release();
      }
    }.getLiveData();
  }
}
