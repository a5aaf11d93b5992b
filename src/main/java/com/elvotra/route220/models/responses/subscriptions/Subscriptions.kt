/*
 * Wraps a non-null, possibly empty list of Subscription entries.
 */
package com.elvotra.route220.models.responses.subscriptions

data class Subscriptions(
    val items: List<Subscription>
)
