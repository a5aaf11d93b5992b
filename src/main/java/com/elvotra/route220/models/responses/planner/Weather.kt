/*
 * Holds planner weather values; each field defaults to null when absent.
 */
package com.elvotra.route220.models.responses.planner

data class Weather(val temperature: Double? = null,
                   val condition: String? = null,
                   val description: String? = null,
                   val icon: String? = null)
