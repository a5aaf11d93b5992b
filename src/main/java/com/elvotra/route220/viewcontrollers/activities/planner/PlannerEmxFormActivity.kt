/*
 * Shows a route-planning form and returns a computed route to the activity that opened it. A
 * RoutePayload is loaded from storage and overridden by origin and destination extras. bindUI then
 * mirrors the payload into the views and wires listeners that write edits back, mostly saving
 * after each change. Vehicle, place, stop and trip picks come back through onActivityResult, keyed
 * by the request-code fields. Pressing plan posts the payload as JSON to a routing endpoint, and a
 * 200 body, or a trip loaded from the trips screen, is passed back as the result before the
 * activity finishes.
 */
package com.elvotra.route220.viewcontrollers.activities.planner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageButton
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
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import org.json.JSONException
import java.io.IOException

class PlannerEmxFormActivity : AppCompatActivity() {

    /**
     * Request codes for the screens this form starts. RESULT_WAYPOINTS has no branch of its own in
     * onActivityResult, so any other positive code that returns RESULT_OK is handled as a stop
     * pick.
     */
    private val RESULT_CARS: Int = 101
    private val RESULT_ORIGIN: Int = 102
    private val RESULT_DESTINATION: Int = 103
    private val RESULT_ADVANCED_OPTIONS: Int = 104
    private val RESULT_TRIPS: Int = 105
    private val RESULT_WAYPOINTS: Int = 106
    /**
     * Number of stop rows the adapter shows. It can exceed the stored waypoints, because the add
     * button only increments it; removing a row resets it to the waypoint count.
     */
    private var rows: Int = 0
    // The stop row whose search is open
    private var waypointRow: Int = 0
    /**
     * Replaced wholesale by load() in onCreate and after the advanced-options screen, so do not
     * cache references to the old instance.
     */
    private var routePayload: RoutePayload = RoutePayload()
    private var progressDialog: MaterialDialog? = null
    /**
     * Coordinates from the launching intent, defaulting to 0.0. They are used only by
     * getMyPositionCarmenFeature, which treats a 0.0 in either one as unknown.
     */
    private var lon: Double = 0.0
    private var lat: Double = 0.0

    /**
     * Wraps the base context so string lookups go through the localisation SDK; the wrap happens
     * only when a context is given.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            super.attachBaseContext(LokaliseContextWrapper.wrap(newBase))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme overlay must be applied before setContentView, or the inflated layout would
        // not pick up the customised style.
        setCustomTheme()
        setContentView(R.layout.activity_planner_emx_form)
        // Loaded first, so intent extras below can override the stored origin and destination.
        // rows starts at the stored stop count.
        routePayload = routePayload.load(this)
        rows = routePayload.waypoints?.size ?: 0
        lat = intent.getDoubleExtra("lat", 0.0)
        lon = intent.getDoubleExtra("lon", 0.0)

        // The origin extra is a WayPointObject in JSON. If parsing fails, only the stack trace is
        // printed and the stored origin is kept. On success, bindObjects runs before save, so the
        // saved state includes whatever it derives.
        intent.getStringExtra("origin")?.let {
            try {
                val wayPoint = Gson().fromJson(it, WayPointObject::class.java)
                routePayload.origin = wayPoint
                routePayload.bindObjects(this)
                routePayload.save(this)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Handled the same way as the origin extra; the two are independent, and either may be
        // absent.
        intent.getStringExtra("destination")?.let {
            try {
                val wayPoint = Gson().fromJson(it, WayPointObject::class.java)
                routePayload.destination = wayPoint
                routePayload.bindObjects(this)
                routePayload.save(this)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Views are bound only after the payload holds its final values, so they show the
        // overridden origin and destination.
        initToolbar()
        bindUI()
        updateAdapter()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RESULT_CARS) {
            if (resultCode == RESULT_OK) {
                // A missing extra becomes "{}", which Gson turns into a Vehicle with default
                // fields instead of throwing.
                val carJson = data?.getStringExtra("car") ?: "{}"
                try {
                    val vehicle = Gson().fromJson(carJson, Vehicle::class.java)
                    this.routePayload.vehicle = vehicle.key
                    this.routePayload.vehicleObject = vehicle
                    this.routePayload.save(this)
                    // Null brand or model parts become empty strings; for example, brand "X" with
                    // no name shows as "X ".
                    findViewById<TextView>(R.id.carText).text = "${vehicle.brandName ?: ""} ${vehicle.name ?: ""}"
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else if (requestCode == RESULT_TRIPS) {
            // A trip picked from the trips screen is forwarded under the same extra key that
            // calculateRoute uses, so the caller handles both paths alike.
            if (resultCode == Activity.RESULT_OK) {
                val returnIntent = Intent()
                returnIntent.putExtra(
                    "BenomadResponse",
                    data?.getStringExtra("BenomadResponse") ?: "{}"
                )
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        } else if (requestCode == RESULT_ADVANCED_OPTIONS) {
            // Reloaded whatever the result code is, because the other screen writes its changes to
            // storage rather than returning them. bindUI then refreshes every view from the
            // reloaded payload.
            this.routePayload = this.routePayload.load(this)
            bindUI()
        } else if (requestCode > 0 && resultCode == Activity.RESULT_OK) {
            if (requestCode == RESULT_ORIGIN) {
                // Reads the feature the search screen returned; its center point and place name
                // become the stored waypoint.
                val place = PlaceAutocomplete.getPlace(data)
                findViewById<TextView>(R.id.originButton).text = place.placeName()
                val location = WayPointObject(place.center(), place.placeName())
                this.routePayload.origin = location
                this.routePayload.bindObjects(this)
                this.routePayload.save(this)
            } else if (requestCode == RESULT_DESTINATION) {
                val place = PlaceAutocomplete.getPlace(data)
                findViewById<TextView>(R.id.destinationButton).text = place.placeName()
                val location =
                    WayPointObject(place.center(), place.placeName())
                this.routePayload.destination = location
                this.routePayload.bindObjects(this)
                this.routePayload.save(this)
            } else {
                // RESULT_WAYPOINTS comes from a stop row: the pick replaces that row's waypoint,
                // or is appended when the row holds none
                val place = PlaceAutocomplete.getPlace(data)
                // The waypoint list may be null in a fresh payload, so it is created before the
                // first stop is stored.
                if (this.routePayload.waypoints == null) {
                    this.routePayload.waypoints = arrayListOf()
                }
                val location =
                    WayPointObject(place.center(), place.placeName())
                this.routePayload.waypoints?.apply {
                    // Worked example: with two stored stops and rows raised to 4, a pick on row 3
                    // fails 3 < 2 and is appended, landing at index 2 rather than 3.
                    if (waypointRow < size) set(waypointRow, location) else add(location)
                }
                this.routePayload.bindObjects(this)
                this.routePayload.save(this)
                // rows is left as it is, so extra empty rows stay visible after the pick.
                updateAdapter()
            }
        }
    }

    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.route_plan_title)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        // Closing the form goes through back handling, so the caller gets no route result (the
        // activity default, RESULT_CANCELED).
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Copies every payload value into its view and then attaches a listener that writes user
     * changes back. Each view's initial value is set before its listener, so the setup itself does
     * not trigger a change.
     */
    private fun bindUI() {
        findViewById<CardView>(R.id.carCard).setOnClickListener {
            try {
                val intent = Intent(this, PlannerCarsActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivityForResult(intent, RESULT_CARS)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The vehicle label is only written when a vehicle object is stored; otherwise the layout
        // text stays.
        routePayload.vehicleObject?.let {
            findViewById<TextView>(R.id.carText).text = "${it.brandName ?: ""} ${it.name ?: ""}"
        }
        findViewById<TextView>(R.id.originButton).setOnClickListener {
            launchSearchMapBoxFragment(RESULT_ORIGIN)
        }
        findViewById<TextView>(R.id.originButton).text = routePayload.origin?.placeName
        findViewById<TextView>(R.id.destinationButton).setOnClickListener {
            launchSearchMapBoxFragment(RESULT_DESTINATION)
        }
        findViewById<TextView>(R.id.destinationButton).text = routePayload.destination?.placeName
        findViewById<ImageButton>(R.id.addWaypointButton).setOnClickListener {
            // Adds an empty row only; nothing is stored until a place is picked for it through the
            // row's button.
            rows++
            updateAdapter()
        }
        // Swaps origin and destination, including nulls, and updates both labels. bindObjects runs
        // before save, as in every other place edit.
        findViewById<ImageButton>(R.id.switchLocationsButton).setOnClickListener {
            val origin = routePayload.origin
            val destination = routePayload.destination
            routePayload.origin = destination
            findViewById<TextView>(R.id.originButton).text = routePayload.origin?.placeName
            routePayload.destination = origin
            findViewById<TextView>(R.id.destinationButton).text =
                routePayload.destination?.placeName
            this.routePayload.bindObjects(this)
            this.routePayload.save(this)
        }

        // The stored level must lie within the slider's range and step set in the layout, which
        // the Material Slider enforces.
        findViewById<Slider>(R.id.sliderBatteryStart).value = routePayload.initBatLvl
        findViewById<Slider>(R.id.sliderBatteryStart).addOnChangeListener { slider, value, fromUser ->
            routePayload.initBatLvl = value
            routePayload.save(this)
            // The label shows the value truncated toward zero; for example, 42.7 is shown as
            // "42%".
            findViewById<TextView>(R.id.labelBatteryStart).text =
                "${routePayload.initBatLvl.toInt()}%"
        }
        findViewById<TextView>(R.id.labelBatteryStart).text = "${routePayload.initBatLvl.toInt()}%"

        findViewById<Slider>(R.id.sliderBatteryEnd).value = routePayload.minArrivalBatLvl
        findViewById<Slider>(R.id.sliderBatteryEnd).addOnChangeListener { slider, value, fromUser ->
            routePayload.minArrivalBatLvl = value
            routePayload.save(this)
            findViewById<TextView>(R.id.labelBatteryEnd).text =
                "${routePayload.minArrivalBatLvl.toInt()}%"
        }
        findViewById<TextView>(R.id.labelBatteryEnd).text =
            "${routePayload.minArrivalBatLvl.toInt()}%"

        findViewById<Slider>(R.id.sliderBatteryEachStop).value = routePayload.minBatLvl
        findViewById<Slider>(R.id.sliderBatteryEachStop).addOnChangeListener { slider, value, fromUser ->
            routePayload.minBatLvl = value
            routePayload.save(this)
            findViewById<TextView>(R.id.labelBatteryEachStop).text =
                "${routePayload.minBatLvl.toInt()}%"
        }
        findViewById<TextView>(R.id.labelBatteryEachStop).text =
            "${routePayload.minBatLvl.toInt()}%"

        // Extra load is shown as a bare integer with no percent sign, unlike the three battery
        // sliders.
        findViewById<Slider>(R.id.sliderExtraLoad).value = routePayload.extraPayload
        findViewById<Slider>(R.id.sliderExtraLoad).addOnChangeListener { slider, value, fromUser ->
            routePayload.extraPayload = value
            routePayload.save(this)
            findViewById<TextView>(R.id.labelExtraLoad).text =
                "${routePayload.extraPayload.toInt()}"
        }
        findViewById<TextView>(R.id.labelExtraLoad).text = "${routePayload.extraPayload.toInt()}"

        // Tab 0 is selected before the listener is attached, so this does not clear csfs.
        findViewById<TabLayout>(R.id.filterTab).getTabAt(0)?.select()
        findViewById<TabLayout>(R.id.filterTab)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {}

                override fun onTabUnselected(tab: TabLayout.Tab?) {}

                // Tab 0 removes the station filter, and tabs 1 to 3 each set a single tag-match
                // expression. Only the in-memory payload is changed here; the filter still reaches
                // the request because calculateRoute serialises routePayload directly.
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    tab?.let {
                        when (tab.position) {
                            0 -> {
                                routePayload.csfs = null
                            }
                            1 -> {
                                routePayload.csfs = listOf("pool.tags == \"highway\"")
                            }
                            2 -> {
                                routePayload.csfs = listOf("pool.tags == \"hpc\"")
                            }
                            3 -> {
                                routePayload.csfs = listOf("pool.tags == \"pnc\"")
                            }
                        }
                    }
                }
            })

        // Each avoid switch mirrors whether its criterion is in criterias and adds or removes it
        // on toggle, saving after each change.
        findViewById<SwitchCompat>(R.id.tollsSwitch).isChecked =
            routePayload.criterias.contains(RoutePayload.TypeOfCriteria.AVOID_TOLLS)
        findViewById<SwitchCompat>(R.id.tollsSwitch)
            .setOnCheckedChangeListener { button, checked ->

                if (checked) {
                    routePayload.criterias.add(RoutePayload.TypeOfCriteria.AVOID_TOLLS)
                } else {
                    routePayload.criterias.remove(RoutePayload.TypeOfCriteria.AVOID_TOLLS)
                }
                routePayload.save(this)
            }
        findViewById<SwitchCompat>(R.id.motorwaysSwitch).isChecked =
            routePayload.criterias.contains(RoutePayload.TypeOfCriteria.AVOID_MOTORWAYS)
        findViewById<SwitchCompat>(R.id.motorwaysSwitch)
            .setOnCheckedChangeListener { button, checked ->
                if (checked) {
                    routePayload.criterias.add(RoutePayload.TypeOfCriteria.AVOID_MOTORWAYS)
                } else {
                    routePayload.criterias.remove(RoutePayload.TypeOfCriteria.AVOID_MOTORWAYS)
                }
                routePayload.save(this)
            }
        findViewById<SwitchCompat>(R.id.ferriesSwitch).isChecked =
            routePayload.criterias.contains(RoutePayload.TypeOfCriteria.AVOID_FERRIES)
        findViewById<SwitchCompat>(R.id.ferriesSwitch)
            .setOnCheckedChangeListener { button, checked ->
                if (checked) {
                    routePayload.criterias.add(RoutePayload.TypeOfCriteria.AVOID_FERRIES)
                } else {
                    routePayload.criterias.remove(RoutePayload.TypeOfCriteria.AVOID_FERRIES)
                }
                routePayload.save(this)
            }
        findViewById<SwitchCompat>(R.id.trafficSwitch).isChecked =
            routePayload.criterias.contains(RoutePayload.TypeOfCriteria.TRAFFIC)
        findViewById<SwitchCompat>(R.id.trafficSwitch)
            .setOnCheckedChangeListener { button, checked ->
                if (checked) {
                    routePayload.criterias.add(RoutePayload.TypeOfCriteria.TRAFFIC)
                } else {
                    routePayload.criterias.remove(RoutePayload.TypeOfCriteria.TRAFFIC)
                }
                routePayload.save(this)
            }
        // Unlike the avoid switches, this one maps to a plain boolean field instead of an entry in
        // criterias.
        findViewById<SwitchCompat>(R.id.limitSpeedSwitch).isChecked =
            routePayload.allowMaxSpdReco
        findViewById<SwitchCompat>(R.id.limitSpeedSwitch)
            .setOnCheckedChangeListener { button, checked ->
                routePayload.allowMaxSpdReco = checked
                routePayload.save(this)
            }


        findViewById<CardView>(R.id.buttonPlan).setOnClickListener {
            // Telemetry is sent only when a user is selected; the route is calculated either way.
            getSelectedUser(this)?.let { user ->
                val telemetryManager = TelemetryManager()
                telemetryManager.send(user, "BeNomad Planner x evway")
            }
            calculateRoute()
        }
        findViewById<CardView>(R.id.loadTripCard).setOnClickListener {
            try {
                // The trips screen answers with RESULT_TRIPS, which forwards its response and
                // closes this form.
                val intent = Intent(this, PlannerTripsActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivityForResult(intent, RESULT_TRIPS)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds a new adapter on every call from the current waypoints and rows and installs it. The
     * callbacks receive the row index.
     */
    private fun updateAdapter() {
        val adapter = PlannerWaypointAdapter(
            this,
            routePayload.waypoints ?: arrayListOf(),
            rows
        )
        findViewById<RecyclerView>(R.id.waypointsContainer).adapter = adapter
        adapter.onWaypointButtonClick = { index ->
            waypointRow = index
            launchSearchMapBoxFragment(RESULT_WAYPOINTS)
        }
        // Removes the waypoint and the via at the same index, each only if present, then collapses
        // rows to the waypoint count. For example, with 2 waypoints and rows at 4, removing row 0
        // leaves 1 waypoint and 1 row.
        adapter.onRemoveButtonClick = { index ->
            if(routePayload.waypoints?.getOrNull(index) != null){
                routePayload.waypoints?.removeAt(index)
                routePayload.save(this)
            }
            if(routePayload.vias?.getOrNull(index) != null){
                routePayload.vias?.removeAt(index)
                routePayload.save(this)
            }
            rows = routePayload.waypoints?.size ?: 0
            updateAdapter()
        }
    }

    /**
     * The argument is used as the request code, so the search result returns to the matching
     * onActivityResult branch.
     */
    private fun launchSearchMapBoxFragment(resultCode: Int) {
        try {
            // When the device position is known, it is injected as an extra suggestion alongside
            // the geocoding results.
            val featureMyPosition = getMyPositionCarmenFeature();
            val intentBuilder = PlaceOptions.builder()
                .toolbarColor(ContextCompat.getColor(this, R.color.white))
                .statusbarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                .backgroundColor(ContextCompat.getColor(this, R.color.colorBackground))
                .limit(10)
                .geocodingTypes(
                    "locality",
                    "address",
                    "place"
                )
            if (featureMyPosition != null) {
                intentBuilder.addInjectedFeature(featureMyPosition)
            }
            val placeOptions = intentBuilder.build(1)
            val intent = Intent(this, SearchActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // The access token and options are passed under the places plugin's extra keys.
            intent.putExtra(
                "com.mapbox.mapboxsdk.plugins.places.accessToken",
                resources.getString(R.string.mapbox_access_token)
            )
            intent.putExtra("com.mapbox.mapboxsdk.plugins.places.placeOptions", placeOptions)
            startActivityForResult(intent, resultCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the progress dialog and posts the current payload with a new OkHttp client. The
     * callbacks run on OkHttp's background thread, so dialog work is posted to the UI thread with
     * runOnUiThread.
     */
    private fun calculateRoute() {
        initProgressDialog()
        val client = OkHttpClient.Builder().build()

        val mediaType = "application/json; charset=utf-8".toMediaType()
        // Serialises the in-memory payload, including any filter tab choice that was never saved.
        val body: RequestBody = routePayload.getJson().toRequestBody(mediaType)

        val request: Request = Request.Builder()
            .addHeader("Authorization", BENOMAD_BASIC_AUTH)
            .addHeader("Accept", "application/json")
            .method("POST", body)
            .url(BENOMAD_GET_ROUTE)
            .build()
        client.newCall(request).enqueue(object : Callback {
            // A network failure only closes the progress dialog; no message is shown to the user.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    dismissProgressDialog()
                }
            }

            // The dialog is dismissed before the body is read. A 200 returns the raw body to the
            // caller. Any other status is parsed as an error object.
            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    dismissProgressDialog()
                }
                try {
                    // string() reads the body once; the same text is used for both the success
                    // result and the error parse.
                    val responseBody = response.body!!.string()
                    if (response.code == 200) {
                        val returnIntent = Intent()
                        returnIntent.putExtra(
                            "BenomadResponse",
                            responseBody
                        )
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    } else {
                        try {
                            val responseError = Gson().fromJson(
                                responseBody,
                                BenomadResponseError::class.java
                            )
                            runOnUiThread {
                                val code = responseError?.code
                                val message = responseError?.message
                                if (code != null && message != null) {
                                    // The warning appears only when the error body provides both a
                                    // code and a message; otherwise the failure is silent.
                                    showWarningDialog(code, message)
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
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
     * Cancel only hides the dialog; the request keeps running, and its result can still finish the
     * activity.
     */
    private fun initProgressDialog() {
        this.progressDialog = MaterialDialog(this).apply {
            val customDialog = LayoutInflater.from(this@PlannerEmxFormActivity)
                .inflate(R.layout.custom_dialog, null)
            customDialog.findViewById<TextView>(R.id.cancel).setOnClickListener {
                this@PlannerEmxFormActivity.progressDialog?.dismiss()
            }
            customView(view = customDialog)
            show()
        }
    }

    private fun showWarningDialog(title: String, description: String) {
        // Stored in the same field as the progress dialog, so onDestroy dismisses whichever one is
        // current.
        this.progressDialog = MaterialDialog(this)
            .title(text = title)
            .message(text = description)
            .positiveButton(R.string.ok)
        progressDialog?.show()
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        // Dismissed before the window goes away, so a dialog still showing is not left attached to
        // the destroyed activity.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Builds a "my position" feature from the intent coordinates, or returns null when either
     * coordinate is exactly 0.0. rawCenter takes longitude first, matching the GeoJSON point.
     */
    fun getMyPositionCarmenFeature(): CarmenFeature? {
        var feature: CarmenFeature? = null
        try {
            if (lat != 0.0 && lon != 0.0) {
                val geometry = Point.fromLngLat(lon, lat)
                val properties = JsonObject()
                feature = CarmenFeature.builder()
                    .text(getString(R.string.my_position))
                    .geometry(geometry)
                    .placeName(getString(R.string.my_position))
                    .rawCenter(doubleArrayOf(lon, lat))
                    .id("my-position")
                    .properties(properties)
                    .build()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return feature
    }

    private fun setCustomTheme() {
        // Applies a style overlay for the selected user's customisation type. Any other type, or
        // no user, keeps the theme declared for the activity.
        getSelectedUser(this)?.customizationType?.let { type ->
            if (type == CustomizationType.MOBILIZE.value) {
                theme.applyStyle(R.style.MobilizeAppTheme, true)
            } else if (type == CustomizationType.LEASEPLAN.value) {
                theme.applyStyle(R.style.LeaseplanAppTheme, true)
            } else if (type == CustomizationType.PARKINGPLUS.value) {
                theme.applyStyle(R.style.ParkingAppTheme, true)
            }
        }
    }

    private fun recreateTheme() {
    }
}
