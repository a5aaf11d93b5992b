/*
 * Holds an optional address, longitude, latitude and maximum speed, each defaulting to null.
 */
package com.elvotra.route220.models.responses.planner

data class Start(
    val address: String? = null,
    val lon: Double? = null,
    val lat: Double? = null,
    val maxSpeed: Double? = null
)
