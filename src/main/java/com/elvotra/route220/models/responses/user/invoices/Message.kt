/*
 * Carries a title and a flag that tells whether to show it.
 */
package com.elvotra.route220.models.responses.user.invoices

data class Message(
    val show: Boolean,
    val title: String
)
