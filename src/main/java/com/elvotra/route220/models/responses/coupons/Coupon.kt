/*
 * Gson model of one coupon that maps the JSON fields "description" and "date" onto renamed
 * properties and joins them into display text.
 */
package com.elvotra.route220.models.responses.coupons

import com.google.gson.annotations.SerializedName
import com.elvotra.route220.util.parseRFCDate

data class Coupon(val name: String?,@SerializedName(value = "description") val desc: String?,@SerializedName(value = "date") val dateString: String?,
                  var status: String?, val stationsName: String?) {
    fun getDescription(): String {
        // A missing description or station name becomes two newlines. A null date makes the safe
        // call return null, so the text ends in "Date:null".
        return (desc ?: "\n\n") + (stationsName ?: "\n\n") + "Date" + ":" + dateString?.let {
            parseRFCDate(it)
        }
    }
}
