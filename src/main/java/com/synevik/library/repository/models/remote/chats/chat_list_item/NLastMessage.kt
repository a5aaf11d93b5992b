/*
 * Holds the most recent message shown for a chat list entry, with each property bound to a JSON
 * key through Gson's SerializedName. Constructor properties have defaults, so a missing key still
 * yields a value. The four message bodies live in private backing fields, and public getters read
 * them back with blank strings mapped to null.
 */
package com.synevik.library.repository.models.remote.chats.chat_list_item

import com.google.gson.annotations.SerializedName
import com.synevik.library.repository.models.remote.messages.NFile
import com.synevik.library.repository.models.remote.messages.NTechData
import com.synevik.library.repository.models.time.TimeData

data class NLastMessage(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("read") val read: Boolean = false,
    @SerializedName("subject") val subject: String? = null,
    @SerializedName("createdAt") val createdAt: TimeData = TimeData(),
    @SerializedName("updatedAt") val updatedAt: TimeData? = null,
    @SerializedName("notifyByEmail") val notifyByEmail: Boolean = false,
    @SerializedName("file") val file: NFile? = null,
    @SerializedName("edited") val edited: Boolean = false,
    @SerializedName("cid") val cid: Any? = Any(),
    @SerializedName("customerNotified") val customerNotified: Boolean = false,
    @SerializedName("isResendIfUnseenDisabled") val isResendIfUnseenDisabled: Boolean = false,
    @SerializedName("tech_data") val techData: NTechData? = null
) {
    // Text fields are filled by Gson; blank values are exposed as null.
    @SerializedName("text")
    private val textValue: String? = ""
    /**
     * Returns the stored value only when it has a non-whitespace character, so "   " reads as null
     * and "Hi" reads as "Hi".
     */
    val text: String?
        get() = textValue?.takeIf { it.isNotBlank() }

    @SerializedName("emailText")
    private var emailTextValue: String? = null
    val emailText: String?
        get() = emailTextValue?.takeIf { it.isNotBlank() }

    @SerializedName("htmlText")
    private var htmlTextValue: String? = null
    /**
     * Each variant is checked on its own, so a blank htmlText does not fall back to another text
     * field.
     */
    val htmlText: String?
        get() = htmlTextValue?.takeIf { it.isNotBlank() }

    @SerializedName("markdownText")
    private var markdownTextValue: String? = null
    val markdownText: String?
        get() = markdownTextValue?.takeIf { it.isNotBlank() }
}
