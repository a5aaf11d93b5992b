/*
 * Carries one latitude and longitude pair, written by Gson under the keys lat and lon.
 */
package com.elvotra.route220.models.requests.markers

import com.google.gson.annotations.SerializedName

data class MarkerRequestRoute(

    @SerializedName("lat")
    val lat: Double,

    @SerializedName("lon")
    val lon: Double,
)
