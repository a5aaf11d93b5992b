package com.elvotra.route220.viewcontrollers.fragments.map

import com.mapbox.mapboxsdk.maps.Style

/**
 * The map style of each mode of the EMX menu (R.array.emx_modes_array), light or dark.
 */
object MapStyleUtil {
    /**
     * Modes match by exact string, and any other mode, "" included, gets the app's own light or
     * dark style. Satellite has one style for both.
     */
    fun getPlacesStylePosition(isDark: Boolean, mode: String): Style.Builder = Style.Builder().fromUri(
        when (mode) {
            "Satellite" -> "mapbox://styles/mapbox/satellite-streets-v11"
            "Traffic" -> if (isDark) "mapbox://styles/mapbox/traffic-night-v2" else "mapbox://styles/mapbox/traffic-day-v2"
            else -> if (isDark) "mapbox://styles/map-account/dark-style" else "mapbox://styles/map-account/light-style"
        }
    )
}
