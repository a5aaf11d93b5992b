/*
 * Lists key fob identifier strings in a RecyclerView, one key_fob_cell row per string, with a
 * separator view under every row but the last.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R

class KeyFobsAdapter(private val context: Context, private val rfids: List<String>): RecyclerView.Adapter<KeyFobsAdapter.KeyFobHolder>() {

    inner class KeyFobHolder(view: View):RecyclerView.ViewHolder(view) {
        lateinit var keyFob: TextView
        lateinit var separator:View
        init {
            keyFob=view.findViewById(R.id.keyFob)
            separator=view.findViewById(R.id.view7)
            // A single key fob needs no separator
            if(rfids.size<2){
                separator.visibility=View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyFobHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.key_fob_cell, parent, false)
        return  KeyFobHolder(view)
    }

    override fun onBindViewHolder(holder: KeyFobHolder, position: Int) {
        holder.keyFob.text = rfids[position]
        // Binding sets separator visibility for every row. With three fobs, positions 0 and 1 show
        // it, and position 2 hides it with GONE, which also removes its space.
        if(rfids.size-1==position){
            holder.separator.visibility=View.GONE
        }else{
            holder.separator.visibility=View.VISIBLE
        }
    }

    override fun getItemCount(): Int = rfids.size
}
