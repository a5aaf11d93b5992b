package com.elvotra.route220.models.responses.user.products

import com.elvotra.route220.models.responses.user.credit.Payload

/**
 * The answer to getProductList and its kin: the products in payload.items.
 */
data class ProductsPayloadResponse(
    val payload: Payload
)
