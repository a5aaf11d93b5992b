/*
 * Holds the single invoice identifier sent in an invoice request.
 */
package com.elvotra.route220.models.requests.invoices

data class InvoicePayloadRequest(val invoiceId : String)
