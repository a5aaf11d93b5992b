/*
 * Lists subscription products as rows with a heading, a description, a price badge and a fixed
 * ticket icon, and reports a tapped row through onProductClick. An inactive product shows its
 * price, formatted with the selected user's currency code, on the normal badge background. An
 * active product shows the localized active label on a separate background. The selected user is
 * read from the context on every bind, and when no user is selected no price text is set. Every
 * row except the last shows its separator.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.subscriptions.Subscription
import com.elvotra.route220.util.addCurrencySymbol
import com.elvotra.route220.util.currency
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.getStringFromPref

class SubscriptionsAdapter(private val context: Context, private val items: List<Subscription>) :
    RecyclerView.Adapter<SubscriptionsAdapter.SubbscriptionsHolder>() {

    /**
     * Receives the Subscription under the tapped row; while it is null, row taps do nothing.
     */
    var onProductClick: ((Subscription) -> (Unit))? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubbscriptionsHolder {
        val view =  LayoutInflater.from(context).inflate(R.layout.buy_subscription_cell, parent, false)
        return SubbscriptionsHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: SubbscriptionsHolder, position: Int) {
        val item = items[position]

        if (item.title != null) {
            holder.title.text = item.brand
        }

        // Each branch sets the badge background, so a recycled holder never keeps the background
        // of the other state.
        if (!item.active) {
            val user = context.getSelectedUser()
            if (user != null) {
                // The price is first formatted with currency(), then combined with the symbol for
                // the selected user's currencyCode.
                holder.cost.text = addCurrencySymbol(currency(item.price), user.currencyCode)
            }
            holder.cost.background = context.getDrawable(R.drawable.cost_background)
        } else {
            holder.cost.text = context.getString(R.string.active)
            holder.cost.background = context.getDrawable(R.drawable.cost_background_active)
        }

        if (item.description != null) {
            holder.description.text = (item.title).toString()
        } else {
            holder.description.text = ""
        }
        // Only the last index, items.size - 1, hides the separator. INVISIBLE keeps the
        // separator's space in the layout, and the else branch restores visibility on recycled
        // holders.
        if (position == items.size-1) {
            holder.separator.visibility = View.INVISIBLE
        } else {
            holder.separator.visibility = View.VISIBLE
        }

        holder.creditImage.setImageResource(R.drawable.ic_ticket_alt)
    }

    inner class SubbscriptionsHolder(view: View) : RecyclerView.ViewHolder(view) {

        lateinit var title: TextView
        lateinit var description: TextView
        lateinit var cost: TextView
        lateinit var separator: View
        lateinit var creditImage: ImageView
        lateinit var rootCell: ConstraintLayout

        init {
            title = view.findViewById(R.id.titleTxt)
            description = view.findViewById(R.id.descriptionTxt)
            cost = view.findViewById(R.id.costTxt)
            separator = view.findViewById(R.id.separator)
            creditImage = view.findViewById(R.id.rechargeImg)
            rootCell = view.findViewById(R.id.rootCell)

            // The whole row view is the click target. The item is looked up by the holder's
            // adapterPosition at tap time, not by the position captured during bind.
            view.setOnClickListener {
                onProductClick?.invoke(items[adapterPosition])
            }
        }

        private fun getSelectedTheme(): String {
            val theme = context.getStringFromPref("theme")
            return theme ?: ""
        }
    }
}
