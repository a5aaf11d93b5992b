/*
 * Model of one key fob offer for sale: id is non-nullable, and every other field may be null.
 */
package com.elvotra.route220.models.responses.keyfobs

data class BuyKeyFob (val cost: Double?,val desc: String?,val id:Int,val credit: Int?,val title: String?)
