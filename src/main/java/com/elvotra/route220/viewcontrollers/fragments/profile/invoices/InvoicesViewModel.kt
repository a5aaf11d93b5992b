/*
 * Passes invoice requests to the repository and returns its Retrofit calls without running them,
 * so the caller decides when to enqueue. The list request is fixed when the object is built, while
 * each link request is given per call.
 */
package com.elvotra.route220.viewcontrollers.fragments.profile.invoices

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
