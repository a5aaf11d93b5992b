/*
 * Stand-in for the Lokalise SDK (not served): over-the-air translations are not fetched here, so the
 * strings come from the app's own resources and every update reports that none was needed.
 */
package com.lokalise.sdk

import android.content.Context
import android.content.ContextWrapper

interface LokaliseCallback {
    fun onUpdated(oldBundleId: Long, newBundleId: Long)
    fun onUpdateNotNeeded()
    fun onUpdateFailed(error: LokaliseUpdateError)
}

enum class LokaliseUpdateError { NETWORK, SERVER }

object Lokalise {
    private val callbacks = mutableListOf<LokaliseCallback>()
    var isInitialized = false
        private set

    fun init(context: Context, sdkToken: String, projectId: String) {
        isInitialized = true
    }

    fun updateTranslations() {
        check(isInitialized) { "Lokalise.init must come first" }
        callbacks.toList().forEach { it.onUpdateNotNeeded() }
    }

    fun addCallback(callback: LokaliseCallback) {
        callbacks += callback
    }
}

object LokaliseContextWrapper {
    /** The context whose resources give the strings: the app's own. */
    fun wrap(base: Context): Context = ContextWrapper(base)
}
