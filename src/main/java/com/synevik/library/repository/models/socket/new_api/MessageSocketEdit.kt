/*
 * Carries a message-edit event parsed by Gson, with the message and chat ids, the read and edited
 * flags, and the changed texts. Each text getter turns null, empty or whitespace-only values into
 * null, so callers only need to test for null.
 */
package com.synevik.library.repository.models.socket.new_api

import com.google.gson.annotations.SerializedName

data class MessageSocketEdit(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("read")
    val read: Boolean = false,
    @SerializedName("updatedAt")
    private val updatedAt: String = "",
    @SerializedName("chat")
    val chat: Int = 0,
    @SerializedName("edited")
    val edited: Boolean = false,
    @SerializedName("customerName")
    private val customerName: String = ""
) {

    // Blank texts are read as null
    @SerializedName("text")
    val text: String? = ""
        get() = field.takeIf { it?.isNotBlank() == true }

    /**
     * Gson writes the backing fields directly, so the private setters still let parsed values
     * through.
     */
    @SerializedName("emailText")
    var emailText: String? = null
        get() = field.takeIf { it?.isNotBlank() == true }
        private set

    @SerializedName("htmlText")
    var htmlText: String? = null
        get() = field.takeIf { it?.isNotBlank() == true }
        private set

    @SerializedName("markdownText")
    var markdownText: String? = null
        get() = field.takeIf { it?.isNotBlank() == true }
        private set
}
