package com.synevik.library.repository.models.remote.knowledge_base.rating

import com.google.gson.annotations.SerializedName

/** Gson model of one article rating the server recorded: its id, the article and the rating type. */
data class NRatingData(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("article") val article: Int = 0,
    @SerializedName("type") val type: Int = 0
)
