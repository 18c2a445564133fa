/*
 * Builds the app's SQLite database for four tables: locks, plus per-lock state history, GPS
 * readings and alarms, each child table tied to a lock through a cascading foreign key.
 * createOpenHelper wraps a schema delegate in a RoomOpenHelper, which creates the tables on first
 * use and checks the stored schema after a migration. On every open it turns on foreign keys and
 * starts the invalidation tracker. clearAllTables wipes every table in one transaction. Each DAO
 * accessor builds its DAO lazily, once per database instance.
 */
package de.talrolor.haveltec.ilockit.storage;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;
import android.os.Build;

import de.talrolor.haveltec.ilockit.dao.AlarmDao;
import de.talrolor.haveltec.ilockit.dao.AlarmDao_Impl;
import de.talrolor.haveltec.ilockit.dao.LockDao;
import de.talrolor.haveltec.ilockit.dao.LockDao_Impl;
import de.talrolor.haveltec.ilockit.dao.LockGPSDao;
import de.talrolor.haveltec.ilockit.dao.LockGPSDao_Impl;
import de.talrolor.haveltec.ilockit.dao.LockstateDao;
import de.talrolor.haveltec.ilockit.dao.LockstateDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class LockDatabase_Impl extends LockDatabase {
  /**
   * DAO caches filled on first request; volatile so a DAO assigned inside the synchronized block
   * is fully visible to threads that read it without taking the lock.
   */
  private volatile AlarmDao _alarmDao;

  private volatile LockDao _lockDao;

  private volatile LockGPSDao _lockGPSDao;

  private volatile LockstateDao _lockstateDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 9 is the schema version handed to the helper; the two strings after the delegate are the
    // schema hashes the helper compares with what the open database reports.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(9) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Lock rows are keyed by a TEXT id, and the LOCK_MAC columns of the three child tables
        // reference that id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Lock` (`id` TEXT NOT NULL, `LOCK_ID` TEXT, `LOCK_NAME` TEXT, `PERSONAL_CODE` TEXT, `SHARE_CODE` TEXT, `RECONNECT_INTERVAL` INTEGER NOT NULL, `BATTERY_LEVEL` INTEGER NOT NULL, `LAST_LOCK_STATE` INTEGER NOT NULL, `FIRMWARE_VERSION` INTEGER NOT NULL, `HARDWARE_VERSION` INTEGER NOT NULL, `LAST_POSITION_LANG` REAL NOT NULL, `LAST_POSITION_LAT` REAL NOT NULL, `SETTINGS_ALARM` INTEGER NOT NULL, `SETTINGS_AUTOMODE` INTEGER NOT NULL, `SETTINGS_SOUNDS` INTEGER NOT NULL, `DO_NOT_DISTURB_MODE` INTEGER NOT NULL, `IS_I_LOCK_IT_PLUS` INTEGER NOT NULL, `IS_FIRMWARE_DOWNLOADED` INTEGER NOT NULL, `SMART_BATTERY_OPTIMIZATION` INTEGER NOT NULL, `AUTOMATIC_RECONNECT` INTEGER NOT NULL, `FIREBASE_ANALYTICS_SEND` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // ON DELETE CASCADE removes a lock's state rows when the lock is deleted, but SQLite
        // enforces it only while foreign_keys is on, which onOpen sets.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Lockstate` (`lockstateId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `LOCK_MAC` TEXT NOT NULL, `STATE` INTEGER NOT NULL, `TIMESTAMP` INTEGER, `LOCK_ERROR` INTEGER, `LOCKSTATE_LAT` REAL NOT NULL, `LOCKSTATE_LONG` REAL NOT NULL, FOREIGN KEY(`LOCK_MAC`) REFERENCES `Lock`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LockGPSData` (`gpsId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `LOCK_MAC` TEXT NOT NULL, `LONGITUDE` REAL NOT NULL, `LATITUDE` REAL NOT NULL, `TIMESTAMP` INTEGER, FOREIGN KEY(`LOCK_MAC`) REFERENCES `Lock`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Alarm` (`alarmId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `LOCK_MAC` TEXT NOT NULL, `TIMESTAMP` INTEGER, FOREIGN KEY(`LOCK_MAC`) REFERENCES `Lock`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The master table holds a single row whose identity_hash must equal the first hash passed
        // to the helper below; if the two differ, the helper treats the schema as mismatched when
        // the database opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps the row count at one even if table creation runs again on an
        // existing file.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"1aeaf624259b89bbec43bfeb52d06f8c\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the four entity tables; room_master_table survives, and createAllTables later
        // overwrites its row.
        _db.execSQL("DROP TABLE IF EXISTS `Lock`");
        _db.execSQL("DROP TABLE IF EXISTS `Lockstate`");
        _db.execSQL("DROP TABLE IF EXISTS `LockGPSData`");
        _db.execSQL("DROP TABLE IF EXISTS `Alarm`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks are optional, so a database built without any leaves mCallbacks null.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before anything else so later steps in the open sequence work against
        // this connection.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up change tracking on this connection; it must come before user callbacks, which
        // may already run queries whose observers need notification.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected shape of Lock: the boolean is NOT NULL, and the last number is the column's
        // position in the primary key, with 1 for the single key column id and 0 for every other
        // column.
        final HashMap<String, TableInfo.Column> _columnsLock = new HashMap<String, TableInfo.Column>(21);
        _columnsLock.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsLock.put("LOCK_ID", new TableInfo.Column("LOCK_ID", "TEXT", false, 0));
        _columnsLock.put("LOCK_NAME", new TableInfo.Column("LOCK_NAME", "TEXT", false, 0));
        _columnsLock.put("PERSONAL_CODE", new TableInfo.Column("PERSONAL_CODE", "TEXT", false, 0));
        _columnsLock.put("SHARE_CODE", new TableInfo.Column("SHARE_CODE", "TEXT", false, 0));
        _columnsLock.put("RECONNECT_INTERVAL", new TableInfo.Column("RECONNECT_INTERVAL", "INTEGER", true, 0));
        _columnsLock.put("BATTERY_LEVEL", new TableInfo.Column("BATTERY_LEVEL", "INTEGER", true, 0));
        _columnsLock.put("LAST_LOCK_STATE", new TableInfo.Column("LAST_LOCK_STATE", "INTEGER", true, 0));
        _columnsLock.put("FIRMWARE_VERSION", new TableInfo.Column("FIRMWARE_VERSION", "INTEGER", true, 0));
        _columnsLock.put("HARDWARE_VERSION", new TableInfo.Column("HARDWARE_VERSION", "INTEGER", true, 0));
        _columnsLock.put("LAST_POSITION_LANG", new TableInfo.Column("LAST_POSITION_LANG", "REAL", true, 0));
        _columnsLock.put("LAST_POSITION_LAT", new TableInfo.Column("LAST_POSITION_LAT", "REAL", true, 0));
        _columnsLock.put("SETTINGS_ALARM", new TableInfo.Column("SETTINGS_ALARM", "INTEGER", true, 0));
        _columnsLock.put("SETTINGS_AUTOMODE", new TableInfo.Column("SETTINGS_AUTOMODE", "INTEGER", true, 0));
        _columnsLock.put("SETTINGS_SOUNDS", new TableInfo.Column("SETTINGS_SOUNDS", "INTEGER", true, 0));
        _columnsLock.put("DO_NOT_DISTURB_MODE", new TableInfo.Column("DO_NOT_DISTURB_MODE", "INTEGER", true, 0));
        _columnsLock.put("IS_I_LOCK_IT_PLUS", new TableInfo.Column("IS_I_LOCK_IT_PLUS", "INTEGER", true, 0));
        _columnsLock.put("IS_FIRMWARE_DOWNLOADED", new TableInfo.Column("IS_FIRMWARE_DOWNLOADED", "INTEGER", true, 0));
        _columnsLock.put("SMART_BATTERY_OPTIMIZATION", new TableInfo.Column("SMART_BATTERY_OPTIMIZATION", "INTEGER", true, 0));
        _columnsLock.put("AUTOMATIC_RECONNECT", new TableInfo.Column("AUTOMATIC_RECONNECT", "INTEGER", true, 0));
        _columnsLock.put("FIREBASE_ANALYTICS_SEND", new TableInfo.Column("FIREBASE_ANALYTICS_SEND", "INTEGER", true, 0));
        // Lock has no foreign keys or indices, so an existing table that gained either would fail
        // the equality check below.
        final HashSet<TableInfo.ForeignKey> _foreignKeysLock = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLock = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLock = new TableInfo("Lock", _columnsLock, _foreignKeysLock, _indicesLock);
        // Reads the live column, foreign key and index info for Lock from the migrated database.
        final TableInfo _existingLock = TableInfo.read(_db, "Lock");
        // Any difference, such as a column left nullable or a wrong affinity, aborts the open
        // rather than letting DAOs run against a different shape.
        if (! _infoLock.equals(_existingLock)) {
          throw new IllegalStateException("Migration didn't properly handle Lock(de.talrolor.haveltec.ilockit.model.Lock).\n"
                  + " Expected:\n" + _infoLock + "\n"
                  + " Found:\n" + _existingLock);
        }
        final HashMap<String, TableInfo.Column> _columnsLockstate = new HashMap<String, TableInfo.Column>(7);
        _columnsLockstate.put("lockstateId", new TableInfo.Column("lockstateId", "INTEGER", true, 1));
        _columnsLockstate.put("LOCK_MAC", new TableInfo.Column("LOCK_MAC", "TEXT", true, 0));
        _columnsLockstate.put("STATE", new TableInfo.Column("STATE", "INTEGER", true, 0));
        // TIMESTAMP is nullable here because its DDL has no NOT NULL, and the flag must match that
        // for validation to pass.
        _columnsLockstate.put("TIMESTAMP", new TableInfo.Column("TIMESTAMP", "INTEGER", false, 0));
        _columnsLockstate.put("LOCK_ERROR", new TableInfo.Column("LOCK_ERROR", "INTEGER", false, 0));
        _columnsLockstate.put("LOCKSTATE_LAT", new TableInfo.Column("LOCKSTATE_LAT", "REAL", true, 0));
        _columnsLockstate.put("LOCKSTATE_LONG", new TableInfo.Column("LOCKSTATE_LONG", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLockstate = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are the referenced table, the ON DELETE action, the ON UPDATE action, then
        // child and parent columns; they must match the DDL text exactly.
        _foreignKeysLockstate.add(new TableInfo.ForeignKey("Lock", "CASCADE", "NO ACTION",Arrays.asList("LOCK_MAC"),Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesLockstate = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLockstate = new TableInfo("Lockstate", _columnsLockstate, _foreignKeysLockstate, _indicesLockstate);
        final TableInfo _existingLockstate = TableInfo.read(_db, "Lockstate");
        if (! _infoLockstate.equals(_existingLockstate)) {
          throw new IllegalStateException("Migration didn't properly handle Lockstate(de.talrolor.haveltec.ilockit.model.Lock.Lockstate).\n"
                  + " Expected:\n" + _infoLockstate + "\n"
                  + " Found:\n" + _existingLockstate);
        }
        final HashMap<String, TableInfo.Column> _columnsLockGPSData = new HashMap<String, TableInfo.Column>(5);
        _columnsLockGPSData.put("gpsId", new TableInfo.Column("gpsId", "INTEGER", true, 1));
        _columnsLockGPSData.put("LOCK_MAC", new TableInfo.Column("LOCK_MAC", "TEXT", true, 0));
        _columnsLockGPSData.put("LONGITUDE", new TableInfo.Column("LONGITUDE", "REAL", true, 0));
        _columnsLockGPSData.put("LATITUDE", new TableInfo.Column("LATITUDE", "REAL", true, 0));
        _columnsLockGPSData.put("TIMESTAMP", new TableInfo.Column("TIMESTAMP", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLockGPSData = new HashSet<TableInfo.ForeignKey>(1);
        // Same cascading link to Lock as Lockstate, so a migration must recreate it with identical
        // actions.
        _foreignKeysLockGPSData.add(new TableInfo.ForeignKey("Lock", "CASCADE", "NO ACTION",Arrays.asList("LOCK_MAC"),Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesLockGPSData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLockGPSData = new TableInfo("LockGPSData", _columnsLockGPSData, _foreignKeysLockGPSData, _indicesLockGPSData);
        final TableInfo _existingLockGPSData = TableInfo.read(_db, "LockGPSData");
        if (! _infoLockGPSData.equals(_existingLockGPSData)) {
          throw new IllegalStateException("Migration didn't properly handle LockGPSData(de.talrolor.haveltec.ilockit.model.Lock.LockGPSData).\n"
                  + " Expected:\n" + _infoLockGPSData + "\n"
                  + " Found:\n" + _existingLockGPSData);
        }
        final HashMap<String, TableInfo.Column> _columnsAlarm = new HashMap<String, TableInfo.Column>(3);
        _columnsAlarm.put("alarmId", new TableInfo.Column("alarmId", "INTEGER", true, 1));
        _columnsAlarm.put("LOCK_MAC", new TableInfo.Column("LOCK_MAC", "TEXT", true, 0));
        _columnsAlarm.put("TIMESTAMP", new TableInfo.Column("TIMESTAMP", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlarm = new HashSet<TableInfo.ForeignKey>(1);
        // Alarm is checked last; the first table that fails stops validation with its own expected
        // and found description.
        _foreignKeysAlarm.add(new TableInfo.ForeignKey("Lock", "CASCADE", "NO ACTION",Arrays.asList("LOCK_MAC"),Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesAlarm = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAlarm = new TableInfo("Alarm", _columnsAlarm, _foreignKeysAlarm, _indicesAlarm);
        final TableInfo _existingAlarm = TableInfo.read(_db, "Alarm");
        if (! _infoAlarm.equals(_existingAlarm)) {
          throw new IllegalStateException("Migration didn't properly handle Alarm(de.talrolor.haveltec.ilockit.model.Lock.Alarm).\n"
                  + " Expected:\n" + _infoAlarm + "\n"
                  + " Found:\n" + _existingAlarm);
        }
      }
    }, "1aeaf624259b89bbec43bfeb52d06f8c", "04a94061b31e1d7c12d003680ff54dc5");
    // The helper is registered as the callback, so create, upgrade and open events from the
    // platform's open helper go through the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openHelper)
        .build();
    // The concrete open helper comes from the factory in the configuration, which lets a caller
    // supply its own SQLite implementation.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only these four table names are watched; observers of any other table would never be
    // notified.
    return new InvalidationTracker(this, "Lock","Lockstate","LockGPSData","Alarm");
  }

  @Override
  public void clearAllTables() {
    // Clearing is blocking disk work, so calling it on the main thread throws instead of running.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // SQLite ignores foreign_keys changes inside a transaction, so older platforms switch
    // enforcement off before the transaction starts, while newer ones defer checks until commit.
    boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Deferred checks are run at commit, so no intermediate state of the deletions below can
        // trip a constraint.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Deleting Lock first cascades into the child tables; the following deletes clear any child
      // rows that cascading did not reach.
      _db.execSQL("DELETE FROM `Lock`");
      _db.execSQL("DELETE FROM `Lockstate`");
      _db.execSQL("DELETE FROM `LockGPSData`");
      _db.execSQL("DELETE FROM `Alarm`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even if a delete throws; without setTransactionSuccessful having been reached, the
      // transaction is rolled back.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        // Restores enforcement on older platforms whether or not the clear succeeded.
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // Moves write-ahead log content into the main file; the returned cursor is closed at once
      // because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when the caller still holds an outer
      // one, which leaves the file unshrunk but the data cleared.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LockDao lockDao() {
    // Fast path without locking; a null result falls through to the locked block, whose second
    // null check stops two racing threads from each creating a DAO.
    if (_lockDao != null) {
      return _lockDao;
    } else {
      synchronized(this) {
        if(_lockDao == null) {
          _lockDao = new LockDao_Impl(this);
        }
        return _lockDao;
      }
    }
  }

  @Override
  public AlarmDao alarmDao() {
    // Same lazy, locked creation as lockDao, with one AlarmDao per database instance.
    if (_alarmDao != null) {
      return _alarmDao;
    } else {
      synchronized(this) {
        if(_alarmDao == null) {
          _alarmDao = new AlarmDao_Impl(this);
        }
        return _alarmDao;
      }
    }
  }

  @Override
  public LockGPSDao lockGPSDao() {
    // Same lazy, locked creation as lockDao, with one LockGPSDao per database instance.
    if (_lockGPSDao != null) {
      return _lockGPSDao;
    } else {
      synchronized(this) {
        if(_lockGPSDao == null) {
          _lockGPSDao = new LockGPSDao_Impl(this);
        }
        return _lockGPSDao;
      }
    }
  }

  @Override
  public LockstateDao lockstateDao() {
    // Same lazy, locked creation as lockDao; every DAO locks on this database object, so the four
    // accessors also block one another while creating.
    if (_lockstateDao != null) {
      return _lockstateDao;
    } else {
      synchronized(this) {
        if(_lockstateDao == null) {
          _lockstateDao = new LockstateDao_Impl(this);
        }
        return _lockstateDao;
      }
    }
  }
}
