/*
 * Describes a message attachment read from JSON keys, with defaults for absent keys.
 */
package com.synevik.library.repository.models.remote.messages

import com.google.gson.annotations.SerializedName

data class NFile(
    @SerializedName("resource_type") val resourceType: String = "",
    @SerializedName("extensions") val extensions: String? = null,
    @SerializedName("extension") val extension: String? = null,
    @SerializedName("cdn_name") val cdnName: String = "",
    @SerializedName("original_filename") val originalFilename: String = "",
    @SerializedName("size") val size: Long = 0L
) {
    /**
     * Prefers extensions and uses extension only when extensions is null, so an empty extensions
     * string is still returned.
     */
    val fileExtension
        get() = extensions ?: extension
}
