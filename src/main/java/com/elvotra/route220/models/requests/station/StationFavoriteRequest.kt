/*
 * Pairs a station id with a boolean status flag as one request.
 */
package com.elvotra.route220.models.requests.station

data class StationFavoriteRequest(
    val status: Boolean,
    val id: Int)
