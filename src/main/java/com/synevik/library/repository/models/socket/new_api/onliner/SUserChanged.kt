/*
 * Gson model of a socket user change whose flags stay null when their key is missing. The getters
 * read null as false, and hasBlockedState tells a missing blocked flag apart from an explicit
 * false.
 */
package com.synevik.library.repository.models.socket.new_api.onliner

import com.google.gson.annotations.SerializedName

data class SUserChanged(
        @SerializedName("id")
        val id: Int = 0,
        @SerializedName("online")
        val online: Boolean? = null,
        @SerializedName("blocked")
        private val isBlocked: Boolean? = null,
        @SerializedName("unsubscribed")
        private val isUnsubscribed: Boolean? = null

) {
    val isUserBlocked: Boolean get() = isBlocked == true

    val hasBlockedState: Boolean get() = isBlocked != null

    val isOnline: Boolean get() = online == true
}
