/*
 * Storage operations for map filters: one observable read plus insert and update writes.
 */
package com.elvotra.route220.database

import androidx.lifecycle.LiveData
import com.elvotra.route220.models.filter.MapFilter

interface DatabaseHelper {
    fun getMapFilters(): LiveData<MapFilter>
    fun insertMapFilters(mapFilter: MapFilter)
    fun updateMapFilters(mapFilter: MapFilter)
}
