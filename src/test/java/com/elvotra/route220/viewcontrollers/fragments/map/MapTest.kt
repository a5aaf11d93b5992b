/*
 * Robolectric tests for the map tab of the launched app: its markers, search, the station and
 * place sheets, routes and navigators, QR scanning, category tabs, how controls fit a screen size,
 * and filters stored in AppDatabase. launchApp() returns the main activity, and markerIds() gives
 * the ids of the markers now on the map; several tests call it, leaving its result unused, before
 * they act. Sheets are read by fragment tag with sheet(), and intents the app starts are taken
 * with awaitStarted. Activities that must really run are built from those intents with
 * Robolectric.buildActivity. Results are waited for with idleUntil, or with awaitValue for stored
 * data.
 */
package com.elvotra.route220.viewcontrollers.fragments.map

import com.elvotra.route220.next
import com.google.android.material.bottomnavigation.BottomNavigationView
import android.os.Looper
import com.elvotra.route220.tap
import com.elvotra.route220.shownTexts
import com.elvotra.route220.profileHub
import android.app.Activity
import com.elvotra.route220.R
import com.elvotra.route220.dialogShows
import com.elvotra.route220.dialogShowing
import com.elvotra.route220.idleUntil
import com.elvotra.route220.launchApp
import com.google.android.material.tabs.TabLayout
import android.view.View
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import android.widget.CompoundButton
import com.elvotra.route220.awaitStarted
import com.elvotra.route220.awaitValue
import com.elvotra.route220.database.AppDatabase
import com.elvotra.route220.database.DatabaseHelperImpl
import com.elvotra.route220.viewcontrollers.activities.filter.FiltersActivity
import com.elvotra.route220.viewcontrollers.activities.filter.OtherPlugsActivity
import android.Manifest
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.allViews
import com.elvotra.route220.viewcontrollers.activities.search.SearchActivity
import com.mapbox.geojson.LineString
import kotlin.math.roundToInt
import org.robolectric.RuntimeEnvironment
import android.content.Intent
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.elvotra.route220.viewcontrollers.activities.planner.PlannerEmxFormActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.elvotra.route220.viewcontrollers.activities.BarcodeScannerActivity
import com.elvotra.route220.viewcontrollers.activities.user.UserCouponActivity
import com.elvotra.route220.viewcontrollers.activities.user.UserDataActivity
import com.elvotra.route220.viewcontrollers.activities.user.UserPartnerCodeActivity
import me.dm7.barcodescanner.zbar.ZBarScannerView
import com.elvotra.route220.viewcontrollers.activities.user.AmenitiesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapTest : DriverScreens() {
    @Test
    fun theMapShowsTheStationsAndPlacesAroundAndATapOpensAStation() {
        driver()
        val main = launchApp()
        // Thirteen markers, stations and places together, are on the map at the start.
        assertEquals(13, main.markerIds().size)
        // Milano Navigli is offline: its marker is drawn with a status triangle of its own, not the
        // marker of the available station that has the same icon
        idleUntil { main.map().style?.getImage("103") != null }
        val offline = main.map().style!!.getImage("103")!!
        // The image is a separate one from the available station's, and its shadow description
        // records the triangle drawn at (13,22).
        assertTrue(offline !== main.map().style!!.getImage("101") && "at (13,22)" in shadowOf(offline).description)

        // Moves to the Verona area at zoom 12, after which the refresh card reloads the markers
        // for that view.
        main.map().moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(45.44, 10.99), 12.0))
        main.findViewById<View>(R.id.refreshCard).performClick()
        // Only station 106 and place 203 are in that view.
        assertEquals(setOf("106", "203"), main.markerIds())

        // Tapping at the Arena's position opens its station dialog.
        main.tapAt(45.4390, 10.9940)
        idleUntil { dialogShows("Verona Arena") }
    }

    @Test
    fun aSearchedPlaceOpensItsSheetAndRoutesThereFromHere() {
        inMilan()
        driver(withCard = true)
        val main = launchApp()
        main.markerIds()
        main.findViewById<View>(R.id.searchCard).performClick()
        val asked = awaitStarted(main, SearchActivity::class.java)
        // The search screen is built from the intent that the search card started.
        val search = Robolectric.buildActivity(SearchActivity::class.java, asked).setup().get()
        // The screen's single text field gets Vero, and its single list receives the suggestions.
        search.findViewById<ViewGroup>(R.id.fragment_container).allViews.filterIsInstance<EditText>().single().setText("Vero")
        val list = search.findViewById<ViewGroup>(R.id.fragment_container).allViews.filterIsInstance<ListView>().single()
        // Waits until the first suggestion is the expected place.
        idleUntil { list.adapter.count > 0 && list.adapter.getItem(0) == "Verona, Veneto, Italia" }
        list.performItemClick(list, 0, 0)
        // The search result is handed back to the map by hand.
        shadowOf(main).receiveResult(asked, shadowOf(search).resultCode, shadowOf(search).resultIntent)

        val place = main.sheet("PlaceNameFragment")
        // The place sheet shows the name and the distance from the device, 140 km.
        assertEquals(listOf("Verona, Veneto, Italia", "140 km"), listOf(place.findViewById<TextView>(R.id.placeName).text, place.findViewById<TextView>(R.id.distance).text).map { it.toString() })
        place.findViewById<View>(R.id.plan).performClick()
        // Plan starts the planner with the place in its destination extra.
        assertTrue(awaitStarted(main, PlannerEmxFormActivity::class.java).getStringExtra("destination")!!.contains("Verona, Veneto, Italia"))
        place.findViewById<View>(R.id.routeBtn).performClick()

        val route = main.sheet("NavigationInfoFragment")
        // The route sheet goes from My position to the place, and its length text has no space,
        // unlike the place sheet.
        assertEquals(listOf("My position", "Verona, Veneto, Italia", "140km"), listOf(R.id.from, R.id.to, R.id.travelLength).map { route.findViewById<TextView>(it).text.toString() })
        val line = main.map().style!!.getSourceAs<GeoJsonSource>("directions_line_source_id")!!.features.single().geometry() as LineString
        // The drawn line has exactly two points, with longitudes rounded to two decimals: for
        // example 9.1897 × 100 = 918.97, rounded to 919, gives 9.19, so the line runs from Milan
        // to Verona.
        assertEquals(listOf(9.19, 10.99), line.coordinates().map { (it.longitude() * 100).roundToInt() / 100.0 })
    }

    @Test
    fun theStationSheetShowsItAndKeepsAFavouriteAReminderAndShares() {
        val marco = driver(withCard = true)
        val main = launchApp()
        // veronaArena() opens the station sheet used below.
        val station = main.veronaArena()
        assertEquals("Verona Arena", station.findViewById<TextView>(R.id.stationTitle).text.toString())
        assertEquals("Piazza Bra - 37121 Verona, IT", station.findViewById<TextView>(R.id.stationAddress).text.toString())

        val heart = station.findViewById<ImageButton>(R.id.likeBtn)
        // Counts the station-detail requests made so far.
        fun detailsAsked() = server.requests.count { it.endsWith("getStationDetail") }
        // Once to add the favourite, once to remove it.
        for (favourite in listOf(true, false)) {
            // Each round starts with the heart enabled.
            idleUntil { heart.isEnabled }
            val asked = detailsAsked()
            tap(station, "Favourite")
            // the toggle is stored while its answer waits on the main thread: the details are not asked before it
            check((0..1000).any { Thread.sleep(10); (106 in marco.favourites) == favourite })
            // Another 300 ms, with the answer still queued, must add no detail request.
            Thread.sleep(300)
            assertEquals(asked, detailsAsked())
            // Idling delivers the answer, the heart is enabled again and its drawable matches the
            // new state.
            idleUntil { heart.isEnabled }
            assertEquals(if (favourite) R.drawable.ic_blue_heart_30 else R.drawable.ic_heart_o, shadowOf(heart.drawable).createdFromResId)
        }

        // the station's page asks for the reminder through its "reminder" bridge
        val page = shadowOf(station.findViewById<WebView>(R.id.stationDetailsWebview))
        // The bridge object's type is not known here, so postMessage is called by reflection with
        // the station id in body.value.
        val reminder = page.getJavascriptInterface("reminder")
        reminder.javaClass.getMethod("postMessage", String::class.java).invoke(reminder, """{"body": {"value": "106"}}""")
        // The toast confirms it, and the record then holds station 106.
        idleUntil { ShadowToast.showedToast("Reminder successfully set") }
        assertEquals(setOf(106), marco.reminders)

        tap(station, "Share")
        // Share starts a chooser, and the wrapped intent carries the station's share link as its
        // text.
        val shared = awaitStarted(main, Intent.ACTION_CHOOSER).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://platform.example/share/app/station/106", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aDriverWithoutAPaymentMethodIsOfferedTheAmenitiesInsteadOfTheStationActions() {
        val marco = driver()
        val main = launchApp()
        val station = main.veronaArena()
        // For a driver with no card, each of like, share and route leads to the amenities screen
        // instead.
        for (action in listOf(R.id.likeBtn, R.id.share, R.id.routeContainer)) {
            station.findViewById<View>(action).performClick()
            awaitStarted(main, AmenitiesActivity::class.java)
        }
        // None of them had an effect: there is no favourite and no directions request.
        assertTrue(marco.favourites.isEmpty() && server.requests.none { "/directions/" in it })
    }

    @Test
    fun thePlaceSheetShowsItsAddressOpensItsWebsiteSharesAndRoutesThere() {
        inMilan()
        driver(withCard = true)
        val main = launchApp()
        // a station opened before leaves the place's route to the place
        main.veronaArena()
        // Opens place 203's marker at the given position and returns its PoiDetailsFragment sheet.
        val poi = main.openMarker("203", 45.4410, 10.9920, "PoiDetailsFragment")
        assertEquals(listOf("Osteria Verona", "Via Mazzini - 37121 Verona, IT"), listOf(R.id.poiTitle, R.id.poiAddress).map { poi.findViewById<TextView>(it).text.toString() })

        // The open button starts the place's website as a view intent.
        poi.findViewById<View>(R.id.viewOpen).performClick()
        assertEquals("https://www.osteria-verona.example", awaitStarted(main, Intent.ACTION_VIEW).dataString)
        tap(poi, "Share")
        val shared = awaitStarted(main, Intent.ACTION_CHOOSER).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://platform.poi-host.example/share/partner/poi/203", shared.getStringExtra(Intent.EXTRA_TEXT))
        // The route from the place sheet goes from My position to the place.
        poi.findViewById<View>(R.id.routeContainer).performClick()
        val route = main.sheet("NavigationInfoFragment")
        assertEquals(listOf("My position", "Osteria Verona"), listOf(R.id.from, R.id.to).map { route.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun aRouteToAStationIsDrawnSwappedAndHandedToANavigator() {
        inMilan()
        driver(withCard = true)
        val main = launchApp()
        main.veronaArena().findViewById<View>(R.id.routeContainer).performClick()
        // Reads the from and to texts of a route sheet.
        fun ends(route: View) = listOf(R.id.from, R.id.to).map { route.findViewById<TextView>(it).text.toString() }
        var route = main.sheet("NavigationInfoFragment")
        assertEquals(listOf("My position", "Verona, Piazza Bra 1"), ends(route))

        tap(route, "Swap")
        // Swap puts a new route fragment in place, so the test waits for a view that differs from
        // the old one before reading it.
        idleUntil { main.supportFragmentManager.findFragmentByTag("NavigationInfoFragment")?.view.let { it != null && it !== route } }
        route = main.sheet("NavigationInfoFragment")
        // The two ends are now reversed.
        assertEquals(listOf("Verona, Piazza Bra 1", "My position"), ends(route))

        route.findViewById<View>(R.id.navigation).performClick()
        idleUntil { dialogShows("Waze") }
        val choice = dialogShowing("Waze") as AlertDialog
        // Item 1 is the entry that the package assertion below expects.
        choice.listView.let { it.performItemClick(it, 1, 1) }
        val waze = awaitStarted(main, Intent.ACTION_VIEW)
        assertEquals("com.waze", waze.`package`)
        // The link's coordinates are those of the new destination, My position.
        assertEquals("https://www.waze.com/ul?ll=45.4642,9.19&navigate=yes&zoom=17", waze.dataString)
    }

    /** Opens the scanner from [from]'s QR button and lets the camera read [code]. */
    private fun scan(from: Activity, code: String) {
        from.tap("Scan")
        // The scanner screen is the next activity started from the caller.
        val scanner = next(from, BarcodeScannerActivity::class.java)
        // Hands the code straight to the scanner view, as if the camera had read it.
        scanner.findViewById<ZBarScannerView>(R.id.scanner).onCodeRead(code)
        // The scanner finishes once it has passed the code back.
        idleUntil { scanner.isFinishing }
    }

    @Test
    fun aScannedCodeFillsTheCouponAndPartnerScreensAndTheMapOpensALink() {
        val marco = driver()
        // The camera permission is granted so the scanner can open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val main = launchApp()
        main.markerIds()
        val details = profileHub()

        details.tap("Coupons")
        val coupons = next(details, UserCouponActivity::class.java)
        // Waits for the empty coupon list before scanning.
        idleUntil { "You have no coupons yet." in shownTexts(coupons.window.decorView) }
        scan(coupons, "https://platform.chargingapp.example/promo/spring")
        assertEquals("https://platform.chargingapp.example/promo/spring", coupons.findViewById<EditText>(R.id.couponCode).text.toString())
        // The map, whose tab is still the active one, also opens the scanned link.
        assertEquals("https://platform.chargingapp.example/promo/spring", awaitStarted(main, Intent.ACTION_VIEW).dataString)
        // as on a phone, a code that no app opens (the partner code below) fails to start
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)

        details.tap("Personal data")
        val data = next(details, UserDataActivity::class.java)
        data.tap("Partner code")
        val partner = next(data, UserPartnerCodeActivity::class.java)
        // The partner code fills the partner screen even though the map's attempt to open it
        // fails.
        scan(partner, "PARTNER2024")
        partner.findViewById<View>(R.id.activateBtn).performClick()
        idleUntil { dialogShows("Partner code added") }
        // Activating stores the code on the record.
        assertEquals(listOf("PARTNER2024"), marco.partnerCodes)
    }

    @Test
    fun theMapHearsNoScannedCodeOnceItsTabIsLeft() {
        driver()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val main = launchApp()
        main.markerIds()
        val tabs = main.findViewById<BottomNavigationView>(R.id.bottomNavView)
        // Leaves the map, returns and leaves again, idling after each switch so that the fragment
        // changes complete.
        for (tab in listOf(R.id.profilesFragment, R.id.mapFragment, R.id.profilesFragment)) {
            tabs.selectedItemId = tab
            shadowOf(Looper.getMainLooper()).idle()
        }
        val hub = profileHub()
        hub.tap("Coupons")
        val coupons = next(hub, UserCouponActivity::class.java)
        // The scan still fills the coupon field.
        scan(coupons, "https://platform.chargingapp.example/promo/spring")
        assertEquals("https://platform.chargingapp.example/promo/spring", coupons.findViewById<EditText>(R.id.couponCode).text.toString())
        // generateSequence drains every started intent until it gets null, and none of them may be
        // a view intent from the map.
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
    }

    @Test
    fun aCategoryTabNarrowsTheMarkersToIt() {
        // Station 102 is marked favourite before the app launches.
        driver().favourites += 102
        val main = launchApp()
        main.markerIds()
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        fun choose(title: String): Set<String> {
            // Selects the tab whose trimmed title matches, then reads the markers left.
            tabs.selectTab((0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.text.toString().trim() == title })
            return main.markerIds()
        }

        // Food shows only the places 201 and 203.
        assertEquals(setOf("201", "203"), choose("Food"))
        assertEquals(setOf("102"), choose("Favourites"))
        // For the charger tabs only ids starting with 1, the stations here, are compared.
        assertEquals(setOf("102", "104", "106", "108", "109"), choose("HPC").filter { it.startsWith("1") }.toSet())
        assertEquals(setOf("104"), choose("Ionity").filter { it.startsWith("1") }.toSet())
        // PnC keeps four of the five HPC stations and drops 108.
        assertEquals(setOf("102", "104", "106", "109"), choose("PnC").filter { it.startsWith("1") }.toSet())
    }

    @Test
    fun theMapsControlsStayReachableInEachPositionMode() {
        inMilan()
        driver()
        // on a small screen the column of map buttons starts below Filters
        launchApp().apply { markerIds(); tap("Filters"); awaitStarted(this, FiltersActivity::class.java) }
        // on a common phone the plain mode the map starts in has no zoom buttons, and the GPS mode's list leaves the controls free
        RuntimeEnvironment.setQualifiers("w360dp-h640dp")
        val main = launchApp()
        main.markerIds()
        // There are no zoom buttons in the starting plain mode.
        assertTrue("Zoom in" !in shownTexts(main.window.decorView))
        // Two taps on My position reach the GPS mode, whose marker list shows.
        main.tap("My position")
        main.tap("My position")
        val list = main.findViewById<RecyclerView>(R.id.markersRecyclerView)
        idleUntil { list.isShown && (list.adapter?.itemCount ?: 0) > 0 }
        // Zoom in still works while the list is shown.
        val zoom = main.map().cameraPosition.zoom
        main.tap("Zoom in")
        idleUntil { main.map().cameraPosition.zoom > zoom }
        // A third tap leaves that mode and hides the list.
        main.tap("My position")
        idleUntil { !list.isShown }
    }

    @Test
    fun theFiltersAreKeptThroughOtherPlugsAndTheMapAsksWithThem() {
        driver()
        val main = launchApp()
        main.markerIds()
        main.findViewById<View>(R.id.filterCard).performClick()
        val opened = awaitStarted(main, FiltersActivity::class.java)
        // Built from the started intent, with the controller kept so the screen can be ended
        // later.
        val filters = Robolectric.buildActivity(FiltersActivity::class.java, opened).setup()
        val screen = filters.get()
        // the screen's controls answer once the stored filter (none yet) has been read
        idleUntil { screen.findViewById<View>(R.id.otherPlugsRow).hasOnClickListeners() }
        // Turns on app activation, hides places, picks 22+ kW and 2+ connectors, then opens Other
        // plugs.
        listOf("Activable by the app", "Hide points of interest", "22+ kW", "2+", "Other plugs").forEach { screen.tap(it) }
        val plugs = Robolectric.buildActivity(OtherPlugsActivity::class.java, awaitStarted(screen, OtherPlugsActivity::class.java)).setup()
        // the stored choices reach Other plugs before a driver taps there
        DatabaseHelperImpl(AppDatabase.getInstance(main)).getMapFilters().awaitValue { it?.activableByAppOn == true }
        // The looper runs for 500 ms more, and runCatching drops the timeout.
        runCatching { idleUntil(500) { false } }
        plugs.get().tap("Type 3A")
        // Ending the Other plugs screen brings the Type 3A choice back to the filter screen.
        plugs.pause().stop().destroy()
        idleUntil { screen.findViewById<CompoundButton>(R.id.type3aSwitch).isChecked }
        // Tab 2 and tab 1 are the 22+ kW and 2+ picks made above.
        assertEquals(listOf(true, true, 2, 1), listOf(screen.findViewById<CompoundButton>(R.id.appSwitch).isChecked, screen.findViewById<CompoundButton>(R.id.poiSwitch).isChecked,
            screen.findViewById<TabLayout>(R.id.speed_tab_layout).selectedTabPosition, screen.findViewById<TabLayout>(R.id.numbers_tab_layout).selectedTabPosition))
        // back to the map: its result first, then the filter screen goes away
        shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null)
        filters.pause().stop().destroy()

        // Type 3A alone, in the app, 22 kW and two connectors at least: Torino's station only
        assertEquals(setOf("107"), main.markerIds())
        val saved = DatabaseHelperImpl(AppDatabase.getInstance(main)).getMapFilters().awaitValue()
        // The stored filter holds every choice made: Type 3A, app activation, places and 22 kW.
        assertTrue(saved!!.type3AOn && saved.activableByAppOn && saved.poiOn && saved.minKwValue == 22)
    }
}
