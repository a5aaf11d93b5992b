/*
 * Lists RFID strings, one row each, with the text and a separator line. Every row hides its
 * separator when the list has fewer than two entries, and the last row always hides it.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elvotra.route220.R

class AutochargeAdapter(private val context: Context, private val rfids: List<String>) :
    RecyclerView.Adapter<AutochargeAdapter.KeyFobHolder>() {

    inner class KeyFobHolder(view: View) : RecyclerView.ViewHolder(view) {
        lateinit var keyFob: TextView
        lateinit var separator: View

        /**
         * This runs once per inflated row, so the check uses the list size at the time the row is
         * created.
         */
        init {
            keyFob = view.findViewById(R.id.keyFob)
            separator = view.findViewById(R.id.view7)
            if (rfids.size < 2) {
                separator.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyFobHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.adapter_pnc_row, parent, false)
        return KeyFobHolder(view)
    }

    override fun onBindViewHolder(holder: KeyFobHolder, position: Int) {
        val rfid = rfids[position]
        holder.keyFob.text = rfid

        // Hiding the separator on the final row leaves no line after the last entry.
        if (position == rfids.size - 1) {
            holder.separator.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return rfids.size
    }
}
