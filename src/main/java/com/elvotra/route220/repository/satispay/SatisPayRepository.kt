/*
 * Declares how a SatisPay response is obtained from a PayloadRequest, as a Retrofit call that has
 * not yet run.
 */
package com.elvotra.route220.repository.satispay

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.satispay.SatisPayResponse

import retrofit2.Call

interface SatisPayRepository {

    fun getSatisPayUrl(payloadRequest: PayloadRequest): Call<SatisPayResponse>
}
