package com.elvotra.route220.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.elvotra.route220.R
import com.mapbox.api.directions.v5.models.DirectionsRoute

/**
 * The marker bitmaps EvwayApplication decodes once at start-up, read by the map and the marker
 * helpers, the pictures of the connector types, and the route the map shows.
 */
object StaticMarkers {
    /**
     * Reading any of these before start-up assigns it throws UninitializedPropertyAccessException.
     * Every reader shares the same Bitmap object.
     */
    lateinit var STATION_AVAILABLE: Bitmap
    lateinit var STATION_RESERVED: Bitmap
    lateinit var STATION_UNKNOWN: Bitmap
    lateinit var STATION_OFFLINE: Bitmap
    lateinit var STATION_OCCUPIED: Bitmap
    lateinit var STATION_OUT_OF_ORDER: Bitmap
    lateinit var STATION_AVAILABLE_SELECTED: Bitmap
    lateinit var STATION_RESERVED_SELECTED: Bitmap
    lateinit var STATION_UNKNOWN_SELECTED: Bitmap
    lateinit var STATION_OFFLINE_SELECTED: Bitmap
    lateinit var STATION_OCCUPIED_SELECTED: Bitmap
    lateinit var STATION_OUT_OF_ORDER_SELECTED: Bitmap
    lateinit var TRIANGLE: Bitmap
    lateinit var STATION_DEFAULT: Bitmap
    lateinit var POI: Bitmap
    lateinit var POI_PREMIUM: Bitmap
    lateinit var ITINERARY: Bitmap

    /** The route drawn on the map, for the navigation sheet that shows it. */
    var directionsRoute: DirectionsRoute? = null

    /** The picture of a connector type ("Type2", "Combo", ...); an unknown type gets the Schuko one. */
    fun getCorrectImage(context: Context?, type: String): Drawable = ContextCompat.getDrawable(requireNotNull(context), when (type) {
        "Chademo" -> R.drawable.ic_connector_chademo
        "Combo" -> R.drawable.ic_connector_combo
        "Combo1" -> R.drawable.ic_connector_combo1
        "Scame" -> R.drawable.ic_connector_scame
        "T23" -> R.drawable.ic_connector_t23
        "Tesla" -> R.drawable.ic_connector_tesla
        "Type1" -> R.drawable.ic_connector_type1
        "Type2" -> R.drawable.ic_connector_type2
        "Type3" -> R.drawable.ic_connector_type3
        else -> R.drawable.ic_connector_schuko
    })!!
}
