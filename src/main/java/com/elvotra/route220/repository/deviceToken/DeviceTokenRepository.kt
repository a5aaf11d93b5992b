/*
 * Declares device-token registration and removal, each returning an unexecuted Retrofit Call that
 * the caller must run.
 */
package com.elvotra.route220.repository.deviceToken

import com.elvotra.route220.models.requests.PayloadRequest
import retrofit2.Call

interface DeviceTokenRepository {
    fun sendDeviceToken(tokenPayloadRequest: PayloadRequest): Call<Any>
    fun unregisterDeviceToken(tokenPayloadRequest: PayloadRequest): Call<Any>
}
