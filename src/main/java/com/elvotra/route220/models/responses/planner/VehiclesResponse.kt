/*
 * Wraps a possibly null list of planner vehicles returned in a response.
 */
package com.elvotra.route220.models.responses.planner

data class VehiclesResponse(val vehicles: List<Vehicle>? = null)
