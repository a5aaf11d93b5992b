/*
 * Lists a station's connectors as connector_cell cards. Each card shows a plug icon, the power in
 * kW, a status-colored tint and, when the connector has a state of charge, a battery bar.
 * onBindViewHolder maps the connector type to a drawable through getImageBasedOnType and
 * StaticMarkers, and the status string to a color resource through getImageColor. Card taps are
 * passed to onConnectorClick with the connector at the holder's current position.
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
import com.google.android.material.card.MaterialCardView
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.station.Connector
import com.elvotra.route220.util.StaticMarkers
import com.elvotra.route220.util.getPx

class ConnectorAdapter(private val context: Context, private val connectors:List<Connector>) :
    RecyclerView.Adapter<ConnectorAdapter.ConnectorHolder>() {
    /**
     * Assigned by the owner; it stays null until then, and taps are ignored.
     */
    var onConnectorClick: ((Connector) -> Unit)? = null
    inner class ConnectorHolder(view: View): RecyclerView.ViewHolder(view) {
        var connectorImageView: ImageView = view.findViewById(R.id.connectorImage)
        var power: TextView = view.findViewById(R.id.kwTxt)
        var cardViewBckg: CardView = view.findViewById(R.id.connector)

        init {
            cardViewBckg.setOnClickListener {
                // adapterPosition is NO_POSITION (-1) while the row is detached or pending layout,
                // and a tap then does nothing.
                if (adapterPosition != RecyclerView.NO_POSITION) onConnectorClick?.invoke(connectors[adapterPosition])
            }
        }

        /**
         * These properties are initialized after the init block, in declaration order; the click
         * listener does not read them, so that order causes no problem.
         */
        var batteryView:MaterialCardView = view.findViewById(R.id.batteryView)
        var socTxt:TextView = view.findViewById(R.id.socTxt)
        var batteryViewLevel: View = view.findViewById(R.id.batteryViewLevel)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConnectorHolder {
        return ConnectorHolder(
            LayoutInflater.from(context).inflate(R.layout.connector_cell, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return connectors.size
    }

    override fun onBindViewHolder(holder: ConnectorHolder, position: Int) {
        val connector = connectors[position]
        if (connector.power != null) {
            holder.power.text = "${connector.power}" + "kW"
        }
        // The status tint is nested under the type check, so a connector without a type keeps
        // whatever tint the recycled card had, even when its status is set.
        if (connector.type != null) {
            holder.connectorImageView.setImageDrawable(
                getImageBasedOnType(
                    connector.type
                )
            )
            if (connector.status != null) {
                holder.cardViewBckg.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context,
                    getImageColor(connector.status))))
            }
        }

        if (connector.hasSoc()){
            holder.batteryView.visibility = View.VISIBLE
            holder.socTxt.visibility = View.VISIBLE

            // The bar width scales soc linearly, up to 48 at 100 percent: soc 50 gives 24.0, which
            // getPx converts before it is set as the width. A null soc counts as 0.
            val batterSoc = 0.48 * ( connector.soc ?: 0.0)
            // A charge of 70 or more is green, and anything lower uses the occupied color, so 69.9
            // is not green.
            if((connector.soc ?: 0.0) >= 70.0){
                holder.batteryViewLevel.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorGreen)))
            }else{
                holder.batteryViewLevel.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.occupied_color)))
            }
            val layoutparams = holder.batteryViewLevel.layoutParams
            layoutparams.width = getPx(batterSoc)
            layoutparams.height = ViewGroup.LayoutParams.MATCH_PARENT
            // requestLayout is needed because changing the layoutParams fields in place does not
            // trigger a new layout.
            holder.batteryViewLevel.requestLayout()
            // format(0) rounds to a whole number, so 73.6 shows as "Soc:74%".
            holder.socTxt.text = "Soc:"+(connector.soc?.format(0)) +"%"
        }else{

            holder.batteryView.visibility = View.GONE
            holder.socTxt.visibility = View.GONE
        }
    }

    /**
     * Maps connector type strings onto StaticMarkers image names. Several aliases share one image:
     * "CSS" and "Combo" both use Combo, and "Type3A" uses Scame. Any unknown type falls back to
     * the Schuko image.
     */
    private fun getImageBasedOnType(type: String): Drawable {
        when (type) {
            "Chademo" -> {
                return StaticMarkers.getCorrectImage(context, "Chademo")
            }
            "Type3A" -> {
                return StaticMarkers.getCorrectImage(context, "Scame")
            }
            "Type3C" -> {
                return StaticMarkers.getCorrectImage(context, "Type3")
            }
            "Type1Cable" -> {
                return StaticMarkers.getCorrectImage(context, "Type1")
            }
            "Type2Cable" -> {
                return StaticMarkers.getCorrectImage(context, "Type2")
            }
            "CSS" -> {
                return StaticMarkers.getCorrectImage(context, "Combo")
            }
            "T23" -> {
                return StaticMarkers.getCorrectImage(context, "T23")
            }
            "Combo" -> {
                return StaticMarkers.getCorrectImage(context, "Combo")
            }
            "Scame" -> {
                return StaticMarkers.getCorrectImage(context, "Scame")
            }
            "Tesla" -> {
                return StaticMarkers.getCorrectImage(context, "Tesla")
            }
            "Type1" -> {
                return StaticMarkers.getCorrectImage(context, "Type1")
            }
            "Type2" -> {
                return StaticMarkers.getCorrectImage(context, "Type2")
            }
            "Type3" -> {
                return StaticMarkers.getCorrectImage(context, "Type3")
            }
            "Combo1" -> {
                return StaticMarkers.getCorrectImage(context, "Combo1")
            }
            else -> {
                return StaticMarkers.getCorrectImage(context, "Schuko")
            }
        }
    }
    /**
     * Returns a color resource id, not a color value; the caller resolves it with
     * ContextCompat.getColor. Unrecognized statuses get unknown_color.
     */
    private fun getImageColor(status: String): Int {
        when (status) {
            "REMOVED","OFFLINE","OUT_OF_ORDER" -> {
                return R.color.offline
            }
            "RESERVED" -> {
                return R.color.reserved_color
            }
            "OCCUPIED"-> {
                return R.color.occupied_color
            }

            "AVAILABLE"-> {
                return R.color.available_color
            }


            else -> { return R.color.unknown_color
            }
        }
    }

    /**
     * Uses String.format with the default locale, so the decimal separator and digits follow the
     * device settings.
     */
    fun Double.format(digits: Int): String = "%.${digits}f".format(this)
}
