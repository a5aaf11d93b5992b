/*
 * Station operator with an id, an optional name and optional marker colour settings.
 */
package com.elvotra.route220.models.responses.station

data class Operator(
    val id: Int,
    val name: String?,
    val hasColoredMarker: Boolean?,
    val markerColor: String?,
)
