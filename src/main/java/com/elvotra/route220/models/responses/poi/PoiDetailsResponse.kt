/*
 * Wraps one lookup: a success flag, an optional message, and details that may be null.
 */
package com.elvotra.route220.models.responses.poi

import com.elvotra.route220.models.responses.message.Message

data class PoiDetailsResponse(
    val success: Boolean,
    val message: Message?,
    val payload: PoiDetails?
)
