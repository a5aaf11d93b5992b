/*
 * Shows invoices in a RecyclerView and forwards a tapped invoice to onInvoiceClick. Each
 * invoce_cell row gets a holder that finds its views once and installs the click listener.
 * onBindViewHolder then writes the invoice number, date and text into those views for each
 * position.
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
import com.elvotra.route220.models.responses.user.invoices.Invoice

class InvoicesAdapter(private val context: Context, private val invoices:List<Invoice>): RecyclerView.Adapter<InvoicesAdapter.InvoicesHolder>() {
    /**
     * Stays null until a caller assigns it; until then, taps on rows are ignored.
     */
    var onInvoiceClick :((Invoice)->Unit)? = null
    inner class InvoicesHolder(view: View):RecyclerView.ViewHolder(view){
        lateinit var invoiceTitle: TextView
        lateinit var invoiceDate: TextView
        lateinit var invoicePoints: TextView
        lateinit var invoiceImg:ImageView
        lateinit var rootInvoice: ConstraintLayout
        init {
            invoiceTitle=view.findViewById(R.id.invoiceTitle)
            invoiceDate=view.findViewById(R.id.invoiceDate)
            invoicePoints=view.findViewById(R.id.invoicePoints)
            invoiceImg=view.findViewById(R.id.filesImage)
            rootInvoice=view.findViewById(R.id.rooInvoice)
            view.setOnClickListener {
                // The position is read at click time rather than captured at bind time, so a
                // reused holder reports the invoice it currently shows. NO_POSITION is skipped.
                if (adapterPosition != RecyclerView.NO_POSITION) onInvoiceClick?.invoke(invoices[adapterPosition])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InvoicesHolder {
        val view=LayoutInflater.from(context).inflate(R.layout.invoce_cell , parent, false)
        return InvoicesHolder(view)
    }

    override fun onBindViewHolder(holder: InvoicesHolder, position: Int) {
        val invoice=invoices[position]
        // The number is turned into text with toString, so for invoiceNumber 42 the title reads
        // "Invoice n 42".
        holder.invoiceTitle.setText("Invoice n "+invoice.invoiceNumber.toString())
        holder.invoiceDate.setText(invoice.invoiceDate)
        holder.invoicePoints.setText(invoice.invoiceText)
    }

    override fun getItemCount(): Int = invoices.size
}
