/*
 * Carries the integer id of a single station as a request model.
 */
package com.elvotra.route220.models.requests.station

data class StationDetailsRequest(
    val id: Int
)
