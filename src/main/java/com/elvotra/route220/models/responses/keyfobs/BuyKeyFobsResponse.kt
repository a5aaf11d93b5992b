/*
 * Top-level key fob response whose payload is matched by property name, without a SerializedName
 * annotation.
 */
package com.elvotra.route220.models.responses.keyfobs

data class BuyKeyFobsResponse(val payload:BuyKeyFobs)
