/*
 * Runs the second autocharge step. It reads a user and a station from JSON extras, and lets the
 * user navigate to the station in an external maps app. When the done button is pressed, it posts
 * the user's last known position and the station's coordinates to the REST endpoint with the
 * "nearStations" method. The reply body is parsed twice: first for a displayable message, then, on
 * HTTP 200, for a success flag that forwards the same user and station to step three. The spinner
 * and the warning dialog share one field, so only the dialog created last can be dismissed through
 * it. The theme is applied before setContentView, so the inflated layout picks up the branded
 * style.
 */
package com.elvotra.route220.viewcontrollers.activities.user.autocharge

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.hitanshudhawan.jsondsl.json
import com.elvotra.route220.BuildConfig
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.markers.Coordinates
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.message.SuccessResponse
import com.elvotra.route220.models.responses.station.StationDetails
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.key

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

class AutochargeStepTwoActivity : AppCompatActivity() {

    /**
     * Filled from the "user" extra in onCreate. It stays null when the extra is missing or fails
     * to parse, and then the done button does nothing.
     */
    private var user: User? = null
    /**
     * Filled from the "station" extra. When it is null, both navigation and the position check use
     * 0.0,0.0 as the destination.
     */
    private var station: StationDetails? = null
    /**
     * Holds whichever dialog was shown last, either the cancellable spinner from
     * initProgressDialog or a warning from showWarningDialog. dismissProgressDialog and onDestroy
     * close only that one.
     */
    private var progressDialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCustomTheme()
        // A parse failure is only logged, so the screen still opens with a null field instead of
        // crashing.
        intent.getStringExtra("user")?.let {
            try {
                user = Gson().fromJson(it, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        intent.getStringExtra("station")?.let {
            try {
                station = Gson().fromJson(it, StationDetails::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        setContentView(R.layout.activity_autocharge_step_2)

        initToolbar()
        bindUI()
    }

    private fun bindUI() {
        getSelectedUser(this)
        findViewById<MaterialButton>(R.id.done_button).setOnClickListener { userCheckPosition() }
        findViewById<MaterialButton>(R.id.drive_button).setOnClickListener { openInNavigator() }
    }

    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.autocharge_title)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener { finish() }
    }

    /**
     * Passes user and station on as JSON extras under the same keys this screen reads, then
     * finishes so that back navigation skips this step. REORDER_TO_FRONT brings an existing
     * step-three instance forward instead of stacking a new one.
     */
    private fun goToNextPage() {
        try {
            startActivity(Intent(this, AutochargeStepThreeActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                this@AutochargeStepTwoActivity.user?.let { putExtra("user", Gson().toJson(it, User::class.java)) }
                this@AutochargeStepTwoActivity.station?.let { putExtra("station", Gson().toJson(it, StationDetails::class.java)) }
            })
            finish()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Overlays a branded style when the selected user's customization type matches one of three
     * known values. Any other value, a null type or no selected user keeps the theme already set.
     */
    private fun setCustomTheme() {
        getSelectedUser(this)?.let {
            it.customizationType?.let { customizationType ->
                when (customizationType) {
                    CustomizationType.MOBILIZE.value -> theme.applyStyle(R.style.MobilizeAppTheme, true)
                    CustomizationType.LEASEPLAN.value -> theme.applyStyle(R.style.LeaseplanAppTheme, true)
                    CustomizationType.PARKINGPLUS.value -> theme.applyStyle(R.style.ParkingAppTheme, true)
                }
            }
        }
    }

    /**
     * Coordinates are captured when the button is clicked, before the picker opens. A later
     * location change is not reflected in the chosen app.
     */
    private fun openInNavigator() {
        val myLocation = getCurrentLocation()
        // Without a location fix the origin becomes 0.0,0.0, which the Google Maps route leaves
        // out.
        val currentLocationData = Coordinates(latitude = myLocation?.latitude ?: 0.0, longitude = myLocation?.longitude ?: 0.0)
        val destinationData = Coordinates(latitude = this.station?.coordinates?.latitude ?: 0.0, longitude = this.station?.coordinates?.longitude ?: 0.0)

        // The click handler maps item positions to apps, so position 0 must stay Google Maps and
        // position 1 must stay Waze.
        val options = arrayOf<CharSequence>("Google Maps", "Waze")
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.nav_service_title)
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .setItems(options) { dialog, which ->
                when (which) {
                    0 -> {
                        openInGoogleMaps(currentLocationData, destinationData)
                    }
                    1 -> {
                        openInWaze(currentLocationData, destinationData)
                    }
                }
                dialog.dismiss()
            }.show()
    }

    /**
     * With a location of 52.1,4.3 and a station at 52.3,4.9, the query becomes
     * origin=52.1,4.3&destination=52.3,4.9&travelmode=driving&waypoints=. With a 0.0,0.0 location,
     * the origin part is an empty string.
     */
    private fun openInGoogleMaps(currentLocationData: Coordinates, destinationData: Coordinates) {
        try {
            val origin = if (currentLocationData.latitude == 0.0 && currentLocationData.longitude == 0.0) "" else "origin=${currentLocationData.latitude},${currentLocationData.longitude}&"
            val gmmIntentUri = Uri.parse("https://www.google.com/maps/dir/?api=1&" +
                    "${origin}destination=${destinationData.latitude},${destinationData.longitude}&travelmode=driving&waypoints=")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            // Pinning the package makes startActivity throw ActivityNotFoundException when the app
            // is absent, which the catch turns into a store-page intent.
            mapIntent.setPackage("com.google.android.apps.maps")
            startActivity(mapIntent)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps")))
        }
    }

    /**
     * The picker has a single "destination" item, so any tap builds the Waze link. The link
     * carries only the destination latitude and longitude, with navigate=yes and zoom=17.
     */
    private fun openInWaze(currentLocationData: Coordinates, destinationData: Coordinates) {
        val options = arrayOf<CharSequence>("${getString(R.string.destination)}")
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.nav_points_desc)
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .setItems(options) { dialog, which ->
                try {
                    val gmmIntentUri = Uri.parse("https://www.waze.com/ul?ll=" +
                            "${destinationData.latitude},${destinationData.longitude}&navigate=yes&zoom=17")
                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                    mapIntent.setPackage("com.waze")
                    startActivity(mapIntent)
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")))
                }
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Returns a cached fix, not a fresh one. GPS is used when enabled, and the network provider
     * only when GPS is off. The result is null without location permission, with both providers
     * disabled, or when the chosen provider has no last fix.
     */
    private fun getCurrentLocation(): Location? {
        var location: Location? = null
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        // Either fine or coarse permission is enough. Nothing here requests permission, so a user
        // who never granted it always gets null.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (gpsEnabled) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            } else if (networkEnabled) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            }
        }
        return location
    }

    /**
     * The cancel link closes only the dialog; an enqueued request keeps running and its callbacks
     * still fire.
     */
    private fun initProgressDialog() {
        progressDialog = MaterialDialog(this).apply {
            val view = LayoutInflater.from(this@AutochargeStepTwoActivity).inflate(R.layout.custom_dialog, null)
            view.findViewById<TextView>(R.id.cancel).setOnClickListener {
                dismiss()
            }
            customView(view = view)
            show()
        }
    }

    private fun showWarningDialog(title: String?, description: String?) {
        // A dialog cannot be attached to an activity that is finishing or destroyed, so the
        // warning is dropped in that case.
        if (isFinishing || isDestroyed) return
        // Replaces the stored reference, so a later dismissProgressDialog closes this warning
        // rather than the spinner.
        progressDialog = MaterialDialog(this).show {
            title(null, title)
            message(null, description)
            positiveButton(R.string.ok)
        }
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    /**
     * Dismissing before super.onDestroy keeps the dialog window from outliving the activity.
     */
    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Runs only when a user was parsed from the extras. It shows the spinner, builds the payload
     * and enqueues the request without blocking the click.
     */
    private fun userCheckPosition() {
        this.user?.let { user ->
            initProgressDialog()

            val myLocation = getCurrentLocation()
            // A missing fix or station is sent as 0.0 coordinates rather than skipping the
            // request.
            val myCurrentLatitude = myLocation?.latitude ?: 0.0
            val myCurrentLongitude = myLocation?.longitude ?: 0.0
            val stationCurrentLatitude = this.station?.coordinates?.latitude ?: 0.0
            val stationCurrentLongitude = this.station?.coordinates?.longitude ?: 0.0
            // BODY level logs full request and response bodies. The two credential headers are
            // masked in that output.
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            logging.redactHeader("App-Token")
            logging.redactHeader("Auth-Key")

            // "language" takes the default locale's country, not its language. For example, de_DE
            // sends "DE", and a locale with no country sends an empty string.
            val json = json {
                "language" to Locale.getDefault().country
                "apiMethod" to "nearStations"
                "payload" to json {
                    "stationCoordinates" to json {
                        "lat" to stationCurrentLatitude
                        "lon" to stationCurrentLongitude
                    }
                    "userCoordinates" to json {
                        "lat" to myCurrentLatitude
                        "lon" to myCurrentLongitude
                    }
                }
            }

            // A user without an encoded auth value still sends the request, with an empty Auth-Key
            // header.
            val auth = user.userAuthEncoded ?: ""
            // Read and write timeouts are 40 seconds each, and the connect timeout keeps OkHttp's
            // default.
            val client: OkHttpClient = OkHttpClient.Builder()
                .addInterceptor(logging)
                .readTimeout(40000, TimeUnit.MILLISECONDS)
                .writeTimeout(40000, TimeUnit.MILLISECONDS)
                .build()
            val mediaType: MediaType = "application/json; charset=utf-8".toMediaType()
            val body: RequestBody = json.toString().toRequestBody(mediaType)
            val request: Request = Request.Builder()
                .method("POST", body)
                .addHeader("App-Token", key)
                .addHeader("Auth-Key", auth)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .url("https://api.chargenet.example/api/v3/rest")
                .build()

            // OkHttp invokes these callbacks on a background thread, which is why dialog work is
            // wrapped in runOnUiThread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // On a network failure the spinner is closed and the error is only logged, so
                    // the user sees no message.
                    this@AutochargeStepTwoActivity.runOnUiThread { dismissProgressDialog() }
                    e.printStackTrace()
                }
                override fun onResponse(call: Call, response: Response) {
                    this@AutochargeStepTwoActivity.runOnUiThread { dismissProgressDialog() }
                    if (response.body != null) {
                        // string() consumes the body stream, so the body is read once and the same
                        // string is used for both parses.
                        val bodyString = response.body!!.string()
                        try {
                            // Every response, error codes included, is first checked for a message
                            // flagged to show. A body that does not fit MessageResponse raises an
                            // exception that is caught and logged.
                            val status = Gson().fromJson(bodyString, MessageResponse::class.java)
                            if (status.message.show) {
                                this@AutochargeStepTwoActivity.runOnUiThread {
                                    showWarningDialog(status.message.title, status.message.description)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Only HTTP 200 is read for the success flag. Any other code ends after
                        // the message check, with the spinner already closed.
                        if (response.code == 200) {
                            try {
                                // When success is true, the flow moves to step three. When it is
                                // false, the server's message is shown if its show flag is set,
                                // and the user stays on this step.
                                val success = Gson().fromJson(bodyString, SuccessResponse::class.java)
                                if (success.success)
                                    goToNextPage()
                                else {
                                    success.message?.let {
                                        if (it.show) this@AutochargeStepTwoActivity.runOnUiThread {
                                            showWarningDialog(it.title, it.description)
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // Debug builds move on whatever the server answered
                            if (BuildConfig.DEBUG_MODE) this@AutochargeStepTwoActivity.runOnUiThread { goToNextPage() }
                        }
                    }
                }
            })
        }
    }

    private fun recreateTheme() {
    }
}
