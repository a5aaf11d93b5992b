/*
 * Lists charging stations near the device and hands the chosen one on to the second autocharge
 * step. onCreate reads the user passed as JSON, builds an empty list and sends one nearStations
 * POST. The OkHttp callback runs off the main thread and posts back with runOnUiThread, where
 * showStations replaces the stations and the adapter's rows together so their indices match. A tap
 * on row n sends stations[n] and the user as JSON extras to AutochargeStepTwoActivity and closes
 * this screen.
 */
package com.elvotra.route220.viewcontrollers.activities.user.autocharge

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.station.NearStationsResponse
import com.elvotra.route220.models.responses.station.StationDetails
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.key
import com.google.gson.Gson
import com.hitanshudhawan.jsondsl.json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.Locale

/**
 * First step of the autocharge set-up: the stations near the user (nearStations); the one chosen
 * goes to step two with the user.
 */
class AutochargeStepOneActivity : AppCompatActivity() {
    /**
     * Decoded from the "user" extra; it stays null when the extra is missing, and then no user is
     * forwarded to step two.
     */
    private var user: User? = null
    /**
     * The stations behind the list rows, in the same order, so a tapped row's position indexes
     * straight into this list.
     */
    private val stations = mutableListOf<StationDetails>()
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        user = intent.getStringExtra("user")?.let { Gson().fromJson(it, User::class.java) }
        setContentView(R.layout.activity_autocharge_step_1)

        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.autocharge_title)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener { finish() }

        // Starts empty; rows are added only once showStations gets an answer or a failure.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        findViewById<ListView>(R.id.stationsList).adapter = adapter
        findViewById<ListView>(R.id.stationsList).setOnItemClickListener { _, _, position, _ -> goToNextPage(stations[position]) }
        loadNearStations()
    }

    private fun loadNearStations() {
        val location = getCurrentLocation()
        // Without a granted permission or a known fix, the coordinates sent are 0.0, 0.0.
        val body = json {
            "language" to Locale.getDefault().country
            "apiMethod" to "nearStations"
            "payload" to json {
                "userCoordinates" to json {
                    "lat" to (location?.latitude ?: 0.0)
                    "lon" to (location?.longitude ?: 0.0)
                }
            }
        }
        // The app's key goes in App-Token and the user's encoded credentials in Auth-Key.
        val request = Request.Builder()
            .method("POST", body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .addHeader("App-Token", key)
            .addHeader("Auth-Key", user?.userAuthEncoded ?: "")
            .addHeader("Accept", "application/json")
            .url("https://api.chargenet.example/api/v3/rest")
            .build()
        // enqueue runs the call on OkHttp's own thread, so both outcomes post back to the UI
        // thread before touching views.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure looks the same as no stations: the progress bar hides and the
                // empty-list message shows.
                runOnUiThread { showStations(emptyList()) }
            }

            override fun onResponse(call: Call, response: Response) {
                // A body that does not parse, or has no payload, becomes an empty list instead of
                // an exception.
                val found = try {
                    Gson().fromJson(response.body?.string(), NearStationsResponse::class.java)?.payload
                } catch (e: Exception) {
                    null
                }
                runOnUiThread { showStations(found ?: emptyList()) }
            }
        })
    }

    /**
     * Replaces the previous stations and rows rather than appending, so a second answer does not
     * duplicate entries.
     */
    private fun showStations(found: List<StationDetails>) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        stations.clear()
        stations += found
        adapter.clear()
        // Row text is the name, two spaces, then the distance in metres: a station named Central
        // at 350 gives "Central  350 m"; a missing name or distance is left blank.
        adapter.addAll(found.map { "${it.name ?: ""}  ${it.distance?.let { d -> "$d m" } ?: ""}" })
        findViewById<TextView>(R.id.noStations).visibility = if (found.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * finish() after startActivity means going back from step two does not return to this list.
     */
    private fun goToNextPage(station: StationDetails) {
        val intent = Intent(this, AutochargeStepTwoActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        user?.let { intent.putExtra("user", Gson().toJson(it, User::class.java)) }
        intent.putExtra("station", Gson().toJson(station, StationDetails::class.java))
        startActivity(intent)
        finish()
    }

    /**
     * The permission check inside returns null before any location call when neither permission is
     * granted.
     */
    @SuppressLint("MissingPermission")
    private fun getCurrentLocation(): Location? {
        val permitted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!permitted) return null
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Takes the newest last-known fix over the enabled providers: a fix with time 1000 from
        // one and 2000 from another picks the second; null when none has a fix.
        return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }
}
