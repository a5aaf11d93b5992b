/*
 * Builds map-marker bitmaps for stations and points of interest by tinting a base marker shape
 * with the category colour and stamping the given icon on it in white. Station markers also get a
 * triangle coloured by status. Each finished station or ordinary POI bitmap is stored through
 * ImageCache under a key derived from the marker. getCachedBitmap looks up the key given to the
 * constructor instead. Itinerary POIs return early with only the tinted shape and are not cached.
 */
package com.elvotra.route220.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

import com.elvotra.route220.models.responses.markers.Poi
import com.elvotra.route220.models.responses.markers.Station

class ImageCreationHelper(private val key: String) {

    /**
     * Holds whichever ImageCache was built last, replaced on every store or lookup.
     */
    private var cache: ImageCache? = null

    fun drawImageOnMarker(bitmap: Bitmap, station: Station): Bitmap {
        // The canvas is sized from STATION_DEFAULT, so the icon and triangle offsets below are
        // relative to that image.
        val overlay =
            Bitmap.createBitmap(
                getStationDefaultBitmap().width,
                getStationDefaultBitmap().height,
                getStationDefaultBitmap().config
            )
        val canvas = Canvas(overlay)
        val paint = Paint()
        // SRC_IN keeps the shape's alpha but replaces its colour; the fallback applies when either
        // the category or its colour is null.
        paint.colorFilter = PorterDuffColorFilter(
            Color.parseColor(station.marker.category?.backgroundColor
                ?: "#05C3DD"), PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(getStationDefaultBitmap(), Matrix(), paint)
        val stamp: Bitmap = bitmap.copy(bitmap.config, true)
        // set the color
        val logoPaint = Paint()
        // White SRC_IN turns every opaque icon pixel white, whatever its colours.
        logoPaint.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(stamp, getPx(12).toFloat(), getPx(6).toFloat(), logoPaint)
        // The status picks the triangle's colour; OUT_OF_ORDER and OFFLINE share the same red, and
        // any other status gets no triangle.
        val triangleColor = when (station.status) {
            "AVAILABLE" -> "#0CBA14"
            "OCCUPIED" -> "#004082"
            "RESERVED" -> "#EAC300"
            "OUT_OF_ORDER", "OFFLINE" -> "#A30000"
            else -> null
        }
        if (triangleColor != null) {
            val triangle: Bitmap =
                StaticMarkers.TRIANGLE.copy(StaticMarkers.TRIANGLE.config, true)
            val trianglePaint = Paint()
            trianglePaint.colorFilter =
                PorterDuffColorFilter(Color.parseColor(triangleColor), PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(triangle, getPx(13).toFloat(), getPx(22).toFloat(), trianglePaint)
        }
        // The key holds the status, as the triangle does. When the category is null the key
        // starts with the literal "null", so all such stations of one status share one entry.
        cacheImage(station.marker.category?.iconUrl + station.status + "STATION", overlay)
        return overlay
    }

    fun drawImageOnMarkerPoi(bitmap: Bitmap, poi: Poi): Bitmap {


        // The safe call means a null category skips this branch, so the !! inside cannot meet a
        // null category.
        if (poi.marker.category?.name == "Itinerary") {
            val overlay = Bitmap.createBitmap(StaticMarkers.ITINERARY.width, StaticMarkers.ITINERARY.height, StaticMarkers.ITINERARY.config)
            val canvas = Canvas(overlay)
            val paint = Paint()
            paint.colorFilter =
                PorterDuffColorFilter(Color.parseColor(poi.marker.category!!.backgroundColor), PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(StaticMarkers.ITINERARY, Matrix(), paint)
            return overlay
        }


        val overlay: Bitmap? =
            Bitmap.createBitmap(
                getPoiDefaultBitmap().width,
                getPoiDefaultBitmap().height,
                getPoiDefaultBitmap().config
            )


        val canvas = Canvas(overlay!!)
        val paint = Paint()
        // Non-itinerary POIs need a category here, or the !! throws NullPointerException.
        paint.colorFilter =
            PorterDuffColorFilter(
                Color.parseColor(poi.marker.category!!.backgroundColor),
                PorterDuff.Mode.SRC_IN
            )
        canvas.drawBitmap(getPoiDefaultBitmap(), Matrix(), paint)
        val stamp = bitmap.copy(bitmap.config, true)
        val logoPaint = Paint()
        logoPaint.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(stamp, getPx(11).toFloat(), getPx(11).toFloat(), logoPaint)
        // Unlike stations, the key has no status, so POIs that share an icon URL share one entry.
        cacheImage(poi.marker.category!!.iconUrl!! + "POI", overlay)
        return overlay

    }

    fun getCachedBitmap(): Bitmap? {
        cache = ImageCache(key, null)
        // Whatever checkIsImageCached returns, including null, is passed straight through.
        return if (cache!!.checkIsImageCached() != null) cache!!.checkIsImageCached() else null
    }

    /**
     * The parameter shadows the constructor key, so stores use the marker-derived key.
     */
    private fun cacheImage(key: String, bitmap: Bitmap) {
        cache = ImageCache(key, bitmap)
        cache!!.addBitmapToCache()
    }

    private fun getStationDefaultBitmap(): Bitmap {
        return StaticMarkers.STATION_DEFAULT
    }

    private fun getPoiDefaultBitmap(): Bitmap {
        return StaticMarkers.POI
    }
}
