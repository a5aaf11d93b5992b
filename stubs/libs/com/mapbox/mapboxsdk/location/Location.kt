/*
 * Stand-in for the Mapbox Maps SDK's location component (see com/mapbox/mapboxsdk/Mapbox.kt): it keeps its
 * modes, and its last known location is the one the device's location service reports.
 */
package com.mapbox.mapboxsdk.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.Style

class LocationComponentOptions private constructor() {
    class Builder internal constructor() {
        fun build() = LocationComponentOptions()
    }

    companion object {
        @JvmStatic
        fun builder(context: Context) = Builder()
    }
}

class LocationComponentActivationOptions private constructor(val context: Context, val style: Style, val options: LocationComponentOptions?) {
    class Builder internal constructor(private val context: Context, private val style: Style) {
        private var options: LocationComponentOptions? = null
        fun locationComponentOptions(options: LocationComponentOptions) = apply { this.options = options }
        /**
         * The flag is ignored here: activation always gets an engine, while the SDK leaves the
         * engine unset when false is passed.
         */
        fun useDefaultLocationEngine(use: Boolean) = this
        fun build() = LocationComponentActivationOptions(context, style, options)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context, style: Style) = Builder(context, style)
    }
}

class LocationComponent {
    private var context: Context? = null
    var isLocationComponentActivated = false
        private set
    var isLocationComponentEnabled = false
        set(value) {
            check(isLocationComponentActivated) { "The LocationComponent has to be activated first" }
            field = value
        }
    var cameraMode = CameraMode.NONE
    var renderMode = RenderMode.NORMAL
    var locationEngine: LocationEngine? = null

    fun activateLocationComponent(options: LocationComponentActivationOptions) {
        context = options.context
        locationEngine = LocationEngineProvider.getBestLocationEngine(options.context)
        isLocationComponentActivated = true
    }

    /** The newest fix the device's location service has, from any provider. */
    val lastKnownLocation: Location?
        @SuppressLint("MissingPermission")
        get() {
            // Read straight from the device's location service, unlike the SDK, which gives the
            // last update its own engine delivered.
            if (!isLocationComponentActivated) return null
            val manager = context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
            return manager.allProviders.mapNotNull { p -> try { manager.getLastKnownLocation(p) } catch (e: SecurityException) { null } }
                .maxByOrNull { it.time }
        }

    fun onStart() {}

    fun onStop() {}
}
