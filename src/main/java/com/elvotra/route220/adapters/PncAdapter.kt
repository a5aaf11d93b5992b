/*
 * Shows one row per RFID string, each row with a separator view. Separators are hidden in two
 * places: when a holder is created while the list has fewer than two entries, and when the last
 * position is bound.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R

class PncAdapter(
    private val context: Context,
    private val rfids: List<String>
): RecyclerView.Adapter<PncAdapter.KeyFobHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyFobHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_pnc_row, parent, false)
        return KeyFobHolder(view)
    }

    override fun onBindViewHolder(holder: KeyFobHolder, position: Int) {
        // Position is always below rfids.size because getItemCount returns that size, so the index
        // stays in range.
        holder.keyFob.text = rfids[position]
        // The last row has no separator below it
        if(position == rfids.size - 1){
            holder.separator.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return rfids.size
    }


    inner class KeyFobHolder(view: View): RecyclerView.ViewHolder(view){
        lateinit var keyFob:TextView
        lateinit var separator:View

        init {
            keyFob = view.findViewById<TextView>(R.id.keyFob)
            separator = view.findViewById<View>(R.id.view7)

            // This check runs once per holder, at creation. With a single entry, the one row never
            // shows a separator.
            if(rfids.size<2){
                separator.visibility = View.GONE
            }
        }
    }

}
