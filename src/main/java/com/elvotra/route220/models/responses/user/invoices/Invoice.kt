/*
 * Describes one invoice entry with its date, ID, number and text.
 */
package com.elvotra.route220.models.responses.user.invoices

data class Invoice(
    val invoiceDate: String,
    val invoiceId: Int,
    val invoiceNumber: Int,
    val invoiceText: String
)
