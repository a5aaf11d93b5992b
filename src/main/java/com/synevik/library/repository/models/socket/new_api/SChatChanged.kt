/*
 * Describes a change to a chat as parsed by Gson: its id, assigned agent, status and last-message
 * details. Keys missing from the JSON keep their defaults, so id stays -1 when no id key arrives.
 */
package com.synevik.library.repository.models.socket.new_api

import com.google.gson.annotations.SerializedName
import com.synevik.library.repository.models.time.TimeData

data class SChatChanged(
    @SerializedName("lastMessageAt")
    val lastMessageAt: TimeData = TimeData(),
    @SerializedName("id")
    val id: Int = -1,
    @SerializedName("agent")
    val agent: Int? = null,
    @SerializedName("lastMessageText")
    private val lastMessageText: String? = null,
    @SerializedName("lastMessageId")
    private val lastMessageId: Int? = null,
    @SerializedName("lastCommunicatedAgentId")
    val lastCommunicatedAgentId: Int? = null,
    @SerializedName("status")
    val status: Int? = null
)
