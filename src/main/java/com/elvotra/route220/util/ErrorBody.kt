package com.elvotra.route220.util

import com.elvotra.route220.models.responses.message.MessageResponse
import com.google.gson.Gson

/*
 * The backend answers an error with the body of a MessageResponse:
 * {"success": false, "message": {"title": .., "description": .., "show": ..}}.
 */
private fun parseErrorBody(errorBodyJson: String?) = try {
    // Gson returns null for a null or empty body; malformed JSON throws and is caught, so both end
    // as null.
    Gson().fromJson(errorBodyJson, MessageResponse::class.java)?.message
} catch (e: Exception) {
    null
}

/** The title of an error body, or null when the body is not one. */
fun parseErrorBodyTitle(errorBodyJson: String?): String? = parseErrorBody(errorBodyJson)?.title

/**
 * A separate JVM name, because this extension and the top-level function would otherwise share one
 * JVM signature.
 */
@JvmName("parseErrorBodyTitleOf")
fun String.parseErrorBodyTitle(): String? = parseErrorBodyTitle(this)

/** The description of an error body, or null when the body is not one. */
fun parseErrorBodyDesc(errorBodyJson: String?): String? = parseErrorBody(errorBodyJson)?.description
