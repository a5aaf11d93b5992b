/*
 * Forwards both invoice requests to ApiService and returns its Retrofit Calls without executing
 * them.
 */
package com.elvotra.route220.repository.profile.invoices

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.user.invoices.InvoicesResponse
import com.elvotra.route220.network.ApiService
import retrofit2.Call

class InvoicesRepositoryImpl(private val apiService: ApiService) : InvoicesRepository {
    override fun getInvoices(payloadRequest: PayloadRequest): Call<InvoicesResponse> {
        return apiService.getInvoices(payloadRequest)
    }

    /**
     * The link lookup shares InvoicesResponse with the listing, so both results are parsed into
     * the same response type.
     */
    override fun getInvoiceLink(payloadRequest: PayloadRequest): Call<InvoicesResponse> {
        return apiService.getInvoiceLink(payloadRequest)
    }
}
