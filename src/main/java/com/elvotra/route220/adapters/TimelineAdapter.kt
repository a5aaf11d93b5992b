/*
 * Shows a station's connectors as cards, each with a connector-type image, its power in kW and a
 * card tint that reflects the connector's status, and passes a tapped card's Connector to
 * onConnectorClick. Type strings from the data are mapped to the names
 * StaticMarkers.getCorrectImage accepts, with the Schuko image as the fallback for unlisted types.
 * Status strings are mapped to color resources, with the unknown color as the fallback. The tint
 * is applied only when both the type and the status are present.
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

class TimelineAdapter(private val context: Context, private val connectors: List<Connector>) :
    RecyclerView.Adapter<TimelineAdapter.ConnectorHolder>() {

    var onConnectorClick: ((Connector) -> (Unit))? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConnectorHolder {
        val view =  LayoutInflater.from(context).inflate(R.layout.connector_cell, parent, false)
        return ConnectorHolder(view)
    }

    override fun getItemCount(): Int = connectors.size

    override fun onBindViewHolder(holder: ConnectorHolder, position: Int) {
        val connector = connectors[position]
        if (connector.power != null) {
            // For example, a power value of 22 is shown as 22kW; when power is null, the text is
            // not set.
            holder.power.text = "${connector.power}kW"
        }
        if (connector.type != null) {
            holder.connectorImageView.setImageDrawable(getImageBasedOnType(connector.type))

            // The status check is nested under the type check, so the card is tinted only when the
            // connector's type is also known.
            if(connector.status != null) {
                holder.cardViewBckg.backgroundTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(context, getImageColor(connector.status)))
            }
        }
    }

    /**
     * Starts from the Schuko image, so any type not listed below still gets an icon. Several data
     * values share one image name: "CSS" and "Combo" both load "Combo", "Type3A" and "Scame" load
     * "Scame", and "Type3C" loads "Type3".
     */
    private fun getImageBasedOnType(type: String) : Drawable{
        var image = StaticMarkers.getCorrectImage(context, "Schuko")
        when(type) {
            "Chademo" -> image = StaticMarkers.getCorrectImage(context, "Chademo")
            "Type3A" -> image = StaticMarkers.getCorrectImage(context, "Scame")
            "Type3C" -> image = StaticMarkers.getCorrectImage(context, "Type3")
            "Type1Cable" -> image = StaticMarkers.getCorrectImage(context, "Type1")
            "Type2Cable" -> image = StaticMarkers.getCorrectImage(context, "Type2")
            "CSS" -> image = StaticMarkers.getCorrectImage(context, "Combo")
            "T23" -> image = StaticMarkers.getCorrectImage(context, "T23")
            "Combo" -> image = StaticMarkers.getCorrectImage(context, "Combo")
            "Scame" -> image = StaticMarkers.getCorrectImage(context, "Scame")
            "Tesla" -> image = StaticMarkers.getCorrectImage(context, "Tesla")
            "Type1" -> image = StaticMarkers.getCorrectImage(context, "Type1")
            "Type2" -> image = StaticMarkers.getCorrectImage(context, "Type2")
            "Type3" -> image = StaticMarkers.getCorrectImage(context, "Type3")
            "Combo1" -> image = StaticMarkers.getCorrectImage(context, "Combo1")
        }
        return image
    }

    /**
     * Returns a color resource id rather than a color value, which onBindViewHolder resolves with
     * ContextCompat.getColor. OFFLINE, OUT_OF_ORDER and REMOVED share the offline color. Matching
     * is case-sensitive, so a lower-case "available" falls through to the else branch and gets the
     * unknown color.
     */
    private fun getImageColor(status: String) : Int {
        return when(status) {
            "AVAILABLE" -> R.color.available_color
            "OCCUPIED" -> R.color.occupied_color
            "RESERVED" -> R.color.reserved_color
            "UNKNOWN" -> R.color.unknown_color
            "OFFLINE" -> R.color.offline
            "OUT_OF_ORDER" -> R.color.offline
            "REMOVED" -> R.color.offline
            else -> {
                R.color.unknown_color
            }
        }
    }

    inner class ConnectorHolder(view: View) : RecyclerView.ViewHolder(view) {

        var connectorImageView: ImageView
        var power: TextView
        var cardViewBckg: CardView

        init {
            connectorImageView = view.findViewById(R.id.connectorImage)
            power = view.findViewById(R.id.kwTxt)
            cardViewBckg = view.findViewById(R.id.connector)
            cardViewBckg.setOnClickListener {
                // Only the card, not the whole row, reacts to taps. The NO_POSITION guard keeps an
                // index of -1 out of connectors while the item is being removed.
                if (adapterPosition != RecyclerView.NO_POSITION) onConnectorClick?.invoke(connectors[adapterPosition])
            }
        }
    }
}
