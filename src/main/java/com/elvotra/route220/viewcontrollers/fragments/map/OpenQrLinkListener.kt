/*
 * Dialog callback that opens a fixed web address ending in the given id in whichever app handles
 * VIEW intents.
 */
package com.elvotra.route220.viewcontrollers.fragments.map

import android.content.Intent
import android.net.Uri
import com.afollestad.materialdialogs.MaterialDialog

class OpenQrLinkListener(val id: String, val fragment: MapFragment) : (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {

        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // The id becomes the last path segment as it stands; if no app can open it, the
            // exception is printed.
            intent.data = Uri.parse("https://qrnfc.evway.net/$id")
            fragment.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
