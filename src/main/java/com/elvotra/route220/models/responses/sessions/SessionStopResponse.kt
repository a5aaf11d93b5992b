/*
 * Gson model for a reply to stopping a session: a success flag plus a Message, matched by
 * serialized names.
 */
package com.elvotra.route220.models.responses.sessions

import com.google.gson.annotations.SerializedName
import com.elvotra.route220.models.responses.message.Message

data class SessionStopResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: Message,
)
