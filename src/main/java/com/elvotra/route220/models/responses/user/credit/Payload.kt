package com.elvotra.route220.models.responses.user.credit

import com.elvotra.route220.models.responses.user.products.Item

/**
 * The products on offer.
 */
data class Payload(
    val items: List<Item>
)
