/*
 * Describes one stop on a planned route: its position, travel distance and times, energy consumed,
 * battery levels on arrival and departure, charging power, cost and time, weather, address and the
 * charging stations there.
 */
package com.elvotra.route220.models.responses.planner

/**
 * Every property is nullable and defaults to null, so an instance can be built from any subset of
 * values; chargingStations may be null and may also hold null entries.
 */
data class StepPoint(
    val id: String? = null,
    val brand: String? = null,
    val nameOfPool: String? = null,
    val accessibility: String? = null,
    val availabilityStatus: String? = null,
    val longitude: Double? = null,
    val latitude: Double? = null,
    val distance: Double? = null,
    val duration: Double? = null,
    val arrivalTime: Double? = null,
    val departureTime: Double? = null,
    val consumed: Double? = null,
    val arrivalBatteryLevel: Double? = null,
    val departureBatteryLevel: Double? = null,
    val chargingPower: ChargingPower? = null,
    val chargingCost: ChargingCost? = null,
    val chargingTime: Double? = null,
    val weather: Weather? = null,
    val countryCode: String? = null,
    val postalCode: String? = null,
    val city: String? = null,
    val street: String? = null,
    val streetNumber: String? = null,
    val phoneNumber: String? = null,
    val open24X7: Boolean? = null,
    val comment: String? = null,
    val chargingStations: List<ChargingStation?>? = null,
    val theoreticalOptimalSpeed: Double? = null,
    val maxSpeed: Double? = null,
)
