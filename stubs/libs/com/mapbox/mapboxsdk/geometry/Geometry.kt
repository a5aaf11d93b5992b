/*
 * Stand-in for the Mapbox Maps SDK's geometry classes (see com/mapbox/mapboxsdk/Mapbox.kt).
 */
package com.mapbox.mapboxsdk.geometry

/**
 * Any latitude is kept here, unlike the SDK's LatLng, which throws IllegalArgumentException for a
 * latitude outside -90 to 90.
 */
data class LatLng(var latitude: Double = 0.0, var longitude: Double = 0.0)

class LatLngBounds private constructor(val latNorth: Double, val lonEast: Double, val latSouth: Double, val lonWest: Double) {
    val center: LatLng get() = LatLng((latNorth + latSouth) / 2, (lonEast + lonWest) / 2)
    val northEast: LatLng get() = LatLng(latNorth, lonEast)
    val southWest: LatLng get() = LatLng(latSouth, lonWest)

    fun contains(point: LatLng) = point.latitude in latSouth..latNorth && point.longitude in lonWest..lonEast

    class Builder {
        private val points = mutableListOf<LatLng>()
        fun include(point: LatLng) = apply { points += point }
        fun includes(list: List<LatLng>) = apply { points += list }
        fun build(): LatLngBounds {
            check(points.size >= 2) { "Cannot create a LatLngBounds from fewer than two points" }
            return LatLngBounds(points.maxOf { it.latitude }, points.maxOf { it.longitude }, points.minOf { it.latitude }, points.minOf { it.longitude })
        }
    }

    companion object {
        @JvmStatic
        fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double) = LatLngBounds(latNorth, lonEast, latSouth, lonWest)
    }

    override fun toString() = "LatLngBounds(n=$latNorth, e=$lonEast, s=$latSouth, w=$lonWest)"
}

class VisibleRegion(val latLngBounds: LatLngBounds)
