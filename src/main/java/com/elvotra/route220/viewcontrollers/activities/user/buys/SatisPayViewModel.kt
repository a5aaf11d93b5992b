/*
 * Passes a `PayloadRequest` to `SatisPayRepository` and hands back the unexecuted Retrofit `Call`.
 * The caller runs it and reads the `SatisPayResponse`.
 */
package com.elvotra.route220.viewcontrollers.activities.user.buys

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.satispay.SatisPayResponse
import com.elvotra.route220.repository.satispay.SatisPayRepository
import retrofit2.Call

class SatisPayViewModel(private val satisPayRepository: SatisPayRepository) {

    fun getSatisPayUrl(payloadRequest: PayloadRequest): Call<SatisPayResponse> =
        satisPayRepository.getSatisPayUrl(payloadRequest)

}
