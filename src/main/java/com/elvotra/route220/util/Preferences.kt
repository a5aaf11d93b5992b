package com.elvotra.route220.util

import android.content.Context
import androidx.preference.PreferenceManager

/** A string kept in the default preferences; null removes it. */
fun saveStringToPref(context: Context, key: String, value: String?) {
    // apply() writes to disk in the background, but a read right after already sees the new value.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply()
}

/** The string kept under [key], or null when none is (or there is no context to read it from). */
fun getStringFromPref(context: Context?, key: String): String? =
    context?.let { PreferenceManager.getDefaultSharedPreferences(it).getString(key, null) }

/**
 * A separate JVM name, so this extension and the top-level reader don't share one JVM signature.
 */
@JvmName("getStringFromPrefOf")
fun Context.getStringFromPref(key: String): String? = getStringFromPref(this, key)

private const val CONNECTORS_PREF = "number_of_connectors"

/** The smallest number of connectors a station must have to be shown (0: any). */
fun saveNumberOfConnectors(context: Context, number: Int) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(CONNECTORS_PREF, number).apply()
}

/**
 * Nothing saved yet reads as 0, so every station is shown.
 */
fun loadNumberOfConnectors(context: Context): Int =
    PreferenceManager.getDefaultSharedPreferences(context).getInt(CONNECTORS_PREF, 0)
