/*
 * Groups the decoded station and point-of-interest lists, and either list may be null.
 */
package com.elvotra.route220.models.responses.markers

import com.google.gson.annotations.SerializedName

data class MarkerPayload (
    @SerializedName("stations")
    val stations: List<Station>?,
    @SerializedName("pois")
    val pois: List<Poi>?
)
