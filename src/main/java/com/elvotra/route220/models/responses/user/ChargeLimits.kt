/*
 * Carries a charge limit with its unit and period, and reports how much of it remains.
 */
package com.elvotra.route220.models.responses.user

data class ChargeLimits (
        var unit: String? = null,
        var metric: DurationMetric? = null,
        var consumedValue: Double? = null,
        var maxValue: Double? = null
) {
    enum class DurationMetric {
        daily,
        weekly,
        monthly,
        yearly
    }

    val remainLimitString: String get() {
        // A missing maximum counts as 100 and a missing consumption as 0, so a null maximum with
        // 30 consumed gives "70.0" followed by the unit.
        val remainingValue = (maxValue ?: 100.0) - (consumedValue ?: 0.0)
        return "$remainingValue ${unit ?: ""}"
    }
}
