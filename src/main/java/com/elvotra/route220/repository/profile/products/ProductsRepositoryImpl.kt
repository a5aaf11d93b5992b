/*
 * Implements the products contract by forwarding each request unchanged to the injected
 * ApiService.
 */
package com.elvotra.route220.repository.profile.products

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.user.products.ProductsPayloadResponse
import com.elvotra.route220.network.ApiService

import retrofit2.Call

class ProductsRepositoryImpl(
    private val apiService: ApiService
): ProductsRepository {

    override fun getProducts(payloadRequest: PayloadRequest): Call<ProductsPayloadResponse> {
        // Only the Call is built here; no request is sent until the caller executes or enqueues
        // it.
        return apiService.getProducts(payloadRequest)
    }
}
