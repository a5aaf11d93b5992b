package com.elvotra.route220.util

import android.util.Patterns
import java.security.MessageDigest

/**
 * Trims before matching, so surrounding spaces pass. Blank input fails before the pattern is
 * tried.
 */
fun isValidEmail(email: String): Boolean = email.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

/** At least 8 characters. */
fun isValidPassword(password: String): Boolean = password.length >= 8

/** The hex MD5 of the trimmed, lower-case email (a missing one counts as empty): the id of its Gravatar image. */
fun getEmailMD5Hex(email: String?): String =
    MessageDigest.getInstance("MD5").digest((email ?: "").trim().lowercase().toByteArray())
        .joinToString("") { "%02x".format(it) }

/**
 * Callable on a null String?; null is hashed as an empty email.
 */
@JvmName("getEmailMD5HexOf")
fun String?.getEmailMD5Hex(): String = getEmailMD5Hex(this)
