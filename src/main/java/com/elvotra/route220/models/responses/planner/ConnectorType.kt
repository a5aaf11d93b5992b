/*
 * Nullable connector type model: id, name, norm, cable and deprecated flags, defaulting to null.
 */
package com.elvotra.route220.models.responses.planner

data class ConnectorType(
        val id: Long? = null,
        val deprecated: Boolean? = null,
        val name: String? = null,
        val norm: String? = null,
        val cable: Boolean? = null
)
