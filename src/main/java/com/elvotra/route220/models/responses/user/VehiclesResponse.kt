/*
 * Holds a response whose "payload" key maps to a nullable Vehicles value.
 */
package com.elvotra.route220.models.responses.user

import com.google.gson.annotations.SerializedName

data class VehiclesResponse(
    @SerializedName("payload")
    val payload: Vehicles?,
)
