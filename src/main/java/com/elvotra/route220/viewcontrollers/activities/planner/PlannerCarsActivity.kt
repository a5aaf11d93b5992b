/*
 * Loads a vehicle list over HTTP, shows it in a searchable RecyclerView and returns the vehicle
 * the user taps to the calling activity. onCreate applies the user's theme, inflates the layout,
 * wires the toolbar search and then starts the request. The OkHttp callback runs on a background
 * thread, so it posts the progress-bar change and the binding back to the UI thread. The adapter
 * field stays null until a non-empty response is bound, so any search typed before that does
 * nothing.
 */
package com.elvotra.route220.viewcontrollers.activities.planner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.adapters.PlannerCarAdapter
import com.elvotra.route220.models.responses.planner.Vehicle
import com.elvotra.route220.models.responses.planner.VehiclesResponse
import com.elvotra.route220.util.BENOMAD_BASIC_AUTH
import com.elvotra.route220.util.BENOMAD_GET_VEHICLES
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getSelectedUser
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONException
import java.io.IOException

class PlannerCarsActivity : AppCompatActivity() {

    private var adapter: PlannerCarAdapter? = null

    /**
     * Wraps the incoming context with LokaliseContextWrapper before attaching it, so resources
     * resolve through that wrapper; when newBase is null, nothing is attached.
     */
    override fun attachBaseContext(newBase: Context?) {
        newBase?.let {
            super.attachBaseContext(LokaliseContextWrapper.wrap(it))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before setContentView, because styles applied to the theme only affect views
        // inflated after them.
        setCustomTheme()

        setContentView(R.layout.activity_planner_cars)
        initToolbar()

        getCars()
    }

    /**
     * Initialize Toolbars and Search Bar
     */
    private fun initToolbar() {
        /* Tool Bar Actions */
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.vehicles_list_title)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        /* Customize Search Bar */
        val searchView = findViewById<Toolbar>(R.id.tabsToolbar).menu.getItem(0).actionView as SearchView
        searchView.queryHint = getString(R.string.search_bar_placeholder)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                adapter?.filter?.filter(query)
                // Returning false lets the SearchView do its default submit handling after
                // filtering.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                adapter?.filter?.filter(newText)
                // Returning true marks each text change as handled, so the list filters live while
                // typing.
                return true
            }
        })
    }

    /**
     * Load cars from Benomad
     */
    private fun getCars() {

        /* Show Loading Indicator */
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        val request =
            Request.Builder().addHeader("Authorization", BENOMAD_BASIC_AUTH)
                .addHeader("Accept", "application/json")
                .method("GET", null)
                .url(BENOMAD_GET_VEHICLES)
                .build()
        val httpClient = OkHttpClient.Builder().build()
        val call = httpClient.newCall(request)

        // enqueue runs the call on OkHttp's worker thread, so every view change in these callbacks
        // goes through runOnUiThread.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

                // On a network failure, only the spinner is hidden; no placeholder is shown and
                // the list stays empty.
                runOnUiThread {
                    /* Remove Loading Indicator */
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }

            }

            override fun onResponse(call: Call, response: Response) {

                // The spinner is hidden for any response, whatever its status code, before the
                // body is parsed.
                runOnUiThread {
                    /* Remove Loading Indicator */
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }

                try {
                    val responseBody: ResponseBody = response.body!!
                    // string() reads the whole body into memory and closes it, so it can be called
                    // only once.
                    val body = responseBody.string()
                    try {
                        val couponsResponse: VehiclesResponse =
                            Gson().fromJson(body, VehiclesResponse::class.java)
                        // Parsing stays on the worker thread, and only the view binding is posted
                        // to the UI thread.
                        runOnUiThread { bindCouponsResponse(couponsResponse) }
                    } catch (je: JSONException) {
                        je.printStackTrace()
                    }
                } catch (je: JSONException) {
                    je.printStackTrace()
                }
            }
        })
    }

    /**
     * Bind Benomad Response Object With Views
     *
     * @param itemsResponse Benomad Reponse Object Containing Vehicles
     */
    private fun bindCouponsResponse(itemsResponse: VehiclesResponse) {

        /* If Response Data Items Is Not Empty Initialize Adapter */
        if (!itemsResponse.vehicles.isNullOrEmpty()) {

            /* Remove Placeholder Views */
            findViewById<Group>(R.id.noItemsGroup).visibility = View.GONE

            /* Sort By Vehicles Brand Name */
            val sorted = itemsResponse.vehicles?.sortedWith(compareBy { it.brandName })

            /* Add Vehicles To Adapter */
            sorted?.let { items ->

                /* Create Search String */
                for (item in items) {
                    // Each vehicle's search text is set before the list reaches the adapter.
                    item.setSearchableString()
                }

                // Copied into an ArrayList because sortedWith returns a read-only List and
                // initAdapter takes an ArrayList.
                initAdapter(ArrayList(items))

            }

        } else {

            /* Place Placeholder Views */
            findViewById<Group>(R.id.noItemsGroup).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE

        }

    }

    /**
     * Initialize Cars Adapter
     *
     * @param items Cars List
     */
    private fun initAdapter(items: ArrayList<Vehicle>) {
        // From here on, search queries reach this adapter's filter.
        adapter = PlannerCarAdapter(this, items)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE

        // The tapped vehicle is serialized to JSON under the "car" extra, so the caller must read
        // it back with Gson; if serialization throws, RESULT_CANCELED is set instead, and either
        // way the screen closes.
        adapter?.onItemClick = {
            val result = Intent()
            val gson = Gson()
            try {
                result.putExtra("car", gson.toJson(it))
                setResult(Activity.RESULT_OK, result)
            } catch (e: Exception) {
                setResult(Activity.RESULT_CANCELED, result)
            }
            finish()
        }
    }

    /**
     * Apply Selected User Theme
     */
    private fun setCustomTheme() {
        // Get Selected User
        val user = this.getSelectedUser()
        // With no selected user, no customization type or an unmatched value, the default theme is
        // left unchanged; applyStyle with force true overrides attributes already in the theme.
        user?.customizationType?.let {
            if (it == CustomizationType.MOBILIZE.value) {
                this.theme.applyStyle(R.style.MobilizeAppTheme, true)
            } else if (it == CustomizationType.LEASEPLAN.value) {
                this.theme.applyStyle(R.style.LeaseplanAppTheme, true)
            } else if (it == CustomizationType.PARKINGPLUS.value) {
                this.theme.applyStyle(R.style.ParkingAppTheme, true)
            }
        }
    }

    private fun recreateTheme() {
    }

}
