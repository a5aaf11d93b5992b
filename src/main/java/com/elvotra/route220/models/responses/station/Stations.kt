/*
 * Wraps a nullable list of StationDetails under a payload field.
 */
package com.elvotra.route220.models.responses.station

data class Stations(
    val payload: List<StationDetails>?
)
