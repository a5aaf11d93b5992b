/*
 * Asks for confirmation before a swiped key fob row is removed. Cancelling or dismissing the
 * dialog redraws the row in place. Confirming deletes the RFID from the shared list, updates the
 * adapter and passes the RFID to the fragment.
 */
package com.elvotra.route220.viewcontrollers.fragments.profile.details

import android.content.Context

import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.elvotra.route220.R
import com.elvotra.route220.adapters.KeyFobsAdapter
import com.elvotra.route220.util.SwipeToDeleteCallback

class KeyFobSwipeHandler(
    private val fragment: UserDetailsFragment,
    private val rfids: MutableList<String>,
    private val adapter: KeyFobsAdapter,
    context: Context
) : SwipeToDeleteCallback(context) {
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val dialog = MaterialDialog(fragment.requireContext())
            .title(R.string.rfid_block_tit)
            .message(R.string.rfid_block_desc)
        // Set in the confirm callback so the dismiss handler does not redraw a row that was just
        // removed.
        var blocked = false
        dialog.negativeButton(R.string.cancel)
        dialog.onDismiss {
            if (!blocked) adapter.notifyItemChanged(viewHolder.adapterPosition)
        }
        dialog.positiveButton(R.string.rfid_block_now) {
            blocked = true
            // The RFID is read before removeAt, because the same position is then reused to remove
            // and notify.
            val rfid = rfids[viewHolder.adapterPosition]
            rfids.removeAt(viewHolder.adapterPosition)
            adapter.notifyItemRemoved(viewHolder.adapterPosition)
            adapter.notifyDataSetChanged()
            fragment.removeKeyFob(rfid)
        }
        dialog.show()
    }
}
