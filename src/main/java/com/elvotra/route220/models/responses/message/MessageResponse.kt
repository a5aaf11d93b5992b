package com.elvotra.route220.models.responses.message

/**
 * What the backend answers when it only reports an outcome, and the body of its errors.
 */
data class MessageResponse(
        val success: Boolean,
        val message: Message
)
