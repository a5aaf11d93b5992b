/*
 * Shows a station detail sheet built from a JSON string passed in the fragment arguments. onCreate
 * reads the id, the JSON and the navigation flag. onViewCreated parses the JSON into
 * stationDetailsResponse, and bindUI fills the text views, the category and connector lists and a
 * WebView page that talks back through named JavaScript interfaces. The sheet's position is set by
 * moving a ConstraintLayout guideline, driven by flags, web messages and swipes. Favourite toggles
 * go through stationViewModel, then getStationDetails refetches and redraws the heart.
 * stationViewModel is only assigned in onActivityCreated, so every network path depends on that
 * having run with a context.
 */
package com.elvotra.route220.viewcontrollers.fragments.station

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.elvotra.route220.R
import com.elvotra.route220.adapters.CategoriesAdapter
import com.elvotra.route220.adapters.ConnectorAdapter
import com.elvotra.route220.adapters.ConnectorDetailsAdapter
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.station.StationDetailsRequest
import com.elvotra.route220.models.requests.station.StationFavoriteRequest
import com.elvotra.route220.models.requests.station.StationReminderRequests
import com.elvotra.route220.models.responses.markers.Category
import com.elvotra.route220.models.responses.station.Connector
import com.elvotra.route220.models.responses.station.StationDetailsResponse
import com.elvotra.route220.models.responses.user.Payload
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.station.StationDetailsRepositoryImpl
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.parseErrorBodyTitle
import com.elvotra.route220.util.OnSwipeUpListener
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import com.elvotra.route220.viewcontrollers.fragments.map.StartFragment

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private const val FROM_NAVIGATION = "navigation"
private const val DETAILS_OBJECT = "details"
private const val STATION_ID = "stationId"

class StationDetailsFragment : BaseFragment() {

    /**
     * Stays null only when the fragment has no arguments; with arguments but no key, Bundle.getInt
     * yields 0.
     */
    private var stationId: Int? = null
    /**
     * When null, onViewCreated returns before binding anything or attaching any button listener.
     */
    private var detailsJSONString: String? = null
    /**
     * When true, the sheet opens at the 0.15 position, and bindUI skips the message, start and
     * open interfaces, the swipe listener and the connector tap handler.
     */
    private var isOpenedFromNavigation: Boolean = false
    private lateinit var stationViewModel: StationViewModel
    private lateinit var categoriesAdapter: CategoriesAdapter
    private lateinit var connectorAdapter: ConnectorAdapter
    private var connectorDetailsAdapter: ConnectorDetailsAdapter? = null
    /**
     * Filled from the payload, plus a default PUBLIC and an optional green entry; it is passed to
     * CategoriesAdapter and added to afterwards, each add followed by notifyDataSetChanged.
     */
    private var categories: ArrayList<Category> = ArrayList()
    /**
     * Set first from the argument JSON, then replaced by every successful getStationDetails body;
     * the like button, the green check and the start handlers all read this field.
     */
    private var stationDetailsResponse: StationDetailsResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The keys are the literal strings written by newInstance; the private constants above
        // hold the same text.
        arguments?.let {
            stationId = it.getInt("stationId")
            detailsJSONString = it.getString("details")
            isOpenedFromNavigation = it.getBoolean("navigation")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_station_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without JSON nothing is bound, and the route, close and like buttons keep no listener.
        if (detailsJSONString == null) {
            return
        }
        // A parse failure, a null result or an exception thrown inside bindUI is printed, and the
        // guideline moves are skipped; the listeners below are still attached.
        try {
            val gson = GsonBuilder().create()
            stationDetailsResponse = gson.fromJson(detailsJSONString, StationDetailsResponse::class.java)
            bindUI(stationDetailsResponse!!)
            // A hasPromo flag and opening from navigation each put the guideline at the 0.15
            // position; either one is enough.
            if (stationDetailsResponse!!.payload != null && stationDetailsResponse!!.payload!!.flags != null) {
                if (stationDetailsResponse!!.payload!!.flags!!.contains("hasPromo")) {
                    moveGuideline(0.15f)
                }
            }
            if (isOpenedFromNavigation) {
                moveGuideline(0.15f)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // popBackStack only enqueues the pop, so the fragment is still attached when
        // requireContext runs for the broadcast that follows.
        view?.findViewById<ConstraintLayout>(R.id.routeContainer)!!.setOnClickListener {
            if (context == null) {
                return@setOnClickListener
            }

            (context as AppCompatActivity).supportFragmentManager.popBackStack()
            // Sends a broadcast with the action "route"; this class does nothing more with it.
            val intent = Intent("route")
            requireContext().sendBroadcast(intent)
        }

        view?.findViewById<ImageButton>(R.id.closeBtn)!!.setOnClickListener {
            if (context == null) {
                return@setOnClickListener
            }

            (context as AppCompatActivity).onBackPressed()
        }

        // The button stays disabled until getStationDetails returns a success with flags, or an
        // error with a body. If the request fails in transport, or returns an error with no body,
        // it stays disabled. The refresh is sent once the toggle request has completed, so it
        // reads the updated favourite state.
        view?.findViewById<ImageButton>(R.id.likeBtn)!!.setOnClickListener {
            if (stationId == null || stationDetailsResponse == null) {
                return@setOnClickListener
            }

            // Without a payload or flags the tap is ignored and the button stays enabled.
            if (stationDetailsResponse!!.payload?.flags == null) {
                return@setOnClickListener
            }

            // Disabling before the request stops repeated taps from sending overlapping toggles;
            // only getStationDetails turns it back on.
            view?.findViewById<ImageButton>(R.id.likeBtn)!!.isEnabled = false

            // The request carries the opposite of the current state: a station flagged isFavorite
            // sends false, any other sends true.
            if (stationDetailsResponse!!.payload!!.flags!!.contains("isFavorite")) {
                isFavoriteStation(false, stationId!!)
            } else {
                isFavoriteStation(true, stationId!!)
            }
        }
    }

    /**
     * Builds the getStationDetail request for stationId and runs it asynchronously; only the heart
     * and the button state are refreshed here, while the title, address and lists keep their first
     * binding.
     */
    private fun getStationDetails() {
        stationViewModel.getStationDetails(getStationDetailsPayloadRequest())
            .enqueue(object : Callback<StationDetailsResponse> {

                override fun onResponse(
                    call: Call<StationDetailsResponse>,
                    response: Response<StationDetailsResponse>
                ) {
                    // The isAdded and context checks keep a late response from touching a fragment
                    // that has already left its activity.
                    if (response.isSuccessful && response.body() != null && isAdded && context != null) {
                        // Storing the new body means the next like tap decides its direction from
                        // the server's latest flags.
                        stationDetailsResponse = response.body()
                        if (stationDetailsResponse != null && stationDetailsResponse!!.payload != null && stationDetailsResponse!!.payload!!.flags != null) {

                            view?.findViewById<ImageButton>(R.id.likeBtn)!!.isEnabled = true

                            if (stationDetailsResponse!!.payload!!.flags!!.contains("isFavorite")) {
                                view?.findViewById<ImageButton>(R.id.likeBtn)!!
                                    .setImageResource(R.drawable.ic_blue_heart_30)
                            } else {
                                view?.findViewById<ImageButton>(R.id.likeBtn)!!
                                    .setImageResource(R.drawable.ic_heart_o)
                            }
                        }
                    } else {
                        try {
                            if (response.errorBody() == null) {
                                return
                            }

                            // The button is re-enabled before the body is parsed, so a parse
                            // failure caught below still leaves it usable.
                            view?.findViewById<ImageButton>(R.id.likeBtn)!!.isEnabled = true

                            // parseErrorBodyTitle returning null throws at the !!, and that
                            // exception is caught and printed instead of showing a dialog.
                            showWarningDialog(
                                "Error",
                                response.errorBody()!!.string().parseErrorBodyTitle()!!
                            )
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                }

                override fun onFailure(call: Call<StationDetailsResponse>, t: Throwable) {
                }
            })
    }

    /**
     * Builds the chain ApiService, then StationDetailsRepositoryImpl, then StationViewModel; if
     * context is null the lateinit stays unset and any later request throws.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (context == null) {
            return
        }

        val service = ApiService.invoke(requireContext())
        val repository = StationDetailsRepositoryImpl(service)
        stationViewModel = StationViewModel(repository)
    }

    /**
     * Sets up the WebView and its reminder bridge for every response, then binds the payload
     * fields, and, outside navigation mode, the remaining bridges and the swipe gestures.
     */
    private fun bindUI(stationDetailsResponse: StationDetailsResponse) {
        // The page address is built from stationId and this user's id; with no selected user the
        // string template writes the text null into that path segment.
        val selectedUser: Payload? = requireContext().getSelectedUser()
        val id = selectedUser?.id

        view?.findViewById<WebView>(R.id.stationDetailsWebview)!!.isClickable = true
        view?.findViewById<WebView>(R.id.stationDetailsWebview)!!
            .loadUrl("https://platform.stations.example/app/station/$stationId/$id")
        view?.findViewById<WebView>(R.id.stationDetailsWebview)!!.webViewClient = StationWebClient()
        view?.findViewById<WebView>(R.id.stationDetailsWebview)!!.webChromeClient = ChromeClient()
        val webSettings = view?.findViewById<WebView>(R.id.stationDetailsWebview)!!.settings
        // JavaScript must be on for the page to call the interfaces registered below.
        webSettings.javaScriptEnabled = true
        webSettings.allowContentAccess = true
        webSettings.allowFileAccess = true

        // Infix and binds tighter than ==, so the night mask is applied before the comparison;
        // force-dark exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        ) {
            (view?.findViewById<WebView>(R.id.stationDetailsWebview)!!.settings).forceDark =
                WebSettings.FORCE_DARK_ON
        }

        // Registered in both modes and before the payload check. A message such as
        // {"body":{"value":"42"}} calls setReminder(42). Bridge methods run off the main thread.
        view?.findViewById<WebView>(R.id.stationDetailsWebview)!!.addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(message: String) {
                val obj = JSONObject(message)
                var value = obj.getJSONObject("body").getString("value")
                setReminder(value.toInt())
            }
        }, "reminder")

        // With no payload, the title, address, lists and the navigation-only handlers are all
        // skipped.
        if (stationDetailsResponse.payload == null) {
            return
        }

        stationDetailsResponse.payload?.let {
            if (it.categories != null) {
                categories.addAll(it.categories!!)
                initCategoriesAdapter()
            }

            if (it.name != null) {
                view?.findViewById<TextView>(R.id.stationTitle)!!.text = it.name
            }

            // The address is built by appending: street "Main 1", postal code "1000", city "Town"
            // and country "Land" give "Main 1 - 1000 Town, Land". With no street, the parts are
            // appended to whatever text the view already holds.
            if (it.address != null) {
                if (it.address!!.street != null) {
                    view?.findViewById<TextView>(R.id.stationAddress)!!.text =
                        it.address!!.street
                }

                if (it.address!!.postalCode != null) {
                    view?.findViewById<TextView>(R.id.stationAddress)!!.text =
                        view?.findViewById<TextView>(R.id.stationAddress)!!.text.toString() + " - " + it.address!!.postalCode
                }

                if (it.address!!.city != null) {
                    view?.findViewById<TextView>(R.id.stationAddress)!!.text =
                        view?.findViewById<TextView>(R.id.stationAddress)!!.text.toString() + " " + it.address!!.city
                }

                if (it.address!!.country != null) {
                    view?.findViewById<TextView>(R.id.stationAddress)!!.text =
                        view?.findViewById<TextView>(R.id.stationAddress)!!.text.toString() + ", " + it.address!!.country
                }
            }

            // Without flags the heart keeps the image from the layout.
            if (it.flags != null) {
                if (it.flags!!.contains("isFavorite")) {
                    view?.findViewById<ImageButton>(R.id.likeBtn)!!
                        .setImageResource(R.drawable.ic_blue_heart_30)
                } else {
                    view?.findViewById<ImageButton>(R.id.likeBtn)!!
                        .setImageResource(R.drawable.ic_heart_o)
                }
            }
        }

        if (stationDetailsResponse.payload!!.connectors != null) {
            val connectorsList = stationDetailsResponse.payload!!.connectors
            initConnectorAdapter(connectorsList!!)
        }

        if (!isOpenedFromNavigation) {
            // The JSON body carries a scope and a value. website opens the value in a browser only
            // for http or https schemes, mail builds a mailto: URI, and phone opens the dialer
            // with tel:. Any other scope does nothing. Errors such as a missing handling app are
            // caught and printed.
            view?.findViewById<WebView>(R.id.stationDetailsWebview)!!.addJavascriptInterface(object {
                @JavascriptInterface
                fun postMessage(message: String) {
                    val obj = JSONObject(message)
                    val scope = obj.getJSONObject("body").getString("scope")
                    val value = obj.getJSONObject("body").getString("value")

                    if (scope == "website") {
                        try {
                            val uri = Uri.parse(value)
                            if (isWebUri(uri)) {
                                val i = Intent(Intent.ACTION_VIEW, uri)
                                i.addCategory(Intent.CATEGORY_BROWSABLE)
                                startActivity(i)
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }

                    if (scope == "mail") {
                        try {
                            val uri: Uri = Uri.parse("mailto:$value")
                            val intent =
                                Intent(Intent.ACTION_SENDTO, uri)
                            startActivity(intent)
                        } catch (ex: java.lang.Exception) {
                            ex.printStackTrace()
                        }
                    }

                    if (scope == "phone") {
                        try {
                            val dialIntent = Intent(Intent.ACTION_DIAL)
                            dialIntent.data = Uri.parse("tel:$value")
                            startActivity(dialIntent)
                        } catch (ex: java.lang.Exception) {
                            ex.printStackTrace()
                        }
                    }
                }
            }, "message")

            view?.findViewById<WebView>(R.id.stationDetailsWebview)!!.addJavascriptInterface(object {
                @JavascriptInterface
                fun postMessage(message: String) {
                    val obj = JSONObject(message)
                    obj.getJSONObject("body").getString("value")
                }
            }, "undefined")

            // The value is passed as the connector id. The current payload is serialised again on
            // each call, so StartFragment gets the latest station data.
            view?.findViewById<WebView>(R.id.stationDetailsWebview)!!.addJavascriptInterface(object {
                @JavascriptInterface
                fun postMessage(message: String) {
                    val obj = JSONObject(message)
                    val value = obj.getJSONObject("body").getString("value")

                    if (context == null || stationDetailsResponse!!.payload == null) {
                        return
                    }

                    val gson = Gson()
                    val stationDetails = gson.toJson(stationDetailsResponse!!.payload)
                    showStartFragment(stationDetails, value)
                }
            }, "start")

            // Any message on this interface, whatever its content, moves the sheet to the 0.15
            // position.
            view?.findViewById<WebView>(R.id.stationDetailsWebview)!!.addJavascriptInterface(object {
                @JavascriptInterface
                fun postMessage(message: String) {
                    moveGuideline(0.15f)
                }
            }, "open")

            // An upward swipe moves the guideline to 0.15 and a downward one to 0.70; the listener
            // sits on the fragment's root view.
            requireView().setOnTouchListener(object : OnSwipeUpListener(requireContext()) {
                override fun onTop() {
                    moveGuideline(0.15f)
                }

                override fun down() {
                    moveGuideline(0.70f)
                }
            })
        }
    }

    private fun isWebUri(uri: Uri): Boolean {
        val scheme = uri.scheme ?: return false
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }

    /**
     * Posted through runOnUiThread because JavaScript bridge methods call this off the main
     * thread; on the UI thread it runs at once. The percent is of the guideline's parent, so 0.15f
     * puts it at 15%.
     */
    fun moveGuideline(value: Float) {
        if (context == null) return
        (context as AppCompatActivity).runOnUiThread {
            view?.findViewById<Guideline>(R.id.guideline)!!.setGuidelinePercent(value)
        }
    }

    /**
     * Runs only when the payload has a categories list. It reads the isGreen flag from the
     * stationDetailsResponse field, which onViewCreated sets before calling bindUI.
     */
    private fun initCategoriesAdapter() {
        view?.findViewById<RecyclerView>(R.id.statusRecyclerView)!!.layoutManager =
            LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.HORIZONTAL,
                false
            )
        view?.findViewById<RecyclerView>(R.id.statusRecyclerView)!!.setHasFixedSize(true)
        categoriesAdapter = CategoriesAdapter(requireContext(), categories)
        view?.findViewById<RecyclerView>(R.id.statusRecyclerView)!!.adapter = categoriesAdapter

        // The green category takes the next id after the default public one, if that was added
        var categoryId = 0
        // Example: an empty list with isGreen gives PUBLIC with id 0 and green with id 1; a list
        // the server already filled gets only green, with id 0.
        if (categories.isEmpty()) {
            val category =
                Category(categoryId++, "PUBLIC", "#1976D2", null)
            categories.add(category)
            categoriesAdapter.notifyDataSetChanged()
        }

        var isGreen = false
        if (stationDetailsResponse != null && stationDetailsResponse!!.payload != null
            && stationDetailsResponse!!.payload!!.flags != null
        ) {
            isGreen =
                stationDetailsResponse!!.payload!!.flags!!.contains("isGreen")
        }

        if (isGreen) {
            val category = Category(
                categoryId,
                resources.getString(R.string.green),
                "#0CBA14",
                null
            )
            categories.add(category)
            categoriesAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Shows connectors in a horizontal list; outside navigation mode a tap opens StartFragment
     * with that connector's id and the serialised payload.
     */
    private fun initConnectorAdapter(connectors: List<Connector>) {
        connectorAdapter = ConnectorAdapter(requireContext(), connectors)
        view?.findViewById<RecyclerView>(R.id.connectorsRecyclerView)!!.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        view?.findViewById<RecyclerView>(R.id.connectorsRecyclerView)!!.setHasFixedSize(true)
        view?.findViewById<RecyclerView>(R.id.connectorsRecyclerView)!!.adapter = connectorAdapter

        if (!isOpenedFromNavigation) {
            connectorAdapter.setOnConnectorClick { connector ->
                if (context == null || stationDetailsResponse!!.payload == null) {
                    return@setOnConnectorClick
                }

                val gson = Gson()
                val stationDetails = gson.toJson(stationDetailsResponse!!.payload!!)
                showStartFragment(stationDetails, connector.id.toString())
            }
        }
    }

    /**
     * Shows the progress bar while a page loads and hides it when loading ends; the null checks
     * cover callbacks that arrive after the fragment's view is gone.
     */
    private inner class StationWebClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            if (this@StationDetailsFragment.view?.findViewById<ProgressBar>(R.id.progressBar) != null) {
                this@StationDetailsFragment.view?.findViewById<ProgressBar>(R.id.progressBar)!!.visibility =
                    View.VISIBLE
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (this@StationDetailsFragment.view?.findViewById<ProgressBar>(R.id.progressBar) != null) {
                this@StationDetailsFragment.view?.findViewById<ProgressBar>(R.id.progressBar)!!.visibility =
                    View.GONE
            }
        }
    }

    /**
     * Logs console messages and alert text under the tag JSON, then leaves the WebView's default
     * handling in place.
     */
    inner class ChromeClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            if (consoleMessage == null) {
                return false
            }
            Log.d("JSON", consoleMessage.message())
            return super.onConsoleMessage(consoleMessage)
        }

        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            Log.d("JSON", "$result")
            if (message != null) {
                Log.d("JSON", message)
            }
            return super.onJsAlert(view, url, message, result)
        }
    }

    /**
     * The fragment is added over this one in rootHost rather than replacing it, so this sheet
     * stays underneath; the transaction is not put on the back stack.
     */
    private fun showStartFragment(station: String, connectorId: String) {
        if (context == null) return
        (context as MainActivity).supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
            .add(R.id.rootHost, StartFragment.newInstance(station, connectorId))
            .commit()
    }

    /**
     * The result is not read. The heart is refreshed by a getStationDetails call made once the
     * toggle request completes.
     */
    private fun isFavoriteStation(status: Boolean, stationId: Int) {
        stationViewModel.favoriteStation(setStationFavoritePayloadRequest(status, stationId))
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    getStationDetails()
                }

                // A failed toggle also refetches, so the button is re-enabled and the heart shows
                // the server's state.
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    getStationDetails()
                }
            })
    }

    /**
     * Wraps the toggle in the shared envelope with the English language code and the action name
     * stationToggleFavorite; status true asks to add a favourite.
     */
    private fun setStationFavoritePayloadRequest(
        status: Boolean,
        stationId: Int
    ): PayloadRequest {
        return PayloadRequest(
            LanguagesEnum.ENGLISH.language,
            "stationToggleFavorite",
            setStationFavoriteRequest(status, stationId)
        )
    }

    private fun setStationFavoriteRequest(status: Boolean, stationId: Int): StationFavoriteRequest {
        return StationFavoriteRequest(status, stationId)
    }

    /**
     * cpId comes from the value the web page sends on the reminder interface.
     */
    private fun setReminder(cpId: Int) {
        stationViewModel.stationReminder(stationReminderPayloadRequest(cpId))
            .enqueue(object : Callback<Any> {
                // A toast is shown only on success. Failures produce no feedback. No toast is
                // shown if the fragment was detached.
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful && context != null) {
                        Toast.makeText(
                            context,
                            "Reminder successfully set",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                }
            })
    }

    /**
     * The same envelope as the other requests, with the action name setReminder.
     */
    private fun stationReminderPayloadRequest(cpId: Int): PayloadRequest {
        return PayloadRequest(
            LanguagesEnum.ENGLISH.language,
            "setReminder",
            setStationReminderRequest(cpId)
        )
    }

    private fun setStationReminderRequest(cpId: Int): StationReminderRequests {
        return StationReminderRequests(cpId)
    }

    private fun getStationDetailsPayloadRequest(): PayloadRequest {
        return PayloadRequest(
            LanguagesEnum.ENGLISH.language,
            "getStationDetail",
            getStationDetailsRequest()
        )
    }

    private fun getStationDetailsRequest(): StationDetailsRequest {
        // Throws if stationId is null; the like button checks for that before any path reaches
        // here.
        return StationDetailsRequest(stationId!!)
    }

    companion object {
        /**
         * Packs the id, the JSON and the navigation flag under the keys onCreate reads; param1
         * becomes stationId.
         */
        @JvmStatic
        fun newInstance(param1: Int, json: String, isFromNavigation: Boolean) =
            StationDetailsFragment().apply {
                arguments = Bundle().apply {
                    putInt("stationId", param1)
                    putString("details", json)
                    putBoolean("navigation", isFromNavigation)
                }
            }
    }
}
