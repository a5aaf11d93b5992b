/*
 * Nullable model of a charging power entry, every field defaulting to null.
 */
package com.elvotra.route220.models.responses.planner

data class ChargingPower(
        val currentType: String? = null,
        val power: Double? = null,
        val cnnTypeID: Long? = null
)
