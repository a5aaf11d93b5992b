package com.elvotra.route220.database

import android.os.Looper
import androidx.lifecycle.LiveData
import org.robolectric.RuntimeEnvironment
import com.elvotra.route220.models.filter.MapFilter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapFilterStorageTest {
    private val helper = DatabaseHelperImpl(AppDatabase.getInstance(RuntimeEnvironment.getApplication()))
    private val viewModel = RoomDBViewModel(helper)

    /** The value the LiveData delivers once the query ran on Room's executor. */
    private fun <T> LiveData<T>.await(until: (T?) -> Boolean): T? {
        var value: T? = null
        var delivered = false
        val observer = androidx.lifecycle.Observer<T> { value = it; delivered = true }
        observeForever(observer)
        val deadline = System.currentTimeMillis() + 10_000
        while (!(delivered && until(value))) {
            check(System.currentTimeMillis() < deadline) { "no value" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        removeObserver(observer)
        return value
    }

    @Test
    fun filterSavedIsReadBackWithEveryFlag() {
        val saved = MapFilter(0, comboOn = true, type2On = true, ionityStationOn = true, hideFaultStation = true, minKwValue = 50)
        runBlocking { viewModel.insertFilters(saved) }
        assertEquals(saved, runBlocking { viewModel.getMapFilters() }.await { it != null })
    }

    @Test
    fun updateReplacesTheSavedFilter() {
        runBlocking {
            viewModel.insertFilters(MapFilter(0, chaDeMoOn = true))
            viewModel.updateFilters(MapFilter(0, poiOn = true, minKwValue = 22))
        }
        assertEquals(MapFilter(0, poiOn = true, minKwValue = 22), helper.getMapFilters().await { it?.poiOn == true })
    }

    @Test
    fun noFilterBeforeOneIsSaved() {
        assertNull(helper.getMapFilters().await { true })
    }
}
