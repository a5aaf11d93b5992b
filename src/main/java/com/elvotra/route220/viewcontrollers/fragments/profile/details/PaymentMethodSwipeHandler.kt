/*
 * Asks for confirmation before a swiped payment method row is removed. Cancelling or dismissing
 * the dialog redraws the row in place. Confirming deletes the method from the shared list, updates
 * the adapter and hands the method's token to the fragment.
 */
package com.elvotra.route220.viewcontrollers.fragments.profile.details

import android.content.Context

import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.elvotra.route220.R
import com.elvotra.route220.adapters.PaymentMethodsAdapter
import com.elvotra.route220.models.responses.user.PaymentMethod
import com.elvotra.route220.util.SwipeToDeleteCallback

class PaymentMethodSwipeHandler(
    private val fragment: UserDetailsFragment,
    private val paymentMethods: MutableList<PaymentMethod>,
    private val adapter: PaymentMethodsAdapter,
    context: Context
) : SwipeToDeleteCallback(context) {
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val dialog = MaterialDialog(fragment.requireContext())
            .title(R.string.pay_remove_tit)
            .message(R.string.pay_remove_desc)
        // Set in the confirm callback so the dismiss handler skips redrawing a row that is already
        // gone.
        var removed = false
        dialog.negativeButton(R.string.cancel)
        dialog.onDismiss {
            if (!removed) adapter.notifyItemChanged(viewHolder.adapterPosition)
        }
        dialog.positiveButton(R.string.pay_remove_now) {
            removed = true
            val method = paymentMethods[viewHolder.adapterPosition]
            paymentMethods.removeAt(viewHolder.adapterPosition)
            adapter.notifyItemRemoved(viewHolder.adapterPosition)
            adapter.notifyDataSetChanged()
            // A method without a token is removed from the list only, and nothing is passed to the
            // fragment for it.
            if (method.token != null)
                fragment.removePaymentMethod(method.token)

        }
        dialog.show()
    }
}
