/*
 * Holds the list of key fob offers parsed from the response payload.
 */
package com.elvotra.route220.models.responses.keyfobs

data class BuyKeyFobs(val items: List<BuyKeyFob>)
