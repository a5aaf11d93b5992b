/*
 * Declares a single source of the map filter, returned as observable LiveData.
 */
package com.elvotra.route220.models.filter

import androidx.lifecycle.LiveData

interface MapFilterDataSource {
    fun getMapFilter(): LiveData<MapFilter>
}
