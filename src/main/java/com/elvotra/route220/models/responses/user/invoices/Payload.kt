/*
 * Groups the list of invoices with a link that may be null.
 */
package com.elvotra.route220.models.responses.user.invoices

data class Payload(
    val invoices: List<Invoice>,
    val link: String?
)
