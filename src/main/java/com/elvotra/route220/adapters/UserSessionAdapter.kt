/*
 * Shows a mutable list of Session objects as adapter_session_row rows, each with a station name,
 * start date and energy in kWh. The list is shared with the caller and grows through addItems.
 * Taps are reported through onItemClick, which each holder's click listener reads at the moment of
 * the tap.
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
import com.elvotra.route220.models.responses.sessions.Session
import com.elvotra.route220.util.parseRFCDate

class UserSessionAdapter(private val context: Context, private val sessions: MutableList<Session>) : RecyclerView.Adapter<UserSessionAdapter.SessionHolder>() {

    /**
     * Null means taps are ignored. Because it is read at tap time, it can be assigned after
     * holders already exist.
     */
    var onItemClick: ((Session) -> Unit)? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_session_row, parent, false)
        return SessionHolder(view)
    }

    override fun getItemCount(): Int {
        return sessions.size
    }

    fun addItems(items: MutableList<Session>){
        sessions.addAll(items)
        notifyDataSetChanged()
    }

    fun getItemAtPosition(position: Int): Session {
        return sessions[position]
    }

    /**
     * This member extension is visible only inside this adapter. It uses the default locale, so
     * 7.5.format(2) gives "7.50" or "7,50" depending on that locale.
     */
    fun Double.format(digits: Int) = "%.${digits}f".format(this)

    override fun onBindViewHolder(holder: SessionHolder, position: Int) {
        val session =  sessions[position]
        holder.title.text = session.stationName
        session.sessionStart?.let {
            parseRFCDate(it)?.let { date -> holder.desc.text = date }
        }
        session.energy?.let {
            holder.value.text = it.toDouble().format(2)+" kWh"
        } ?: run {
            holder.value.text = "--"
        }
    }

    /**
     * Inner so that its click listener can read the adapter's sessions and onItemClick.
     */
    inner class SessionHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var icon: ImageView
        var title: TextView
        var desc: TextView
        var value: TextView

        init {
            title = itemView.findViewById(R.id.title)
            desc = itemView.findViewById(R.id.desc)
            icon = itemView.findViewById(R.id.icon)
            value = itemView.findViewById(R.id.value)

            // The listener is installed once per holder and finds the row at tap time, so it stays
            // correct after the holder is rebound to another position.
            itemView.setOnClickListener {
                // adapterPosition reads -1 while the holder is not bound; a tap then does nothing.
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(sessions[adapterPosition])
            }
        }
    }
}
