/*
 * Room-generated implementation of AlarmDao that turns each method into SQLite work on the shared
 * RoomDatabase. Writes use one prepared insertion adapter and two shared delete statements. Each
 * write runs inside a begin, setTransactionSuccessful and end sequence, so a failure rolls back.
 * The three reads bind the MAC to the same SELECT and map each cursor row into a Lock.Alarm,
 * converting the TIMESTAMP column through Converters. observeAlarmData wraps that mapping in
 * ComputableLiveData, which runs the query again whenever the ALARM table is invalidated.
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

public class AlarmDao_Impl implements AlarmDao {
  /**
   * Supplies the transactions, queries and invalidation tracker used by every method below.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfAlarm;

  /**
   * Shared statements are compiled once and handed out by acquire. Each caller must release the
   * statement afterwards so the next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAlarms;

  private final SharedSQLiteStatement __preparedStmtOfCheckTheLimit;

  public AlarmDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlarm = new EntityInsertionAdapter<Lock.Alarm>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an alarmId of 0 into NULL, so a new row gets an id assigned by SQLite. Any
        // other id is stored as given, and OR ABORT makes a clash throw.
        return "INSERT OR ABORT INTO `Alarm`(`alarmId`,`LOCK_MAC`,`TIMESTAMP`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Lock.Alarm value) {
        // The bind order follows the column list: id, MAC, timestamp.
        stmt.bindLong(1, value.getAlarmId());
        if (value.getLockMac() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLockMac());
        }

        final Long _tmp;
        // The zoned time is stored as a Long; a null conversion result is bound as SQL NULL.
        _tmp = Converters.zoneDateTimeToTimestamp(value.getZdt());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteAlarms = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ALARM WHERE LOCK_MAC = ?";
        return _query;
      }
    };
    this.__preparedStmtOfCheckTheLimit = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ALARM WHERE TIMESTAMP NOT IN (SELECT TIMESTAMP FROM ALARM ORDER BY TIMESTAMP DESC LIMIT 100)";
        return _query;
      }
    };
  }

  @Override
  public void addAlarm(Lock.Alarm alarm) {
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAlarm.insert(alarm);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAlarms(String lockMac) {
    // Acquired before the transaction and released in finally, even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAlarms.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null MAC binds NULL, and = NULL matches no row, so nothing is deleted.
      if (lockMac == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, lockMac);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAlarms.release(_stmt);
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
  public List<Lock.Alarm> getAlarmsById(String lockMac) {
    // LIKE in SQLite ignores ASCII case and treats % and _ in the MAC as wildcards, unlike the =
    // used by deleteAlarms.
    final String _sql = "SELECT * FROM ALARM WHERE LOCK_MAC LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (lockMac == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lockMac);
    }
    // Column indexes are looked up by name once per query and reused for every row.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfAlarmId = _cursor.getColumnIndexOrThrow("alarmId");
      final int _cursorIndexOfLockMac = _cursor.getColumnIndexOrThrow("LOCK_MAC");
      final int _cursorIndexOfZdt = _cursor.getColumnIndexOrThrow("TIMESTAMP");
      // Sized from the row count; an empty result gives an empty list, never null.
      final List<Lock.Alarm> _result = new ArrayList<Lock.Alarm>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Lock.Alarm _item;
        final String _tmpLockMac;
        _tmpLockMac = _cursor.getString(_cursorIndexOfLockMac);
        final ZonedDateTime _tmpZdt;
        final Long _tmp;
        // A NULL TIMESTAMP passes null to the converter instead of reading 0.
        if (_cursor.isNull(_cursorIndexOfZdt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfZdt);
        }
        _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
        // The constructor takes only the MAC and the time; the id is set afterwards from its own
        // column.
        _item = new Lock.Alarm(_tmpLockMac,_tmpZdt);
        final int _tmpAlarmId;
        _tmpAlarmId = _cursor.getInt(_cursorIndexOfAlarmId);
        _item.setAlarmId(_tmpAlarmId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released on every path, including mapping failures.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Lock.Alarm getAlarmById(String lockMac) {
    final String _sql = "SELECT * FROM ALARM WHERE LOCK_MAC LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (lockMac == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lockMac);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfAlarmId = _cursor.getColumnIndexOrThrow("alarmId");
      final int _cursorIndexOfLockMac = _cursor.getColumnIndexOrThrow("LOCK_MAC");
      final int _cursorIndexOfZdt = _cursor.getColumnIndexOrThrow("TIMESTAMP");
      final Lock.Alarm _result;
      // Only the first row is mapped; extra matches are ignored, and no match returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpLockMac;
        _tmpLockMac = _cursor.getString(_cursorIndexOfLockMac);
        final ZonedDateTime _tmpZdt;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfZdt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfZdt);
        }
        _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
        _result = new Lock.Alarm(_tmpLockMac,_tmpZdt);
        final int _tmpAlarmId;
        _tmpAlarmId = _cursor.getInt(_cursorIndexOfAlarmId);
        _result.setAlarmId(_tmpAlarmId);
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
  public LiveData<List<Lock.Alarm>> observeAlarmData(String lockMac) {
    final String _sql = "SELECT * FROM ALARM WHERE LOCK_MAC LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (lockMac == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lockMac);
    }
    // The statement is bound once here and reused by every recompute, so it is released in
    // finalize rather than after each query.
    return new ComputableLiveData<List<Lock.Alarm>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Lock.Alarm> compute() {
        // Created on the first compute and registered as a weak observer, so the tracker alone
        // does not keep this LiveData alive.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("ALARM") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Marks the data stale so that ComputableLiveData calls compute again.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfAlarmId = _cursor.getColumnIndexOrThrow("alarmId");
          final int _cursorIndexOfLockMac = _cursor.getColumnIndexOrThrow("LOCK_MAC");
          final int _cursorIndexOfZdt = _cursor.getColumnIndexOrThrow("TIMESTAMP");
          final List<Lock.Alarm> _result = new ArrayList<Lock.Alarm>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Lock.Alarm _item;
            final String _tmpLockMac;
            _tmpLockMac = _cursor.getString(_cursorIndexOfLockMac);
            final ZonedDateTime _tmpZdt;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfZdt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfZdt);
            }
            _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
            _item = new Lock.Alarm(_tmpLockMac,_tmpZdt);
            final int _tmpAlarmId;
            _tmpAlarmId = _cursor.getInt(_cursorIndexOfAlarmId);
            _item.setAlarmId(_tmpAlarmId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here, because the statement must outlive this call.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }
}
