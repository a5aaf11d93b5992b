/*
 * Describes one point of interest as Gson decodes it, with its position, optional categories and
 * marker, while JSON "isPremium" fills premium.
 */
package com.elvotra.route220.models.responses.markers

import com.google.gson.annotations.SerializedName

/**
 * Has the same fields as Station except status, and no derived isFast check.
 */
data class Poi (
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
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
)
