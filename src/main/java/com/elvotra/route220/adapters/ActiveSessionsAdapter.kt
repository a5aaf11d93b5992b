/*
 * Renders charging sessions as cards showing state of charge, power, energy, estimated price,
 * start date and a running elapsed-time clock. When one of the selected user's vehicles reports
 * charging, each card also shows a vehicle panel with battery, odometer and range.
 * onBindViewHolder hands each session to the holder's bind, which restarts the battery animation
 * and then fills the views. Stop and refresh taps go to the onSessionStopClick and onRefreshClick
 * callbacks with the session at the row's current position. The animation timer and
 * selectedVehicle are adapter fields shared by every holder, and detaching the adapter from its
 * RecyclerView cancels the timer.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.elvotra.route220.R
import com.elvotra.route220.models.responses.sessions.Session
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.models.responses.user.UserVehicle
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.parseRFCDateCompact

import kotlinx.android.synthetic.main.adapter_active_session.view.*

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Timer
import java.util.TimerTask

class ActiveSessionsAdapter(
    private val context: Context,
    var sessions: List<Session>
) : RecyclerView.Adapter<ActiveSessionsAdapter.ActiveSessionHolder>() {

    /**
     * Set by the owner and invoked with the tapped row's session; while it is null, taps do
     * nothing.
     */
    var onSessionStopClick: ((Session) -> Unit)? = null
    var onRefreshClick: ((Session) -> Unit)? = null
    /**
     * One timer serves the whole adapter. startLoopBatteryTimer creates it lazily, and
     * stopLoopBatteryTimer or detaching clears it back to null.
     */
    private var timerLoopBatteryAnimation: Timer? = null
    /**
     * Chosen during bind from the selected user's charging vehicles. It is not cleared between
     * binds, so a later row sees the value left by an earlier one.
     */
    private var selectedVehicle: UserVehicle? = null

    inner class ActiveSessionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(session: Session) {
            // Stop runs before start so the timer is recreated, because startLoopBatteryTimer only
            // builds a Timer when the field is null. Stopping also resets the colors to the
            // default before the animation paints them blue.
            stopLoopBatteryTimer()
            startLoopBatteryTimer()
            itemView.car_card.visibility = View.GONE

            itemView.stopButton.setOnClickListener {
                // adapterPosition is read at tap time rather than captured at bind, so the
                // callback gets the session now shown in this row. NO_POSITION, returned while the
                // item is being removed or laid out, is ignored.
                if (adapterPosition != RecyclerView.NO_POSITION) onSessionStopClick?.invoke(sessions[adapterPosition])
            }

            itemView.refresh.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onRefreshClick?.invoke(sessions[adapterPosition])
            }

            itemView.call.setOnClickListener {
                // startActivity throws if no app handles ACTION_DIAL, and the exception is only
                // printed.
                try {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:+390200000000")
                    itemView.context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // This uses selectedVehicle as it stands before this bind reassigns it further down.
            itemView.soc_value.text = getBatteryLevel(session, selectedVehicle)

            if (session.hasInstantPower()) {
                itemView.power_value.text = "${session.power} kW"
            } else {
                itemView.power_value.text = "--"
            }

            if (session.hasTotalEnergy()) {
                itemView.energy_value.text = "${session.energy} kWh"
            } else {
                itemView.energy_value.text = "--"
            }

            if (session.hasEstPrice()) {
                itemView.price_value.text = session.estimatePrice
            } else {
                itemView.price_value.text = "--"
            }

            itemView.session_name.text = session.evse ?: ""
            itemView.session_desc.text = session.stationName

            if (session.sessionStart != null) {
                val sessionStart = parseRFCDateCompact(session.sessionStart!!)
                if (sessionStart != null)
                    itemView.start_date_value.text = sessionStart
            }

            // A Chronometer counts up from base, so base = now minus chargeTime shows the time
            // already elapsed. For example, chargeTime 90 displays 01:30 and keeps running. A null
            // chargeTime starts the clock at zero.
            val seconds = session.chargeTime ?: 0
            itemView.sessionTime.base = SystemClock.elapsedRealtime() - (seconds * 1000)
            itemView.sessionTime.start()

            // java.time is only available from API 26 (O), so older devices show the label without
            // a timestamp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yy HH:mm"))
                itemView.updated.text =
                    itemView.context.getString(R.string.updated) + ": " + time
            } else {
                itemView.updated.text = itemView.context.getString(R.string.updated)
            }

            itemView.battery_icon.setImageResource(R.drawable.baseline_battery_5_bar_24)
            itemView.battery_value.setTextColor(itemView.resources.getColor(R.color.settings_text_color))
            itemView.battery_desc.setTextColor(itemView.resources.getColor(R.color.settings_text_color))
            itemView.battery_icon.setColorFilter(itemView.resources.getColor(R.color.settings_text_color))
            itemView.odometer_icon.setColorFilter(itemView.resources.getColor(R.color.settings_text_color))
            itemView.range_icon.setColorFilter(itemView.resources.getColor(R.color.settings_text_color))


            // In case a vehicle is charging show the vehicle data
            val user: User? = itemView.context.getSelectedUser()
            // The last vehicle in the list whose real-time data reports charging wins. If none is
            // charging, the earlier value of selectedVehicle stays.
            user?.vehicles?.forEach { vehicle ->
                if (vehicle!!.realTimeLastData != null && vehicle.realTimeLastData!!.charging())
                    selectedVehicle = vehicle
            }

            selectedVehicle?.let { vehicle ->
                itemView.car_card.visibility = View.VISIBLE

                itemView.car_name.text = vehicle.name
                // A missing brand, model or year shows as empty text, and a missing capacity shows
                // as 0. A vehicle with only a year therefore reads "  2020 0kWh".
                itemView.car_model.text =
                    "${vehicle.brand ?: ""} ${vehicle.model ?: ""} ${vehicle.year ?: ""} ${vehicle.capacity ?: 0}kWh"

                if (vehicle.isConnected() == true) {
                    // These placeholders remain when the vehicle is connected but has no real-time
                    // data.
                    itemView.battery_value.text = "--"
                    itemView.odometer_value.text = "--"
                    itemView.range_value.text = "--"

                    if (vehicle.realTimeLastData != null) {


                        itemView.battery_value.text = getBatteryLevel(session, vehicle)

                        // A positive reading is divided by 1000 in whole numbers, so 123456 shows
                        // 123. A zero or null reading shows 0.
                        var odometer = vehicle.realTimeLastData!!.odometer ?: 0
                        if (odometer > 0) {
                            odometer /= 1000
                        }
                        itemView.odometer_value.text = "$odometer"

                        // The range is divided by 1000, and divided again with a "k" suffix when
                        // the result reaches 1000. For example, 250000 shows 250, while 1500000
                        // becomes 1500, then 1, and shows "1k". The division is whole-number, so
                        // remainders are dropped.
                        var range = vehicle.realTimeLastData!!.range ?: 0

                        var postText = ""
                        if (range > 0) {
                            range /= 1000
                            if (range >= 1000) {
                                range /= 1000
                                postText = "k"
                            }
                        }
                        itemView.range_value.text = "$range$postText"
                    }
                }

            } ?: run {
                itemView.car_card.visibility = View.GONE
            }

        }

        /**
         * Runs one animation frame at once. Only if no timer exists does it schedule
         * chargingAnimation on a Timer background thread, starting immediately and repeating every
         * 4800 ms.
         */
        private fun startLoopBatteryTimer() {
            chargingAnimation()
            if (timerLoopBatteryAnimation == null) {
                timerLoopBatteryAnimation = Timer()
                timerLoopBatteryAnimation?.schedule(object : TimerTask() {
                    override fun run() {
                        chargingAnimation()
                    }
                }, 0, 4800L)
            }
        }

        /**
         * Cancelling stops future timer runs, but Handler steps already posted by
         * chargingAnimation still run.
         */
        private fun stopLoopBatteryTimer() {
            timerLoopBatteryAnimation?.cancel()
            timerLoopBatteryAnimation = null
            itemView.battery_value.setTextColor(
                context.getColor(R.color.settings_text_color)
            )
            itemView.battery_desc.setTextColor(
                context.getColor(R.color.settings_text_color)
            )
            itemView.battery_icon.setColorFilter(
                context.getColor(R.color.settings_text_color)
            )

            itemView.soc_value.setTextColor(
                context.getColor(R.color.settings_text_color)
            )
            itemView.soc_desc.setTextColor(
                context.getColor(R.color.settings_text_color)
            )
            itemView.soc_icon.setColorFilter(
                context.getColor(R.color.settings_text_color)
            )
        }

        /**
         * The Timer thread calls this, so the view work is posted to the main thread with
         * runOnUiThread. The cast needs context to be an AppCompatActivity, or it throws
         * ClassCastException. Each frame sets the charging labels and blue colors, then steps the
         * icons to 1, 3 and 5 bars and then full at 1-second intervals. That takes 4 s in total,
         * inside the 4.8 s timer period.
         */
        fun chargingAnimation() {
            (context as AppCompatActivity).runOnUiThread {
                itemView.battery_desc.text = context.getString(R.string.car_charging)
                itemView.battery_icon.setImageResource(R.drawable.baseline_battery_full_24)
                itemView.soc_desc.text = context.getString(R.string.car_charging)
                itemView.soc_icon.setImageResource(R.drawable.baseline_battery_full_24)


                itemView.battery_value.setTextColor(
                    context.getColor(R.color.blue)
                )
                itemView.battery_desc.setTextColor(
                    context.getColor(R.color.blue)
                )
                itemView.battery_icon.setColorFilter(
                    context.getColor(R.color.blue)
                )
                itemView.soc_value.setTextColor(
                    context.getColor(R.color.blue)
                )
                itemView.soc_desc.setTextColor(
                    context.getColor(R.color.blue)
                )
                itemView.soc_icon.setColorFilter(
                    context.getColor(R.color.blue)
                )

                // These Handlers are created on the main thread inside runOnUiThread, so their
                // delayed steps also run there. Each step is nested in the previous one, which
                // keeps the bar order fixed.
                Handler().postDelayed({
                    itemView.battery_icon.setImageResource(R.drawable.baseline_battery_1_bar_24)
                    itemView.soc_icon.setImageResource(R.drawable.baseline_battery_1_bar_24)

                    Handler().postDelayed({
                        itemView.battery_icon.setImageResource(R.drawable.baseline_battery_3_bar_24)
                        itemView.soc_icon.setImageResource(R.drawable.baseline_battery_3_bar_24)

                        Handler().postDelayed({
                            itemView.battery_icon.setImageResource(R.drawable.baseline_battery_5_bar_24)
                            itemView.soc_icon.setImageResource(R.drawable.baseline_battery_5_bar_24)

                            Handler().postDelayed({
                                itemView.battery_icon.setImageResource(R.drawable.baseline_battery_full_24)
                                itemView.soc_icon.setImageResource(R.drawable.baseline_battery_full_24)

                            }, 1000)
                        }, 1000)
                    }, 1000)
                }, 1000)

            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActiveSessionHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_active_session, parent, false)
        return ActiveSessionHolder(view)
    }

    override fun getItemCount(): Int = sessions.size

    /**
     * Cancels the shared timer so it stops posting frames once the list is detached.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        timerLoopBatteryAnimation?.cancel()
        timerLoopBatteryAnimation = null
    }

    /**
     * The session's own soc takes priority. The vehicle's batterySOC is used only when its
     * real-time data reports chargingAndUpdated, and "--" is returned otherwise. Formatting with
     * "%.0f" rounds, so soc 57.6 shows "58%".
     */
    private fun getBatteryLevel(session: Session, selectedVehicle: UserVehicle?) : String {
        var batteryLevel = "--"

        if (session.hasSoc()) {
            batteryLevel = String.format("%.0f", session.soc) + "%"
        } else {
            if (selectedVehicle != null) {
                val realTimeLastData = selectedVehicle.realTimeLastData
                if (realTimeLastData != null) {
                    if (realTimeLastData.chargingAndUpdated()) {
                        val stateOfCharge = realTimeLastData.batterySOC
                        if (stateOfCharge != null) {
                            batteryLevel = String.format("%.0f", stateOfCharge.toDouble()) + "%"
                        }
                    }
                }
            }
        }
        return batteryLevel
    }

    override fun onBindViewHolder(holder: ActiveSessionHolder, position: Int) {
        // All of the row's rendering is done by bind.
        holder.bind(sessions[position])
    }
}
