/*
 * Holds the user's vehicle list, which may itself be null.
 */
package com.elvotra.route220.models.responses.user

data class Vehicles(
    val vehicles: List<UserVehicle>?
)
