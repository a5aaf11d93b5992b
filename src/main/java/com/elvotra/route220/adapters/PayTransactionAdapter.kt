/*
 * Lists payment transactions, each row showing an icon chosen by transaction type, the parsed
 * date, the event description and the formatted amount. The adapter keeps the list passed to its
 * constructor. addItems appends to that list, and getItemAtPosition reads from it by index. The
 * amount is written only when getSelectedUser returns a user, because that user's currency code
 * supplies the symbol.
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
import com.elvotra.route220.util.addCurrencySymbol
import com.elvotra.route220.util.currency
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.parseRFCDate

class PayTransactionAdapter(private val context: Context, private val transactions: MutableList<Transaction>) :
    RecyclerView.Adapter<PayTransactionAdapter.TransactionHolder>() {

    /**
     * Looks up the row's views once, when the holder is created, so binding does not search the
     * view tree again.
     */
    inner class TransactionHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title : TextView
        var desc : TextView
        var icon : ImageView
        var value : TextView
        var valueImage : ImageView
        init {
            title = view.findViewById(R.id.title)
            desc = view.findViewById(R.id.desc)
            icon = view.findViewById(R.id.icon)
            value = view.findViewById(R.id.value)
            valueImage = view.findViewById(R.id.valueImage)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.adapter_pay_row, parent, false)
        return TransactionHolder(view)
    }

    override fun getItemCount(): Int {
        return transactions.size
    }

    /**
     * Appends to the end without checking for duplicates; notifyDataSetChanged then rebinds every
     * visible row, not only the new ones.
     */
    fun addItems(items: MutableList<Transaction>) {
        transactions.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Positions outside 0 until getItemCount() throw IndexOutOfBoundsException from the list.
     */
    fun getItemAtPosition(position: Int) : Transaction {
        return  transactions[position]
    }

    override fun onBindViewHolder(holder: TransactionHolder, position: Int) {
        val transaction = transactions[position]

        val transacionType = transaction.transacionType

        // sessionPoints and sessionCash share the bolt icon. Any type not listed here falls back
        // to the plain circle, so a new type needs its own branch to get a distinct icon.
        when (transacionType) {
            Transaction.TransactionType.sessionPoints -> {
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_bolt))
            }
            Transaction.TransactionType.sessionCash -> {
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_bolt))
            }
            Transaction.TransactionType.topUp0 -> {
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_arrow_circle_up_24))
            }
            Transaction.TransactionType.autoRecharge -> {
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_refresh_24))
            }
            Transaction.TransactionType.recharge -> {
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_account_balance_24))
            }
            else -> {
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_circle_24))
            }
        }

        // A missing date shows "--", so a recycled row never keeps the previous transaction's
        // date.
        if (transaction.dateString != null) {
            holder.desc.text = parseRFCDate(transaction.dateString!!)
        }
        else {
            holder.desc.text = "--"
        }

        holder.title.text = transaction.eventDesc

        // With no selected user, this block is skipped and value keeps its old text. Otherwise a
        // null amount shows "--", and any other amount is formatted by currency and then given the
        // symbol for the user's currency code.
        getSelectedUser(context)?.let {
            holder.value.text = transaction.amount?.let { it1 -> currency(it1) }
                ?.let { it2 -> addCurrencySymbol(it2, it.currencyCode) } ?: "--"
        }

    }
}
