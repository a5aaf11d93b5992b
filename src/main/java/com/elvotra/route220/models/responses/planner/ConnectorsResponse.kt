/*
 * Wraps a nullable list of Connector entries under the field name types.
 */
package com.elvotra.route220.models.responses.planner

data class ConnectorsResponse(
        val types: List<Connector>? = null
)
