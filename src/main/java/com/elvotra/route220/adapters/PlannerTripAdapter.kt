/*
 * Lists saved planner trips in a RecyclerView, one row per entry of trips.items, showing the trip
 * name, when it was saved and its log tag. A tap passes the tapped entry to onItemClick, which is
 * read at click time, so it can be assigned after the adapter is attached.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.planner.BeNomadPlannerResponse
import com.elvotra.route220.models.responses.planner.Trips
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PlannerTripAdapter(private val context: Context, private val trips: Trips):RecyclerView.Adapter<PlannerTripAdapter.TripHolder>() {
    /**
     * Optional tap handler; while it is null, taps do nothing.
     */
    var onItemClick : ((BeNomadPlannerResponse) -> Unit)? = null

    inner class TripHolder (view: View):RecyclerView.ViewHolder(view){
        var title: TextView = view.findViewById(R.id.title)
        var desc: TextView = view.findViewById(R.id.desc)
        init {
            view.setOnClickListener {
                // adapterPosition can be NO_POSITION (-1) while the row is being removed or laid
                // out; a tap then does nothing.
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(trips.items[adapterPosition])
            }
        }
    }

    // inflates the row layout from recourse and returns it to the holder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TripHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_planner_trip, parent, false)
        return TripHolder(view)
    }


    override fun getItemCount(): Int  = trips.items.size

    override fun onBindViewHolder(holder: TripHolder, position: Int) {
        val trip = trips.items[position]
        holder.title.text = trip.name ?: ""
        // A trip without a date shows the time of binding instead.
        val desc = dateString(trip.date ?: Date())
        // The description spans two lines: the saved-at label with the date, then the id.
        holder.desc.text = context.getString(R.string.trip_saved_at) + " " + desc + " \nid: " + trip.logTag
    }

    fun dateString(date: Date): String {
        return dateToString(date, "yyyy-MM-dd HH:mm")
    }

    private fun dateToString(date: Date, format: String): String {
        // Creates a new SimpleDateFormat on each call, using the device's default locale and
        // default time zone.
        return SimpleDateFormat(format, Locale.getDefault()).format(date)
    }

}
