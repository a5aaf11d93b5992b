/*
 * Stand-in for the AppUpdater library (not served): it would look the app up in a store; there is no store
 * here, so it finds no update and shows nothing.
 */
package com.github.javiersantos.appupdater

import android.content.Context

class AppUpdater(private val context: Context) {
    var isCancelable = true
        private set
    var buttonDismiss: String? = null
        private set
    var updateFound = false
        private set

    fun setCancelable(cancelable: Boolean) = apply { isCancelable = cancelable }

    fun setButtonDismiss(text: String) = apply { buttonDismiss = text }

    fun start() {
        updateFound = false
    }
}
