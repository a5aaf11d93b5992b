/*
 * Lets the user pick several connector types from a searchable list and returns the whole
 * selection as JSON when they leave. On create, it applies the user's theme, builds the toolbar
 * search and restores the earlier selection from the stored RoutePayload before requesting the
 * connector list. The fetched list is bound on the UI thread to an adapter that receives the same
 * selectedConnectors list the click handler edits, so each tap toggles membership there and
 * redraws. Both the system back button and the toolbar arrow go through onBackPressed, which packs
 * the selection into the result.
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
import com.google.gson.JsonParseException
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.adapters.PlannerConnectorAdapter
import com.elvotra.route220.models.requests.planner.RoutePayload
import com.elvotra.route220.models.responses.planner.Connector
import com.elvotra.route220.models.responses.planner.ConnectorsResponse
import com.elvotra.route220.util.BENOMAD_BASIC_AUTH
import com.elvotra.route220.util.BENOMAD_GET_CONNECTORS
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

class PlannerConnectorsActivity : AppCompatActivity() {

    private var adapter: PlannerConnectorAdapter? = null

    /**
     * Holds the current selection, shared by the click handler, the adapter and onBackPressed.
     */
    private var selectedConnectors = ArrayList<Connector>()

    private var routePayload = RoutePayload()

    override fun attachBaseContext(newBase: Context?) {
        newBase?.let {
            super.attachBaseContext(LokaliseContextWrapper.wrap(it))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setCustomTheme()

        setContentView(R.layout.activity_planner_connectors)
        initToolbar()

        // The stored payload is loaded before the request, so connectors chosen earlier are
        // already in the selection when the list appears; a null selection becomes an empty list.
        routePayload = routePayload.load(this)
        selectedConnectors = (routePayload.selectedConnectors ?: ArrayList()) as ArrayList<Connector>

        getConnectors()
    }

    /**
     * Initialize Toolbars and Search Bar
     */
    private fun initToolbar() {
        /* Tool Bar Actions */
        findViewById<Toolbar>(R.id.tabsToolbar).title =
            getString(R.string.connectors_list_title)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        // Routes the toolbar arrow through the overridden onBackPressed, so it also returns the
        // selection.
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        /* Customize Search Bar */
        val searchView = findViewById<Toolbar>(R.id.tabsToolbar).menu.getItem(0).actionView as SearchView
        searchView.queryHint = getString(R.string.search_bar_placeholder)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                adapter?.filter?.filter(query)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                adapter?.filter?.filter(newText)
                return true
            }
        })
    }

    /**
     * Load connectors from Benomad
     */
    private fun getConnectors() {

        /* Show Loading Indicator */
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        val request =
            Request.Builder().addHeader("Authorization", BENOMAD_BASIC_AUTH)
                .addHeader("Accept", "application/json")
                .method("GET", null)
                .url(BENOMAD_GET_CONNECTORS)
                .build()
        val httpClient = OkHttpClient.Builder().build()
        val call = httpClient.newCall(request)

        // Callbacks run on OkHttp's worker thread, so view changes are posted with runOnUiThread.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

                // On failure, only the spinner is removed; no placeholder appears and the list
                // stays empty.
                runOnUiThread {
                    /* Remove Loading Indicator */
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }

            }

            override fun onResponse(call: Call, response: Response) {

                // The spinner is hidden for every response, whatever its HTTP status.
                runOnUiThread {
                    /* Remove Loading Indicator */
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }

                try {
                    val responseBody: ResponseBody = response.body!!
                    val body = responseBody.string()
                    try {
                        val couponsResponse: ConnectorsResponse =
                            Gson().fromJson(body, ConnectorsResponse::class.java)
                        runOnUiThread { bindCouponsResponse(couponsResponse) }
                    } catch (je: JsonParseException) {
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
     * @param itemsResponse Benomad Reponse Object Containing Connectors
     */
    private fun bindCouponsResponse(itemsResponse: ConnectorsResponse) {

        /* If Response Data Items Is Not Empty Initialize Adapter */
        if (!itemsResponse.types.isNullOrEmpty()) {

            /* Remove Placeholder Views */
            findViewById<Group>(R.id.noItemsGroup).visibility = View.GONE

            /* Sort By Connectors Name */
            val sorted = itemsResponse.types?.sortedWith(compareBy { it.name })

            /* Add Connectors To Adapter */
            sorted?.let { items ->

                initAdapter(ArrayList(items))

            }

        } else {

            /* Place Placeholder Views */
            findViewById<Group>(R.id.noItemsGroup).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        }
    }

    /**
     * Initialize Connectors Adapter
     *
     * @param items Connectors List
     */
    private fun initAdapter(items: ArrayList<Connector>) {
        // selectedConnectors itself is passed, not a copy, so the click handler's edits below act
        // on that same list.
        adapter = PlannerConnectorAdapter(this, items, selectedConnectors)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE

        // Toggles the tapped connector by id, so if the selection holds ids [1, 2], tapping id 2
        // leaves [1], and tapping id 3 gives [1, 3].
        adapter?.onItemClick = {

            /* Check If Selected Item Is Already In Data Set */
            var itemInDataSet = false
            for (connector in selectedConnectors) {
                // Matching goes by id rather than by object, because restored selections and
                // fetched items are separate instances.
                if (connector.id == it.id) {
                    itemInDataSet = true
                    // The loop breaks straight after the removal, so the list is not changed while
                    // it is still being iterated.
                    selectedConnectors.removeAt(selectedConnectors.indexOf(connector))
                    break
                }
            }

            /* If Item Is Not In Data Set Add It To Data Set */
            if (!itemInDataSet) {
                // New selections go to the end, so the returned order follows tap order, not list
                // order.
                selectedConnectors.add(it)
            }

            /* Refresh List */
            adapter?.notifyDataSetChanged()

        }
    }

    override fun onBackPressed() {
        val result = Intent()
        val gson = Gson()
        try {
            // Always sends a JSON array under "connectors", even "[]" when nothing is selected,
            // with RESULT_OK; only a serialization exception yields RESULT_CANCELED.
            result.putExtra("connectors", gson.toJson(selectedConnectors))
            setResult(Activity.RESULT_OK, result)
        } catch (e: Exception) {
            setResult(Activity.RESULT_CANCELED, result)
        }
        // The result is set before super.onBackPressed, because the result has to be in place
        // before the activity finishes.
        super.onBackPressed()
        finish()
    }

    /**
     * Apply Selected User Theme
     */
    private fun setCustomTheme() {
        // Get Selected User
        val user = this.getSelectedUser()
        // With no selected user, no customization type or an unmatched value, the theme stays the
        // default; a match forces its style over the current attributes.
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
