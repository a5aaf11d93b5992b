/*
 * Stand-in for the Mapbox Maps SDK's map view (see com/mapbox/mapboxsdk/Mapbox.kt): it hands out its map
 * when asked, turns taps into map clicks, and draws the style's layers plainly: lines, circles and the
 * symbol images (or a dot) at their features' positions.
 */
package com.mapbox.mapboxsdk.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var map: MapboxMap? = null
    /** Set by onDestroy: as the SDK's view, a destroyed one calls back no more. */
    internal var destroyed = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setWillNotDraw(false)
        setBackgroundColor(Color.rgb(232, 238, 226))
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        val ready = map ?: MapboxMap(this).also { map = it }
        post { if (!destroyed) callback.onMapReady(ready) }
    }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onDestroy() {
        destroyed = true
    }
    fun onSaveInstanceState(outState: Bundle) {}

    /**
     * Only a lifted finger counts, and it counts as a click even after a drag; the SDK's view also
     * pans, zooms and rotates on gestures, which this one does not.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            map?.click(android.graphics.PointF(event.x, event.y))
            performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val map = map ?: return
        val style = map.style ?: return
        val density = resources.displayMetrics.density
        for (layer in style.layers) {
            if (layer.properties["visibility"] == "none") continue
            when (layer) {
                is LineLayer -> {
                    val source = style.getSourceAs<GeoJsonSource>(layer.sourceId) ?: continue
                    paint.style = Paint.Style.STROKE
                    // Lines are drawn at half of line-width times density, so they come out half
                    // as wide as in the SDK; an unset width and color give 4 and blue here, where
                    // the style spec's defaults are 1 and black.
                    paint.color = color(layer.properties["line-color"], Color.BLUE)
                    paint.strokeWidth = ((layer.properties["line-width"] as? Float) ?: 4f) * density / 2
                    for (feature in source.features) {
                        val line = feature.geometry() as? LineString ?: continue
                        val path = Path()
                        line.coordinates().forEachIndexed { i, p ->
                            val s = map.projection.toScreenLocation(LatLng(p.latitude(), p.longitude()))
                            if (i == 0) path.moveTo(s.x, s.y) else path.lineTo(s.x, s.y)
                        }
                        canvas.drawPath(path, paint)
                    }
                }
                is SymbolLayer, is CircleLayer -> {
                    val sourceId = if (layer is SymbolLayer) layer.sourceId else (layer as CircleLayer).sourceId
                    val source = style.getSourceAs<GeoJsonSource>(sourceId) ?: continue
                    for (feature in source.features) {
                        val p = feature.geometry() as? Point ?: continue
                        val s = map.projection.toScreenLocation(LatLng(p.latitude(), p.longitude()))
                        val image = imageFor(layer, feature, style)
                        if (image != null) {
                            canvas.drawBitmap(image, s.x - image.width / 2f, s.y - image.height / 2f, null)
                        } else {
                            paint.style = Paint.Style.FILL
                            // An unset color and radius give this cyan and 6 here, where the style
                            // spec's defaults are black and 5.
                            paint.color = color(layer.properties["circle-color"], Color.rgb(5, 195, 221))
                            canvas.drawCircle(s.x, s.y, ((layer.properties["circle-radius"] as? Float) ?: 6f) * density, paint)
                        }
                    }
                }
            }
        }
    }

    private fun color(value: Any?, default: Int): Int = when (value) {
        is Int -> value
        is String -> try { Color.parseColor(value) } catch (e: IllegalArgumentException) { default }
        else -> default
    }

    internal companion object {
        /** The image a symbol layer shows for a feature: "{name}" takes the feature's property of that name. */
        fun imageFor(layer: Layer, feature: Feature, style: Style): Bitmap? {
            val name = layer.properties["icon-image"] as? String ?: return null
            val key = Regex("^\\{(\\w+)\\}$").find(name)?.groupValues?.get(1)?.let { prop ->
                if (feature.hasProperty(prop)) feature.getProperty(prop).asString else null
            } ?: name
            return style.getImage(key)
        }
    }
}
