/*
 * Stand-in for the Mapbox Maps SDK's layers and their properties (see com/mapbox/mapboxsdk/Mapbox.kt):
 * a layer keeps its source and the properties set on it, by their style names.
 */
package com.mapbox.mapboxsdk.style.layers

open class PropertyValue<T>(@JvmField val name: String, @JvmField val value: T)

abstract class Layer(val id: String) {
    val properties = linkedMapOf<String, Any?>()

    /**
     * Properties are only recorded in the map, keyed by their style names, and nothing is drawn.
     * The SDK applies them to the layer in the map's style.
     */
    fun setProperties(vararg values: PropertyValue<*>) {
        values.forEach { properties[it.name] = it.value }
    }
}

class SymbolLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class LineLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class CircleLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class CannotAddLayerException(message: String) : RuntimeException(message)

object Property {
    const val LINE_CAP_ROUND = "round"
    const val LINE_CAP_BUTT = "butt"
    const val LINE_JOIN_MITER = "miter"
    const val LINE_JOIN_ROUND = "round"
    const val VISIBLE = "visible"
    const val NONE = "none"
}

object PropertyFactory {
    @JvmStatic fun iconImage(value: String) = PropertyValue("icon-image", value)
    @JvmStatic fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    @JvmStatic fun iconIgnorePlacement(value: Boolean) = PropertyValue("icon-ignore-placement", value)
    @JvmStatic fun iconOffset(value: Array<Float>) = PropertyValue("icon-offset", value)
    @JvmStatic fun iconSize(value: Float) = PropertyValue("icon-size", value)
    @JvmStatic fun lineCap(value: String) = PropertyValue("line-cap", value)
    @JvmStatic fun lineJoin(value: String) = PropertyValue("line-join", value)
    @JvmStatic fun lineOpacity(value: Float) = PropertyValue("line-opacity", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    /**
     * An int colour is kept here as the int itself. The SDK's factory turns an int colour into an
     * rgba string.
     */
    @JvmStatic fun lineColor(value: Int) = PropertyValue("line-color", value)
    @JvmStatic fun lineColor(value: String) = PropertyValue("line-color", value)
    @JvmStatic fun circleColor(value: Int) = PropertyValue("circle-color", value)
    @JvmStatic fun circleColor(value: String) = PropertyValue("circle-color", value)
    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleStrokeColor(value: Int) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
    @JvmStatic fun visibility(value: String) = PropertyValue("visibility", value)
}
