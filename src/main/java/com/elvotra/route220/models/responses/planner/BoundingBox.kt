/*
 * Holds a minimum and maximum longitude and latitude, and each of the four can be null.
 */
package com.elvotra.route220.models.responses.planner

data class BoundingBox(
    val minLon: Double? = null,
    val minLat: Double? = null,
    val maxLon: Double? = null,
    val maxLat: Double? = null)
