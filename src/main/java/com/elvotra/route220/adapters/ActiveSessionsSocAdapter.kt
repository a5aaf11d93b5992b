/*
 * Shows each session from the list given at construction as a card in a RecyclerView.
 * onCreateViewHolder inflates the cell, and onBindViewHolder hands the session at that position to
 * ActiveSessionHolder.bind. bind fills in power, energy, state of charge, location, start time, a
 * running chronometer, a battery bar and two area charts. It then looks through the selected
 * user's vehicles, and for one that reports charging and is connected it shows a car card coloured
 * by getBatteryStatus. While that car charges, one Timer shared by all holders repeats
 * chargingAnimation on the UI thread until stopLoopBatteryTimer cancels it; stop and refresh taps
 * go out through two nullable callbacks.
 */
package com.elvotra.route220.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartModel
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartType
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartView
import com.github.aachartmodel.aainfographics.aachartcreator.AASeriesElement
import com.github.aachartmodel.aainfographics.aatools.AAGradientColor
import com.github.aachartmodel.aainfographics.aatools.AALinearGradientDirection
import com.google.android.material.card.MaterialCardView
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.sessions.Session
import com.elvotra.route220.models.responses.user.UserVehicle
import com.elvotra.route220.util.getPx
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.parseRFCDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Timer
import java.util.TimerTask

/**
 * The sessions list is read by position in onBindViewHolder, getItemCount and both click
 * listeners, so its contents must stay in step with what the adapter has been notified of. context
 * is used for inflation, colours and strings, and is cast to AppCompatActivity by the timer task
 * and by chargingAnimation.
 */
class ActiveSessionsSocAdapter (private val context: Context,
                                private val sessions: List<Session>,
                                ): RecyclerView.Adapter<ActiveSessionsSocAdapter.ActiveSessionHolder>() {

    /**
     * Set by the owner of the adapter; while it is null a tap on the stop cell does nothing. It
     * receives the session at the holder's current position.
     */
    var onSessionStopClick : ((session: Session) -> Unit)? = null
    /**
     * Works the same way as onSessionStopClick, but is fired by the refresh button.
     */
    var onRefreshClick : ((session: Session) -> Unit)? = null

    // shared by all holders of this adapter
    private var timerLoopBatteryAnimation: Timer? = null

    /**
     * Inner, so it can use the adapter's context, sessions, callbacks and shared timer field.
     * Views are looked up by id on every use and nothing is cached in the holder.
     */
    inner class ActiveSessionHolder (view: View): RecyclerView.ViewHolder(view) {
        /**
         * Runs again each time a recycled view is rebound, so any view whose visibility or text
         * depends on the session is set explicitly on both sides of each check.
         */
        @SuppressLint("SetTextI18n")
        @RequiresApi(Build.VERSION_CODES.O)
        fun bind(session: Session) {

            // Hidden first so that a recycled cell does not keep the previous session's car card;
            // it is shown again only when a connected, charging vehicle is found further down.
            itemView.findViewById<CardView>(R.id.car_card).visibility = View.GONE

            itemView.findViewById<RelativeLayout>(R.id.stopCell).setOnClickListener {
                // The session is read through adapterPosition at click time rather than captured
                // from bind. This keeps the callback pointing at the right item after a rebind. It
                // can be NO_POSITION (-1) while the item is being removed; a tap then does nothing.
                if (adapterPosition != RecyclerView.NO_POSITION) onSessionStopClick?.invoke(sessions[adapterPosition])
            }

            itemView.findViewById<ImageButton>(R.id.refresh).setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onRefreshClick?.invoke(sessions[adapterPosition])
            }

            // ACTION_DIAL only opens the dialer with the number filled in, and the user still
            // places the call. If no activity can handle the intent, startActivity throws and the
            // exception is only printed.
            itemView.findViewById<ImageButton>(R.id.call).setOnClickListener {
                try {
                    val intent = Intent("android.intent.action.DIAL")
                    intent.data = Uri.parse("tel:" + "+15550100000")
                    itemView.context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            //set actual power
            if (session.hasInstantPower()) {
                itemView.findViewById<CardView>(R.id.powerView).visibility = View.VISIBLE
                // Rounded by format to two decimals, so a power of 7.456 shows as "7.46kW".
                itemView.findViewById<TextView>(R.id.sessionPower).text = session.power?.let { format(it, 2) }+"kW"
            } else {
                itemView.findViewById<CardView>(R.id.powerView).visibility = View.GONE
            }

            //set actual energy
            if (session.hasTotalEnergy()) {
                itemView.findViewById<CardView>(R.id.energyView).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.batteryCharged).text = session.energy?.let { format(it, 2) }+"kWh"
            } else {
                itemView.findViewById<CardView>(R.id.energyView).visibility = View.GONE
            }

            //set actual soc
            if (session.hasSoc()) {
                itemView.findViewById<CardView>(R.id.socView).visibility = View.VISIBLE
                // Rounded to a whole number, so a state of charge of 83.6 shows as "84%".
                itemView.findViewById<TextView>(R.id.sessionSoc).text = session.soc?.let { format(it, 0) }+"%"
            } else {
                itemView.findViewById<CardView>(R.id.socView).visibility = View.GONE
            }

            //set session location
            itemView.findViewById<TextView>(R.id.sessionLocation).text = session.stationName

            // set session start
            if (session.sessionStart != null) {
                // If parseRFCDate returns null, or sessionStart is null, startDate is left
                // untouched and keeps whatever text the recycled view last had.
                parseRFCDate(session.sessionStart)?.let {
                    itemView.findViewById<TextView>(R.id.startDate).text = it
                }
            }

            // The Chronometer counts from base, so moving base back by chargeTime seconds makes it
            // continue from the time already charged. For example, a chargeTime of 90 sets base
            // 90000 ms earlier, and the display starts at 01:30 and keeps counting.
            itemView.findViewById<Chronometer>(R.id.sessionTime).base = SystemClock.elapsedRealtime() - (session.chargeTime?:0) * 1000

            // The SDK check keeps java.time off older devices, where the label is shown without a
            // time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Shows day/month/two-digit year and 24-hour time taken at the moment of binding,
                // not the time of the session data.
                val dtf = DateTimeFormatter.ofPattern("dd/MM/yy HH:mm")
                val current = LocalDateTime.now().format(dtf)

                itemView.findViewById<TextView>(R.id.update_desc).text = itemView.context.getString(
                    R.string.updated) + ": ${current}"
            } else {
                itemView.findViewById<TextView>(R.id.update_desc).text = itemView.context.getString(
                    R.string.updated)
            }

            itemView.findViewById<Chronometer>(R.id.sessionTime).start()

            val batParams = itemView.findViewById<MaterialCardView>(R.id.batteryViewLevel).layoutParams
            // The bar width scales with state of charge: a soc of 50 gives 70.0, which getPx turns
            // into pixels, and a null soc gives width 0.
            val battValue = (session.soc?:0.0)*1.4
            batParams.width = getPx(battValue)
            batParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            itemView.findViewById<MaterialCardView>(R.id.batteryViewLevel).requestLayout()

            // Each metrics row is read by position: column 0 goes to powerList, column 1 to
            // stateOfChargeList and column 2 to energyList. A missing column adds 0, so all three
            // lists keep one entry per non-null row; for example, a row [5.0, 40] adds 5.0, 40 and
            // 0.
            var powerList = ArrayList<Any>()
            var stateOfChargeList = ArrayList<Any>()
            var energyList = ArrayList<Any>()
            // These views are shown whenever metrics is non-null, even if it is empty. This
            // replaces the energyView visibility chosen from hasTotalEnergy above.
            if (session.metrics != null) {
                itemView.findViewById<AAChartView>(R.id.powerChart).visibility = View.VISIBLE
                itemView.findViewById<CardView>(R.id.energyView).visibility = View.VISIBLE
                // Only the indexes from withIndex are used. A null row is skipped entirely and
                // adds nothing to any list.
                for ((key,_) in session.metrics.withIndex()) {
                    if (session.metrics.getOrNull(key) != null) {
                        session.metrics.getOrNull(key)?.getOrNull(0)?.let { powerList.add(it) } ?:  powerList.add(0)
                        session.metrics.getOrNull(key)?.getOrNull(1)?.let { stateOfChargeList.add(it) } ?:  stateOfChargeList.add(0)
                        session.metrics.getOrNull(key)?.getOrNull(2)?.let { energyList.add(it) } ?:  energyList.add(0)
                    }
                }

                //draw charts
                var gradientColorArray1 = AAGradientColor.linearGradient(AALinearGradientDirection.ToBottom, arrayOf(arrayOf(0, "#0F4C81"), arrayOf(1, "rgba(0,0,0,0.0)")))

                // Axes, grid, labels, legend, markers and touch are all turned off, so only the
                // filled curve shows. This chart is drawn into powerChart and plots
                // stateOfChargeList.
                val aaChartModel = AAChartModel()
                    .chartType(AAChartType.Area)
                    .markerRadius(0F)
                    .touchEventEnabled(false)
                    .backgroundColor("rgba(0,0,0,0.0)")
                    .dataLabelsEnabled(false)
                    .yAxisLineWidth(0f)
                    .yAxisTitle("").yAxisGridLineWidth(0f).yAxisLabelsEnabled(false)
                    .xAxisVisible(false).xAxisGridLineWidth(0f).xAxisLabelsEnabled(false)
                    .legendEnabled(false)
                    .dataLabelsEnabled(false)
                    .xAxisLabelsEnabled(false)
                    .series(arrayOf(
                        AASeriesElement()
                            .lineWidth(2F)
                            .color("#0F4C81")
                            .showInLegend(false)
                            .fillColor(gradientColorArray1)
                            .name("kWh")
                            .data(stateOfChargeList.toTypedArray())
                    ))

                itemView.findViewById<AAChartView>(R.id.powerChart).aa_drawChartWithChartModel(aaChartModel)
                var gradientColorArray2 = AAGradientColor.linearGradient(AALinearGradientDirection.ToBottom, arrayOf(arrayOf(0, "#88B04B"), arrayOf(1, "rgba(0,0,0,0.0)")))

                // Uses the same styling with its own colour and plots energyList, the third column
                // of each row, into energyChart.
                val aaChartModel2 = AAChartModel()
                    .chartType(AAChartType.Area)
                    .markerRadius(0F)
                    .touchEventEnabled(false)
                    .backgroundColor("rgba(0,0,0,0.0)")
                    .dataLabelsEnabled(false)
                    .yAxisLineWidth(0f)
                    .yAxisTitle("").yAxisGridLineWidth(0f).yAxisLabelsEnabled(false)
                    .xAxisVisible(false).xAxisGridLineWidth(0f).xAxisLabelsEnabled(false)
                    .legendEnabled(false)
                    .dataLabelsEnabled(false)
                    .xAxisLabelsEnabled(false)
                    .series(arrayOf(
                        AASeriesElement()
                            .lineWidth(2F)
                            .showInLegend(false)
                            .color("#88B04B")
                            .fillColor(gradientColorArray2)
                            .name("kWh")
                            .data(energyList.toTypedArray())

                    ))
                itemView.findViewById<AAChartView>(R.id.energyChart).aa_drawChartWithChartModel(aaChartModel2)
            }
            // For sessions without metrics, this hides both chart-related views so a recycled cell
            // does not keep the previous session's chart.
            if (session.metrics == null) {
                itemView.findViewById<AAChartView>(R.id.powerChart).visibility = View.GONE
                itemView.findViewById<CardView>(R.id.energyView).visibility = View.GONE
            }

            // If no user is selected, the car card stays hidden as set at the start of bind.
            val user = getSelectedUser(itemView.context)
            if (user != null) {
                // forEach keeps overwriting vehicle, so when several vehicles report charging the
                // last one in the list is used. Vehicles without realTimeLastData are skipped.
                var vehicle: UserVehicle? = null
                //get charging car
                user.vehicles?.forEach { vh ->
                    vh.realTimeLastData?.let {
                        if (it.charging()) {
                            vehicle = vh
                        }
                    }
                }
                // A vehicle that is charging but not connected leaves the car card hidden and
                // socView as it was set above.
                vehicle?.let { veh ->
                    if (veh.isConnected()) {
                        //show charging car card
                        itemView.findViewById<CardView>(R.id.socView).visibility = View.GONE
                        itemView.findViewById<CardView>(R.id.car_card).visibility = View.VISIBLE

                        // The neutral icon and colours are applied before the data is read, so a
                        // recycled card does not keep the red or blue set by getBatteryStatus or
                        // chargingAnimation.
                        itemView.findViewById<ImageView>(R.id.battery_icon).setImageResource(R.drawable.baseline_battery_5_bar_24)
                        itemView.findViewById<TextView>(R.id.battery_value).setTextColor(itemView.resources.getColor(R.color.settings_text_color))
                        itemView.findViewById<TextView>(R.id.battery_desc).setTextColor(itemView.resources.getColor(R.color.settings_text_color))
                        itemView.findViewById<ImageView>(R.id.battery_icon).setColorFilter(itemView.resources.getColor(R.color.settings_text_color))
                        itemView.findViewById<ImageView>(R.id.odometer_icon).setColorFilter(itemView.resources.getColor(R.color.settings_text_color))
                        itemView.findViewById<ImageView>(R.id.range_icon).setColorFilter(itemView.resources.getColor(R.color.settings_text_color))

                        itemView.findViewById<TextView>(R.id.car_name).text = veh.name

                        // Null brand, model or year become empty strings and a missing capacity
                        // shows as 0.0. For example, brand B and model M with no year or capacity
                        // give "B M  0.0 kWh".
                        itemView.findViewById<TextView>(R.id.car_model).text = "${veh.brand.orEmpty()} ${veh.model.orEmpty()} ${veh.year.orEmpty()} ${veh.capacity ?: 0.0} kWh"

                        // Placeholders stay visible until the values below replace them.
                        itemView.findViewById<TextView>(R.id.battery_value).text = "--"
                        itemView.findViewById<TextView>(R.id.odometer_value).text = "--"
                        itemView.findViewById<TextView>(R.id.range_value).text = "--"
                        itemView.findViewById<TextView>(R.id.car_updated).text = itemView.context.getString(
                            R.string.updated, "--")

                        // getBatteryStatus only changes colours and the icon; the battery text is
                        // set on the next line.
                        veh.realTimeLastData?.let { data ->
                            getBatteryStatus(veh)

                            // toInt truncates, so 73.9 shows as "73%", while a null batterySOC
                            // falls back to 0.0 and shows as "0.0%".
                            itemView.findViewById<TextView>(R.id.battery_value).text = "${data.batterySOC?.toInt() ?: 0.0}%"

                            // The value is scaled down by 1000 using integer division, and by a
                            // second 1000 with a "k" suffix once the first result reaches 1000.
                            // For example, 23456789 becomes 23456, then 23 with "k", and shows as
                            // "23k"; a value of 999 becomes 0.
                            var odometer = data.odometer ?: 0
                            var odometerText = ""
                            if (odometer > 0) {
                                odometer /= 1000
                                if (odometer >= 1000) {
                                    odometerText = "k"
                                    odometer /= 1000
                                }
                            }
                            itemView.findViewById<TextView>(R.id.odometer_value).text = "${odometer}${odometerText}"

                            // Uses the same scaling as the odometer. For example, 350000 becomes
                            // 350, which is below 1000, so it shows "350" with no suffix.
                            var rangeValue = data.range ?: 0
                            var rangeText = ""
                            if (rangeValue > 0) {
                                rangeValue /= 1000
                                if (rangeValue >= 1000) {
                                    rangeText = "k"
                                    rangeValue /= 1000
                                }
                            }
                            itemView.findViewById<TextView>(R.id.range_value).text = "${rangeValue}${rangeText}"
                            itemView.findViewById<TextView>(R.id.car_updated).text = itemView.context.getString(
                                R.string.updated) + " " +  data.updatedDateTimeString

                            //check if car charging
                            if (data.charging()) {
                                // The timer field is shared, so only the first charging holder
                                // creates a timer and later binds leave it running. A bind that
                                // finds the car not charging cancels it for every holder.
                                if (timerLoopBatteryAnimation == null) {
                                    startLoopBatteryTimer()
                                }
                            } else {
                                stopLoopBatteryTimer()
                            }
                        }
                    }
                }
            }
        }

        /**
         * The thresholds are checked in rising order and each one that matches overwrites the
         * previous look. The icon starts red at the 0-bar level; a soc of 50 passes the 20 and 45
         * checks and ends at the 3-bar icon in the normal colour. A soc of exactly 20 or less
         * stays red, and any soc above 95 gets the full icon.
         */
        private fun getBatteryStatus(vehicle: UserVehicle) {
            vehicle.realTimeLastData?.let { data ->
                data.batterySOC?.let { soc ->
                    itemView.findViewById<TextView>(R.id.battery_value).setTextColor(context.getColor(R.color.bt_error_red))
                    itemView.findViewById<TextView>(R.id.battery_desc).setTextColor(context.getColor(R.color.bt_error_red))
                    itemView.findViewById<ImageView>(R.id.battery_icon).setColorFilter(context.getColor(R.color.bt_error_red))
                    itemView.findViewById<ImageView>(R.id.battery_icon).setImageResource(R.drawable.baseline_battery_0_bar_24)

                    //low charge
                    if (soc > 20) {
                        itemView.findViewById<TextView>(R.id.battery_value).setTextColor(context.getColor(R.color.settings_text_color))
                        itemView.findViewById<TextView>(R.id.battery_desc).setTextColor(context.getColor(R.color.settings_text_color))
                        itemView.findViewById<ImageView>(R.id.battery_icon).setColorFilter(context.getColor(R.color.settings_text_color))
                        itemView.findViewById<ImageView>(R.id.battery_icon).setImageResource(R.drawable.baseline_battery_1_bar_24)
                    }

                    //medium charge
                    if (soc > 45) {
                        itemView.findViewById<TextView>(R.id.battery_value).setTextColor(context.getColor(R.color.settings_text_color))
                        itemView.findViewById<TextView>(R.id.battery_desc).setTextColor(context.getColor(R.color.settings_text_color))
                        itemView.findViewById<ImageView>(R.id.battery_icon).setColorFilter(context.getColor(R.color.settings_text_color))
                        itemView.findViewById<ImageView>(R.id.battery_icon).setImageResource(R.drawable.baseline_battery_3_bar_24)
                    }

                    //enough charge
                    if (soc > 70) {
                        itemView.findViewById<TextView>(R.id.battery_value).setTextColor(context.getColor(R.color.settings_text_color))
                        itemView.findViewById<TextView>(R.id.battery_desc).setTextColor(context.getColor(R.color.settings_text_color))
                        itemView.findViewById<ImageView>(R.id.battery_icon).setColorFilter(context.getColor(R.color.settings_text_color))
                        itemView.findViewById<ImageView>(R.id.battery_icon).setImageResource(R.drawable.baseline_battery_5_bar_24)
                    }

                    //full charge
                    if (soc > 95) {
                        itemView.findViewById<TextView>(R.id.battery_value).setTextColor(context.getColor(R.color.settings_text_color))
                        itemView.findViewById<TextView>(R.id.battery_desc).setTextColor(context.getColor(R.color.settings_text_color))
                        itemView.findViewById<ImageView>(R.id.battery_icon).setColorFilter(context.getColor(R.color.settings_text_color))
                        itemView.findViewById<ImageView>(R.id.battery_icon).setImageResource(R.drawable.baseline_battery_full_24)
                    }
                }
            }

        }

        /**
         * Runs one animation cycle immediately, then schedules a repeat only if no timer exists
         * yet. The first scheduled run also fires at delay 0, so the cycle starts twice at almost
         * the same time.
         */
        private fun startLoopBatteryTimer() {
            chargingAnimation()
            if (timerLoopBatteryAnimation == null) {
                timerLoopBatteryAnimation = Timer()
                // The task runs on the Timer's own thread every 4800 ms. The animation's four 1000
                // ms steps finish at 4000 ms, leaving the full icon showing for about 800 ms
                // before the next cycle.
                timerLoopBatteryAnimation?.schedule(object : TimerTask() {
                    override fun run() {
                        // Once the hosting activity is destroyed, the timer cancels itself. The
                        // field is not cleared here, so a later bind still finds it non-null and
                        // does not start a new timer.
                        if ((context as? AppCompatActivity)?.isDestroyed == true) {
                            timerLoopBatteryAnimation?.cancel()
                            return
                        }
                        chargingAnimation()
                    }
                }, 0, 4800)
            }
        }

        /**
         * Clears the field so that a later charging bind can create a new timer, and puts the
         * battery colours back to the neutral text colour.
         */
        private fun stopLoopBatteryTimer() {
            timerLoopBatteryAnimation?.cancel()
            timerLoopBatteryAnimation = null
            itemView.findViewById<TextView>(R.id.battery_value).setTextColor(context.getColor(R.color.settings_text_color))
            itemView.findViewById<TextView>(R.id.battery_desc).setTextColor(context.getColor(R.color.settings_text_color))
            itemView.findViewById<ImageView>(R.id.battery_icon).setColorFilter(context.getColor(R.color.settings_text_color))
        }

        /**
         * Called from the timer thread, so all view changes are made inside runOnUiThread. Each
         * call sets the charging label and blue colours, then steps the icon through its levels.
         */
        internal fun chargingAnimation() {
            (context as AppCompatActivity)?.runOnUiThread {
                itemView.findViewById<TextView>(R.id.battery_desc).setText(context.getString(
                    R.string.car_charging))
                itemView.findViewById<ImageView>(R.id.battery_icon).setImageResource(R.drawable.baseline_battery_full_24)
                itemView.findViewById<TextView>(R.id.battery_value).setTextColor(context.getColor(R.color.blue))
                itemView.findViewById<TextView>(R.id.battery_desc).setTextColor(context.getColor(R.color.blue))
                itemView.findViewById<ImageView>(R.id.battery_icon).setColorFilter(context.getColor(R.color.blue))

                // Created inside the UI-thread block, so these Handlers post to the main looper.
                // Starting from full, the icon shows 1 bar at 1 s, 3 bars at 2 s, 5 bars at 3 s
                // and full again at 4 s.
                Handler().postDelayed({
                    itemView.findViewById<ImageView>(R.id.battery_icon).setImageResource(R.drawable.baseline_battery_1_bar_24)
                    Handler().postDelayed({
                        itemView.findViewById<ImageView>(R.id.battery_icon).setImageResource(R.drawable.baseline_battery_3_bar_24)
                        Handler().postDelayed({
                            itemView.findViewById<ImageView>(R.id.battery_icon).setImageResource(R.drawable.baseline_battery_5_bar_24)
                            Handler().postDelayed({
                                itemView.findViewById<ImageView>(R.id.battery_icon).setImageResource(R.drawable.baseline_battery_full_24)
                            }, 1000)
                        }, 1000)
                    }, 1000)
                }, 1000)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActiveSessionHolder {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself,
        // while parent still supplies the layout params.
        val v = LayoutInflater.from(context).inflate(R.layout.active_session_soc_cell, parent, false)
        return ActiveSessionHolder(v)
    }

    override fun onBindViewHolder(holder: ActiveSessionHolder, position: Int) {
        holder.bind(sessions[position])
    }

    override fun getItemCount(): Int = sessions.size

    /**
     * Uses the default locale, so the rounding and decimal separator follow it. For example,
     * format(12.345, 2) builds the pattern "%.2f" and gives "12.35" where the separator is a dot.
     */
    fun format(item: Double, precision: Int): String {
        return String.format("%." + precision + "f", item)
    }
}
