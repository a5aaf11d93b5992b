package com.elvotra.route220.util

import android.content.Context
import android.os.Build
import com.elvotra.route220.BuildConfig
import java.util.UUID

fun appVersionName(): String = BuildConfig.VERSION_NAME

fun deviceModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

/**
 * An empty string, not null, when the platform reports no release.
 */
fun osVersion(): String = Build.VERSION.RELEASE ?: ""

/** An id made once per install and kept in the preferences. */
fun getUUID(context: Context): String =
    getStringFromPref(context, "device_uuid") ?: UUID.randomUUID().toString().also {
        // Only a call that finds no stored id writes one; every later call reads that one back.
        saveStringToPref(context, "device_uuid", it)
    }
