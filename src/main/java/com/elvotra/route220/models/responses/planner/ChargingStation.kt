/*
 * Models a charging station with its modes, bookability and charging points; every field is
 * nullable, defaulting to null.
 */
package com.elvotra.route220.models.responses.planner

data class ChargingStation(
        val id: String? = null,
        val availabilityStatus: String? = null,
        val authenticationModes: List<String>? = null,
        val paymentModes: List<String>? = null,
        val bookable: Boolean? = null,
        val chargingPoints: List<ChargingPoint>? = null
)
