/*
 * Describes one station as Gson decodes it, with status, position, optional categories and marker,
 * plus a flag derived from the marker.
 */
package com.elvotra.route220.models.responses.markers

import com.google.gson.annotations.SerializedName

data class Station (
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("coordinates")
    val coordinates: Coordinates,
    @SerializedName("categories")
    val categories: List<Category>?,
    @SerializedName("marker")
    val marker: Marker,
    @SerializedName("isPremium")
    val premium: Boolean,
    @SerializedName("hasRelatedStations")
    val hasRelatedStations: Boolean
) {
    /**
     * True only on an exact string match, so "#19609F" in upper case gives false, as does a null
     * colour.
     */
    val isFast: Boolean
           get() = marker.backgroundColor == "#19609f"
}
