/*
 * Holds a charging point's identifiers, status, type, connector list and current, voltage, ampere
 * and power values, each null by default.
 */
package com.elvotra.route220.models.responses.planner

data class ChargingPoint(
    val id: String? = null,
    val operatorID: String? = null,
    val availabilityStatus: String? = null,
    val type: Long? = null,
    val connectorTypes: List<ConnectorType>? = null,
    val currentType: String? = null,
    val voltage: Long? = null,
    val ampere: Long? = null,
    val power: Double? = null
)
