package com.elvotra.route220.util

import android.graphics.Bitmap

/**
 * The marker bitmaps EvwayApplication decodes once at start-up, read by the map and the marker
 * helpers.
 */
object StaticMarkers {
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
}
