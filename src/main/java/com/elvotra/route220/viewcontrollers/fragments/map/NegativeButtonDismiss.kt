/*
 * Stateless shared button handler that dismisses the dialog whichever button was pressed.
 */
package com.elvotra.route220.viewcontrollers.fragments.map

import android.content.DialogInterface

object NegativeButtonDismiss : (DialogInterface, Int) -> Unit {
    override fun invoke(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
