/*
 * Checks that map filters pass through Room and come back intact: a filter is read back after
 * saving, an update replaces it, and nothing is there before a save. Writes go through
 * RoomDBViewModel or its helper. Reads return LiveData, which awaitValue observes while running
 * the main looper until a value is accepted.
 */
package com.elvotra.route220.database

import com.elvotra.route220.awaitValue
import com.elvotra.route220.models.filter.MapFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MapFilterStorageTest {
    private val helper = DatabaseHelperImpl(AppDatabase.getInstance(RuntimeEnvironment.getApplication()))
    private val viewModel = RoomDBViewModel(helper)

    /** The database is one per process, as in the app: each test starts from empty tables. */
    @Before
    fun emptyTables() = runBlocking(Dispatchers.IO) { AppDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAllTables() }

    @Test
    fun filterSavedIsReadBackWithEveryFlag() {
        val saved = MapFilter(0, comboOn = true, type2On = true, ionityStationOn = true, hideFaultStation = true, minKwValue = 50)
        runBlocking { viewModel.insertFilters(saved) }
        assertEquals(saved, runBlocking { viewModel.getMapFilters() }.awaitValue { it != null })
    }

    @Test
    fun updateReplacesTheSavedFilter() {
        runBlocking {
            viewModel.insertFilters(MapFilter(0, chaDeMoOn = true))
            viewModel.updateFilters(MapFilter(0, poiOn = true, minKwValue = 22))
        }
        // Waiting for poiOn skips any earlier value that still holds the inserted chaDeMoOn
        // filter; the whole object must then equal the update.
        assertEquals(MapFilter(0, poiOn = true, minKwValue = 22), helper.getMapFilters().awaitValue { it?.poiOn == true })
    }

    @Test
    fun noFilterBeforeOneIsSaved() {
        // Because any value is accepted, null included, the first value delivered is the one
        // checked.
        assertNull(helper.getMapFilters().awaitValue { true })
    }
}
