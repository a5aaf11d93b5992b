/*
 * Shows a route-planning form that edits a saved RoutePayload and posts it as JSON to a routing
 * endpoint, then hands the raw response body back to the caller as this activity's result.
 * onCreate loads the saved payload and lets origin and destination JSON extras override it. It
 * then sets up the toolbar, binds every widget to the payload and builds the stop list. Car, trip,
 * advanced-option and place-search screens are opened with private request codes, and
 * onActivityResult writes what they return into routePayload, usually saving it at once. rows and
 * waypointRow link the stop list to the search results, and progressDialog holds whichever dialog
 * was shown last so that later code can dismiss it.
 */
package com.elvotra.route220.viewcontrollers.activities.planner

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.slider.Slider
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.lokalise.sdk.LokaliseContextWrapper
import com.mapbox.api.geocoding.v5.models.CarmenFeature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.plugins.places.autocomplete.PlaceAutocomplete
import com.mapbox.mapboxsdk.plugins.places.autocomplete.model.PlaceOptions
import com.elvotra.route220.R
import com.elvotra.route220.adapters.PlannerWaypointAdapter
import com.elvotra.route220.models.requests.planner.RoutePayload
import com.elvotra.route220.models.requests.planner.WayPointObject
import com.elvotra.route220.models.responses.planner.BenomadResponseError
import com.elvotra.route220.models.responses.planner.Vehicle
import com.elvotra.route220.util.BENOMAD_BASIC_AUTH
import com.elvotra.route220.util.BENOMAD_GET_ROUTE
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.TelemetryManager
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.viewcontrollers.activities.search.SearchActivity

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONException

class PlannerFormActivity : AppCompatActivity() {

    /**
     * Request codes for startActivityForResult. onActivityResult matches the first four it
     * handles, and any other positive code falls through to the place-search branch.
     */
    private val RESULT_CARS = 101
    private val RESULT_ORIGIN = 102
    private val RESULT_DESTINATION = 103
    private val RESULT_ADVANCED_OPTIONS = 104
    private val RESULT_TRIPS = 105
    private val RESULT_WAYPOINTS = 106
    /**
     * Working copy of the route request. load() replaces it in onCreate and again when advanced
     * options return, so the listeners read this field rather than keeping their own copy.
     */
    private var routePayload = RoutePayload()
    private var progressDialog: MaterialDialog? = null

    /**
     * Number of stop rows the adapter draws. It starts at the loaded stop count and grows by one
     * on each add tap, without adding a stop. After a removal it is reset to the stored count, so
     * it can be larger than the waypoint list but not smaller.
     */
    private var rows = 0
    // The stop row whose search is open
    private var waypointRow = 0

    /**
     * Caller's position from the intent extras. A value of 0.0 in either one counts as no
     * position, and getMyPositionCarmenFeature then adds no "my position" entry to the search.
     */
    private var lat = 0.0
    private var lon = 0.0

    /**
     * Wraps the base context in the localization library's wrapper before the activity uses it.
     * When newBase is null, super.attachBaseContext is not called at all.
     */
    override fun attachBaseContext(newBase: Context?) {
        newBase?.also {
            super.attachBaseContext(
                LokaliseContextWrapper.wrap(it)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme overlay has to be applied before setContentView, so the views inflated next
        // pick up its attributes.
        setCustomTheme()

        setContentView(R.layout.activity_planner_form)

        // The stored payload replaces the default instance built by the field initializer.
        routePayload = routePayload.load(this)

        routePayload.waypoints?.also {
            rows = it.size
        }

        lat = intent.getDoubleExtra("lat", 0.0)
        lon = intent.getDoubleExtra("lon", 0.0);

        // A valid origin or destination extra overrides the stored value. It is written to storage
        // on the next save, which any later edit triggers. Malformed JSON is only logged, and the
        // stored value stays.
        intent.getStringExtra("origin")?.also {
            try {
                val origin = Gson().fromJson(it, WayPointObject::class.java)
                routePayload.origin = origin
            } catch (ex: Exception) {
                ex.printStackTrace();
            }
        }
        intent.getStringExtra("destination")?.also {
            try {
                val destination = Gson().fromJson(it, WayPointObject::class.java)
                routePayload.destination = destination
            } catch (ex: Exception) {
                ex.printStackTrace();
            }
        }

        // The order matters: bindUI must see the overrides above, and updateAdapter needs rows,
        // which was set from the loaded stops.
        initToolbar()
        bindUI()
        updateAdapter()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            RESULT_CARS -> {
                if (resultCode == Activity.RESULT_OK) {

                    // A missing extra falls back to "{}", so parsing still yields an object
                    // instead of throwing. The ?: "" guards on the label then print nothing for
                    // missing names.
                    val selectedCarString = data?.getStringExtra("car") ?: "{}"
                    try {
                        val car = Gson().fromJson(selectedCarString, Vehicle::class.java);
                        routePayload.vehicle = car.key
                        routePayload.vehicleObject = car
                        routePayload.save(this)

                        findViewById<TextView>(R.id.carText).text = "${car.brandName ?: ""} ${car.name ?: ""}"

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // A saved trip is passed straight back as this activity's result, under the same
            // "BenomadResponse" key that a fresh calculation uses, and the form closes.
            RESULT_TRIPS -> {
                if (resultCode == Activity.RESULT_OK) {
                    val new_intent = Intent()
                    new_intent.putExtra(
                        "BenomadResponse", data?.getStringExtra("BenomadResponse") ?: "{}"
                    )
                    setResult(Activity.RESULT_OK, new_intent)
                    finish()
                }
            }
            // This runs whatever the resultCode is. Reloading from storage picks up what the
            // advanced screen persisted, and rebinding refreshes every widget and the summary
            // card.
            RESULT_ADVANCED_OPTIONS -> {
                routePayload = routePayload.load(this)
                bindUI()
            }
            else -> {
                // Request codes not matched above are place searches. The stop rows launch theirs
                // with RESULT_WAYPOINTS, which lands in the inner else branch.
                if (requestCode > 0) {
                    if (resultCode == Activity.RESULT_OK) {
                        when (requestCode) {
                            RESULT_ORIGIN -> {
                                // getPlace reads the chosen feature from the result intent. The
                                // button label changes first, then the payload is updated and
                                // saved.
                                val place = PlaceAutocomplete.getPlace(data)
                                findViewById<TextView>(R.id.originButton).text = place.placeName()
                                val waypoint = WayPointObject(
                                    place.center(), place.placeName()
                                )
                                routePayload.origin = waypoint
                                // bindObjects runs after every origin, destination or stop change,
                                // always before save.
                                routePayload.bindObjects(this)
                                routePayload.save(this)
                            }
                            RESULT_DESTINATION -> {
                                val place = PlaceAutocomplete.getPlace(data)

                                findViewById<TextView>(R.id.destinationButton).text = place.placeName()

                                val waypoint = WayPointObject(
                                    place.center(), place.placeName()
                                )
                                routePayload.destination = waypoint
                                routePayload.bindObjects(this)
                                routePayload.save(this)
                            }
                            else -> {
                                val place = PlaceAutocomplete.getPlace(data)
                                // Waypoints may be null after load, so the list is created on
                                // first use. The pick replaces the tapped row's stop, or is
                                // appended when that row holds none.
                                routePayload.waypoints ?: run {
                                    routePayload.waypoints = ArrayList()
                                }

                                val waypoint = WayPointObject(
                                    place.center(), place.placeName()
                                )

                                // Worked example: rows is 3 and one stop is stored. Tapping row 0
                                // replaces that stop, but tapping row 2 appends it at index 1,
                                // because 2 is not below size 1.
                                routePayload.waypoints?.apply {
                                    if (waypointRow < size) set(waypointRow, waypoint) else add(waypoint)
                                }
                                routePayload.bindObjects(this)
                                routePayload.save(this)
                                // The list is rebuilt so the tapped row shows the new place.
                                updateAdapter()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The close icon calls onBackPressed. No setResult comes first on this path, so the caller
     * gets no route.
     */
    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.route_plan_title)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Copies the payload into the widgets and attaches their listeners. It runs in onCreate and
     * again after advanced options return. Sliders, switches and the swap button save as soon as
     * they change. The network tab only changes the payload in memory.
     */
    @SuppressLint("SetTextI18n")
    private fun bindUI() {
        findViewById<CardView>(R.id.carCard).setOnClickListener {
            try {
                val intent = Intent(this, PlannerCarsActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, RESULT_CARS)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        // With no vehicle chosen, the car label keeps the text from the layout.
        routePayload.vehicleObject?.also {
            findViewById<TextView>(R.id.carText).text = "${it.brandName ?: ""} ${it.name ?: ""}"
        }


        findViewById<TextView>(R.id.originButton).setOnClickListener {
            launchSearchMapBoxFragment(RESULT_ORIGIN)
        }
        // A null origin or destination sets null text, which leaves the button empty.
        findViewById<TextView>(R.id.originButton).text = routePayload.origin?.placeName


        findViewById<TextView>(R.id.destinationButton).setOnClickListener {
            launchSearchMapBoxFragment(RESULT_DESTINATION)
        }
        findViewById<TextView>(R.id.destinationButton).text = routePayload.destination?.placeName

        // Adds an empty row only. The payload gets no stop until a place is picked for that row.
        findViewById<ImageButton>(R.id.addWaypointButton).setOnClickListener {
            rows++
            updateAdapter()
        }

        // Swaps the two entries through locals. Either one may be null, and its label is then
        // cleared after the swap.
        findViewById<ImageButton>(R.id.switchLocationsButton).setOnClickListener {
            val origin = routePayload.origin
            val destination = routePayload.destination

            routePayload.origin = destination
            findViewById<TextView>(R.id.originButton).text = routePayload.origin?.placeName

            routePayload.destination = origin
            findViewById<TextView>(R.id.destinationButton).text = routePayload.destination?.placeName

            routePayload.bindObjects(this)
            routePayload.save(this)
        }


        // Each slider's value is set before its listener is attached, so restoring the saved value
        // does not fire a save.
        findViewById<Slider>(R.id.sliderBatteryStart).value = routePayload.initBatLvl
        findViewById<Slider>(R.id.sliderBatteryStart).addOnChangeListener { slider, value, fromUser ->
            routePayload.initBatLvl = value
            routePayload.save(this)
            // The label shows a whole percent, because toInt truncates: 42.7 becomes "42%".
            findViewById<TextView>(R.id.labelBatteryStart).text = routePayload.initBatLvl.toInt().toString() + "%"
        }
        findViewById<TextView>(R.id.labelBatteryStart).text = routePayload.initBatLvl.toInt().toString() + "%"

        findViewById<Slider>(R.id.sliderBatteryEnd).value = routePayload.minArrivalBatLvl
        findViewById<Slider>(R.id.sliderBatteryEnd).addOnChangeListener { slider, value, fromUser ->
            routePayload.minArrivalBatLvl = value
            routePayload.save(this)
            findViewById<TextView>(R.id.labelBatteryEnd).text = routePayload.minArrivalBatLvl.toInt().toString() + "%"
        }
        findViewById<TextView>(R.id.labelBatteryEnd).text = routePayload.minArrivalBatLvl.toInt().toString() + "%"

        findViewById<Slider>(R.id.sliderBatteryEachStop).value = routePayload.minBatLvl
        findViewById<Slider>(R.id.sliderBatteryEachStop).addOnChangeListener { slider, value, fromUser ->
            routePayload.minBatLvl = value
            routePayload.save(this)
            findViewById<TextView>(R.id.labelBatteryEachStop).text = routePayload.minBatLvl.toInt().toString() + "%"
        }
        findViewById<TextView>(R.id.labelBatteryEachStop).text = routePayload.minBatLvl.toInt().toString() + "%"


        // The extra-load and temperature labels show the truncated number with no unit.
        findViewById<Slider>(R.id.sliderExtraLoad).value = routePayload.extraPayload
        findViewById<Slider>(R.id.sliderExtraLoad).addOnChangeListener { slider, value, fromUser ->
            routePayload.extraPayload = value
            routePayload.save(this)
            findViewById<TextView>(R.id.labelExtraLoad).text = routePayload.extraPayload.toInt().toString()
        }
        findViewById<TextView>(R.id.labelExtraLoad).text = routePayload.extraPayload.toInt().toString()


        findViewById<Slider>(R.id.sliderTemp).value = routePayload.temperature
        findViewById<Slider>(R.id.sliderTemp).addOnChangeListener { slider, value, fromUser ->
            routePayload.temperature = value
            routePayload.save(this)
            findViewById<TextView>(R.id.labelTemp).text = routePayload.temperature.toInt().toString()
        }
        findViewById<TextView>(R.id.labelTemp).text = routePayload.temperature.toInt().toString()

        // With weather on, the manual temperature slider is disabled and its label hidden. The
        // same check runs again below so the first state matches the stored flag.
        findViewById<SwitchCompat>(R.id.tempSwitch).isChecked = routePayload.weather
        findViewById<SwitchCompat>(R.id.tempSwitch).setOnCheckedChangeListener { _, isChecked ->
            routePayload.weather = isChecked
            routePayload.save(this)
            if (routePayload.weather) {
                findViewById<Slider>(R.id.sliderTemp).isEnabled = false
                findViewById<TextView>(R.id.labelTemp).visibility = View.INVISIBLE
            } else {
                findViewById<Slider>(R.id.sliderTemp).isEnabled = true
                findViewById<TextView>(R.id.labelTemp).visibility = View.VISIBLE
            }
        }
        if (routePayload.weather) {
            findViewById<Slider>(R.id.sliderTemp).isEnabled = false
            findViewById<TextView>(R.id.labelTemp).visibility = View.INVISIBLE
        } else {
            findViewById<Slider>(R.id.sliderTemp).isEnabled = true
            findViewById<TextView>(R.id.labelTemp).visibility = View.VISIBLE
        }

        // The switch adds TRAFFIC to criterias or removes it, then saves. Its first checked state
        // comes from whether the criteria is already present.
        val traffic = routePayload.criterias.contains(RoutePayload.TypeOfCriteria.TRAFFIC)
        findViewById<SwitchCompat>(R.id.trafficSwitch).isChecked = traffic
        findViewById<SwitchCompat>(R.id.trafficSwitch).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                routePayload.criterias.add(RoutePayload.TypeOfCriteria.TRAFFIC)
            } else {
                routePayload.criterias.remove(RoutePayload.TypeOfCriteria.TRAFFIC)
            }
            routePayload.save(this)
        }

        // Tab 0 is selected before the listener is added, so this selection does not change csfs,
        // which keeps its loaded value.
        findViewById<TabLayout>(R.id.networkTab).getTabAt(0)?.select()
        findViewById<TabLayout>(R.id.networkTab).addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            // Tab position selects the charging station filter sent with the route request
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Position 0 clears the filter, and positions 1 and 2 each set a single filter
                // expression. A null tab or any other position leaves csfs as it was. Nothing is
                // saved here, so a reload after advanced options brings back the stored csfs.
                when(tab?.position) {
                    0 ->  {
                        routePayload.csfs = null
                    }
                    1 -> {
                        routePayload.csfs = listOf("pool.tags == \"Premium\"")
                    }
                    2 -> {
                        routePayload.csfs = listOf("pool.tags == \"Approved\"")
                    }
                }
            }

        })


        findViewById<CardView>(R.id.advancedOptionCard).setOnClickListener {
            try {
                val intent = Intent(this, PlannerFormAdvancedActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, RESULT_ADVANCED_OPTIONS)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }


        // The summary card's text and icon reflect someAdvancedOptionIsEnabled at bind time. The
        // rebind after the advanced screen refreshes them.
        if (routePayload.someAdvancedOptionIsEnabled()) {
            findViewById<TextView>(R.id.advancedOptionDesc).text =
                getString(R.string.route_advanced_options_desc_yes)
            findViewById<ImageView>(R.id.advancedOptionsImage).setImageDrawable(
                ContextCompat.getDrawable(
                    this, R.drawable.ic_baseline_circle_24
                )
            )
        } else {
            findViewById<TextView>(R.id.advancedOptionDesc).text =
                getString(R.string.route_advanced_options_desc_no)
            findViewById<ImageView>(R.id.advancedOptionsImage).setImageDrawable(
                ContextCompat.getDrawable(
                    this, R.drawable.ic_circle_thin
                )
            )
        }

        // A telemetry event is sent only when a selected user exists. The route is calculated
        // either way.
        findViewById<CardView>(R.id.buttonPlan).setOnClickListener {
            val user = getSelectedUser(this)
            user?.also {
                TelemetryManager().send(it, "BeNomad Planner x evway")
            }
            calculateRoute()
        }


        findViewById<CardView>(R.id.loadTripCard).setOnClickListener {
            try {
                val intent = Intent(this, PlannerTripsActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, RESULT_TRIPS)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds a new adapter on each call. It gets the payload's own waypoint list when there is
     * one, or a new empty list when it is null, together with the row count. Tapping a row's
     * search records that row in waypointRow before the search opens.
     */
    private fun updateAdapter() {

        val elements = routePayload.waypoints ?: ArrayList()
        val adapter = PlannerWaypointAdapter(this@PlannerFormActivity, elements, rows)
        findViewById<RecyclerView>(R.id.waypointsContainer).adapter = adapter
        adapter.onWaypointButtonClick = { position ->
            waypointRow = position
            launchSearchMapBoxFragment(RESULT_WAYPOINTS)
        }
        adapter.onRemoveButtonClick = { position ->
            this@PlannerFormActivity.routePayload.waypoints?.getOrNull(position)?.also {
                this@PlannerFormActivity.routePayload.waypoints?.removeAt(position)
                this@PlannerFormActivity.routePayload.save(this@PlannerFormActivity)
            }
            this@PlannerFormActivity.routePayload.vias?.getOrNull(position)?.also {
                this@PlannerFormActivity.routePayload.vias?.removeAt(position)
                this@PlannerFormActivity.routePayload.save(this@PlannerFormActivity)
            }

            rows = this@PlannerFormActivity.routePayload.waypoints?.size ?: 0

            updateAdapter()

        }
    }

    /**
     * Opens the place search screen. The argument becomes the request code, which onActivityResult
     * uses to decide which field gets the pick. Results are limited to 10 and to the locality,
     * address and place types.
     */
    private fun launchSearchMapBoxFragment(resultCode: Int) {
        try {
            val feature = getMyPositionCarmenFeature()

            val intentBuilder = PlaceOptions.builder()
                .toolbarColor(ContextCompat.getColor(this, R.color.white))
                .statusbarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                .backgroundColor(ContextCompat.getColor(this, R.color.colorBackground))
                .limit(10)
                .geocodingTypes("locality", "address", "place")
            // The "my position" entry is injected only when getMyPositionCarmenFeature returns a
            // feature.
            feature?.also {
                intentBuilder.addInjectedFeature(feature)
            }

            val options = intentBuilder.build(1)

            val intent = Intent(this, SearchActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // The access token and options are passed under the places plugin's extra key strings.
            intent.putExtra(
                "com.mapbox.mapboxsdk.plugins.places.accessToken",
                resources.getString(R.string.mapbox_access_token)
            )
            intent.putExtra("com.mapbox.mapboxsdk.plugins.places.placeOptions", options)

            // If building the options or starting the activity throws, the error is logged and no
            // search opens.
            startActivityForResult(intent, resultCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the progress dialog, then posts the payload JSON without blocking. OkHttp calls the
     * callback on a background thread, so dialog work goes through runOnUiThread.
     */
    private fun calculateRoute() {
        initProgressDialog()

        // A new client is built for each request.
        val client = OkHttpClient.Builder().build()

        val postBody = routePayload.getJson().toRequestBody("application/json; charset=utf-8".toMediaType())
        client.newCall(
            Request.Builder()
                .addHeader("Authorization", BENOMAD_BASIC_AUTH)
                .addHeader("Accept", "application/json")
                .method("POST", postBody)
                .url(BENOMAD_GET_ROUTE)
                .build()
        ).enqueue(object : Callback {
            // On a network failure the dialog is closed and no message is shown.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    dismissProgressDialog()
                }
            }

            override fun onResponse(call: Call, response: Response) {

                runOnUiThread {
                    dismissProgressDialog()
                }

                try {
                    // The body is read once as a string. Only status 200 counts as success, and
                    // the body text becomes the result extra before the activity finishes.
                    val string = response.body!!.string()
                    if (response.code == 200) {
                        val new_intent = Intent()
                        new_intent.putExtra("BenomadResponse", string)
                        setResult(Activity.RESULT_OK, new_intent)
                        finish()
                    } else {
                        try {
                            // A non-200 body is parsed as an error object. A warning appears only
                            // when both its code and its message are present. A body that cannot
                            // be parsed is logged and nothing is shown.
                            val error = Gson().fromJson(string, BenomadResponseError::class.java)

                            runOnUiThread {
                                error.code?.also { code ->
                                    error.message?.also {
                                        showWarningDialog(code, it)
                                    }
                                }

                            }
                        } catch (e: JsonParseException) {
                            e.printStackTrace()
                        }

                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Inflates the custom progress layout, whose cancel button dismisses the dialog. Dismissing it
     * does not stop the request already sent.
     */
    private fun initProgressDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            progressDialog?.dismiss()
        }

        MaterialDialog(this).customView(view = view).also {
            progressDialog = it
            it.show()
        }
    }

    /**
     * The warning dialog is also kept in progressDialog, so onDestroy dismisses whichever dialog
     * was shown last.
     */
    private fun showWarningDialog(title: String, description: String) {
        MaterialDialog(this).title(text = title).message(text = description)
            .positiveButton(R.string.ok).also {
                progressDialog = it
                it.show()
            }
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    /**
     * The dialog is dismissed before super.onDestroy, so it is not left attached to a window that
     * is being torn down.
     */
    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Returns null when either coordinate is exactly 0.0 or when building throws. Point.fromLngLat
     * and rawCenter both take longitude first, which is why lon comes before lat in each.
     */
    fun getMyPositionCarmenFeature(): CarmenFeature? {
        return try {
            if (lat != 0.0 && lon != 0.0) {
                CarmenFeature.builder()
                    .text(getString(R.string.my_position))
                    .geometry(Point.fromLngLat(lon, lat))
                    .placeName(getString(R.string.my_position))
                    .rawCenter(doubleArrayOf(lon, lat))
                    .id("my-position")
                    .properties(JsonObject())
                    .build();
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Applies one of three style overlays, chosen by matching the user's customization type
     * against CustomizationType values. An unmatched type, a null type or no selected user leaves
     * the manifest theme in place. Passing true lets the overlay replace attributes that are
     * already set.
     */
    private fun setCustomTheme() {
        getSelectedUser(this)?.customizationType?.also {
            if (it == CustomizationType.MOBILIZE.value) {
                this.theme.applyStyle(R.style.MobilizeAppTheme, true)
            } else if (it == CustomizationType.LEASEPLAN.value) {
                this.theme.applyStyle(R.style.LeaseplanAppTheme, true)
            } else if (it == CustomizationType.PARKINGPLUS.value) {
                this.theme.applyStyle(R.style.ParkingAppTheme, true)
            }
        }
    }
}
