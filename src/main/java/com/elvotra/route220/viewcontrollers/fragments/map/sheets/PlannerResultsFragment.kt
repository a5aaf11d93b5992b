/*
 * Shows the result of an EV trip planner in a bottom sheet and lets the driver save it or hand it
 * to an outside navigation app. newInstance stores the planner JSON under the "planner" key,
 * onCreate parses it with Gson into plannerResponse, and bindUI, run from onViewCreated, turns
 * that object into totals, a cost tier, a stop count and a timeline list. Saving loads the stored
 * Trips, refuses a trip whose logTag is already there, and otherwise appends it and saves.
 * Navigation builds one directions URL with all stops for Google Maps or a single-point link for
 * Waze, falling back to the app's store page, and dismissing the sheet asks the map to reset its
 * planner layers.
 */
package com.elvotra.route220.viewcontrollers.fragments.map.sheets

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.andrefrsousa.superbottomsheet.SuperBottomSheetFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.elvotra.route220.R
import com.elvotra.route220.adapters.PlannerTimeLineAdapter
import com.elvotra.route220.models.responses.planner.BeNomadPlannerResponse
import com.elvotra.route220.models.responses.planner.Trips
import com.elvotra.route220.util.getPx
import com.elvotra.route220.viewcontrollers.fragments.map.MapFragment
import java.util.Date
import kotlin.jvm.JvmStatic

private const val PLANNER = "planner"

class PlannerResultsFragment(
) : SuperBottomSheetFragment() {

    companion object {
        @JvmStatic
        fun newInstance(json: String): PlannerResultsFragment {
            // The JSON is stored under the literal "planner", the same key onCreate reads back.
            val fragment = PlannerResultsFragment()
            val args = Bundle()
            args.putString("planner", json)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Filled in onCreate from the arguments. It stays null when the JSON is missing or fails to
     * parse, and bindUI then only wires the close button.
     */
    var plannerResponse: BeNomadPlannerResponse? = null
    /**
     * Assigned by the caller. When it is null, dismissing leaves the map's planner layers as they
     * are.
     */
    var mapFragment: MapFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            try {
                val gson = Gson()
                val json = it.getString("planner")
                // Gson throws on malformed JSON; the catch below prints the error and leaves
                // plannerResponse null.
                if (json != null) {
                    plannerResponse = gson.fromJson(json, BeNomadPlannerResponse::class.java)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.bottom_sheet_planner, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindUI()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // When dismissing the bottomsheet
        mapFragment?.resetPlannerLayers()
    }

    override fun animateStatusBar(): Boolean {
        return false
    }

    override fun getDim(): Float {
        return 0f
    }

    /**
     * The sheet is neither cancelable nor closed by an outside tap; the close button is the way
     * out offered here.
     */
    override fun isSheetCancelable(): Boolean {
        return false
    }

    override fun isSheetCancelableOnTouchOutside(): Boolean {
        return false
    }

    override fun getPeekHeight(): Int {
        return 220.getPx()
    }

    override fun isTouchableBelow(): Boolean {
        return true
    }

    //** BINDS THE UI **//

    fun bindUI() {
        val plannerResponse = this.plannerResponse
        // Everything in this block needs the parsed response. Without it only the close listener
        // at the end is set.
        if (plannerResponse != null) {

            // EV data
            requireView().findViewById<LinearLayout>(R.id.costView).visibility = View.GONE
            // The cost views start hidden and are shown again below only when a VAT-inclusive
            // charging cost is present.
            requireView().findViewById<View>(R.id.costLineView).visibility = View.GONE

            // Total trip
            val distanceKm = ((plannerResponse.journey?.distance?.toInt() ?: 1) /  1000)
            // A missing distance counts as 1, which integer division turns into "0km"; 154300
            // shows as "154km".
            requireView().findViewById<TextView>(R.id.totalDistance).text = "${distanceKm}km"

            // Driving and charging seconds are added, and each missing part counts as 1. For
            // example, 7200 + 1800 = 9000, then 9000/3600 = 2 and (9000 % 3600)/60 = 30, shown as
            // "2h 30m".
            val totalTripTime = (plannerResponse.journey?.let { it.duration?.toInt() } ?: 1) + (plannerResponse.journey?.let { it.chargingTime?.toInt() } ?: 1)
            val totalTripHours = totalTripTime / 3600
            val totalTripMins = (totalTripTime % 3600) / 60

            requireView().findViewById<TextView>(R.id.totalDuration).text = "${totalTripHours}h ${totalTripMins}m"

            // Charging time
            val chargingHours = (plannerResponse.journey?.let { it.chargingTime?.toInt() } ?: 1) / 3600
            // Same split on charging time alone: 2700 gives 0h and 2700/60 = 45, shown as "0h
            // 45m".
            val chargingMinutes = ((plannerResponse.journey?.let { it.chargingTime?.toInt() } ?: 1) % 3600) / 60

            requireView().findViewById<TextView>(R.id.chargingDuration).text = "${chargingHours}h ${chargingMinutes}m"

            // Charging cost
            plannerResponse.journey?.let {
                if (it.chargingCost != null) {
                    if (it.chargingCost!!.includeVat != null) {
                        // calculate the required amount of euro symbols
                        val amount = it.chargingCost!!.includeVat!!
                        var currencyString = "€"
                        // Three tiers. Below 25 gives one euro sign, 25 to 50 inclusive gives two,
                        // and above 50 gives three, so 30.0 shows two signs and 50.5 shows three.
                        if (amount < 25) {
                            currencyString = "€"
                        } else if (25 <= amount && amount <= 50) {
                            currencyString = "€€"
                        } else {
                            currencyString = "€€€"
                        }

                        // update UI
                        requireView().findViewById<LinearLayout>(R.id.costView).visibility = View.VISIBLE
                        requireView().findViewById<View>(R.id.costLineView).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.totalCost).text = currencyString
                    }
                }
            }

            // Driving time
            val drivingHours = (plannerResponse.journey?.let { it.duration?.toInt() } ?: 1) / 3600
            // The same 3600/60 split, on driving seconds only.
            val drivingMinutes = ((plannerResponse.journey?.let { it.duration?.toInt() } ?: 1) % 3600) / 60
            requireView().findViewById<TextView>(R.id.drivingDuration).text = "${drivingHours}h ${drivingMinutes}m"

            // Number of stops
            plannerResponse.route?.stepPoints?.let { stops ->
                requireView().findViewById<TextView>(R.id.numberOfStops).text = "${stops.size} stops"
            } ?: run {
                // A null step list and an empty one both show "0 stops".
                requireView().findViewById<TextView>(R.id.numberOfStops).text = "0 stops"
            }

            // Battery level and consumed energy are cut by toInt, and a missing value shows 0.
            requireView().findViewById<TextView>(R.id.finalBattery).text = "${plannerResponse.journey?.batteryLevel?.toInt() ?: 0}%"
            requireView().findViewById<TextView>(R.id.totalEnergy).text = "${plannerResponse.journey?.consumed?.toInt() ?: 0} kWh"

            // Timeline UI
            this.updateAdapter()

            requireView().findViewById<CardView>(R.id.buttonOpenInNav).setOnClickListener {
                openInNavigator()
            }

            requireView().findViewById<CardView>(R.id.cardSaveTrip).setOnClickListener {
                initDialogTrip()
            }

        }

        // Wired outside the null check, so the sheet can be closed even when parsing failed.
        requireView().findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            dismiss()
        }
    }

    // ****** TIMELINE UI ****** //

    private fun updateAdapter() {
        // The timeline is built only when step points, start, stop and journey are all present.
        // Otherwise the list keeps whatever adapter it already had.
        this.plannerResponse?.let { planner ->
            planner.route?.stepPoints?.let { stations ->
                planner.inputInfo?.start?.let { origin ->
                    planner.inputInfo?.stop?.let { destination ->
                        planner.journey?.let { vehicle ->
                            val timeLineAdapter = PlannerTimeLineAdapter(this.requireContext(), stations, origin, destination, vehicle)
                            requireView().findViewById<RecyclerView>(R.id.timelineContainer).adapter = timeLineAdapter
                        }
                    }

                }
            }
        }

    }

    // ****** SAVE TRIP ****** //

    private fun initDialogTrip() {
        context?.let {
            // The custom view brings its own label field and save and cancel texts; the dialog's
            // built-in buttons are not used.
            val alertDialog = AlertDialog.Builder(it).create()
            val view = inflateDialogView()
            val saveView = view.findViewById<TextView>(R.id.save)
            val cancelView = view.findViewById<TextView>(R.id.cancel)
            val textView = view.findViewById<EditText>(R.id.textValue)

            saveView.setOnClickListener {
                val text = textView.text
                // The field text is passed on as typed, so an empty field saves a trip with an
                // empty name.
                saveTrip(text.toString())
                alertDialog.dismiss()
            }
            cancelView.setOnClickListener {
                alertDialog.dismiss()
            }
            alertDialog.setView(view)
            alertDialog.show()
        }
    }

    /** Inflate the dialog */
    private fun inflateDialogView(): View {
        // Inflated with a null parent, so the layout parameters on the XML root are not applied.
        return LayoutInflater.from(requireContext()).inflate(R.layout.dialog_trip, null)
    }

    private fun saveTrip(newLabel: String) {
        // Name and date are written onto plannerResponse itself before the duplicate check, so
        // they change in memory even when the save is refused.
        this.plannerResponse?.let { trip ->
            trip.name = newLabel
            trip.date = Date()

            val allTrips = Trips().load(requireContext())

            // Stop if the trip is already saved
            for (item in allTrips.items) {
                // Stored trips are matched by logTag, and a trip with a null logTag is compared
                // with a fixed placeholder instead. The first match shows the negative dialog and
                // nothing is saved.
                if (item.logTag == trip.logTag ?: "a") {
                    showNegativeDialog()
                    return
                }
            }

            // Add the trip
            allTrips.items.add(trip)

            // Save the trips
            allTrips.save(requireContext())

            showPositiveDialog()

        }
    }

    private fun showNegativeDialog() {
        MaterialDialog(requireContext())
            .title(R.string.alert_no_saved_trip_title)
            .message(R.string.alert_no_saved_trip_desc)
            .positiveButton(R.string.ok)
            .show()
    }

    private fun showPositiveDialog() {
        MaterialDialog(requireContext())
            .title(R.string.alert_yes_saved_trip_title)
            .message(R.string.alert_yes_saved_trip_desc)
            .positiveButton(R.string.ok)
            .show()
    }

    // ****** NAVIGATION ****** //

    private fun openInNavigator() {
        // Positions 0 and 1 here are matched by the when below, so the two must change together.
        val navItems = arrayOf("Google Maps", "Waze")

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.nav_service_title)
            .setNegativeButton(getString(R.string.cancel)) { d, _ -> d.dismiss() }
            .setItems(navItems) { d, which ->
                when (which) {
                    0 -> openInGoogleMaps()
                    1 -> openInWaze()
                }
                d.dismiss()
            }
            .show()
    }

    private fun openInGoogleMaps() {
        var waypoints = ""

        this.plannerResponse?.let {
            it.route?.stepPoints?.let { stops ->
                for (stop in stops) {
                    waypoints += "${stop.latitude},${stop.longitude}|"
                }
            }
        }

        // Each stop added "lat,lon|"; dropping the last character removes the final separator, so
        // two stops give "lat1,lon1|lat2,lon2". With no stops the string stays empty.
        waypoints = waypoints.dropLast(1)

        this.plannerResponse?.let {
            // Both the start and the stop coordinates must be present, or nothing opens.
            it.inputInfo?.start?.let { start ->
                this.plannerResponse?.let {
                    it.inputInfo?.stop?.let { stop ->

                        // Open the app
                        try {
                            val slat = start.lat
                            val slon = start.lon
                            val flat = stop.lat
                            val flon = stop.lon
                            val mapIntentUrl = "https://www.google.com/maps/dir/?api=1&origin=$slat,$slon&destination=$flat,$flon&travelmode=driving&waypoints=$waypoints"
                            val gmmIntentUri = Uri.parse(mapIntentUrl)
                            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                            // setPackage ties the intent to the maps app. If that app is missing,
                            // startActivity throws ActivityNotFoundException and the catch opens
                            // its store page instead.
                            mapIntent.setPackage("com.google.android.apps.maps")
                            startActivity(mapIntent)
                        } catch (e: ActivityNotFoundException) {
                            // App not installed, open its store page
                            startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.google.android.apps.maps")))
                        }
                    }
                }
            }
        }
    }

    private fun openInWaze() {
        // Create a selector dialog to choose intermediate stops
        val options = ArrayList<String>()
        // One "Stop n" label per step point, counted from 1, then the destination last. Option i
        // therefore stands for stepPoints[i], and the option at index stepPoints.size stands for
        // the destination.
        this.plannerResponse?.let {
            it.route?.stepPoints?.let { stops ->
                for ((index, _) in stops.withIndex()) {
                    options.add(getString(R.string.stop) + " ${index + 1}")
                }
            }
        }
        options.add(getString(R.string.destination))


        val navItems = options.toTypedArray()
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.nav_points_desc)
            .setNegativeButton(getString(R.string.cancel)) { d, _ -> d.dismiss() }
            .setItems(navItems) { d, which ->
                this.plannerResponse?.let {
                    it.route?.stepPoints?.let { stops ->
                        this.plannerResponse?.let {
                            it.inputInfo?.stop?.let { dest ->
                                val stop = stops.getOrNull(which)
                                // getOrNull returns null only for the last option, whose index
                                // equals the number of stops, and that leads to the destination
                                // branch. With three stops, choice 3 is the destination.
                                if (stop != null) {
                                    try {
                                        val clat = stop.latitude
                                        val clon = stop.longitude
                                        // The link carries only the chosen point, so the other
                                        // stops are not passed on to the app.
                                        val url = "https://www.waze.com/ul?ll=$clat,$clon&navigate=yes&zoom=17"
                                        val gmmIntentUri = Uri.parse(url)
                                        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                                        mapIntent.setPackage("com.waze")
                                        startActivity(mapIntent)
                                    } catch (e: ActivityNotFoundException) {
                                        // App not installed, open its store page
                                        startActivity(Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.waze")))
                                    }
                                } else {
                                    // Open destination
                                    try {
                                        val clat = dest.lat
                                        val clon = dest.lon
                                        val url = "https://www.waze.com/ul?ll=$clat,$clon&navigate=yes&zoom=17"
                                        val gmmIntentUri = Uri.parse(url)
                                        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                                        mapIntent.setPackage("com.waze")
                                        startActivity(mapIntent)
                                    } catch (e: ActivityNotFoundException) {
                                        // App not installed, open its store page
                                        startActivity(Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.waze")))
                                    }
                                }
                            }
                        }

                    }
                }

                // Dismissed whichever branch ran, including when nothing was opened.
                d.dismiss()
            }
            .show()
    }

}
