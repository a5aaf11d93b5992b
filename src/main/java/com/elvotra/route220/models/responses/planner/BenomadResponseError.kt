/*
 * Holds an error code and an error message, both null by default.
 */
package com.elvotra.route220.models.responses.planner

data class BenomadResponseError(
    val code: String? = null,
    val message: String? = null
)
