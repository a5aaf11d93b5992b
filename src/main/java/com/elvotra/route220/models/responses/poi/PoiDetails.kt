/*
 * Holds one point of interest's details as a value type; only id is required, and every other
 * field may be null.
 */
package com.elvotra.route220.models.responses.poi

import com.elvotra.route220.models.responses.markers.Category
import com.elvotra.route220.models.responses.markers.Coordinates
import com.elvotra.route220.models.responses.markers.Marker
import com.elvotra.route220.models.responses.user.Address

/**
 * Address, categories, marker and coordinates reuse types from the markers and user response
 * packages.
 */
data class PoiDetails(
    val id: Int,
    val name: String?,
    val address: Address?,
    val categories: List<Category>?,
    val marker: Marker?,
    val coordinates: Coordinates?,
    val isPremium: Boolean?,
    val hasPromo: Boolean?,
    val website: String?,
    val flags: List<String>?
)
