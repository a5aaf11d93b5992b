/*
 * Top-level response wrapper whose non-null payload carries the Subscriptions list.
 */
package com.elvotra.route220.models.responses.subscriptions

data class UserSubscriptionsResponse(
    val payload: Subscriptions
)
