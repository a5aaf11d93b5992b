/*
 * Binds each Connector in the list to an inflated cell: the EVSE id and power go into text views,
 * the connector type picks an icon, and the status picks that icon's tint. onBindViewHolder reads
 * the connector by position and calls getImageBasedOnType and getImageColor to turn the type and
 * status strings into a drawable and a color resource. Each holder finds its views once, in init.
 * A tap on the holder's reminder image is passed to onReminderClick with the connector at that
 * holder's current position.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.station.Connector
import com.elvotra.route220.util.StaticMarkers

class ConnectorDetailsAdapter(
    private val context : Context,
    private val connectorList: List<Connector>
) : RecyclerView.Adapter<ConnectorDetailsAdapter.ConnectorDetailsHolder>() {

    /**
     * Set by the owner of the adapter; while it is null, reminder taps do nothing because of the
     * safe call in the holder.
     */
    var onReminderClick: ((connector: Connector) -> Unit?)? =null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    )
            : ConnectorDetailsHolder {
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false because RecyclerView adds the cell to its parent itself.
        val view = inflater.inflate(R.layout.connector_details_cell, parent, false)

        return ConnectorDetailsHolder(view)
    }

    override fun getItemCount(): Int = connectorList.size

    override fun onBindViewHolder(holder: ConnectorDetailsHolder,
                                  position: Int
    )
    {
        val connector = connectorList[position]

        // A null field is skipped, not cleared, so the view keeps whatever text it already shows,
        // which for a reused holder is the earlier item's.
        if (connector.evseId != null) holder.evseId.text = connector.evseId
        // The unit is appended with no space, so a power that prints as 50 is shown as "50kW".
        if (connector.power != null ) holder.power.text = connector.power.toString() + "kW"
        // The tint sits inside this block, so a connector with a status but no type gets neither
        // an icon nor a color.
        if (connector.type != null)
        {
            //bind correct image
            val connectorImageDrawable = getImageBasedOnType(connector.type)
            holder.connectorImage.setImageDrawable(connectorImageDrawable)
            //bind correct color
            if (connector.status != null)
            {
                val connectorTypeColor = getImageColor(connector.status)
                // getImageColor returns a resource id; ContextCompat.getColor resolves it to a
                // color int before it is wrapped in a single-color ColorStateList.
                holder.connectorImage.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, connectorTypeColor))
            }

        }
    }

    private fun getImageBasedOnType(type: String) : Drawable
    {
        StaticMarkers.getCorrectImage(context, "Schuko")
        // Matching is exact and case-sensitive. Several API names share an icon key: "CSS" and
        // "Combo" both use "Combo", and "Type3A" uses "Scame". Any other string, such as "type2",
        // falls back to "Schuko".
        var correctImg =  when(type)
        {
            "Chademo" -> StaticMarkers.getCorrectImage(context, "Chademo")
            "Type3A" -> StaticMarkers.getCorrectImage(context, "Scame")
            "Type3C" -> StaticMarkers.getCorrectImage(context, "Type3")
            "Type1Cable" -> StaticMarkers.getCorrectImage(context, "Type1")
            "Type2Cable" -> StaticMarkers.getCorrectImage(context, "Type2")
            "CSS" -> StaticMarkers.getCorrectImage(context, "Combo")
            "T23" -> StaticMarkers.getCorrectImage(context, "T23")
            "Combo" -> StaticMarkers.getCorrectImage(context, "Combo")
            "Scame" -> StaticMarkers.getCorrectImage(context, "Scame")
            "Tesla" -> StaticMarkers.getCorrectImage(context, "Tesla")
            "Type1" -> StaticMarkers.getCorrectImage(context, "Type1")
            "Type2" -> StaticMarkers.getCorrectImage(context, "Type2")
            "Type3" -> StaticMarkers.getCorrectImage(context, "Type3")
            else -> StaticMarkers.getCorrectImage(context, "Schuko")

        }

        return correctImg
    }

    // Maps a connector status to its tint color
    private fun getImageColor(status: String) : Int
    {
        // "OFFLINE", "OUT_OF_ORDER" and "REMOVED" share the offline color. Any other value,
        // including a lowercase "available", gets unknown_color.
        var colorId:Int =  when(status)
        {
            "OFFLINE" -> R.color.offline
            "OUT_OF_ORDER" -> R.color.offline
            "REMOVED" -> R.color.offline
            "RESERVED" -> R.color.reserved_color
            "OCCUPIED" -> R.color.occupied_color
            "AVAILABLE" -> R.color.available_color
            else -> R.color.unknown_color
        }

        return colorId
    }

    /**
     * Declared inner so the click listener can read the adapter's onReminderClick and
     * connectorList.
     */
    inner class ConnectorDetailsHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        lateinit var evseId: TextView
        lateinit var power: TextView
        lateinit var connectorImage: ImageView
        lateinit var tariff: TextView
        lateinit var reminderImage: ImageView
        lateinit var cardViewBckg: CardView

        init
        {
             evseId = view.findViewById(R.id.evseId)
             power = view.findViewById(R.id.power)
             connectorImage  = view.findViewById(R.id.connectorImage)
             tariff = view.findViewById(R.id.tariff)
             reminderImage = view.findViewById(R.id.imageButton)
             cardViewBckg = view.findViewById(R.id.cardLayout)


            reminderImage.setOnClickListener {
                // adapterPosition is NO_POSITION while the holder is not tied to an item, for
                // example during a removal; the check keeps the code from indexing the list with
                // -1.
                if (adapterPosition != RecyclerView.NO_POSITION) onReminderClick?.invoke(connectorList[adapterPosition])
            }
        }
    }


}
