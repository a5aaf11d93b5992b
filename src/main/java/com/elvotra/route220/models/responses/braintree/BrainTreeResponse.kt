/*
 * Gson wrapper that maps the response's "payload" object onto the client-token model.
 */
package com.elvotra.route220.models.responses.braintree

import com.google.gson.annotations.SerializedName

data class BrainTreeResponse(@SerializedName("payload") val brainTreePayloadResponse: BrainTreePayloadResponse)
