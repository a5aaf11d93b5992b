/*
 * Holds optional trip figures such as distance, duration, battery level, energy consumed and
 * charging cost and time; every field defaults to null when absent.
 */
package com.elvotra.route220.models.responses.planner

data class Journey(
    val distance: Double? = null,
    val duration: Double? = null,
    val batteryLevel: Double? = null,
    val consumed: Double? = null,
    val chargingCost: ChargingCost? = null,
    val chargingTime: Double? = null,
    val departureTime: Double? = null,
    val arrivalTime: Double? = null,
    val vehicle: String? = null
)
