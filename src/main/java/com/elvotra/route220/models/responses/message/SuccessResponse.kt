/*
 * Pairs a success flag with a message that can be null.
 */
package com.elvotra.route220.models.responses.message

data class SuccessResponse(
        val success: Boolean,
        val message: Message?
)
