/*
 * Holds mutable address parts, each defaulting to an empty string when not supplied.
 */
package com.elvotra.route220.util

data class LocationModel(
    var locationAddress: String = "",
    var locationCityName: String = "",
    var locationAreaName: String = "",
    var locationPostalCode: String = ""
)
