/*
 * Binds a mutable list of Transaction objects to RecyclerView rows that use the
 * adapter_transaction layout. onCreateViewHolder inflates a row, and TransactionHolder looks up
 * its views once. onBindViewHolder then fills those views from the transaction at the given
 * position. The list is shared with the caller and grows through addItems, which triggers a full
 * rebind. Holders are recycled between positions, so every bind sets each icon, text and
 * background it touches in both branches.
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
import com.elvotra.route220.util.parseRFCDate

class TransactionsAdapter(private val context: Context, private val transactions: MutableList<Transaction>): RecyclerView.Adapter<TransactionsAdapter.TransactionHolder>(){
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): TransactionHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_transaction, parent, false)
        return TransactionHolder(view)
    }

    override fun getItemCount(): Int {
        return transactions.size
    }

    /**
     * Appends to the end without deduplication. notifyDataSetChanged then makes the RecyclerView
     * rebind every visible row, not just the new ones.
     */
    fun addItems(items: MutableList<Transaction>){
        transactions.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Indexes the list directly, so a position outside 0 until size throws
     * IndexOutOfBoundsException.
     */
    fun getItemAtPosition(position: Int): Transaction {
        return transactions[position]
    }

    override fun onBindViewHolder(holder: TransactionHolder, position: Int) {
        val transaction: Transaction = transactions[position]
        // INVISIBLE keeps the indicator's space so rows stay aligned, whereas the session and
        // invoice icons below use GONE and collapse.
        if (transaction.hasDetails()) {
            holder.indicatorImageView.visibility = View.VISIBLE
        }
        else {
            holder.indicatorImageView.visibility = View.INVISIBLE
        }
        if (transaction.cdrId !== null) {
            holder.isSessionImageView.visibility = View.VISIBLE
        }
        else {
            holder.isSessionImageView.visibility = View.GONE
        }
        if (transaction.invoiceId !== null) {
            holder.isInvoiceImageView.visibility = View.VISIBLE
        }
        else {
            holder.isInvoiceImageView.visibility = View.GONE
        }
        // A null points value counts as 0, so only nonzero points pick the wallet icon; null or 0
        // shows the money icon.
        if ((transaction.points ?: 0) != 0) {
            holder.isMoneyOrPointsImageView.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_wallet_24))
        }
        else {
            holder.isMoneyOrPointsImageView.setImageDrawable(context.getDrawable(R.drawable.ic_money))
        }

        // The else branch clears the text so a recycled holder does not keep a date from an
        // earlier row.
        transaction.dateString?.let {
            holder.dateValue.setText(parseRFCDate(it))
        } ?: run {
            holder.dateValue.setText("")
        }
        holder.eventDescValue.setText(transaction.getTransactionEventDesc(context))

        // The amount is formatted by currency, then addCurrencySymbol, and a null amount shows the
        // fixed "0.00 €" text. The background is red only for amounts above 0, so null, 0 and
        // negative amounts get gray.
        holder.amountLabelValue.setText(transaction.amount?.let { currency(it) }?.let { addCurrencySymbol(it) } ?: "0.00 €")
        if ((transaction.amount ?: 0.0) > 0) {
            holder.amountLabelValue.setBackgroundDrawable(context.getDrawable(R.drawable.session_red_round_background))
        }
        else {
            holder.amountLabelValue.setBackgroundDrawable(context.getDrawable(R.drawable.session_gray_round_background))
        }
        // The text comes from credit while the background follows the sign of points: points 5
        // gives green, -3 gives red, and null or 0 gives gray.
        holder.pointsLabelValue.setText(transaction.credit?.let { currency(it) }?.let { addCurrencySymbol(it) } ?: "0.00 €")
        if ((transaction.points ?: 0) > 0) {
            holder.pointsLabelValue.setBackgroundDrawable(context.getDrawable(R.drawable.session_green_round_background))
        }
        else if ((transaction.points ?: 0) < 0) {
            holder.pointsLabelValue.setBackgroundDrawable(context.getDrawable(R.drawable.session_red_round_background))
        }
        else {
            holder.pointsLabelValue.setBackgroundDrawable(
               context.getDrawable(R.drawable.session_gray_round_background))
        }


    }

    /**
     * Each findViewById lookup runs once per holder in init, so binding reuses these references
     * instead of searching the view tree.
     */
    inner class TransactionHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        lateinit var dateValue: TextView
        lateinit var eventDescValue: TextView
        lateinit var indicatorImageView: ImageView
        lateinit var isSessionImageView: ImageView
        lateinit var isInvoiceImageView: ImageView
        lateinit var isMoneyOrPointsImageView: ImageView
        lateinit var amountLabelValue: TextView
        lateinit var amountLabelDesc: TextView
        lateinit var pointsLabelValue: TextView
        lateinit var pointsLabelDesc: TextView

        init {
            dateValue = itemView.findViewById(R.id.dateValue)
            eventDescValue = itemView.findViewById(R.id.eventDescValue)
            indicatorImageView = itemView.findViewById(R.id.indicatorImageView)
            isSessionImageView = itemView.findViewById(R.id.isSessionImageView)
            isInvoiceImageView = itemView.findViewById(R.id.isInvoiceImageView)
            isMoneyOrPointsImageView = itemView.findViewById(R.id.isMoneyOrPointsImageView)
            amountLabelValue = itemView.findViewById(R.id.amountLabelValue)
            amountLabelDesc = itemView.findViewById(R.id.amountLabelDesc)
            pointsLabelValue = itemView.findViewById(R.id.pointsLabelValue)
            pointsLabelDesc = itemView.findViewById(R.id.pointsLabelDesc)
        }
    }
}
