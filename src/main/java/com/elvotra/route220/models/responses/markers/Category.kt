/*
 * Holds one category as Gson decodes it: JSON "icon" fills iconUrl, and alwaysOriginal,
 * unannotated, matches by its field name.
 */
package com.elvotra.route220.models.responses.markers

import com.google.gson.annotations.SerializedName

data class Category (
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String?,
    @SerializedName("backgroundColor")
    val backgroundColor: String?,
    @SerializedName("icon")
    val iconUrl: String?,
    val alwaysOriginal: Boolean?
)
