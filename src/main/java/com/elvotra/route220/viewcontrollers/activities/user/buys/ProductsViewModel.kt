/*
 * Forwards a `PayloadRequest` to `ProductsRepositoryImpl` and returns the unexecuted Retrofit
 * `Call`. The caller runs it and handles the `ProductsPayloadResponse`.
 */
package com.elvotra.route220.viewcontrollers.activities.user.buys

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.user.products.ProductsPayloadResponse
import com.elvotra.route220.repository.profile.products.ProductsRepositoryImpl
import retrofit2.Call

class ProductsViewModel(private val productsRepositoryImpl: ProductsRepositoryImpl) {

    fun getProducts(payloadRequest: PayloadRequest): Call<ProductsPayloadResponse> =
        productsRepositoryImpl.getProducts(payloadRequest)

}
