/*
 * Holds one subscription entry in which only id must be non-null. Omitted active, price and
 * renewable fall back to false, 0.0 and false.
 */
package com.elvotra.route220.models.responses.subscriptions

data class Subscription(
    val userSubscriptionContractId: Int?,
    val brand: String?,
    val brandImageUrl: String?,
    var active: Boolean = false,
    var subtitle: String?,
    val description: String?,
    val id: Int,
    val duration: String?,
    var price: Double = 0.toDouble(),
    val title: String?,
    var detailUrl: String?,
    var renewable: Boolean = false,
    var validUntil: String?
)
