/*
 * Pairs a map point with its place name as a route endpoint or stop.
 */
package com.elvotra.route220.models.requests.planner

import com.mapbox.geojson.Point

data class WayPointObject(
    val center: Point?,
    val placeName: String?
)
