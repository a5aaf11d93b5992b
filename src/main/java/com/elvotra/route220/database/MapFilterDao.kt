/*
 * Room DAO for the MapFilter table. The LiveData read is re-run whenever the table changes, and it
 * yields the first row, or null if the table is empty. Inserts replace any row that has the same
 * primary key.
 */
package com.elvotra.route220.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.elvotra.route220.models.filter.MapFilter

@Dao
interface MapFilterDao {
    @Query("SELECT * FROM MapFilter")
    fun getSetFiltersAsync(): LiveData<MapFilter>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFilters(vararg mapFilter: MapFilter)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateFilter(vararg mapFilter: MapFilter)

    @Delete
    fun deleteFilters(mapFilter: MapFilter)
}
