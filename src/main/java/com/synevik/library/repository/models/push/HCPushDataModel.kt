/*
 * Holds the data of one incoming push notification, built either from a Firebase message's string
 * data map or by Gson through the serialized keys. It is Parcelable so it can travel between
 * Android components. The Parcel constructor and writeToParcel must stay in the same field order.
 * equals, hashCode and toString cover every constructor field, so any new field has to be added to
 * all five places.
 */
package com.synevik.library.repository.models.push

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.annotations.SerializedName
import com.synevik.library.utils.text.TextFormatter
import com.synevik.library.utils.urls.UrlUtils

class HCPushDataModel(
    @SerializedName("app")
    private val app: String = "",
    @SerializedName("type")
    private val type: String = "",
    @SerializedName("color")
    val color: String = "#ffea6069",
    @SerializedName("authorName")
    val authorName: String = "",
    @SerializedName("avatar")
    val avatar: String? = null,
    @SerializedName("text")
    val text: String? = null,
    @SerializedName("chatId")
    val chatId: Int = 0,
    @SerializedName("isNewChat")
    private val isNewChat: Boolean = false,
    @SerializedName("isBroadcast")
    val isBroadcast: Boolean = false,
    @SerializedName("sender")
    val from: String = "",
    @SerializedName("fileType")
    val fileType: String? = null,
    @SerializedName("organization")
    private val organization: String? = null,
    @SerializedName("badge")
    val badge: Int = 0,
    @SerializedName("deeplink")
    private val rawDeeplink: String? = null,
) : Parcelable {
    /**
     * Reads fields back in exactly the order writeToParcel wrote them. Non-null strings fall back
     * to "" through orEmpty, and a byte other than zero becomes true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readString().orEmpty(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
    )

    /**
     * Returns the raw deeplink only when type is "deeplink"; a "message" push that carries a
     * deeplink value yields null.
     */
    fun getDeeplink() = rawDeeplink.takeIf { isDeeplink }

    /**
     * Both flags match type by exact, case-sensitive string equality, so "Deeplink" is neither a
     * deeplink nor a message.
     */
    val isDeeplink
        get() = type == "deeplink"

    val isMessage
        get() = type == "message"

    /**
     * Every missing key gets a default that differs from the primary constructor's: chatId "abc"
     * or absent becomes -1, and a missing badge becomes 1 rather than 0. Booleans use
     * String.toBoolean, so only "true" in any letter case gives true. text is passed to
     * TextFormatter.format even when the key is absent.
     */
    constructor(message: RemoteMessage) : this(
        app = message.data["app"] ?: "agent",
        type = message.data["type"] ?: "message",
        color = message.data["color"] ?: "#ffea6069",
        authorName = message.data["authorName"] ?: "Agent",
        avatar = message.data["avatar"]?.let { UrlUtils.formatUrl(0, it) },
        text = TextFormatter.format(message.data["text"]),
        chatId = message.data["chatId"]?.toIntOrNull() ?: -1,
        isNewChat = message.data["isNewChat"]?.toBoolean() ?: false,
        isBroadcast = message.data["isBroadcast"]?.toBoolean() ?: false,
        from = message.data["sender"] ?: "agent",
        fileType = message.data["fileType"],
        organization = message.data["organization"],
        badge = message.data["badge"]?.toIntOrNull() ?: 1,
        rawDeeplink = message.data["deeplink"],
    )

    /**
     * The write order here is the read order of the Parcel constructor; swapping two strings would
     * silently put values into the wrong fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(app)
        parcel.writeString(type)
        parcel.writeString(color)
        parcel.writeString(authorName)
        parcel.writeString(avatar)
        parcel.writeString(text)
        parcel.writeInt(chatId)
        // Booleans are written as one byte because the reader compares readByte against zero.
        parcel.writeByte(if (isNewChat) 1 else 0)
        parcel.writeByte(if (isBroadcast) 1 else 0)
        parcel.writeString(from)
        parcel.writeString(fileType)
        parcel.writeString(organization)
        parcel.writeInt(badge)
        parcel.writeString(rawDeeplink)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Compares all fourteen constructor fields, private ones included, so two pushes differing
     * only in organization are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HCPushDataModel) return false

        if (app != other.app) return false
        if (type != other.type) return false
        if (color != other.color) return false
        if (authorName != other.authorName) return false
        if (avatar != other.avatar) return false
        if (text != other.text) return false
        if (chatId != other.chatId) return false
        if (isNewChat != other.isNewChat) return false
        if (isBroadcast != other.isBroadcast) return false
        if (from != other.from) return false
        if (fileType != other.fileType) return false
        if (organization != other.organization) return false
        if (badge != other.badge) return false
        if (rawDeeplink != other.rawDeeplink) return false

        return true
    }

    /**
     * Folds the same fields as equals with a factor of 31; null strings add 0 and booleans add 1
     * or 0, keeping equal objects on equal hashes.
     */
    override fun hashCode(): Int {
        var result = app.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + color.hashCode()
        result = 31 * result + authorName.hashCode()
        result = 31 * result + (avatar?.hashCode() ?: 0)
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + chatId
        result = 31 * result + (if (isNewChat) 1 else 0)
        result = 31 * result + (if (isBroadcast) 1 else 0)
        result = 31 * result + from.hashCode()
        result = 31 * result + (fileType?.hashCode() ?: 0)
        result = 31 * result + (organization?.hashCode() ?: 0)
        result = 31 * result + badge
        result = 31 * result + (rawDeeplink?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // The rawDeeplink value is printed under the label deeplink.
        return "HCPushDataModel(app=$app, type=$type, color=$color, authorName=$authorName, avatar=$avatar, text=$text, chatId=$chatId, isNewChat=$isNewChat, isBroadcast=$isBroadcast, from=$from, fileType=$fileType, organization=$organization, badge=$badge, deeplink=$rawDeeplink)"
    }

    /**
     * The companion is named CREATOR so Android's Parcelable machinery can find it; newArray
     * returns an all-null array of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<HCPushDataModel> {
        override fun createFromParcel(parcel: Parcel): HCPushDataModel {
            return HCPushDataModel(parcel)
        }

        override fun newArray(size: Int): Array<HCPushDataModel?> {
            return arrayOfNulls(size)
        }
    }
}
