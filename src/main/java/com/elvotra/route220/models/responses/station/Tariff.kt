/*
 * Holds a tariff's pricing fields, all nullable, and picks one display description from two text
 * fields.
 */
package com.elvotra.route220.models.responses.station

data class Tariff(

    val description: String?,

    val id: Int?,

    val currency: String?,

    val startingFee: Double?,

    val energy: Double?,

    val energyMetric: String?,

    val time: Double?,

    val timeMetric: String?,

    val tariffDescription: String?

){
    // Prefers tariffDescription, then description, else an empty string
    fun getTariffFullDescription(): String {
        // An empty but non-null tariffDescription still wins, since only null is checked, not
        // blankness.
        if (tariffDescription != null) return tariffDescription
        if (description != null) return description
        return ""
    }
}
