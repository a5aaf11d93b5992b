/*
 * Shows a growable list of charging sessions in a RecyclerView, one session_cell per row, and
 * reports taps back through two optional callbacks. Each holder finds its views once and wires the
 * details and edit-odometer buttons to look up the session at the holder's current position when
 * tapped, so the callbacks get the session at the row's current position, not the one it held when
 * bound. onBindViewHolder turns a Session into display text, and addItems appends to the same list
 * the adapter was built with before redrawing every row.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elvotra.route220.R
import com.elvotra.route220.models.responses.sessions.Session
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.parseRFCDate
import com.elvotra.route220.util.returnMinutesAndSeconds

class SessionsAdapter(private val context : Context,
                      private val sessions: MutableList<Session>,
    ) : RecyclerView.Adapter<SessionsAdapter.SessionsHolder>(){

    /**
     * Set by the owner to receive the session whose details button was tapped; while null, taps do
     * nothing.
     */
    var onSessionDetailsClick: ((session: Session) -> Unit)? = null
    var onEditOdometerButtonClick: ((session: Session) -> Unit)? = null

    inner class SessionsHolder(view: View) : RecyclerView.ViewHolder(view){
        lateinit var sessionsLocation: TextView
        lateinit var sessionStartDate: TextView
        lateinit var sessionEndDate: TextView
        lateinit var sessionChargeTime: TextView
        lateinit var sessionSessionTime: TextView
        lateinit var sessionCO2: TextView
        lateinit var sessionEnergyCharged: TextView
        lateinit var sessionDetails: ImageButton
        lateinit var costTextView: TextView
        lateinit var costCell: RelativeLayout
        lateinit var imageViewCost: ImageView
        lateinit var odometerValue: TextView

        lateinit var onEditOdometerButton: ImageButton

        init {
            sessionsLocation    = view.findViewById(R.id.sessionLocation)
            sessionStartDate    = view.findViewById(R.id.startDate)
            sessionEndDate      = view.findViewById(R.id.endDate)
            sessionChargeTime   = view.findViewById(R.id.chargeTime)
            sessionSessionTime  = view.findViewById(R.id.sessionTime)
            sessionCO2          = view.findViewById(R.id.sessionCO2)
            sessionEnergyCharged   = view.findViewById(R.id.batteryCharged)
            sessionDetails      = view.findViewById(R.id.sessionDetailsBtn)
            onEditOdometerButton = view.findViewById(R.id.editOdometerButton)
            costCell            = view.findViewById(R.id.costCell)
            costTextView        = view.findViewById(R.id.usedLadyBugs)
            imageViewCost       = view.findViewById(R.id.imageViewCost)
            odometerValue       = view.findViewById(R.id.odometerValue)

            sessionDetails.setOnClickListener{
                // adapterPosition is NO_POSITION while the row is being removed or not yet laid
                // out, and indexing sessions with it would throw.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    onSessionDetailsClick?.invoke(sessions[adapterPosition])
                }
            }

            onEditOdometerButton.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    onEditOdometerButtonClick?.invoke(sessions[adapterPosition])
                }
            }

        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionsHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.session_cell, parent, false)
        return SessionsHolder(itemView)
    }

    override fun getItemCount(): Int {
        return sessions.size
    }

    override fun onBindViewHolder(holder: SessionsHolder, position: Int) {
        // position comes from RecyclerView and lies within 0 until getItemCount, so it indexes
        // sessions directly.
        val session = sessions[position]
        holder.sessionsLocation.text = session.stationName

        // A start or end date that is missing or fails parseRFCDate leaves the field empty.
        holder.sessionStartDate.text = ""
        holder.sessionEndDate.text = ""
        session.sessionStart?.let {
            parseRFCDate(it)?.let {parsedDate ->
                holder.sessionStartDate.text = parsedDate
            }
        }

        session.sessionEnd?.let {
            parseRFCDate(it)?.let {parsedDate ->
                holder.sessionEndDate.text = parsedDate
            }
        }

        // A missing duration is passed as 0 to returnMinutesAndSeconds, so the field always gets
        // some text.
        val returnedChargeMinutesAndSeconds = returnMinutesAndSeconds(session.chargeTime ?: 0 )
        holder.sessionChargeTime.text = returnedChargeMinutesAndSeconds

        val returnedSessionMinutesAndSeconds = returnMinutesAndSeconds(session.time ?: 0)
        holder.sessionSessionTime.text = returnedSessionMinutesAndSeconds

        // Euro costs get the money icon, anything else the wallet icon
        session.cost?.let {
            // Only a cost containing the euro sign picks the money icon; a null cost falls through
            // to the wallet icon in the run branch.
            if (it.contains("€") ) {
                holder.imageViewCost.setImageResource(R.drawable.ic_money)
            } else {
                holder.imageViewCost.setImageResource(R.drawable.ic_baseline_wallet_24)
            }
        } ?: run {
            holder.imageViewCost.setImageResource(R.drawable.ic_baseline_wallet_24)

        }

        // Show the odometer reading in whole km, or a prompt to add one
        session.odometer?.apply {
            // toInt drops any fraction of a floating reading, so 1234.9 is shown as 1234 km; a
            // null reading shows the add-odometer prompt instead.
            holder.odometerValue.text = "${this.toInt()} km"
        } ?: run {
            holder.odometerValue.text = context.getString(R.string.add_odometer_value)
        }

        holder.sessionCO2.text = session.co2
        holder.sessionEnergyCharged.text = "${session.energy} kWh"
        // The cost cell is made visible on every bind, whatever the cost holds.
        holder.costCell.visibility = View.VISIBLE

        holder.costTextView.text = "${session.cost}"

        // The details button is only switched on here; this method never hides it again.
        if ( session.sessionNotificationResponses?.isNotEmpty() == true ) {
            holder.sessionDetails.visibility = View.VISIBLE
        }
    }

    /**
     * The new sessions go on the end of the list passed to the constructor, and
     * notifyDataSetChanged makes every visible row rebind.
     */
    fun addItems( items : List<Session> ) {
        sessions.addAll( items )
        notifyDataSetChanged()
    }

    private fun getSelectedUserFromPref(): User {
        // The !! throws a NullPointerException when getSelectedUser gives null.
        return getSelectedUser(context)!!
    }

}
