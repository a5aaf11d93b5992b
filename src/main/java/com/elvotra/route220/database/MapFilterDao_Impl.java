/*
 * Stores MapFilter rows in a Room-managed SQLite table named MapFilter and exposes the row with id
 * 0 as observable LiveData. The constructor builds three statement adapters once, and each turns a
 * MapFilter's getters into bound parameters: seventeen values for insert, the id alone for delete,
 * and seventeen values plus a trailing id for update. Each write method wraps its adapter call in
 * one database transaction. The read path hands a Callable to Room's invalidation tracker, which
 * reruns it whenever the MapFilter table changes and converts the first cursor row through
 * convertMapFilter. Booleans are stored as 1 or 0 and read back as nonzero-means-true.
 */
package com.elvotra.route220.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.elvotra.route220.models.filter.MapFilter;

import java.util.concurrent.Callable;

public final class MapFilterDao_Impl implements MapFilterDao {
  /**
   * Shared by all three adapters and every method; it supplies transactions, the invalidation
   * tracker and query execution.
   */
  private final RoomDatabase db;

  /**
   * INSERT OR REPLACE means inserting a filter whose id already exists overwrites that row instead
   * of failing.
   */
  private final EntityInsertionAdapter<MapFilter> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<MapFilter> deletionAdapter;

  /**
   * Uses UPDATE OR ABORT, so a constraint violation aborts the statement and, through the caller's
   * transaction, the whole batch.
   */
  private final EntityDeletionOrUpdateAdapter<MapFilter> updateAdapter;

  public MapFilterDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<MapFilter>(__db) {
      @Override
      public String createQuery() {
        // Placeholder order must match the bind indices 1 to 17 below; reordering either side
        // silently writes values into the wrong columns.
        return "INSERT OR REPLACE INTO `MapFilter` (`id`,`comboOn`,`chaDeMoOn`,`type2On`,`teslaOn`,`type3On`,`t23On`,`type3AOn`,`type1On`,`schukoOn`,`activableByAppOn`,`activableByKeyFobOn`,`greenStationOn`,`freeStationOn`,`poiOn`,`lastMileMobilityOn`,`minKwValue`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MapFilter value) {
        // SQLite has no boolean type, so each flag is bound as a long 1 or 0; for example
        // getComboOn() returning true binds 1 at index 2.
        stmt.bindLong(1, value.getId());
        final int _tmp;
        _tmp = value.getComboOn() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getChaDeMoOn() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getType2On() ? 1 : 0;
        stmt.bindLong(4, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getTeslaOn() ? 1 : 0;
        stmt.bindLong(5, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getType3On() ? 1 : 0;
        stmt.bindLong(6, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.getT23On() ? 1 : 0;
        stmt.bindLong(7, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.getType3AOn() ? 1 : 0;
        stmt.bindLong(8, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.getType1On() ? 1 : 0;
        stmt.bindLong(9, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.getSchukoOn() ? 1 : 0;
        stmt.bindLong(10, _tmp_8);
        final int _tmp_9;
        _tmp_9 = value.getActivableByAppOn() ? 1 : 0;
        stmt.bindLong(11, _tmp_9);
        final int _tmp_10;
        _tmp_10 = value.getActivableByKeyFobOn() ? 1 : 0;
        stmt.bindLong(12, _tmp_10);
        final int _tmp_11;
        // Column 13 is greenStationOn but is filled from getIonityStationOn; convertMapFilter
        // reads greenStationOn back into the same constructor position, so a round trip keeps the
        // value.
        _tmp_11 = value.getIonityStationOn() ? 1 : 0;
        stmt.bindLong(13, _tmp_11);
        final int _tmp_12;
        _tmp_12 = value.getFreeStationOn() ? 1 : 0;
        stmt.bindLong(14, _tmp_12);
        final int _tmp_13;
        _tmp_13 = value.getPoiOn() ? 1 : 0;
        stmt.bindLong(15, _tmp_13);
        final int _tmp_14;
        // Column 16, lastMileMobilityOn, takes getHideFaultStation, matching the column
        // convertMapFilter reads into the sixteenth constructor argument.
        _tmp_14 = value.getHideFaultStation() ? 1 : 0;
        stmt.bindLong(16, _tmp_14);
        stmt.bindLong(17, value.getMinKwValue());
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<MapFilter>(__db) {
      @Override
      public String createQuery() {
        // Matches on id only, so every other field of the passed filter is ignored, and an id with
        // no row deletes nothing.
        return "DELETE FROM `MapFilter` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MapFilter value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<MapFilter>(__db) {
      @Override
      public String createQuery() {
        // The id is both set and matched from the same getter, so the primary key never changes
        // through this statement.
        return "UPDATE OR ABORT `MapFilter` SET `id` = ?,`comboOn` = ?,`chaDeMoOn` = ?,`type2On` = ?,`teslaOn` = ?,`type3On` = ?,`t23On` = ?,`type3AOn` = ?,`type1On` = ?,`schukoOn` = ?,`activableByAppOn` = ?,`activableByKeyFobOn` = ?,`greenStationOn` = ?,`freeStationOn` = ?,`poiOn` = ?,`lastMileMobilityOn` = ?,`minKwValue` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MapFilter value) {
        stmt.bindLong(1, value.getId());
        final int _tmp;
        _tmp = value.getComboOn() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getChaDeMoOn() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getType2On() ? 1 : 0;
        stmt.bindLong(4, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getTeslaOn() ? 1 : 0;
        stmt.bindLong(5, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getType3On() ? 1 : 0;
        stmt.bindLong(6, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.getT23On() ? 1 : 0;
        stmt.bindLong(7, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.getType3AOn() ? 1 : 0;
        stmt.bindLong(8, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.getType1On() ? 1 : 0;
        stmt.bindLong(9, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.getSchukoOn() ? 1 : 0;
        stmt.bindLong(10, _tmp_8);
        final int _tmp_9;
        _tmp_9 = value.getActivableByAppOn() ? 1 : 0;
        stmt.bindLong(11, _tmp_9);
        final int _tmp_10;
        _tmp_10 = value.getActivableByKeyFobOn() ? 1 : 0;
        stmt.bindLong(12, _tmp_10);
        final int _tmp_11;
        _tmp_11 = value.getIonityStationOn() ? 1 : 0;
        stmt.bindLong(13, _tmp_11);
        final int _tmp_12;
        _tmp_12 = value.getFreeStationOn() ? 1 : 0;
        stmt.bindLong(14, _tmp_12);
        final int _tmp_13;
        _tmp_13 = value.getPoiOn() ? 1 : 0;
        stmt.bindLong(15, _tmp_13);
        final int _tmp_14;
        _tmp_14 = value.getHideFaultStation() ? 1 : 0;
        stmt.bindLong(16, _tmp_14);
        stmt.bindLong(17, value.getMinKwValue());
        // Index 18 is the WHERE id; a filter whose id has no stored row updates zero rows without
        // an error.
        stmt.bindLong(18, value.getId());
      }
    };
  }

  @Override
  public void insertFilters(final MapFilter... mapFilter) {
    // Room's check that this blocking call is not made from inside a suspending transaction before
    // it opens its own.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // All varargs rows go in one transaction: if any insert throws, setTransactionSuccessful is
      // skipped and every row is rolled back; an empty array commits nothing.
      insertionAdapter.insert(mapFilter);
      db.setTransactionSuccessful();
    } finally {
      // Runs even on exceptions; without the success mark, ending the transaction rolls it back.
      db.endTransaction();
    }
  }

  @Override
  public void deleteFilters(final MapFilter mapFilter) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // Deletes a single row in its own transaction; the affected-row count the adapter returns is
      // discarded.
      deletionAdapter.handle(mapFilter);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void updateFilter(final MapFilter... mapFilter) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // Each element is updated in turn inside the same transaction, so an abort on a later
      // element also undoes the earlier ones.
      updateAdapter.handleMultiple(mapFilter);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public LiveData<MapFilter> getSetFiltersAsync() {
    // Only the row with id 0 is ever observed; filters stored under other ids can be written here
    // but are not read.
    final String _sql = "SELECT * FROM MapFilter WHERE id = 0";
    // Zero arguments are declared because the SQL has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Naming the MapFilter table makes the tracker rerun the Callable after any write to it; false
    // means the query is not run inside a transaction.
    return db.getInvalidationTracker().createLiveData(new String[]{"MapFilter"}, false, new Callable<MapFilter>() {
      @Override
      public MapFilter call() throws Exception {
        // Runs again on every invalidation, reusing the same acquired statement each time.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final MapFilter _result;
          // An empty table or a missing id 0 row makes the LiveData emit null, so observers must
          // handle null.
          if(_cursor.moveToFirst()) {
            _result = convertMapFilter(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed after every run, while the statement stays alive for later
          // reruns.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is released only when this Callable is finalized, because every rerun
        // depends on it.
        _statement.release();
      }
    });
  }

  /**
   * Maps the cursor's current row without moving the cursor, so the caller must position it first;
   * columns are looked up by name and getColumnIndex returns -1 for an absent column, which yields
   * 0 or false.
   */
  private MapFilter convertMapFilter(final Cursor cursor) {
    final MapFilter _result;
    final int _cursorIndexOfId = cursor.getColumnIndex("id");
    final int _cursorIndexOfComboOn = cursor.getColumnIndex("comboOn");
    final int _cursorIndexOfChaDeMoOn = cursor.getColumnIndex("chaDeMoOn");
    final int _cursorIndexOfType2On = cursor.getColumnIndex("type2On");
    final int _cursorIndexOfTeslaOn = cursor.getColumnIndex("teslaOn");
    final int _cursorIndexOfType3On = cursor.getColumnIndex("type3On");
    final int _cursorIndexOfT23On = cursor.getColumnIndex("t23On");
    final int _cursorIndexOfType3AOn = cursor.getColumnIndex("type3AOn");
    final int _cursorIndexOfType1On = cursor.getColumnIndex("type1On");
    final int _cursorIndexOfSchukoOn = cursor.getColumnIndex("schukoOn");
    final int _cursorIndexOfActivableByAppOn = cursor.getColumnIndex("activableByAppOn");
    final int _cursorIndexOfActivableByKeyFobOn = cursor.getColumnIndex("activableByKeyFobOn");
    // The variable named for Ionity reads the greenStationOn column, mirroring how insert and
    // update bind that column.
    final int _cursorIndexOfIonityStationOn = cursor.getColumnIndex("greenStationOn");
    final int _cursorIndexOfFreeStationOn = cursor.getColumnIndex("freeStationOn");
    final int _cursorIndexOfPoiOn = cursor.getColumnIndex("poiOn");
    // The lastMileMobilityOn column feeds the hide-fault flag, the reverse of the binding at index
    // 16.
    final int _cursorIndexOfHideFaultStation = cursor.getColumnIndex("lastMileMobilityOn");
    final int _cursorIndexOfMinKwValue = cursor.getColumnIndex("minKwValue");
    final int _tmpId;
    if (_cursorIndexOfId == -1) {
      _tmpId = 0;
    } else {
      _tmpId = cursor.getInt(_cursorIndexOfId);
    }
    final boolean _tmpComboOn;
    if (_cursorIndexOfComboOn == -1) {
      _tmpComboOn = false;
    } else {
      final int _tmp;
      _tmp = cursor.getInt(_cursorIndexOfComboOn);
      // Any nonzero value counts as true, so a stored 2 would also read as true.
      _tmpComboOn = _tmp != 0;
    }
    final boolean _tmpChaDeMoOn;
    if (_cursorIndexOfChaDeMoOn == -1) {
      _tmpChaDeMoOn = false;
    } else {
      final int _tmp_1;
      _tmp_1 = cursor.getInt(_cursorIndexOfChaDeMoOn);
      _tmpChaDeMoOn = _tmp_1 != 0;
    }
    final boolean _tmpType2On;
    if (_cursorIndexOfType2On == -1) {
      _tmpType2On = false;
    } else {
      final int _tmp_2;
      _tmp_2 = cursor.getInt(_cursorIndexOfType2On);
      _tmpType2On = _tmp_2 != 0;
    }
    final boolean _tmpTeslaOn;
    if (_cursorIndexOfTeslaOn == -1) {
      _tmpTeslaOn = false;
    } else {
      final int _tmp_3;
      _tmp_3 = cursor.getInt(_cursorIndexOfTeslaOn);
      _tmpTeslaOn = _tmp_3 != 0;
    }
    final boolean _tmpType3On;
    if (_cursorIndexOfType3On == -1) {
      _tmpType3On = false;
    } else {
      final int _tmp_4;
      _tmp_4 = cursor.getInt(_cursorIndexOfType3On);
      _tmpType3On = _tmp_4 != 0;
    }
    final boolean _tmpT23On;
    if (_cursorIndexOfT23On == -1) {
      _tmpT23On = false;
    } else {
      final int _tmp_5;
      _tmp_5 = cursor.getInt(_cursorIndexOfT23On);
      _tmpT23On = _tmp_5 != 0;
    }
    final boolean _tmpType3AOn;
    if (_cursorIndexOfType3AOn == -1) {
      _tmpType3AOn = false;
    } else {
      final int _tmp_6;
      _tmp_6 = cursor.getInt(_cursorIndexOfType3AOn);
      _tmpType3AOn = _tmp_6 != 0;
    }
    final boolean _tmpType1On;
    if (_cursorIndexOfType1On == -1) {
      _tmpType1On = false;
    } else {
      final int _tmp_7;
      _tmp_7 = cursor.getInt(_cursorIndexOfType1On);
      _tmpType1On = _tmp_7 != 0;
    }
    final boolean _tmpSchukoOn;
    if (_cursorIndexOfSchukoOn == -1) {
      _tmpSchukoOn = false;
    } else {
      final int _tmp_8;
      _tmp_8 = cursor.getInt(_cursorIndexOfSchukoOn);
      _tmpSchukoOn = _tmp_8 != 0;
    }
    final boolean _tmpActivableByAppOn;
    if (_cursorIndexOfActivableByAppOn == -1) {
      _tmpActivableByAppOn = false;
    } else {
      final int _tmp_9;
      _tmp_9 = cursor.getInt(_cursorIndexOfActivableByAppOn);
      _tmpActivableByAppOn = _tmp_9 != 0;
    }
    final boolean _tmpActivableByKeyFobOn;
    if (_cursorIndexOfActivableByKeyFobOn == -1) {
      _tmpActivableByKeyFobOn = false;
    } else {
      final int _tmp_10;
      _tmp_10 = cursor.getInt(_cursorIndexOfActivableByKeyFobOn);
      _tmpActivableByKeyFobOn = _tmp_10 != 0;
    }
    final boolean _tmpIonityStationOn;
    if (_cursorIndexOfIonityStationOn == -1) {
      _tmpIonityStationOn = false;
    } else {
      final int _tmp_11;
      _tmp_11 = cursor.getInt(_cursorIndexOfIonityStationOn);
      _tmpIonityStationOn = _tmp_11 != 0;
    }
    final boolean _tmpFreeStationOn;
    if (_cursorIndexOfFreeStationOn == -1) {
      _tmpFreeStationOn = false;
    } else {
      final int _tmp_12;
      _tmp_12 = cursor.getInt(_cursorIndexOfFreeStationOn);
      _tmpFreeStationOn = _tmp_12 != 0;
    }
    final boolean _tmpPoiOn;
    if (_cursorIndexOfPoiOn == -1) {
      _tmpPoiOn = false;
    } else {
      final int _tmp_13;
      _tmp_13 = cursor.getInt(_cursorIndexOfPoiOn);
      _tmpPoiOn = _tmp_13 != 0;
    }
    final boolean _tmpHideFaultStation;
    if (_cursorIndexOfHideFaultStation == -1) {
      _tmpHideFaultStation = false;
    } else {
      final int _tmp_14;
      _tmp_14 = cursor.getInt(_cursorIndexOfHideFaultStation);
      _tmpHideFaultStation = _tmp_14 != 0;
    }
    final int _tmpMinKwValue;
    if (_cursorIndexOfMinKwValue == -1) {
      _tmpMinKwValue = 0;
    } else {
      // Read with getInt, while the write path binds it through bindLong.
      _tmpMinKwValue = cursor.getInt(_cursorIndexOfMinKwValue);
    }
    // Argument order must follow the MapFilter constructor's parameters exactly; two swapped
    // booleans would still compile but would load the wrong flags.
    _result = new MapFilter(_tmpId,_tmpComboOn,_tmpChaDeMoOn,_tmpType2On,_tmpTeslaOn,_tmpType3On,_tmpT23On,_tmpType3AOn,_tmpType1On,_tmpSchukoOn,_tmpActivableByAppOn,_tmpActivableByKeyFobOn,_tmpIonityStationOn,_tmpFreeStationOn,_tmpPoiOn,_tmpHideFaultStation,_tmpMinKwValue);
    return _result;
  }
}
