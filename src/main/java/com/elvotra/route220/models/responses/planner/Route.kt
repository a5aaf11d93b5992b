/*
 * Pairs optional step points with an optional encoded polyline string; both default to null.
 */
package com.elvotra.route220.models.responses.planner

data class Route(
    val stepPoints: List<StepPoint>? = null,
    val encodedPolyline: String? = null
)
