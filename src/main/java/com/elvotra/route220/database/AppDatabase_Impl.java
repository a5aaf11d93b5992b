/*
 * Builds and opens the SQLite database behind AppDatabase at schema version 1, with MapFilter as
 * its only table, and hands out a single MapFilterDao. createOpenHelper wires a RoomOpenHelper
 * delegate that creates, drops, opens and checks the schema, and tells each registered callback in
 * mCallbacks of every create, open and destructive migration. The identity hash written into
 * room_master_table is the one Room compares with the hash given to RoomOpenHelper on later opens.
 * createInvalidationTracker makes MapFilter the table whose changes observers hear of, and
 * clearAllTables empties it.
 */
package com.elvotra.route220.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The class Room's compiler generates for AppDatabase (version 1: the MapFilter table), written
 * out here since this build runs no annotation processor. Room.databaseBuilder finds it by name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Written once under the lock in mapFilterDao; volatile so a thread on the unlocked fast path
  // sees a fully built DAO.
  private volatile MapFilterDao _mapFilterDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) is schema version 1. The two strings after the delegate are the identity hash
    // and the legacy hash that Room checks against the stored schema, so the first must match the
    // value inserted into room_master_table below.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Seventeen columns, every one INTEGER NOT NULL, with id as the primary key;
        // onValidateSchema describes the same set, so a change here must be mirrored there.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MapFilter` (`id` INTEGER NOT NULL, `comboOn` INTEGER NOT NULL, `chaDeMoOn` INTEGER NOT NULL, `type2On` INTEGER NOT NULL, `teslaOn` INTEGER NOT NULL, `type3On` INTEGER NOT NULL, `t23On` INTEGER NOT NULL, `type3AOn` INTEGER NOT NULL, `type1On` INTEGER NOT NULL, `schukoOn` INTEGER NOT NULL, `activableByAppOn` INTEGER NOT NULL, `activableByKeyFobOn` INTEGER NOT NULL, `greenStationOn` INTEGER NOT NULL, `freeStationOn` INTEGER NOT NULL, `poiOn` INTEGER NOT NULL, `lastMileMobilityOn` INTEGER NOT NULL, `minKwValue` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash in the fixed row 42, which RoomOpenHelper reads back on later
        // opens to tell whether the schema changed.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a3f1c0d2e4b5968778695a4b3c2d1e0f')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the table is dropped here; the registered callbacks then learn of the destructive
        // migration, in registration order.
        _db.execSQL("DROP TABLE IF EXISTS `MapFilter`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the open database for RoomDatabase and starts change tracking on it before any
        // user callback's onOpen runs.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Capacity 17 matches the number of columns put below.
        final HashMap<String, TableInfo.Column> _columnsMapFilter = new HashMap<String, TableInfo.Column>(17);
        // The fourth argument is the primary-key position: 1 for id, 0 for every other column.
        _columnsMapFilter.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapFilter.put("comboOn", new TableInfo.Column("comboOn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapFilter.put("chaDeMoOn", new TableInfo.Column("chaDeMoOn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapFilter.put("type2On", new TableInfo.Column("type2On", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapFilter.put("teslaOn", new TableInfo.Column("teslaOn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapFilter.put("type3On", new TableInfo.Column("type3On", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapFilter.put("t23On", new TableInfo.Column("t23On", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapFilter.put("type3AOn", new TableInfo.Column("type3AOn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapFilter.put("type1On", new TableInfo.Column("type1On", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapFilter.put("schukoOn", new TableInfo.Column("schukoOn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapFilter.put("activableByAppOn", new TableInfo.Column("activableByAppOn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapFilter.put("activableByKeyFobOn", new TableInfo.Column("activableByKeyFobOn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapFilter.put("greenStationOn", new TableInfo.Column("greenStationOn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapFilter.put("freeStationOn", new TableInfo.Column("freeStationOn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapFilter.put("poiOn", new TableInfo.Column("poiOn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapFilter.put("lastMileMobilityOn", new TableInfo.Column("lastMileMobilityOn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapFilter.put("minKwValue", new TableInfo.Column("minKwValue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMapFilter = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMapFilter = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMapFilter = new TableInfo("MapFilter", _columnsMapFilter, _foreignKeysMapFilter, _indicesMapFilter);
        // Reads the table as it exists on disk. Any difference in columns, types, nullability or
        // key from the expected description fails validation, and the message shows both
        // descriptions.
        final TableInfo _existingMapFilter = TableInfo.read(_db, "MapFilter");
        if (! _infoMapFilter.equals(_existingMapFilter)) {
          return new RoomOpenHelper.ValidationResult(false, "MapFilter(com.elvotra.route220.models.filter.MapFilter).\n"
                  + " Expected:\n" + _infoMapFilter + "\n"
                  + " Found:\n" + _existingMapFilter);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a3f1c0d2e4b5968778695a4b3c2d1e0f", "5b8e1f0c2d3a4b6c7d8e9f0a1b2c3d4e");
    // The helper opens the file under the configured name and routes create, upgrade and open
    // through _openCallback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // MapFilter is the only table observed; there are no shadow tables or views to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "MapFilter");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the database was built to allow it.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `MapFilter`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint moves the deletion into the main file.
      // VACUUM then shrinks the file, but only when no outer transaction is still open, because
      // SQLite refuses VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MapFilterDao mapFilterDao() {
    // Double-checked locking: the unlocked read serves every call after the first, and the recheck
    // under the lock keeps two threads from each building a DAO.
    if (_mapFilterDao != null) {
      return _mapFilterDao;
    } else {
      synchronized(this) {
        if(_mapFilterDao == null) {
          _mapFilterDao = new MapFilterDao_Impl(this);
        }
        return _mapFilterDao;
      }
    }
  }
}
