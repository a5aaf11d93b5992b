/*
 * Holds one chat-list entry as deserialized by Gson, with a customer, optional last message and
 * timestamps. Every constructor parameter has a default, so Kotlin also generates a no-argument
 * constructor. Two mutable attribute fields sit outside the constructor, and two flags are derived
 * from the parsed fields.
 */
package com.synevik.library.repository.models.remote.chats.chat_list_item

import com.google.gson.annotations.SerializedName
import com.synevik.library.repository.models.remote.customer.NCustomerDefaultAttributes
import com.synevik.library.repository.models.remote.customer.NCustomerExtraAttributes
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.repository.models.time.TimeData

internal data class NChatData(
    @SerializedName("id")
    val id: Int = 0,

    @SerializedName("broadcastChatId")
    val broadcastChatId: Int? = null,

    @SerializedName("heardFrom")
    val heardFrom: TimeData? = null,

    @SerializedName("dateToSort")
    val dateToSort: TimeData? = null,

    @SerializedName("status")
    val status: Int = 0,

    @SerializedName("applicationId")
    val applicationId: Int? = null,

    @SerializedName("createdAt")
    val createdAt: TimeData = TimeData(),

    @SerializedName("lastMessageAt")
    val lastMessageAt: TimeData? = null,

    @SerializedName("lastMessage")
    val lastMessage: NMessage? = null,

    @SerializedName("customer")
    val customer: NCustomer = NCustomer(),

    @SerializedName("agent")
    val agent: Int? = null,

    @SerializedName("lastCommunicatedAgentId")
    val lastCommunicatedAgentId: Int? = null,

    @SerializedName("communicatedAgents")
    val communicatedAgents: List<Int>? = null,

    @SerializedName("closedBy")
    val closedBy: String? = null,

    @SerializedName("lastCustomerSubject")
    val lastCustomerSubject: Any? = Any(),

    @SerializedName("notes")
    val notes: Any? = Any(),

    @SerializedName("closedAt")
    val closedAt: TimeData? = null,

    @SerializedName("unreadMessagesCount")
    val unreadMessagesCount: Int? = null,

    @SerializedName("type")
    val type: String? = null,

    @SerializedName("rating")
    val rating: Int? = null,

    @SerializedName("department")
    val department: Int? = null,
) {
    // Declared in the class body, so equals, hashCode, toString and copy ignore it, and a copy()
    // starts with null here.
    var attributesDefault: NCustomerDefaultAttributes? = null
    var attributesExtra: NCustomerExtraAttributes? = null
    // Recomputed on every read as an exact, case-sensitive match, so a null or differently cased
    // type gives false.
    val isBroadcastChat: Boolean get() = type == "broadcastChat"
    // True for any non-null department, including 0, and it does not depend on isBroadcastChat, so
    // both can be true.
    val isDepartmentChat: Boolean get() = department != null
}
