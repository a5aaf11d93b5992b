/*
 * Combines a success flag, a display message and the invoice payload.
 */
package com.elvotra.route220.models.responses.user.invoices

data class InvoicesResponse(
    val message: Message,
    val payload: Payload,
    val success: Boolean
)
