/*
 * Gson wrapper that reads the user from the JSON key payload.
 */
package com.elvotra.route220.models.responses.user

import com.google.gson.annotations.SerializedName

data class UserResponse(
    @SerializedName("payload") val user: User
)
