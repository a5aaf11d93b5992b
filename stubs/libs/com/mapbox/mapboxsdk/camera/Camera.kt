/*
 * Stand-in for the Mapbox Maps SDK's camera classes (see com/mapbox/mapboxsdk/Mapbox.kt).
 */
package com.mapbox.mapboxsdk.camera

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

class CameraPosition(@JvmField val target: LatLng?, @JvmField val zoom: Double, @JvmField val tilt: Double, @JvmField val bearing: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0
        fun target(target: LatLng?) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun tilt(tilt: Double) = apply { this.tilt = tilt }
        fun bearing(bearing: Double) = apply { this.bearing = bearing }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }
}

fun interface CameraUpdate {
    fun getCameraPosition(map: MapboxMap): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { map ->
        CameraPosition(position.target ?: map.cameraPosition.target, position.zoom, position.tilt, position.bearing)
    }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate { map -> CameraPosition(latLng, zoom, 0.0, map.cameraPosition.bearing) }

    /** The camera that shows the whole of [bounds] inside the view, [padding] pixels from its edges. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map ->
        val width = max(map.width - 2 * padding, 1)
        val height = max(map.height - 2 * padding, 1)
        fun y(lat: Double) = ln(tan(PI / 4 + Math.toRadians(lat) / 2))
        val lonSpan = max(bounds.lonEast - bounds.lonWest, 1e-9) / 360
        val latSpan = max(y(bounds.latNorth) - y(bounds.latSouth), 1e-9) / (2 * PI)
        val zoom = min(ln(width / (512.0 * lonSpan)), ln(height / (512.0 * latSpan))) / ln(2.0)
        CameraPosition(bounds.center, min(max(zoom, 0.0), 22.0), 0.0, 0.0)
    }

    @JvmStatic
    fun zoomIn() = CameraUpdate { map -> map.cameraPosition.let { CameraPosition(it.target, min(it.zoom + 1, 22.0), it.tilt, it.bearing) } }

    @JvmStatic
    fun zoomOut() = CameraUpdate { map -> map.cameraPosition.let { CameraPosition(it.target, max(it.zoom - 1, 0.0), it.tilt, it.bearing) } }
}
