/*
 * Holds one station's details, with every field except id nullable so that missing values stay
 * null.
 */
package com.elvotra.route220.models.responses.station

import com.elvotra.route220.models.responses.markers.Category
import com.elvotra.route220.models.responses.markers.Coordinates
import com.elvotra.route220.models.responses.markers.Marker
import com.elvotra.route220.models.responses.user.Address

/**
 * distance is the only var, so it can be assigned after the object is built, unlike the other
 * fields.
 */
data class StationDetails(
    val id: Int,
    val name: String?,

    val address: Address?,

    val categories: List<Category>?,

    val marker: Marker?,

    val status: String?,

    val speed: Double?,

    val coordinates: Coordinates?,

    val owner: Owner?,

    val operator: Operator?,

    val flags: List<String>?,

    val connectors: List<Connector>?,

    var distance: Int?
)
