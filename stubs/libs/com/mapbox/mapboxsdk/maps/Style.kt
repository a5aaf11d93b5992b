/*
 * Stand-in for the Mapbox Maps SDK's style (see com/mapbox/mapboxsdk/Mapbox.kt): the images, sources and
 * layers the app adds, in the order it adds them.
 */
package com.mapbox.mapboxsdk.maps

import android.graphics.Bitmap
import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.sources.Source

class Style internal constructor(val uri: String) {
    private val images = linkedMapOf<String, Bitmap>()
    private val sources = linkedMapOf<String, Source>()
    private val layerList = mutableListOf<Layer>()

    /**
     * This is always true here; in the SDK it becomes false once the map moves on to another
     * style.
     */
    val isFullyLoaded: Boolean get() = true
    val layers: List<Layer> get() = layerList.toList()

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        var uri: String = MAPBOX_STREETS
            private set

        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    fun addImage(name: String, bitmap: Bitmap) {
        images[name] = bitmap
    }

    fun addImages(images: HashMap<String, Bitmap>) {
        this.images.putAll(images)
    }

    fun getImage(name: String): Bitmap? = images[name]

    fun removeImage(name: String) {
        images.remove(name)
    }

    fun addSource(source: Source) {
        // A duplicate id throws IllegalArgumentException here, where the SDK throws
        // CannotAddSourceException.
        require(!sources.containsKey(source.id)) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun getSource(id: String): Source? = sources[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as? T

    fun removeSource(id: String): Boolean = sources.remove(id) != null

    fun removeSource(source: Source): Boolean = sources.remove(source.id) != null

    fun addLayer(layer: Layer) {
        if (layerList.any { it.id == layer.id }) throw CannotAddLayerException("Layer ${layer.id} already exists")
        layerList += layer
    }

    fun addLayerBelow(layer: Layer, below: String) {
        if (layerList.any { it.id == layer.id }) throw CannotAddLayerException("Layer ${layer.id} already exists")
        val index = layerList.indexOfFirst { it.id == below }
        if (index < 0) layerList += layer else layerList.add(index, layer)
    }

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }

    fun removeLayer(layer: Layer): Boolean = layerList.remove(layer)

    fun removeLayer(id: String): Boolean = layerList.removeAll { it.id == id }

    companion object {
        const val MAPBOX_STREETS = "mapbox://styles/mapbox/streets-v11"
        const val LIGHT = "mapbox://styles/mapbox/light-v10"
        const val DARK = "mapbox://styles/mapbox/dark-v10"
    }
}
