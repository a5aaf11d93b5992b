/*
 * Station owner, shaped like Operator: an id, an optional name and optional marker colour
 * settings.
 */
package com.elvotra.route220.models.responses.station

data class Owner(
    val id: Int,
    val name: String?,
    val hasColoredMarker: Boolean?,
    val markerColor: String?,
)
