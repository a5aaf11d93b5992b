/*
 * Holds one chat message parsed with Gson, with each JSON key named by @SerializedName, and
 * classifies it. Every constructor parameter has a default, so keys missing from the JSON keep
 * those defaults. The text fields read blank values as null. The boolean properties are recomputed
 * on each read from type, from, customerNotified, attachmentsData and broadcast, so assigning
 * broadcast or attachmentsData after parsing changes their answers.
 */
package com.synevik.library.repository.models.remote.messages

import com.google.gson.annotations.SerializedName
import com.synevik.library.repository.models.time.TimeData

open class NMessage(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("broadcastId")
    val broadcastId: Int? = null,
    @SerializedName("cid")
    val cid: String? = null,
    @SerializedName("subject")
    val subject: String? = null,
    @SerializedName("agent")
    val agent: Int? = null,
    @SerializedName("read")
    val read: Boolean = false,
    @SerializedName("createdAt")
    val createdAt: TimeData = TimeData(),
    @SerializedName("updatedAt")
    val updatedAt: TimeData? = null,
    @SerializedName("notifyByEmail")
    val notifyByEmail: Boolean = false,
    @SerializedName("edited")
    val edited: Boolean = false,
    @SerializedName("customerNotified")
    val customerNotified: Boolean = false,
    @SerializedName("isResendIfUnseenDisabled")
    val isResendIfUnseenDisabled: String? = null,
    @SerializedName("chat")
    val chat: Int = 0,
    @SerializedName("broadcastChat")
    val broadcastChat: Int = 0,
    @SerializedName("accessibleByCustomers")
    val accessibleByCustomers: Boolean = true,
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("unreadMessagesCount")
    val unreadMessagesCount: Int = 0,
    @SerializedName("from")
    val from: String = "",
    @SerializedName("broadcast")
    var broadcast: NBroadcast? = null
) {

    // Blank texts are read as null
    @SerializedName("text")
    var text: String? = null
        get() = field.takeIf { it?.isNotBlank() == true }
        /**
         * Gson fills the backing field by reflection, so the private setter does not block
         * parsing. A parsed "  " reads back as null, while " hi " comes back untrimmed.
         */
        private set

    /**
     * Its setter is public, yet a blank value assigned later still reads back as null.
     */
    @SerializedName("markdownText")
    var markdownText: String? = null
        get() = field.takeIf { it?.isNotBlank() == true }

    @SerializedName("emailText")
    var emailText: String? = null
        get() = field.takeIf { it?.isNotBlank() == true }
        private set

    @SerializedName("htmlText")
    var htmlText: String? = null
        get() = field.takeIf { it?.isNotBlank() == true }
        private set

    /**
     * Type and origin checks are exact, case-sensitive matches against the constants below, so a
     * null type makes every type check false.
     */
    val isTechMessage: Boolean
        get() = type == TYPE_TECH

    val isSimpleMessage: Boolean
        get() = type == TYPE_SIMPLE

    val isMessageFromCustomer: Boolean
        get() = from == FROM_CUSTOMER

    val isMessageFromAgent: Boolean
        get() = from == FROM_AGENT

    val isEmailMessage: Boolean
        get() = type == TYPE_EMAIL

    /**
     * A knowledgeBase type alone is not enough, because attachmentsData must also be set.
     */
    val isKnowledgeBaseMessage: Boolean
        get() = type == TYPE_KNOWLEDGE_BASE && attachmentsData != null

    val isPrivateMessage: Boolean
        get() = type == TYPE_PRIVATE

    val isResentIfUnseen: Boolean
        get() = isMessageFromAgent && isSimpleMessage && customerNotified

    val isBroadcastMessage: Boolean
        get() = isMessageFromAgent && broadcast != null

    /**
     * Requires an agent origin. A sendingType of 1 gives auto and 2 gives manual, and any other
     * value makes both false.
     */
    val isBroadcastAutoMessage: Boolean
        get() = isBroadcastMessage && broadcast?.sendingType == 1

    val isBroadcastManualMessage: Boolean
        get() = isBroadcastMessage && broadcast?.sendingType == 2

    /**
     * These three read only broadcast.type. Unlike the auto and manual flags, they do not require
     * the message to come from an agent.
     */
    val isBroadcastEmailMessage: Boolean
        get() = broadcast?.type == 2

    val isBroadcastChatMessage: Boolean
        get() = broadcast?.type == 1

    val isTriggerMessage: Boolean
        get() = broadcast?.type == 3

    /**
     * For example, a message from "agent" with a broadcast of sendingType 1 and type 1 gives true,
     * and the same broadcast on a customer message gives false.
     */
    val isTargetedAutoMessage: Boolean
        get() = isBroadcastAutoMessage && isBroadcastChatMessage

    val isEmailManualMessage: Boolean
        get() = isBroadcastManualMessage && isBroadcastEmailMessage

    val isChatManualMessage: Boolean
        get() = isBroadcastManualMessage && isBroadcastChatMessage

    companion object {
        private const val TYPE_KNOWLEDGE_BASE = "knowledgeBase"
        private const val TYPE_TECH = "tech"
        private const val TYPE_EMAIL = "email"
        private const val TYPE_SIMPLE = "message"
        private const val TYPE_PRIVATE = "private"
        private const val FROM_AGENT = "agent"
        private const val FROM_CUSTOMER = "customer"
    }

    var attachmentsData: NMessageAttachment? = null

    var fileData: NFile? = null

    var techDataInfo: NTechData? = null
}
