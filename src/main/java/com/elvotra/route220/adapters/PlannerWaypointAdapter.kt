/*
 * Shows a fixed number of waypoint form rows and fills each row's button text from the waypoint at
 * the same index. Rows past the end of the waypoint list get no text set here. Taps on a row's
 * main button or its remove button are passed on by row position to one of two optional callbacks.
 * The owner assigns those callbacks after construction, and they are read at tap time, so they can
 * be set or replaced at any point.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R
import com.elvotra.route220.models.requests.planner.WayPointObject

class PlannerWaypointAdapter(
    private val context: Context,
    private val waypoints: List<WayPointObject>,
    private val rows: Int): RecyclerView.Adapter<PlannerWaypointAdapter.WaypointHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WaypointHolder{
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_waypoint_form, parent, false)
        return WaypointHolder(view)
    }

    override fun getItemCount(): Int {
        // The row count comes from rows, not waypoints.size. With rows = 3 and two waypoints,
        // position 2 finds no waypoint.
        return rows
    }

    override fun onBindViewHolder(holder: WaypointHolder, position: Int) {
        val waypoint = waypoints.getOrNull(position)

        waypoint?.let{
            // A null placeName shows as an empty label rather than the text "null".
            holder.waypointButton.text = it.placeName ?: ""
        }
    }


    inner class WaypointHolder(view: View): RecyclerView.ViewHolder(view){

        var waypointButton: TextView = view.findViewById(R.id.waypointButton)
        var removeWaypointButton: ImageButton = view.findViewById(R.id.removeWaypointButton)

        init{
            waypointButton.setOnClickListener {
                // A row being removed or laid out again can report NO_POSITION, and in that case
                // the tap is dropped instead of sending -1.
                if (adapterPosition != RecyclerView.NO_POSITION) onWaypointButtonClick?.invoke(adapterPosition)
            }

            removeWaypointButton.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onRemoveButtonClick?.invoke(adapterPosition)
            }
        }

    }

    var onWaypointButtonClick : ((Int) -> Unit)? = null

    var onRemoveButtonClick : ((Int) -> Unit)? = null

}
