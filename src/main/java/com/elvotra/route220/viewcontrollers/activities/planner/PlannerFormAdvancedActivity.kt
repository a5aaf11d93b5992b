/*
 * Lets the user edit the advanced options of a route plan: departure and arrival date and time,
 * avoid-criteria, connectors, driving style and a speed-recommendation flag. onCreate applies a
 * per-user theme, inflates the layout, loads a RoutePayload and binds every control to it. Each
 * control's handler changes that one payload, calls save right away and, for dates, refreshes the
 * button texts. Connectors are chosen in PlannerConnectorsActivity and come back as JSON through
 * onActivityResult. There is no confirm step: reset clears the advanced filters, saves and closes,
 * while back leaves with what each control already saved.
 */
package com.elvotra.route220.viewcontrollers.activities.planner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.tabs.TabLayout
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.requests.planner.DrivingStyle
import com.elvotra.route220.models.requests.planner.RoutePayload
import com.elvotra.route220.models.responses.planner.Connector
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getSelectedUser
import kotlinx.android.synthetic.main.activity_planner_form_advanced.*
import java.util.Calendar
import java.util.Date

class PlannerFormAdvancedActivity : AppCompatActivity() {

    /**
     * Request code passed to startActivityForResult for the connectors screen; onActivityResult
     * only handles results that carry this code.
     */
    private val RESULT_CONNECTORS = 109
    /**
     * Placeholder until onCreate replaces it with the result of load; every handler reads and
     * writes this single instance, so edits made with different controls add up.
     */
    private var routePayload: RoutePayload = RoutePayload()

    /**
     * Wraps the base context with Lokalise, so strings this activity resolves go through that
     * wrapper.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            super.attachBaseContext(LokaliseContextWrapper.wrap(newBase))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because styles applied to the theme after inflation
        // would not reach views that already exist.
        setCustomTheme()
        setContentView(R.layout.activity_planner_form_advanced)

        initToolbar()

        // Loaded after the toolbar but before bindUI, since bindUI reads the payload to set each
        // control's starting state.
        routePayload = routePayload.load(this)
        bindUI()
    }

    private fun initToolbar() {
        tabsToolbar.setTitle(getString(R.string.route_plan_advanced_title));
        tabsToolbar.navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        // Back needs no save of its own, because every control already saves the payload as it
        // changes.
        tabsToolbar.setNavigationOnClickListener {
            this.onBackPressed()
        }
    }

    private fun bindUI() {

        // The date and time buttons show two views of the same departure value, which is why
        // handlers refresh through bindDateTextViews rather than updating one button.
        startDateButton.text = routePayload.departureDateString()
        startDateButton.setOnClickListener {
            // The picker opens on today whatever the stored departure is.
            val datePicker =
                MaterialDatePicker.Builder.datePicker()
                    .setTitleText("Select date")
                    .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
                    .build()

            datePicker.show(supportFragmentManager, "tag")

            // The selection arrives as milliseconds for the start of the chosen day in UTC and is
            // stored as a decimal string, replacing the whole departure value including its
            // previous time of day.
            datePicker.addOnPositiveButtonClickListener { l ->
                routePayload.departureTime = l.toString()
                routePayload.save(this)
                bindDateTextViews()
            }
        }

        startTimeButton.text = routePayload.departureTimeString()
        // Parsed from the displayed text: for "08:30" the split gives ["08", "30"], so hour 8 and
        // minute 30; a part missing after the split falls back to 12 or 10. These are read once
        // here, so each opening of the picker starts from the time shown when the screen was
        // bound.
        val hour = routePayload.departureTimeString().split(":").getOrNull(0)?.toInt() ?: 12
        val minute = routePayload.departureTimeString().split(":").getOrNull(1)?.toInt() ?: 10
        startTimeButton.setOnClickListener {
            val timePicker = MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_24H)
                .setHour(hour)
                .setMinute(minute)
                .build()

            timePicker.show(supportFragmentManager, "tag")
            timePicker.addOnPositiveButtonClickListener {
                val selectedHour = timePicker.hour
                val selectedMinute = timePicker.minute
                // Starts from the stored departure so its day is kept. Only hour and minute are
                // replaced, in the device's default time zone, and seconds and milliseconds stay
                // as they were: a stored 09:15:42 with 18:05 picked gives 18:05:42 on the same
                // day.
                val currentTime = Calendar.getInstance()
                currentTime.time = routePayload.departureDate()
                with (currentTime) {
                    set(Calendar.HOUR_OF_DAY, selectedHour)
                    set(Calendar.MINUTE, selectedMinute)
                }
                routePayload.departureTime = currentTime.time.time.toString()
                routePayload.save(this)
                bindDateTextViews()
            }
        }

        clearStartDate.setOnClickListener {
            // Clearing resets the departure to the current moment rather than to null, so the
            // departure always holds a value.
            routePayload.departureTime = Date().time.toString()
            routePayload.save(this)
            bindDateTextViews()
        }

        endDateButton.text = routePayload.arrivalDateString()
        endDateButton.setOnClickListener {
            val datePicker =
                MaterialDatePicker.Builder.datePicker()
                    .setTitleText("Select date")
                    .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
                    .build()

            datePicker.show(supportFragmentManager, "tag")

            datePicker.addOnPositiveButtonClickListener { l ->
                routePayload.arrivalTime = l.toString()
                routePayload.save(this)
                bindDateTextViews()
            }
        }

        endTimeButton.text = routePayload.arrivalTimeString()
        // Taken from the departure text, so the arrival picker opens on the departure time shown
        // when the screen was bound.
        val hourEnd = routePayload.departureTimeString().split(":").getOrNull(0)?.toInt() ?: 12
        val minuteEnd = routePayload.departureTimeString().split(":").getOrNull(1)?.toInt() ?: 10
        endTimeButton.setOnClickListener {
            val timePicker = MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_24H)
                .setHour(hourEnd)
                .setMinute(minuteEnd)
                .build()

            timePicker.show(supportFragmentManager, "tag")
            timePicker.addOnPositiveButtonClickListener {
                val selectedHour = timePicker.hour
                val selectedMinute = timePicker.minute
                val currentTime = Calendar.getInstance()
                // Unlike departure, arrival may be empty; with no arrival set the current moment
                // is the base, so picking 18:05 yields today at 18:05.
                currentTime.time = routePayload.arrivalDate() ?: Date()
                with (currentTime) {
                    set(Calendar.HOUR_OF_DAY, selectedHour)
                    set(Calendar.MINUTE, selectedMinute)
                }
                routePayload.arrivalTime = currentTime.time.time.toString()
                routePayload.save(this)
                bindDateTextViews()
            }
        }

        clearEndDate.setOnClickListener {
            // The arrival is cleared and saved at once, so the stored arrival time is removed.
            routePayload.arrivalTime = null
            routePayload.save(this)
            bindDateTextViews()
        }

        // Criterion:
        with (findViewById<SwitchCompat>(R.id.tollsSwitch)) {
            // isChecked is set before the listener is attached, so restoring the switch does not
            // trigger a save; the three switches below keep the same order. Each toggle adds or
            // removes only its own criterion and leaves the others in criterias untouched.
            this.isChecked = routePayload.criterias.contains(RoutePayload.TypeOfCriteria.AVOID_TOLLS)
            this.setOnCheckedChangeListener { _, b ->
                if (b) {
                    routePayload.criterias.add(RoutePayload.TypeOfCriteria.AVOID_TOLLS)
                } else {
                    routePayload.criterias.remove(RoutePayload.TypeOfCriteria.AVOID_TOLLS)
                }
                routePayload.save(this@PlannerFormAdvancedActivity)
            }
        }

        with (findViewById<SwitchCompat>(R.id.motorwaysSwitch)) {
            this.isChecked = routePayload.criterias.contains(RoutePayload.TypeOfCriteria.AVOID_MOTORWAYS)
            this.setOnCheckedChangeListener { _, b ->
                if (b) {
                    routePayload.criterias.add(RoutePayload.TypeOfCriteria.AVOID_MOTORWAYS)
                } else {
                    routePayload.criterias.remove(RoutePayload.TypeOfCriteria.AVOID_MOTORWAYS)
                }
                routePayload.save(this@PlannerFormAdvancedActivity)
            }
        }

        with (findViewById<SwitchCompat>(R.id.ferriesSwitch)) {
            this.isChecked = routePayload.criterias.contains(RoutePayload.TypeOfCriteria.AVOID_FERRIES)
            this.setOnCheckedChangeListener { _, b ->
                if (b) {
                    routePayload.criterias.add(RoutePayload.TypeOfCriteria.AVOID_FERRIES)
                } else {
                    routePayload.criterias.remove(RoutePayload.TypeOfCriteria.AVOID_FERRIES)
                }
                routePayload.save(this@PlannerFormAdvancedActivity)
            }
        }

        with (findViewById<SwitchCompat>(R.id.crossSwitch)) {
            this.isChecked = routePayload.criterias.contains(RoutePayload.TypeOfCriteria.AVOID_CROSSING_BORDER)
            this.setOnCheckedChangeListener { _, b ->
                if (b) {
                    routePayload.criterias.add(RoutePayload.TypeOfCriteria.AVOID_CROSSING_BORDER)
                } else {
                    routePayload.criterias.remove(RoutePayload.TypeOfCriteria.AVOID_CROSSING_BORDER)
                }
                routePayload.save(this@PlannerFormAdvancedActivity)
            }
        }


        // Only a non-empty list replaces the label; otherwise the layout's own text stays. A
        // connector without a name adds an empty entry, so names "A", null, "B" give "A, , B".
        routePayload.selectedConnectors?.let {
            if (!it.isNullOrEmpty()) {
                connectorsLabel.text = it.joinToString(", ") { connector -> connector.name ?: "" }
            }
        }

        connectorsCard.setOnClickListener {
            try {
                val intent = Intent(this, PlannerConnectorsActivity::class.java)
                // If PlannerConnectorsActivity is already in this task, it is brought to the front
                // instead of a new one being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivityForResult(intent, RESULT_CONNECTORS)
            } catch (exc:Exception) {
                exc.printStackTrace()
            }
        }

        // The selection is restored before the listener below is added, so restoring neither saves
        // nor rebuilds drivingStyle; any mode other than these three leaves the tab layout's own
        // default selection.
        when (routePayload.drivingStyle.mode) {
            DrivingStyle.TypeOfDrivingStyle.ECO -> {
                val tab = drivingTab.getTabAt(0)
                tab?.select()
            }
            DrivingStyle.TypeOfDrivingStyle.NORMAL -> {
                val tab = drivingTab.getTabAt(1)
                tab?.select()
            }
            DrivingStyle.TypeOfDrivingStyle.SPORT -> {
                val tab = drivingTab.getTabAt(2)
                tab?.select()
            }
            else -> { }
        }
        drivingTab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Tab positions 0, 1 and 2 must match the order used when restoring the selection
                // above. Any other position leaves mode at the DrivingStyle default. The choice is
                // saved, as every other control here saves its own.
                if (tab != null) {
                    // A fresh DrivingStyle replaces the previous object, so any fields besides
                    // mode return to their DrivingStyle defaults.
                    this@PlannerFormAdvancedActivity.routePayload.drivingStyle =
                        DrivingStyle().apply {
                            when (tab.position) {
                                0 -> { this.mode = DrivingStyle.TypeOfDrivingStyle.ECO }
                                1 -> { this.mode = DrivingStyle.TypeOfDrivingStyle.NORMAL }
                                2 -> { this.mode = DrivingStyle.TypeOfDrivingStyle.SPORT }
                            }
                        }
                    routePayload.save(this@PlannerFormAdvancedActivity)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) { }
            override fun onTabReselected(tab: TabLayout.Tab?) { }

        })


        with (findViewById<SwitchCompat>(R.id.limitSpeedSwitch)) {
            // Same order as the criteria switches: state first, then the listener that writes
            // allowMaxSpdReco and saves.
            this.isChecked = routePayload.allowMaxSpdReco
            this.setOnCheckedChangeListener { _, b ->
                routePayload.allowMaxSpdReco = b
                routePayload.save(this@PlannerFormAdvancedActivity)
            }

        }

        buttonReset.setOnClickListener {
            // The screen closes without rebinding, so the cleared state is only seen when the
            // screen is opened again.
            routePayload.resetAdvancedFilters()
            routePayload.save(this)
            finish()
        }
    }

    /**
     * Called after every date or time change; all four texts are read again because picking or
     * clearing one value can change how both its date and its time are shown.
     */
    private fun bindDateTextViews() {
        startDateButton.text = routePayload.departureDateString()
        startTimeButton.text = routePayload.departureTimeString()
        endDateButton.text = routePayload.arrivalDateString()
        endTimeButton.text = routePayload.arrivalTimeString()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RESULT_CONNECTORS
            && resultCode == RESULT_OK) {

            // Without the extra, the fallback text is parsed instead; if parsing throws, the
            // exception is caught and printed and the payload and label stay as they were.
            val param = data?.getStringExtra("connectors") ?: "{}"
            try {
                val type = object : TypeToken<List<Connector>>() {}.type
                val connectors: List<Connector> = Gson().fromJson(param, type)

                // Gson builds List types as ArrayList, which lets this cast to MutableList
                // succeed. bindConnectors is called before save, so any change it makes to the
                // payload is included in what is saved.
                routePayload.selectedConnectors = connectors as MutableList<Connector>
                routePayload.bindConnectors()
                routePayload.save(this)

                routePayload.selectedConnectors?.let {
                    if (!it.isNullOrEmpty()) {
                        connectorsLabel.text = it.joinToString(", ") { connector -> connector.name ?: "" }
                    } else {
                        connectorsLabel.text = getString(R.string.route_connectors_row_title)
                    }
                }
            } catch (exc: Exception) {
                exc.printStackTrace()
            }
        }
    }

    private fun setCustomTheme() {
        // Only three customization values change the theme; with no selected user, no
        // customization type or any other value, the activity keeps its default theme. applyStyle
        // with force set to true lets these styles override attributes that are already set.
        val activeUser = getSelectedUser(this)
        activeUser?.let {
            it.customizationType?.let { it1 ->
                if (it1 == CustomizationType.MOBILIZE.value) {
                    theme.applyStyle(R.style.MobilizeAppTheme, true)
                } else if (it1 == CustomizationType.LEASEPLAN.value) {
                    theme.applyStyle(R.style.LeaseplanAppTheme, true)
                } else if (it1 == CustomizationType.PARKINGPLUS.value) {
                    theme.applyStyle(R.style.ParkingAppTheme, true)
                }
            }
        }
    }
}
