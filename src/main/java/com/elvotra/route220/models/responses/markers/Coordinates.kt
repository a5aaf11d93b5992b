/*
 * A latitude and longitude pair, read from JSON keys of the same names.
 */
package com.elvotra.route220.models.responses.markers

import com.google.gson.annotations.SerializedName

data class Coordinates(
    @SerializedName("latitude")
    val latitude: Double,
    @SerializedName("longitude")
    val longitude: Double
)
