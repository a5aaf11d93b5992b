/*
 * Passes invoice requests straight to the repository. The list request reuses the payload fixed at
 * construction, each link request takes its own, and both return an unsent Retrofit Call that the
 * caller must enqueue or execute.
 */
package com.elvotra.route220.viewcontrollers.activities.user.invoices

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.user.invoices.InvoicesResponse
import com.elvotra.route220.repository.profile.invoices.InvoicesRepository
import retrofit2.Call

class InvoicesViewModel(
    private val invoicesRepository: InvoicesRepository,
    private val payloadRequest: PayloadRequest
) {
    fun getInvoices(): Call<InvoicesResponse> {
        return invoicesRepository.getInvoices(payloadRequest)
    }

    fun getInvoiceLink(payloadRequest: PayloadRequest): Call<InvoicesResponse> {
        return invoicesRepository.getInvoiceLink(payloadRequest)
    }
}
