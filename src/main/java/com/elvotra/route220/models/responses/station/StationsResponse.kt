/*
 * Adds success and message around Stations, so the station list sits one level deeper.
 */
package com.elvotra.route220.models.responses.station

import com.elvotra.route220.models.responses.message.Message

data class StationsResponse(
    val success: Boolean,
    val message: Message?,
    val payload: Stations?,
)
