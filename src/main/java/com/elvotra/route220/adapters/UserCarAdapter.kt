/*
 * Shows a user's vehicles as rows in a RecyclerView, one card per car, and reports taps back to
 * its owner through two callbacks. The owner hands over a list with setVehicleList, and
 * onBindViewHolder passes each vehicle to CarCellViewHolder.bind. Connected cars get live battery,
 * odometer and range values plus a notification-SoC tab strip. Other cars get a connect button
 * instead. While a car is charging, each row runs its own Timer that replays a battery-fill
 * animation on the UI thread. The row's attach listener stops that timer when the row leaves the
 * window and restarts it when the row comes back.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.user.UserVehicle
import java.util.Timer
import java.util.TimerTask

// --- Adapter ---
 class UserCarAdapter(private val context: Context) :
    RecyclerView.Adapter<UserCarAdapter.CarCellViewHolder>() {

    /**
     * Starts empty, so getItemCount is 0 and nothing is drawn until setVehicleList is called.
     */
    private var vehicleList: List<UserVehicle> = emptyList()
    /**
     * Called with the bound vehicle and the tab position (0, 1 or 2), not a SoC percentage, so the
     * receiver must map the position back itself. If this is null, tab taps are ignored.
     */
    var onNotificationSocSegmentChanged: ((UserVehicle, Int) -> Unit)? = null


    /**
     * Receives the vehicle at the row's current adapter position when its connect button is
     * tapped; if this is null, the tap does nothing.
     */
    var onConnectClick: ((UserVehicle) -> Unit)? = null

    /**
     * Replaces the whole list and redraws every visible row, so each bound row runs bind again,
     * including its timer logic.
     */
    fun setVehicleList(vehicles: List<UserVehicle>) {
        vehicleList = vehicles
        notifyDataSetChanged() // ou use DiffUtil para performance
    }

    /**
     * Passing false for attachToRoot leaves adding the view to the parent to the RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarCellViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.adapter_user_car, parent, false)
        return CarCellViewHolder(view)
    }

    override fun onBindViewHolder(holder: CarCellViewHolder, position: Int) {
        val vehicle = vehicleList[position]
        holder.bind(vehicle)
    }

    override fun getItemCount(): Int = vehicleList.size


    // --- ViewHolder ---
    inner class CarCellViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Non-null only while the charging animation loop is running; start and stop use it to
         * avoid a second timer.
         */
        private var timerLoopBatteryAnimation: Timer? = null
        /**
         * Set only when a detach stopped a running timer, so a reattach restarts the loop only for
         * rows that were animating.
         */
        private var timerPausedOnDetach = false

        init {
            itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    if (timerPausedOnDetach) {
                        timerPausedOnDetach = false
                        startLoopBatteryTimer()
                    }
                }

                // A Timer keeps firing on its own thread while the row is off screen; stopping it
                // here halts those ticks.
                override fun onViewDetachedFromWindow(v: View) {
                    if (timerLoopBatteryAnimation != null) {
                        stopLoopBatteryTimer()
                        timerPausedOnDetach = true
                    }
                }
            })
        }

        /**
         * Rows are recycled, so the battery icon and colours are first reset to their defaults;
         * otherwise a previous car's red or charging state would carry over. Clearing
         * timerPausedOnDetach keeps a new car from inheriting a restart that belonged to the old
         * one.
         */
        fun bind(vehicle: UserVehicle) {
            timerPausedOnDetach = false
            itemView.findViewById<ImageView>(R.id.battery_icon).setImageResource(R.drawable.baseline_battery_5_bar_24)
            itemView.findViewById<TextView>(R.id.battery_value).setTextColor(itemView.resources.getColor(R.color.settings_text_color))
            itemView.findViewById<TextView>(R.id.battery_desc).setTextColor(itemView.resources.getColor(R.color.settings_text_color))
            itemView.findViewById<ImageView>(R.id.battery_icon).setColorFilter(itemView.resources.getColor(R.color.settings_text_color))
            itemView.findViewById<ImageView>(R.id.odometer_icon).setColorFilter(itemView.resources.getColor(R.color.settings_text_color))
            itemView.findViewById<ImageView>(R.id.range_icon).setColorFilter(itemView.resources.getColor(R.color.settings_text_color))

            itemView.findViewById<TextView>(R.id.car_name).text = vehicle.name
            // Missing fields become empty strings and a missing capacity becomes 0.0, so a vehicle
            // with none of them set shows "   0.0 kWh".
            itemView.findViewById<TextView>(R.id.car_model).text =
                "${vehicle.brand ?: ""} ${vehicle.model ?: ""} ${vehicle.year ?: ""} ${vehicle.capacity ?: 0.0} kWh"

            // Placeholders ("--") are written first, so a connected car without realTimeLastData
            // still shows a complete row.
            if (vehicle.isConnected()) {
                itemView.findViewById<TextView>(R.id.notificationSocLabel).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.notificationSocView).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.notificationSocLabel).visibility = View.VISIBLE
                itemView.findViewById<MaterialButton>(R.id.connectCarButton).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.valuesStack).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.battery_value).text = "--"
                itemView.findViewById<TextView>(R.id.odometer_value).text = "--"
                itemView.findViewById<TextView>(R.id.range_value).text = "--"
                itemView.findViewById<TextView>(R.id.car_updated).text =
                    itemView.context.getString(R.string.updated, "--")

                // A recycled row drops the listener of the car it showed before, so neither the
                // default tab below nor a tap calls back for that car.
                itemView.findViewById<TabLayout>(R.id.notificationSocSegment).clearOnTabSelectedListeners()
                //Settup default Tab
                when(vehicle.notificationSoc){
                    // Maps the stored SoC to a tab: 80 selects tab 1, 100 selects tab 2, and any
                    // other value, including null, selects tab 0. getTabAt returns null for a
                    // missing index, and then nothing is selected.
                    80 -> {
                        itemView.findViewById<TabLayout>(R.id.notificationSocSegment).getTabAt(1)?.select()
                    }
                    100 -> {
                        itemView.findViewById<TabLayout>(R.id.notificationSocSegment).getTabAt(2)?.select()
                    }
                    else -> {
                        itemView.findViewById<TabLayout>(R.id.notificationSocSegment).getTabAt(0)?.select()
                    }
                }

                // Selecting the default tab above happens before this line, so it does not
                // trigger this listener during this bind.
                itemView.findViewById<TabLayout>(R.id.notificationSocSegment).addOnTabSelectedListener(object :
                    TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        tab?.let {
                            // The vehicle comes from the bind that added this listener, so a tap
                            // reports the car the row shows now.
                            val index = it.position
                            onNotificationSocSegmentChanged?.invoke(vehicle, index)
                        }
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {}
                    override fun onTabReselected(tab: TabLayout.Tab?) {}
                })

                // Only this block touches the charging timer, so it runs only for connected cars
                // that have real-time data.
                vehicle.realTimeLastData?.let { data ->
                    getBatteryStatus(vehicle)
                    // A fractional SoC is cut by toInt, so 73.6 shows as 73%.
                    itemView.findViewById<TextView>(R.id.battery_value).text =
                        "${data.batterySOC?.toInt() ?: 0.0}%"

                    var odometer = data.odometer ?: 0
                    var odometerText = ""

                    // Divides by 1000, then divides again and adds "k" when the result is still
                    // 1000 or more. With integer division, 2,500,000 becomes 2500 and then "2k",
                    // and 999,999 becomes "999". Zero and negative values are shown unchanged.
                    if (odometer > 0) {
                        odometer /= 1000
                        if (odometer >= 1000) {
                            odometer /= 1000
                            odometerText = "k"
                        }
                    }

                    itemView.findViewById<TextView>(R.id.odometer_value).text = "$odometer$odometerText"

                    // Uses the same scaling as the odometer, so 45,000 shows as "45".
                    var range = data.range ?: 0
                    var rangeText = ""

                    if (range > 0) {
                        range /= 1000
                        if (range >= 1000) {
                            range /= 1000
                            rangeText = "k"
                        }
                    }

                    itemView.findViewById<TextView>(R.id.range_value).text = "$range$rangeText"

                    // This uses the updated string with no format argument and adds the timestamp
                    // after a space. The placeholder above passes "--" as a format argument
                    // instead.
                    itemView.findViewById<TextView>(R.id.car_updated).text =
                    "${itemView.context.getString(R.string.updated)} ${data.updatedDateTimeString}"

                    // Loop the charging animation while the car is charging
                    if (data.charging()) {
                        // The null checks keep a rebind of a car that is still charging from
                        // adding a second timer, and keep a car that is not charging from
                        // resetting colours it never changed.
                        if (timerLoopBatteryAnimation == null) {
                            startLoopBatteryTimer()
                        }
                    } else {
                        if (timerLoopBatteryAnimation != null) {
                            stopLoopBatteryTimer()
                        }
                    }
                }

            } else {
                // The connect layout hides the value stack and the SoC controls, and reuses
                // car_updated for instructions instead of a timestamp.
                itemView.findViewById<TextView>(R.id.notificationSocLabel).visibility = View.GONE
                itemView.findViewById<View>(R.id.notificationSocView).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.notificationSocLabel).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.valuesStack).visibility = View.GONE
                itemView.findViewById<MaterialButton>(R.id.connectCarButton).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.car_updated).text =
                    itemView.context.getString(R.string.car_row_connect_instructions)

                // Clique no botão de conexão
                itemView.findViewById<MaterialButton>(R.id.connectCarButton).setOnClickListener {
                    // The position is read when the tap happens, not when the row was bound, so
                    // the lookup follows the current list. NO_POSITION appears while the row is
                    // being removed or the adapter is waiting on a layout pass.
                    if (adapterPosition != RecyclerView.NO_POSITION) onConnectClick?.invoke(vehicleList[adapterPosition])
                }
            }
        }

        /**
         * The method first applies the red 0-bar state, and then each threshold the SoC passes
         * overwrites the previous one, so the last one passed wins. For a SoC of 50, the 20 and 45
         * checks both pass, giving the 3-bar icon in the default colour. Because the comparisons
         * are strict, a SoC of exactly 20 stays red. A null SoC leaves the row unchanged.
         */
        private fun getBatteryStatus(vehicle: UserVehicle) {
            vehicle.realTimeLastData?.batterySOC?.let { soc ->

                itemView.findViewById<TextView>(R.id.battery_value).setTextColor(context.getColor(R.color.bt_error_red))
                itemView.findViewById<TextView>(R.id.battery_desc).setTextColor(context.getColor(R.color.bt_error_red))
                itemView.findViewById<ImageView>(R.id.battery_icon).setColorFilter(context.getColor(R.color.bt_error_red))
                itemView.findViewById<ImageView>(R.id.battery_icon).setImageResource(R.drawable.baseline_battery_0_bar_24)

                if (soc > 20) {
                    itemView.findViewById<TextView>(R.id.battery_value).setTextColor(context.getColor(R.color.settings_text_color))
                    itemView.findViewById<TextView>(R.id.battery_desc).setTextColor(context.getColor(R.color.settings_text_color))
                    itemView.findViewById<ImageView>(R.id.battery_icon).setColorFilter(context.getColor(R.color.settings_text_color))
                    itemView.findViewById<ImageView>(R.id.battery_icon).setImageResource(R.drawable.baseline_battery_1_bar_24)
                }
                if (soc > 45) {
                    itemView.findViewById<TextView>(R.id.battery_value).setTextColor(context.getColor(R.color.settings_text_color))
                    itemView.findViewById<TextView>(R.id.battery_desc).setTextColor(context.getColor(R.color.settings_text_color))
                    itemView.findViewById<ImageView>(R.id.battery_icon).setColorFilter(context.getColor(R.color.settings_text_color))
                    itemView.findViewById<ImageView>(R.id.battery_icon).setImageResource(R.drawable.baseline_battery_3_bar_24)
                }
                if (soc > 70) {
                    itemView.findViewById<TextView>(R.id.battery_value).setTextColor(context.getColor(R.color.settings_text_color))
                    itemView.findViewById<TextView>(R.id.battery_desc).setTextColor(context.getColor(R.color.settings_text_color))
                    itemView.findViewById<ImageView>(R.id.battery_icon).setColorFilter(context.getColor(R.color.settings_text_color))
                    itemView.findViewById<ImageView>(R.id.battery_icon).setImageResource(R.drawable.baseline_battery_5_bar_24)
                }
                if (soc > 95) {
                    itemView.findViewById<TextView>(R.id.battery_value).setTextColor(context.getColor(R.color.settings_text_color))
                    itemView.findViewById<TextView>(R.id.battery_desc).setTextColor(context.getColor(R.color.settings_text_color))
                    itemView.findViewById<ImageView>(R.id.battery_icon).setColorFilter(context.getColor(R.color.settings_text_color))
                    itemView.findViewById<ImageView>(R.id.battery_icon).setImageResource(R.drawable.baseline_battery_full_24)
                }
            }
        }

        /**
         * Draws the first frame at once. The timer then starts with a delay of 0 and repeats every
         * 4800 ms. Each cycle takes about 4 seconds (full, then 1, 3 and 5 bars, then full at
         * one-second steps), leaving 0.8 seconds on the full icon before the next cycle.
         */
        private fun startLoopBatteryTimer() {
            chargingAnimation()
            if (timerLoopBatteryAnimation == null) {
                timerLoopBatteryAnimation = Timer()
                // TimerTask.run executes on the Timer's background thread, which is why
                // chargingAnimation hops to the UI thread.
                timerLoopBatteryAnimation?.schedule(object : TimerTask() {
                    override fun run() {
                        chargingAnimation()
                    }
                }, 0, 4800)
            }
        }

        /**
         * Cancelling stops future ticks, but frames already posted to a Handler still run and can
         * change the icon afterwards. The colours and the "Charging" text are reset here because
         * chargingAnimation left them.
         */
        private fun stopLoopBatteryTimer() {
            if (timerLoopBatteryAnimation != null) {
                timerLoopBatteryAnimation?.cancel()
            }
            // Clearing the field lets the next startLoopBatteryTimer create a new Timer, because a
            // cancelled Timer cannot schedule again.
            timerLoopBatteryAnimation = null
            itemView.findViewById<TextView>(R.id.battery_desc).text = ""
            itemView.findViewById<TextView>(R.id.battery_value).setTextColor(context.getColor(R.color.settings_text_color))
            itemView.findViewById<TextView>(R.id.battery_desc).setTextColor(context.getColor(R.color.settings_text_color))
            itemView.findViewById<ImageView>(R.id.battery_icon).setColorFilter(context.getColor(R.color.settings_text_color))

        }

        /**
         * Requires context to be an AppCompatActivity, because the cast fails for any other kind
         * of context. Every frame goes through runOnUiThread, so calls from the timer thread and
         * from bind both end up on the main thread.
         */
        fun chargingAnimation() {
            (context as AppCompatActivity?)?.runOnUiThread {
                itemView.findViewById<TextView>(R.id.battery_desc).text = context.getString(R.string.car_charging)
                itemView.findViewById<ImageView>(R.id.battery_icon).setImageResource(R.drawable.baseline_battery_full_24)
                itemView.findViewById<TextView>(R.id.battery_value).setTextColor(context.getColor(R.color.blue))
                itemView.findViewById<TextView>(R.id.battery_desc).setTextColor(context.getColor(R.color.blue))
                itemView.findViewById<ImageView>(R.id.battery_icon).setColorFilter(context.getColor(R.color.blue))

                // The no-argument Handler binds to the current thread's Looper, which here is the
                // main one. Each nested post starts its one-second delay only after the previous
                // frame has run, so frames follow one another instead of firing together.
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
}
