/*
 * Carries a map bounding box; Gson writes its four edges under the single-letter keys n, w, s and
 * e.
 */
package com.elvotra.route220.models.requests.markers

import com.google.gson.annotations.SerializedName

data class MarkerRequestArea(

    @SerializedName("n")
    val north: Double,

    @SerializedName("w")
    val west: Double,

    @SerializedName("s")
    val south: Double,

    @SerializedName("e")
    val east: Double,
)
