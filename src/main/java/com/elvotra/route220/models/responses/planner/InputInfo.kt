/*
 * Pairs start and stop points, both typed as Start and nullable.
 */
package com.elvotra.route220.models.responses.planner

data class InputInfo(
        val start: Start? = null,
        val stop: Start? = null
)
