/*
 * Holds a currency and amounts without and including VAT, all nullable.
 */
package com.elvotra.route220.models.responses.planner

data class ChargingCost(
    val currency: String? = null,
    val withoutVat: Double? = null,
    val includeVat: Double? = null
)
