/*
 * One charging connector, with checks for a usable state of charge and for a DC plug type.
 */
package com.elvotra.route220.models.responses.station

data class Connector (
    val evseId: String?,
    val id: Int?,
    val power: Double?,
    val status: String?,
    val tariffs: List<Tariff>?,
    val type: String?,
    var soc: Double?,
    var isSelected: Boolean = false
) {
    fun hasSoc(): Boolean {
        return soc != null && soc!! >= 0.0
    }

    fun isDC(): Boolean {
        // A null type falls back to "Type2", which is not in the list, so a connector without a
        // type counts as not DC.
        val currentType = type ?: "Type2"
        return currentType in listOf("CSS", "Combo", "Combo1", "Chademo", "Tesla")
    }
}
