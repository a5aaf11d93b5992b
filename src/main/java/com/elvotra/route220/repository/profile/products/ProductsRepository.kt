/*
 * Declares how products are requested with a PayloadRequest, returning a Retrofit call that the
 * caller must run itself.
 */
package com.elvotra.route220.repository.profile.products

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.user.products.ProductsPayloadResponse

import retrofit2.Call

interface ProductsRepository {

    fun getProducts(payloadRequest: PayloadRequest): Call<ProductsPayloadResponse>
}
