/*
 * Implements DatabaseHelper by forwarding each call to the MapFilterDao of the given AppDatabase.
 * Writes run on the calling thread, and Room rejects blocking calls made on the main thread.
 */
package com.elvotra.route220.database

import androidx.lifecycle.LiveData
import com.elvotra.route220.models.filter.MapFilter

class DatabaseHelperImpl
constructor(
    private val appDatabase: AppDatabase
) : DatabaseHelper {
    override fun getMapFilters(): LiveData<MapFilter> {
        return appDatabase.mapFilterDao().getSetFiltersAsync()
    }

    override fun updateMapFilters(mapFilter: MapFilter) {
        return appDatabase.mapFilterDao().updateFilter(mapFilter)
    }

    override fun insertMapFilters(mapFilter: MapFilter) {
        return appDatabase.mapFilterDao().insertFilters(mapFilter)
    }
}
