/*
 * Maps the JSON payload key onto an adv property holding one Adv.
 */
package com.elvotra.route220.models.responses.adv

import com.google.gson.annotations.SerializedName

data class AdvResponse(
    @SerializedName("payload")
    val adv: Adv
)
