/*
 * Shows wallet transactions in a RecyclerView, one adapter_wallet_row per entry.
 * onCreateViewHolder inflates a row and TransactionHolder looks up its five views once.
 * onBindViewHolder then fills those views from the transaction at that position. The backing list
 * is the mutable list passed to the constructor, and addItems grows it.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.transactions.Transaction
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.addCurrencySymbol
import com.elvotra.route220.util.currency
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.parseRFCDate

/**
 * context is used to inflate rows, load drawables and find the selected user. transactions is kept
 * by reference, so the caller and this adapter share one list.
 */
class WalletTransactionAdapter(private val context: Context,
                               private val transactions: MutableList<Transaction>)
    : RecyclerView.Adapter<WalletTransactionAdapter.TransactionHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionHolder {
        return TransactionHolder(LayoutInflater.from(context).inflate(R.layout.adapter_wallet_row, parent,false))
    }

    override fun getItemCount(): Int {
        return transactions.size
    }

    /**
     * New items are appended after the existing ones. notifyDataSetChanged rebinds every row, not
     * just the new range, and it still runs when items is empty.
     */
    fun addItems(items: List<Transaction>) {
        this.transactions.addAll(items)
        this.notifyDataSetChanged()
    }

    /**
     * Throws IndexOutOfBoundsException for any position outside 0 until getItemCount().
     */
    fun getItemAtPosition(position: Int): Transaction {
        return transactions[position]
    }

    override fun onBindViewHolder(holder: TransactionHolder, position: Int) {
        val transaction = transactions[position]
        // Both session types share the bolt icon. Any type not listed here gets the plain circle.
        when (transaction.transacionType) {
            Transaction.TransactionType.sessionPoints ->
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_bolt))
            Transaction.TransactionType.sessionCash ->
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_bolt))
            Transaction.TransactionType.topUp0 ->
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_arrow_circle_up_24))
            Transaction.TransactionType.autoRecharge ->
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_refresh_24))
            Transaction.TransactionType.recharge ->
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_account_balance_24))
            else ->
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_circle_24))
        }
        // A transaction with no date shows "--" instead of a parsed date.
        if (transaction.dateString != null) {
            holder.desc.text = parseRFCDate(transaction.dateString)
        } else {
            holder.desc.text = "--"
        }
        holder.title.text = transaction.eventDesc
        // The selected user is read on every bind, and its currencyCode formats the amount. With
        // no selected user, the value and arrow views are not set in this bind.
        val selectedUser: User? = getSelectedUser(context)
        if (selectedUser != null) {
            // A null credit counts as 0.0. For example, credit 12.5 gets a "+" prefix and an up
            // arrow, while -3.0 gets a down arrow with no prefix added.
            if ((transaction.credit ?: 0.0) > 0.0) {
                holder.value.text = "+" + (transaction.credit?.let { currency(it) }?.let {
                    addCurrencySymbol(it, selectedUser.currencyCode)
                } ?: addCurrencySymbol("0.00", selectedUser.currencyCode))
                holder.valueImage.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_arrow_drop_up_24))
            } else if ((transaction.credit ?: 0.0) < 0.0) {
                holder.value.text = (transaction.credit?.let { currency(it) }?.let {
                    addCurrencySymbol(it, selectedUser.currencyCode)
                } ?: addCurrencySymbol("0.00", selectedUser.currencyCode))
                holder.valueImage.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_arrow_drop_down_24))
            } else {
                // Zero credit gets no arrow drawable. A null credit falls back to "0.00" with the
                // currency symbol.
                holder.value.text = (transaction.credit?.let { currency(it) }?.let {
                    addCurrencySymbol(it, selectedUser.currencyCode)
                } ?: addCurrencySymbol("0.00", selectedUser.currencyCode))
            }
        }
    }

    inner class TransactionHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.title)
        var desc: TextView = view.findViewById(R.id.desc)
        var icon: ImageView = view.findViewById(R.id.icon)
        var value: TextView = view.findViewById(R.id.value)
        var valueImage: ImageView = view.findViewById(R.id.valueImage)

    }
}
