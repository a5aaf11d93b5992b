/*
 * Declares invoice listing and invoice-link retrieval, both returning an unexecuted Call typed as
 * InvoicesResponse.
 */
package com.elvotra.route220.repository.profile.invoices

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.user.invoices.InvoicesResponse
import retrofit2.Call

interface InvoicesRepository {
    fun getInvoices(payloadRequest: PayloadRequest): Call<InvoicesResponse>
    fun getInvoiceLink(payloadRequest: PayloadRequest): Call<InvoicesResponse>
}
