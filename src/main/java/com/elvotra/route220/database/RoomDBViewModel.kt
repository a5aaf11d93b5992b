package com.elvotra.route220.database

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.elvotra.route220.models.filter.MapFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads and saves map filters, running the writes on the IO dispatcher.
 */
class RoomDBViewModel(private val databaseHelper: DatabaseHelper) : ViewModel() {

    private val _mapFilters = MediatorLiveData<MapFilter>()
    val mapFilter: LiveData<MapFilter> get() = _mapFilters

    init {
        initMapFilters()

    }

    /**
     * Room LiveData has no value until it is observed, so it is added as a source that forwards
     * each value while mapFilter is observed. Failures
     * are printed and do not stop the view model from being created.
     */
    private fun initMapFilters() {
        try {
            _mapFilters.addSource(databaseHelper.getMapFilters()) { _mapFilters.value = it }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns a LiveData without running a query. Callers must observe it to receive the filter.
     */
    suspend fun getMapFilters(): LiveData<MapFilter> {
        return withContext(Dispatchers.IO) {
            databaseHelper.getMapFilters()
        }
    }

    /**
     * Room rejects writes on the main thread, so updates and inserts move to IO.
     */
    suspend fun updateFilters(mapFilter: MapFilter) {
        withContext(Dispatchers.IO) {
            databaseHelper.updateMapFilters(mapFilter)
        }
    }

    suspend fun insertFilters(mapFilter: MapFilter) {
        withContext(Dispatchers.IO) {
            databaseHelper.insertMapFilters(mapFilter)
        }
    }
}
