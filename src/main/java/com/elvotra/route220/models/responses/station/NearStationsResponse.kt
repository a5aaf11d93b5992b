/*
 * Wraps a list of StationDetails as the payload, and the list itself may be null.
 */
package com.elvotra.route220.models.responses.station

data class NearStationsResponse(
    val payload: List<StationDetails>?
)
