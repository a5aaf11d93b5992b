/*
 * Feeds a fixed list of ServiceInfo entries to a RecyclerView, inflating one service_info_cell per
 * row and filling its title, description, date and time views from the entry at that position. The
 * holder looks up its four text views once, at creation, and onBindViewHolder only writes to them.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elvotra.route220.R
import com.elvotra.route220.models.responses.serviceInfo.ServiceInfo
import com.elvotra.route220.util.getDate
import com.elvotra.route220.util.getTime

class ServiceInfoAdapter(private val context: Context, private val items: List<ServiceInfo>): RecyclerView.Adapter<ServiceInfoAdapter.ServiceInfoHolder>() {

    inner class ServiceInfoHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        lateinit var title: TextView
        lateinit var description: TextView
        lateinit var date: TextView
        lateinit var time: TextView

        init {
            title = itemView.findViewById(R.id.title)
            description = itemView.findViewById(R.id.description)
            date = itemView.findViewById(R.id.date)
            time = itemView.findViewById(R.id.time)

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceInfoHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.service_info_cell, parent, false)
        return ServiceInfoHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Each nullable field is applied only when present, so a null leaves the view's current text
     * in place; dateTime is handed to getDate and getTime separately, and either one returning
     * null skips just its own field.
     */
    override fun onBindViewHolder(holder: ServiceInfoHolder, position: Int) {
        val notification = items[position]
        notification.title                  ?.let { holder.title.text = it }
        notification.description            ?.let { holder.description.text = it }

        notification.dateTime?.let { context ->
            getDate( context )?.let {
                holder.date.text = it
            }

            getTime( context )?.let {
                holder.time.text = it
            }
        }


    }
}
