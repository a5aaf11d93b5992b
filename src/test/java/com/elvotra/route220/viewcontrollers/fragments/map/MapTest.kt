package com.elvotra.route220.viewcontrollers.fragments.map

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import com.elvotra.route220.R
import com.elvotra.route220.dialogShows
import com.elvotra.route220.idleUntil
import com.elvotra.route220.launchApp
import com.elvotra.route220.logIn
import com.elvotra.route220.standIn
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import android.view.View
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import android.widget.CompoundButton
import com.elvotra.route220.awaitStarted
import com.elvotra.route220.awaitValue
import com.elvotra.route220.database.AppDatabase
import com.elvotra.route220.database.DatabaseHelperImpl
import com.elvotra.route220.viewcontrollers.activities.filter.FiltersActivity
import com.elvotra.route220.viewcontrollers.activities.filter.OtherPlugsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapTest {
    private val server = standIn()

    private fun driver() = server.backend.register("marco@mail.example", "Charge2024").apply {
        mailValid = true
        agreements = JsonObject()
        logIn("marco@mail.example", "Charge2024")
    }

    private fun MainActivity.map(): MapboxMap {
        var map: MapboxMap? = null
        findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        idleUntil { map != null }
        return map!!
    }

    /** The ids of the markers the map shows once the markers answer has been drawn. */
    private fun MainActivity.markerIds(): Set<String> {
        idleUntil { server.requests.any { it.endsWith("getMarkers") } }
        var ids = emptySet<String>()
        runCatching {
            idleUntil(3_000) {
                val now = map().style?.getSourceAs<GeoJsonSource>("map-data-source")?.features.orEmpty()
                    .map { it.getStringProperty("id") }.toSet()
                (now == ids && now.isNotEmpty()).also { ids = now }
            }
        }
        return ids
    }

    private fun MainActivity.tapAt(latitude: Double, longitude: Double) {
        val view = findViewById<MapView>(R.id.mapView)
        idleUntil { view.isShown }
        val at = map().projection.toScreenLocation(LatLng(latitude, longitude))
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0))
    }

    @Test
    fun theMapShowsTheStationsAndPlacesAroundAndATapOpensAStation() {
        driver()
        val main = launchApp()
        assertEquals(13, main.markerIds().size)

        main.map().moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(45.44, 10.99), 12.0))
        main.findViewById<View>(R.id.refreshCard).performClick()
        assertEquals(setOf("106", "203"), main.markerIds())

        main.tapAt(45.4390, 10.9940)
        idleUntil { dialogShows("Verona Arena") }
    }

    @Test
    fun aCategoryTabNarrowsTheMarkersToIt() {
        driver().favourites += 102
        val main = launchApp()
        main.markerIds()
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        fun choose(title: String): Set<String> {
            tabs.selectTab((0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.text.toString().trim() == title })
            return main.markerIds()
        }

        assertEquals(setOf("201", "203"), choose("Food"))
        assertEquals(setOf("102"), choose("Favourites"))
        assertEquals(setOf("102", "104", "106", "108", "109"), choose("HPC").filter { it.startsWith("1") }.toSet())
    }

    @Test
    fun theFiltersAreKeptAndTheMapAsksWithThem() {
        driver()
        val main = launchApp()
        main.markerIds()
        main.findViewById<View>(R.id.filterCard).performClick()
        val opened = awaitStarted(main, FiltersActivity::class.java)
        val filters = Robolectric.buildActivity(FiltersActivity::class.java, opened).setup()
        // the screen's controls answer once the stored filter (none yet) has been read
        idleUntil { filters.get().findViewById<View>(R.id.otherPlugsRow).performClick() && shadowOf(filters.get()).peekNextStartedActivity() != null }
        val plugs = Robolectric.buildActivity(OtherPlugsActivity::class.java, awaitStarted(filters.get(), OtherPlugsActivity::class.java)).setup()
        plugs.get().findViewById<CompoundButton>(R.id.teslaSwitch).isChecked = true
        plugs.pause().stop().destroy()
        idleUntil { filters.get().findViewById<CompoundButton>(R.id.teslaSwitch).isChecked }
        filters.get().findViewById<CompoundButton>(R.id.chaDemoSwitch).isChecked = true
        filters.get().findViewById<CompoundButton>(R.id.poiSwitch).isChecked = true
        // back to the map: its result first, then the filter screen goes away
        shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null)
        filters.pause().stop().destroy()

        assertEquals(setOf("102"), main.markerIds())
        val saved = DatabaseHelperImpl(AppDatabase.getInstance(main)).getMapFilters().awaitValue()
        assertTrue(saved!!.chaDeMoOn && saved.teslaOn && saved.poiOn)
    }
}
