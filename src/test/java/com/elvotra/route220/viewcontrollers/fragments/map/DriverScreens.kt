package com.elvotra.route220.viewcontrollers.fragments.map

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.DialogFragment
import com.elvotra.route220.R
import com.elvotra.route220.idleUntil
import com.elvotra.route220.launchApp
import com.elvotra.route220.logIn
import com.elvotra.route220.next
import com.elvotra.route220.profileHub
import com.elvotra.route220.standIn
import com.elvotra.route220.tap
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.google.gson.JsonObject
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A driver of the app: the stand-ins, the device's position, the map's markers and sheets, the profile hub. */
abstract class DriverScreens {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and backend.
     */
    protected val server = standIn()

    /** A complete profile: name, birth date, address and phone. */
    private val profile = JsonObject().apply {
        mapOf("name" to "Marco", "surname" to "Conti", "birth" to "1985-06-12", "street" to "Via Torino", "city" to "Milano",
            "postalCode" to "20123", "phonePrefix" to "+39", "phone" to "3331234567").forEach { (k, v) -> addProperty(k, v) }
    }

    /** Marco, logged in through the login screen with [credit] in his wallet (and a card [withCard]). */
    protected fun driver(withCard: Boolean = false, credit: Double = 0.0) = server.backend.register("marco@mail.example", "Charge2024", profile).apply {
        // The account is filled in before logIn, so login never runs against a half-set account.
        wallet = credit
        mailValid = true
        agreements = JsonObject()
        // The card is the favourite, so the top-up in ChargingTest charges it without asking
        // which.
        if (withCard) paymentMethods += server.backend.json("favourite" to true, "name" to "Card 1111", "token" to "pm-1", "type" to "CreditCard")
        logIn("marco@mail.example", "Charge2024")
    }

    /** A position as the device's GPS reports it now. */
    protected fun gpsAt(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        // The fix is stamped with the current time, so it reads as fresh.
        this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis() }

    /** The device's last known position is [latitude], [longitude]. */
    protected fun standAt(latitude: Double, longitude: Double) = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsAt(latitude, longitude))

    /** The device stands in Milan, and the app may read its position. */
    protected fun inMilan() {
        // The permissions are granted first; without them the app cannot read the position set
        // next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // From here Verona is about 140 km away, and the route line starts at longitude 9.19.
        standAt(45.4642, 9.1900)
    }

    /** The bottom sheet shown on the map under [tag]. */
    protected fun MainActivity.sheet(tag: String): View {
        var sheet: DialogFragment? = null
        // A fragment found by its tag can still lack a view; the wait holds until both exist.
        idleUntil { (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.takeIf { it.view != null }.also { sheet = it } != null }
        return sheet!!.requireView()
    }

    protected fun MainActivity.map(): MapboxMap {
        var map: MapboxMap? = null
        // getMapAsync answers on a later main-looper pass, so the map is awaited.
        findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        idleUntil { map != null }
        return map!!
    }

    /** The ids of the markers the map shows once the markers answer has been drawn. */
    protected fun MainActivity.markerIds(): Set<String> {
        // the map shows, centred, a moment after its style loaded
        idleUntil { findViewById<MapView>(R.id.mapView).isShown && server.requests.any { it.endsWith("getMarkers") } }
        // Two equal, non-empty reads in a row count as settled.
        var ids = emptySet<String>()
        // If the markers never settle the timeout is swallowed, and the last read, possibly empty,
        // is returned.
        runCatching {
            idleUntil(3_000) {
                // the app's drawing thread may be replacing the features while they are read
                val now = runCatching { map().style?.getSourceAs<GeoJsonSource>("map-data-source")?.features.orEmpty()
                    .map { it.getStringProperty("id") }.toSet() }.getOrDefault(emptySet())
                (now == ids && now.isNotEmpty()).also { ids = now }
            }
        }
        return ids
    }

    protected fun MainActivity.tapAt(latitude: Double, longitude: Double) {
        val view = findViewById<MapView>(R.id.mapView)
        idleUntil { view.isShown }
        val at = map().projection.toScreenLocation(LatLng(latitude, longitude))
        // Down and up share the down time and lie 50 apart, which reads as a short tap, not a
        // press.
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0))
    }

    /** The sheet [tag] that a tap on the marker [id], at the given position, opens. */
    protected fun MainActivity.openMarker(id: String, latitude: Double, longitude: Double, tag: String): View {
        // The first markers settle before the camera moves, so their drawing cannot cover the new
        // ones.
        markerIds()
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 15.0))
        // Refresh asks the markers again for the area now in view.
        findViewById<View>(R.id.refreshCard).performClick()
        idleUntil { id in markerIds() }
        tapAt(latitude, longitude)
        return sheet(tag)
    }

    /**
     * Marker 106, at the Verona Arena's position, opens the station sheet.
     */
    protected fun MainActivity.veronaArena() = openMarker("106", 45.4390, 10.9940, "StationDetailsFragment")

    /** From the app's start, the screen [screen] that the profile hub's row [label] opens. */
    protected fun <T : Activity> fromTheHub(label: String, screen: Class<T>): T {
        // Each call starts the app anew before opening the hub.
        launchApp()
        val hub = profileHub()
        hub.tap(label)
        return next(hub, screen)
    }
}
