package com.synevik.library.repository.models.remote.messages

import com.google.gson.annotations.SerializedName

/** Gson model of the broadcast a message belongs to: how it is sent (1 auto, 2 manual) and its kind (1 chat, 2 email, 3 trigger). */
class NBroadcast(
    @SerializedName("sendingType")
    val sendingType: Int? = null,
    @SerializedName("type")
    val type: Int? = null
)
