/*
 * Gson model holding the client token read from the JSON field "clientToken".
 */
package com.elvotra.route220.models.responses.braintree

import com.google.gson.annotations.SerializedName

data class BrainTreePayloadResponse(@SerializedName("clientToken") val clientToken:String)
