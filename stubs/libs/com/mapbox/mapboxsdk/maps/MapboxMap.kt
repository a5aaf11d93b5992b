/*
 * Stand-in for the Mapbox Maps SDK's map (see com/mapbox/mapboxsdk/Mapbox.kt): camera, style, listeners,
 * a Web Mercator projection over the view's size, and features found under a screen point.
 */
package com.mapbox.mapboxsdk.maps

import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.geometry.VisibleRegion
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

fun interface OnMapReadyCallback {
    fun onMapReady(mapboxMap: MapboxMap)
}

class UiSettings {
    var isAttributionEnabled = true
    var isCompassEnabled = true
    var isLogoEnabled = true
    var compassMargins = intArrayOf(0, 0, 0, 0)
        private set

    fun setCompassMargins(left: Int, top: Int, right: Int, bottom: Int) {
        compassMargins = intArrayOf(left, top, right, bottom)
    }
}

class Projection internal constructor(private val map: MapboxMap) {
    /**
     * This is a flat Web Mercator from the target and zoom only; the SDK's projection also takes
     * the camera's tilt and bearing into account.
     */
    private val worldSize get() = 512.0 * 2.0.pow(map.cameraPosition.zoom)
    private fun x(lon: Double) = (lon + 180) / 360
    private fun y(lat: Double) = (1 - ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / PI) / 2

    fun toScreenLocation(latLng: LatLng): PointF {
        val center = map.cameraPosition.target ?: LatLng()
        return PointF(
            ((x(latLng.longitude) - x(center.longitude)) * worldSize + map.width / 2.0).toFloat(),
            ((y(latLng.latitude) - y(center.latitude)) * worldSize + map.height / 2.0).toFloat(),
        )
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val center = map.cameraPosition.target ?: LatLng()
        val px = x(center.longitude) + (point.x - map.width / 2.0) / worldSize
        val py = y(center.latitude) + (point.y - map.height / 2.0) / worldSize
        return LatLng(Math.toDegrees(2 * atan(exp((1 - 2 * py) * PI)) - PI / 2), px * 360 - 180)
    }

    val visibleRegion: VisibleRegion
        get() {
            val nw = fromScreenLocation(PointF(0f, 0f))
            val se = fromScreenLocation(PointF(map.width.toFloat(), map.height.toFloat()))
            return VisibleRegion(LatLngBounds.from(nw.latitude, se.longitude, se.latitude, nw.longitude))
        }
}

class MapboxMap internal constructor(private val view: MapView) {
    val width: Int get() = view.width.takeIf { it > 0 } ?: view.resources.displayMetrics.widthPixels
    val height: Int get() = view.height.takeIf { it > 0 } ?: view.resources.displayMetrics.heightPixels

    var cameraPosition = CameraPosition(LatLng(45.4642, 9.19), 11.0, 0.0, 0.0)
    var style: Style? = null
        private set
    val uiSettings = UiSettings()
    val projection = Projection(this)
    val locationComponent = LocationComponent()

    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val idleListeners = mutableListOf<OnCameraIdleListener>()
    private val moveListeners = mutableListOf<OnCameraMoveListener>()

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    interface CancelableCallback {
        fun onCancel()
        fun onFinish()
    }

    fun setStyle(builder: Style.Builder, onLoaded: Style.OnStyleLoaded? = null) = setStyle(builder.uri, onLoaded)

    @JvmOverloads
    fun setStyle(uri: String, onLoaded: Style.OnStyleLoaded? = null) {
        // The style starts empty: unlike in the SDK, nothing of the style at this URI, neither its
        // sources nor its layers, is loaded.
        val loaded = Style(uri)
        style = loaded
        Handler(Looper.getMainLooper()).post {
            if (style === loaded && !view.destroyed) onLoaded?.onStyleLoaded(loaded)
            view.invalidate()
        }
    }

    /**
     * This calls back at once if a style is set, even before setStyle's own callback has run, and
     * never otherwise; the SDK holds the callback until a style has loaded.
     */
    fun getStyle(onLoaded: Style.OnStyleLoaded) {
        style?.let { onLoaded.onStyleLoaded(it) }
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    fun removeOnMapClickListener(listener: OnMapClickListener) {
        clickListeners -= listener
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) {
        idleListeners += listener
    }

    fun addOnCameraMoveListener(listener: OnCameraMoveListener) {
        moveListeners += listener
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.getCameraPosition(this)
        moveListeners.toList().forEach { it.onCameraMove() }
        idleListeners.toList().forEach { it.onCameraIdle() }
        view.invalidate()
    }

    /**
     * The camera jumps at once and onFinish is called right away; the SDK moves the camera over
     * time, and the duration overload's value is unused here.
     */
    @JvmOverloads
    fun animateCamera(update: CameraUpdate, callback: CancelableCallback? = null) {
        moveCamera(update)
        callback?.onFinish()
    }

    fun animateCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback? = null) = animateCamera(update, callback)

    /** A tap on the view: the map's click listeners get its position, the first that takes it stops the others. */
    internal fun click(point: PointF) {
        val latLng = projection.fromScreenLocation(point)
        for (listener in clickListeners.toList()) if (listener.onMapClick(latLng)) break
    }

    /** The features of the given layers drawn under [point] (all layers when none is named). */
    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> {
        val density = view.resources.displayMetrics.density
        val loaded = style ?: return emptyList()
        return loaded.layers.filter { layerIds.isEmpty() || it.id in layerIds }.flatMap { layer ->
            val sourceId = when (layer) {
                is SymbolLayer -> layer.sourceId
                is CircleLayer -> layer.sourceId
                else -> return@flatMap emptyList()
            }
            val source = loaded.getSourceAs<GeoJsonSource>(sourceId) ?: return@flatMap emptyList()
            source.features.filter { feature ->
                val at = feature.geometry() as? Point ?: return@filter false
                val screen = projection.toScreenLocation(LatLng(at.latitude(), at.longitude()))
                val image = MapView.imageFor(layer, feature, loaded)
                val half = (image?.width?.div(2f) ?: 12 * density)
                RectF(screen.x - half, screen.y - half, screen.x + half, screen.y + half).contains(point.x, point.y)
            }
        }
    }

    /**
     * Only the box's center is tested, where the SDK returns the features found anywhere in the
     * box.
     */
    fun queryRenderedFeatures(area: RectF, vararg layerIds: String): List<Feature> =
        queryRenderedFeatures(PointF(area.centerX(), area.centerY()), *layerIds)
}
