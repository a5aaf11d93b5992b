/*
 * Builds the vertical route timeline for a planned electric trip in a RecyclerView: one row for
 * the start, one per charging stop in the order of the chargers list, and one for the destination.
 * Each row shows the place and, in a driving card, the leg that follows it; charger rows also show
 * charging power, arrival and departure battery levels and charging time. Binding maps each
 * adapter position to the start, a charger or the stop. Leg figures come from the next charger's
 * distance and duration, and the final leg is worked out as the journey totals minus all charger
 * legs.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.planner.Journey
import com.elvotra.route220.models.responses.planner.Start
import com.elvotra.route220.models.responses.planner.StepPoint

class PlannerTimeLineAdapter(private val context: Context,
                             private val chargers: List<StepPoint>,
                             private val start: Start,
                             private val stop: Start,
                             private val journey: Journey)
    : RecyclerView.Adapter<PlannerTimeLineAdapter.TimeLineHolder>() {

    /**
     * Caches every view the binder touches, so each bind only sets fields; every id must exist in
     * adapter_timeline, or building the holder fails.
     */
    inner class TimeLineHolder(view: View) : RecyclerView.ViewHolder(view) {
        var startLine: View = view.findViewById(R.id.startLine)
        var endLine: View = view.findViewById(R.id.endLine)
        var drivingCard: CardView = view.findViewById(R.id.drivingCard)
        var powerRow: LinearLayout = view.findViewById(R.id.powerRow)
        var batteryStartRow: LinearLayout = view.findViewById(R.id.batteryStartRow)
        var timeRow: LinearLayout = view.findViewById(R.id.timeRow)
        var batteryEndRow: LinearLayout = view.findViewById(R.id.batteryEndRow)
        var drivingDistanceRow: LinearLayout = view.findViewById(R.id.drivingDistanceRow)
        var drivingDurationRow: LinearLayout = view.findViewById(R.id.drivingDurationRow)
        var speedRow: LinearLayout = view.findViewById(R.id.speedRow)
        var locationLabel: TextView = view.findViewById(R.id.locationLabel)
        var powerLabel: TextView = view.findViewById(R.id.powerLabel)
        var batteryStartLabel: TextView = view.findViewById(R.id.batteryStartLabel)
        var timeLabel: TextView = view.findViewById(R.id.timeLabel)
        var batteryEndLabel: TextView = view.findViewById(R.id.batteryEndLabel)
        var drivingDistanceLabel: TextView = view.findViewById(R.id.drivingDistanceLabel)
        var drivingDurationLabel: TextView = view.findViewById(R.id.drivingDurationLabel)
        var speedLabel: TextView = view.findViewById(R.id.speedLabel)
    }

    // inflates the row layout from recourse and returns it to the holder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_timeline, parent, false)
        return TimeLineHolder(view)
    }

    override fun getItemCount(): Int {
        // One row for the start, one per charger and one for the stop, so an empty chargers list
        // still gives two rows and positions run from 0 to chargers.size + 1.
        return chargers.size + 2
    }

    override fun onBindViewHolder(holder: TimeLineHolder, position: Int) {
        // Holders are recycled, so any view hidden by an earlier bind is made visible again before
        // the branch for this position hides what it does not need.
        holder.startLine.visibility = View.VISIBLE
        holder.endLine.visibility = View.VISIBLE
        holder.powerRow.visibility = View.VISIBLE
        holder.batteryStartRow.visibility = View.VISIBLE
        holder.timeRow.visibility = View.VISIBLE
        holder.batteryEndRow.visibility = View.VISIBLE
        holder.drivingCard.visibility = View.VISIBLE
        holder.drivingDurationRow.visibility = View.VISIBLE
        holder.drivingDistanceRow.visibility = View.VISIBLE
        holder.speedRow.visibility = View.VISIBLE

        if (position == 0) {
            //first row
            holder.locationLabel.text = start.address
            // INVISIBLE hides the connector above the start but keeps its layout space, unlike
            // GONE.
            holder.startLine.visibility = View.INVISIBLE
            holder.powerRow.visibility = View.GONE
            holder.batteryStartRow.visibility = View.GONE
            holder.timeRow.visibility = View.GONE
            holder.batteryEndRow.visibility = View.GONE
            // The leg to the first charger is shown on the start row; with no chargers that leg is
            // the whole journey.
            (chargers.getOrNull(0)?.let { Pair(it.distance, it.duration) }
                ?: Pair(journey.distance, journey.duration)).let { (legDistance, legDuration) ->
                val distance = (legDistance?.toInt() ?: 1).div(1000)
                // Integer division truncates metres to whole km, e.g. 152340 m gives 152 km; a
                // null value falls back to 1 m and shows 0 km.
                holder.drivingDistanceLabel.text = "$distance km"

                // Seconds split into whole hours and leftover minutes, e.g. 5430 s gives 1h 30m;
                // leftover seconds are dropped, and a null duration (1 s) shows 0h 0m.
                val hours = (legDuration?.toInt() ?: 1).div(3600)
                val minutes = (legDuration?.toInt() ?: 1).rem(3600).div(60)
                holder.drivingDurationLabel.text = "${hours}h ${minutes}m"

            }

            // The speed is printed as a Double, e.g. 130 shows as 130.0 km/h; with no max speed
            // the row is removed.
            start.maxSpeed?.toDouble()?.let {
                holder.speedLabel.text = "$it km/h"
            } ?: run {
                holder.speedRow.visibility = View.GONE
            }
        } else if (position == chargers.size + 1) {
            //last row
            holder.locationLabel.text = stop.address
            // Nothing is driven after the destination, so the connector below it, the driving card
            // and every charging row are hidden.
            holder.endLine.visibility = View.INVISIBLE

            holder.drivingCard.visibility = View.GONE
            holder.powerRow.visibility = View.GONE
            holder.batteryStartRow.visibility = View.GONE
            holder.timeRow.visibility = View.GONE
            holder.batteryEndRow.visibility = View.GONE
        } else {
            //middle rows
            chargers.getOrNull(position - 1)?.let { v ->
                holder.locationLabel.text = "${v.street} ${v.city}"
                // Power is truncated to whole kW and followed by the current type; missing values
                // show 0 kW and an empty type.
                holder.powerLabel.text = "${v.chargingPower?.power?.toInt() ?: 0} kW ${v.chargingPower?.currentType ?: ""}"
                holder.batteryStartLabel.text = "${v.arrivalBatteryLevel?.toInt() ?: 0} %"
                holder.batteryEndLabel.text = "${v.departureBatteryLevel?.toInt() ?: 0} %"

                // Charging time uses the same hours and minutes split as the leg durations, and
                // shows 0h 0m when absent.
                val hours = (v.chargingTime?.toInt() ?: 1).div(3600)
                val minutes = (v.chargingTime?.toInt() ?: 1).rem(3600).div(60)
                holder.timeLabel.text = "${hours}h ${minutes}m"

                // A charger's distance and duration describe the leg that reaches it, as the start
                // row shows, so the leg after the charger at position - 1 is read from the charger
                // at index position; the last charger has no next entry.
                chargers.getOrNull(position)?.let { v ->
                    val distance = (v.distance?.toInt() ?: 1).div(1000)
                    holder.drivingDistanceLabel.text = "$distance km"

                    val hours = (v.duration?.toInt() ?: 1).div(3600)
                    val minutes = (v.duration?.toInt() ?: 1).rem(3600).div(60)
                    holder.drivingDurationLabel.text = "${hours}h ${minutes}m"
                } ?: run {
                    //last calculation
                    var duration = (journey.duration?.toInt() ?: 1)
                    var distance = (journey.distance?.toInt() ?: 1)
                    // The final leg is derived by subtraction, e.g. a 10000 s journey with charger
                    // legs of 3000 s and 4000 s leaves 3000 s, shown as 0h 50m; a missing charger
                    // leg subtracts 0.
                    for (charger in chargers) {
                        duration -= (charger.duration?.toInt() ?: 0)
                        distance -= (charger.distance?.toInt() ?: 0)
                    }

                    // Conversion to km comes after the subtraction, so per-leg metre remainders
                    // are not truncated one by one.
                    distance = distance.div(1000)
                    holder.drivingDistanceLabel.text = "$distance km"

                    val hours = duration.div(3600)
                    val minutes = duration.rem(3600).div(60)
                    holder.drivingDurationLabel.text = "${hours}h ${minutes}m"
                }

                // Uses this charger's own maxSpeed, formatted like the start row, and removes the
                // row when it is absent.
                v.maxSpeed?.toDouble()?.let {
                    holder.speedLabel.text = "$it km/h"
                } ?: run {
                    holder.speedRow.visibility = View.GONE
                }
            }
        }

    }
}
