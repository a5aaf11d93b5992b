package com.synevik.library.repository.models.remote.departments

import com.google.gson.annotations.SerializedName

/** Gson model of a department. */
data class NDepartment(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = ""
)
