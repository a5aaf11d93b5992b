/*
 * Holds a map marker's look as Gson decodes it, and Station.isFast compares its backgroundColor to
 * a fixed colour string.
 */
package com.elvotra.route220.models.responses.markers

import com.google.gson.annotations.SerializedName

data class Marker (
    @SerializedName("name")
    val name: String?,
    @SerializedName("markerType")
    val markerType: String?,
    @SerializedName("backgroundColor")
    val backgroundColor: String?,
    @SerializedName("category")
    val category: Category?
)
