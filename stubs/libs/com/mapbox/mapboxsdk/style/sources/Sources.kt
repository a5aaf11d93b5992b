/*
 * Stand-in for the Mapbox Maps SDK's sources (see com/mapbox/mapboxsdk/Mapbox.kt): a GeoJSON source keeps
 * the features the app gives it.
 */
package com.mapbox.mapboxsdk.style.sources

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Geometry

open class Source(val id: String)

class GeoJsonOptions {
    val options = mutableMapOf<String, Any>()
    fun withLineMetrics(lineMetrics: Boolean) = apply { options["lineMetrics"] = lineMetrics }
    fun withCluster(cluster: Boolean) = apply { options["cluster"] = cluster }
}

class GeoJsonSource @JvmOverloads constructor(id: String, features: FeatureCollection? = null, val options: GeoJsonOptions? = null) : Source(id) {
    /** The features the source holds now: a copy taken when they are set, as the SDK hands them to its renderer. */
    var features: List<Feature> = features?.features()?.toList() ?: emptyList()
        private set

    constructor(id: String, options: GeoJsonOptions) : this(id, null, options)
    constructor(id: String, feature: Feature) : this(id, FeatureCollection.fromFeature(feature))
    constructor(id: String, geometry: Geometry) : this(id, FeatureCollection.fromFeature(Feature.fromGeometry(geometry)))

    fun setGeoJson(collection: FeatureCollection?) {
        features = collection?.features()?.toList() ?: emptyList()
    }

    fun setGeoJson(feature: Feature) {
        features = listOf(feature)
    }

    fun setGeoJson(geometry: Geometry) {
        features = listOf(Feature.fromGeometry(geometry))
    }

    fun setGeoJson(json: String) {
        // This stub reads only FeatureCollection text, while the SDK's source takes any GeoJSON
        // text.
        features = FeatureCollection.fromJson(json).features() ?: emptyList()
    }
}
