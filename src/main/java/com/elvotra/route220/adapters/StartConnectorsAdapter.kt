/*
 * Shows a list of Connector records as RecyclerView cells, each with an id label, a type icon
 * tinted by status, and a check icon that follows isSelected. onCreateViewHolder inflates a cell,
 * the holder looks up its views once and wires the check button, and onBindViewHolder fills those
 * views from the list entry at the given position. The adapter keeps the list it was given rather
 * than a copy and only reads it, so whoever changes isSelected in response to onConnectorClick
 * must also notify the adapter before the icon changes.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.elvotra.route220.R
import com.elvotra.route220.models.responses.station.Connector
import com.elvotra.route220.util.StaticMarkers

import java.util.ArrayList

/**
 * Adapter for the selectable connectors shown in the start connector list
 **/
class StartConnectorsAdapter(private val context: Context, private val connectors: ArrayList<Connector>) :
    RecyclerView.Adapter<StartConnectorsAdapter.StartConnectorsHolder>() {

    // Called with the adapter position when a connector's check button is tapped
    var onConnectorClick: ((position: Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StartConnectorsHolder {
        // Passing parent with attachToRoot false gives the cell the parent's layout params, while
        // RecyclerView itself does the attaching.
        val cell = LayoutInflater.from(context).inflate(R.layout.start_connector_cell, parent, false)
        return StartConnectorsHolder(cell)
    }

    override fun onBindViewHolder(holder: StartConnectorsHolder, position: Int) {
        val connector = connectors[position]
        connector.evseId?.let { holder.connectorName.text = it }
        connector.type?.let {
            holder.connectorImage.setImageDrawable(getImageBasedOnType(it))
            // The status tint sits inside the type block, so a connector with a status but no type
            // gets neither an icon nor a tint from this bind.
            connector.status?.let { state ->
                holder.connectorImage.imageTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(context, getImageColor(state)))
            }
        }
        // The check icon is reset on every bind, in both branches, so a recycled holder always
        // shows the selection state of its current item.
        if (connector.isSelected) {
            holder.connectorCheck.setImageResource(R.drawable.ic_check_circle)
        } else {
            holder.connectorCheck.setImageResource(R.drawable.ic_circle_thin)
        }
    }

    /**
     * The count is read from the list each time it is asked for, so it reflects any changes the
     * caller has made to the shared list.
     */
    override fun getItemCount() = connectors.size

    /**
     * Maps a connector type string to one of the StaticMarkers icons, with several variants
     * sharing an icon; for example "Type2Cable" uses the "Type2" icon, "CSS" uses "Combo", and
     * "Type3A" uses "Scame". Matching is exact and case-sensitive, so "type2", or any string not
     * listed, keeps the Schuko default.
     */
    private fun getImageBasedOnType(type: String): Drawable {
        // The Schuko default is loaded first, so a type that matches a branch causes a second
        // getCorrectImage call.
        var correctImage = StaticMarkers.getCorrectImage(context, "Schuko")
        when (type) {
            "Chademo" -> {
                correctImage =
                    StaticMarkers.getCorrectImage(context, "Chademo")
            }
            "Combo" -> {
                correctImage =
                    StaticMarkers.getCorrectImage(context, "Combo")
            }
            "Scame" -> {
                correctImage =
                    StaticMarkers.getCorrectImage(context, "Scame")
            }
            "Type3A" -> {
                correctImage =
                    StaticMarkers.getCorrectImage(context, "Scame")
            }
            "Tesla" -> {
                correctImage =
                    StaticMarkers.getCorrectImage(context, "Tesla")
            }
            "Type1" -> {
                correctImage =
                    StaticMarkers.getCorrectImage(context, "Type1")
            }
            "Type1Cable" -> {
                correctImage =
                    StaticMarkers.getCorrectImage(context, "Type1")
            }
            "Type2" -> {
                correctImage =
                    StaticMarkers.getCorrectImage(context, "Type2")
            }
            "Type2Cable" -> {
                correctImage =
                    StaticMarkers.getCorrectImage(context, "Type2")
            }
            "Type3" -> {
                correctImage =
                    StaticMarkers.getCorrectImage(context, "Type3")
            }
            "Type3C" -> {
                correctImage =
                    StaticMarkers.getCorrectImage(context, "Type3")
            }
            "Combo1" -> {
                correctImage =
                    StaticMarkers.getCorrectImage(context, "Combo1")
            }
            "CSS" -> {
                correctImage =
                    StaticMarkers.getCorrectImage(context, "Combo")
            }
            "Schuko" -> {
                correctImage =
                    StaticMarkers.getCorrectImage(context, "Schuko")
            }
            "T23" -> {
                correctImage =
                    StaticMarkers.getCorrectImage(context, "T23")
            }
        }
        return correctImage
    }

    /**
     * Used to set the correct color for the connectors image in the list based on its status
     */
    private fun getImageColor(status: String): Int {
        val state = status
        // The value returned is a color resource id, not a color; onBindViewHolder turns it into a
        // color through ContextCompat.getColor. Any status not matched below, including lower-case
        // spellings, falls through to unknown_color.
        var color = R.color.unknown_color

        if( state == "AVAILABLE" ) {
            return R.color.available_color
        }
        if( state == "RESERVED" ) {
            return R.color.reserved_color
        }
        if( state == "OCCUPIED" ) {
            return R.color.occupied_color
        }
        // These three statuses all share the single offline color.
        if( state == "OFFLINE" || state == "OUT_OF_ORDER" || state == "REMOVED" ){
            return R.color.offline
        }

        return color
    }

    inner class StartConnectorsHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        lateinit var connectorName: TextView
        lateinit var connectorImage: ImageView
        lateinit var connectorCheck: ImageButton
        lateinit var cardView : CardView

        /**
         * Views are looked up once when the holder is created and are reused on every later bind
         * of this holder.
         */
        init {
            connectorName = view.findViewById(R.id.connectorName)
            connectorImage = view.findViewById(R.id.connectorImage)
            connectorCheck = view.findViewById(R.id.checkConnector)
            cardView = view.findViewById(R.id.startCardView)

            // The listener is attached once per holder, so the position is read at click time
            // rather than captured at bind time. adapterPosition can be RecyclerView.NO_POSITION
            // (-1) while the item is being removed, and a tap then does nothing.
            connectorCheck.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onConnectorClick?.invoke(adapterPosition)
            }
        }
    }
}
