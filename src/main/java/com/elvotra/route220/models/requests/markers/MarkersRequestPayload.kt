/*
 * Request body for marker lookups, serialized with Gson under the JSON keys route, filters and
 * area.
 */
package com.elvotra.route220.models.requests.markers

import com.google.gson.annotations.SerializedName

data class MarkersRequestPayload(
    @SerializedName("route")
    val requestRoute: List<MarkerRequestRoute>?,
    @SerializedName("filters")
    val filters: MarkerRequestFilter?,
    @SerializedName("area")
    val requestArea: MarkerRequestArea?
)
