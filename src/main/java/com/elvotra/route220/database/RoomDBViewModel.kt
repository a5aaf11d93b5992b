package com.elvotra.route220.database

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.elvotra.route220.models.filter.MapFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads and saves map filters, running the writes on the IO dispatcher.
 */
class RoomDBViewModel(private val databaseHelper: DatabaseHelper) : ViewModel() {

    private val _mapFilters = MutableLiveData<MapFilter>()
    val mapFilter: LiveData<MapFilter> get() = _mapFilters

    private val mapFiltersObserver = Observer<MapFilter> { _mapFilters.postValue(it) }
    private var mapFiltersSource: LiveData<MapFilter>? = null

    init {
        initMapFilters()

    }

    /**
     * Room LiveData has no value until it is observed, so this observes it and forwards each value. Failures
     * are printed and do not stop the view model from being created.
     */
    private fun initMapFilters() {
        try {
            val mapFilters = databaseHelper.getMapFilters()
            mapFiltersSource = mapFilters
            mapFilters.observeForever(mapFiltersObserver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCleared() {
        mapFiltersSource?.removeObserver(mapFiltersObserver)
        super.onCleared()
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
