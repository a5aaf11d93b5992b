/*
 * Describes one service notice with an id, title, description and a timestamp kept as a raw
 * string; each JSON key matches its property name.
 */
package com.elvotra.route220.models.responses.serviceInfo

import com.google.gson.annotations.SerializedName

data class ServiceInfo(
    @SerializedName("id")
    val id: Int,
    @SerializedName("title")
    val title: String?,
    @SerializedName("description")
    val description: String?,
    @SerializedName("datetime")
    val dateTime: String?
)
