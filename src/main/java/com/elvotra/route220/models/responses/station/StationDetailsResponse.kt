/*
 * Wraps one StationDetails with a success flag and an optional message, and the payload may itself
 * be null.
 */
package com.elvotra.route220.models.responses.station

import com.elvotra.route220.models.responses.message.Message

data class StationDetailsResponse(
    val success: Boolean,
    val message: Message?,
    val payload: StationDetails?,
)
