package com.elvotra.route220.util

import android.graphics.Bitmap
import com.elvotra.route220.models.responses.markers.Poi
import com.elvotra.route220.models.responses.markers.Station
import com.goebl.simplify.PointExtractor
import com.mapbox.geojson.Point

/** The station marker: [bitmap] (its category icon) stamped on the tinted station shape. */
fun drawPublicMarker(bitmap: Bitmap, station: Station): Bitmap =
    ImageCreationHelper(station.marker.category?.iconUrl + "STATION").drawImageOnMarker(bitmap, station)

/** The POI marker: [bitmap] (its category icon) stamped on the tinted POI shape. */
fun drawPublicMarkerPoi(bitmap: Bitmap, poi: Poi): Bitmap =
    ImageCreationHelper(poi.marker.category?.iconUrl + "POI").drawImageOnMarkerPoi(bitmap, poi)

/** The array itself when none of its items is null, else null. */
fun <T : Any> arrayIfNoNulls(array: Array<T?>): Array<T>? {
    // Checked first, so the cast below never lets a null item through.
    if (array.any { it == null }) return null
    // The cast changes only the static type; the same array object is returned.
    @Suppress("UNCHECKED_CAST")
    return array as Array<T>
}

/** Reads a map point as the x (longitude) and y (latitude) that Simplify works on, scaled to keep 6 decimals. */
val mapboxPointExtractor = object : PointExtractor<Point> {
    // A Simplify tolerance is then in millionths of a degree: 10 means 0.00001°.
    override fun getX(point: Point): Double = point.longitude() * 1000000

    override fun getY(point: Point): Double = point.latitude() * 1000000
}
