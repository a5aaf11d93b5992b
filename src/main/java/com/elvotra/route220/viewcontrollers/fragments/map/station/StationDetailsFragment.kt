/*
 * Shows one station's details in a bottom sheet that adds no dim and lets touches reach the map
 * below it. onCreate reads the station id, a JSON details string and a navigation flag from the
 * arguments, then parses the JSON. onViewCreated builds the view model, binds the parsed details
 * and wires the route, close, favorite, share and touch handlers. bindUI loads a station page into
 * a WebView and registers JavaScript bridges through which the page can set reminders, open links,
 * mail, dial or start a session. A favorite toggle is followed by a fresh details request whose
 * flags redraw the heart icon, and dismissal notifies the owning map fragment.
 */
package com.elvotra.route220.viewcontrollers.fragments.map.station

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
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
import android.webkit.WebResourceRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.andrefrsousa.superbottomsheet.SuperBottomSheetFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.elvotra.route220.R
import com.elvotra.route220.adapters.CategoriesAdapter
import com.elvotra.route220.adapters.ConnectorAdapter
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.station.StationDetailsRequest
import com.elvotra.route220.models.requests.station.StationFavoriteRequest
import com.elvotra.route220.models.requests.station.StationReminderRequests
import com.elvotra.route220.models.responses.markers.Category
import com.elvotra.route220.models.responses.station.Connector
import com.elvotra.route220.models.responses.station.StationDetailsResponse
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.station.StationDetailsRepositoryImpl
import com.elvotra.route220.util.getPx
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.parseErrorBodyTitle
import com.elvotra.route220.viewcontrollers.activities.user.AmenitiesActivity
import com.elvotra.route220.viewcontrollers.fragments.map.MapFragment
import com.elvotra.route220.viewcontrollers.fragments.map.sheets.StartSessionFragment

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The fields below are filled in onCreate and read from onViewCreated on. stationViewModel exists
 * only after onViewCreated, so the network helpers further down must not run before the view is
 * created.
 */
class StationDetailsFragment : SuperBottomSheetFragment() {
    private lateinit var connectorAdapter: ConnectorAdapter
    private lateinit var categoriesAdapter: CategoriesAdapter
    private lateinit var stationViewModel: StationViewModel
    /**
     * Items are appended here by bindUI and initCategoriesAdapter, and each addition made after
     * the list is handed to CategoriesAdapter is followed by notifyDataSetChanged.
     */
    private val categories = arrayListOf<Category>()
    private var detailsJSONString: String? = null
    private var isOpenedFromNavigation = false
    private var stationId: Int? = null
    /**
     * Parsed from the arguments in onCreate and replaced by a successful getStationDetails body.
     * The like button, the connector touch listener, connector clicks, initCategoriesAdapter and
     * isSheetAlwaysExpanded all read it.
     */
    private var stationDetailsResponse: StationDetailsResponse? = null
    /**
     * Assigned by the caller after construction. When it is null, dismissal notifies nobody and
     * showStartFragment shows nothing.
     */
    var mapFragment: MapFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Bundle.getInt returns 0 for a missing key, so whenever arguments exist stationId is
            // non-null.
            stationId = it.getInt("stationId")
            detailsJSONString = it.getString("details")
            isOpenedFromNavigation = it.getBoolean("navigation")
        }

        // With no JSON, stationDetailsResponse stays null, and onViewCreated then skips bindUI, so
        // the WebView never loads.
        if (detailsJSONString == null) {
            return
        }
        val build = GsonBuilder().create()
        // A parse failure is only printed and leaves stationDetailsResponse null, which has the
        // same outcome as missing JSON.
        try {
            stationDetailsResponse =
                build.fromJson(detailsJSONString, StationDetailsResponse::class.java)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_station_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The repository and view model are rebuilt on each view creation. They need a context,
        // which is why this happens here and not in onCreate.
        val stationDetailsRepository = StationDetailsRepositoryImpl(ApiService(requireContext()))
        stationViewModel = StationViewModel(stationDetailsRepository)

        if (stationDetailsResponse != null) {
            bindUI(stationDetailsResponse!!)
        }

        // A selected user whose showAdvancedFunction() is false is sent to AmenitiesActivity
        // instead. The route, like and share handlers all repeat this gate, and a null user passes
        // it. Otherwise a broadcast is sent with the action "route", and it carries no station
        // data, before the sheet closes.
        requireView().findViewById<ConstraintLayout>(R.id.routeContainer).setOnClickListener {
            val user = getSelectedUser(requireContext())
            if (user != null && !user.showAdvancedFunction()) {
                try {
                    val intent = Intent(activity, AmenitiesActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return@setOnClickListener
            }
            if (this@StationDetailsFragment.context == null) {
                return@setOnClickListener
            }
            val intent = Intent("route")
            requireContext().sendBroadcast(intent)
            dismiss()
        }
        requireView().findViewById<ImageButton>(R.id.closeBtn).setOnClickListener { dismiss() }

        requireView().findViewById<ImageButton>(R.id.likeBtn).setOnClickListener {
            val user = getSelectedUser(requireContext())
            if (user != null && !user.showAdvancedFunction()) {
                try {
                    val intent = Intent(activity, AmenitiesActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return@setOnClickListener
            }
            if (stationId == null || stationDetailsResponse == null) {
                return@setOnClickListener
            }
            // Without a payload or flags the tap is ignored and the button stays enabled.
            val flags = stationDetailsResponse!!.payload?.flags ?: return@setOnClickListener
            // Disabling the button stops repeat taps while a toggle is in flight.
            // getStationDetails turns it back on when a successful body has flags, or when an
            // error body arrives.
            requireView().findViewById<ImageButton>(R.id.likeBtn).isEnabled = false

            // The request sends the opposite of the current state. For example, flags containing
            // "isFavorite" send status false, which unfavorites the station.
            if (flags.contains("isFavorite")) {
                isFavoriteStation(false, stationId!!)

            } else {
                isFavoriteStation(true, stationId!!)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.connectorsRecyclerView)
            .setOnTouchListener { v, event ->
                val willInterceptTouch = (stationDetailsResponse?.payload?.connectors?.size ?: 0) > 4
                if (willInterceptTouch && v != null) {
                    // Keep the parent from intercepting touch events.
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    return@setOnTouchListener v.onTouchEvent(event)
                }

                // The event is delivered once, here or above; the return value comes from the
                // view's own handling whenever v is present.
                v?.onTouchEvent(event) ?: willInterceptTouch
            }
        // The WebView keeps its gestures from the sheet only while the sheet is fully expanded. In
        // the other states the parent may take the drag and move the sheet.
        requireView().findViewById<WebView>(R.id.stationDetailsWebview)
            .setOnTouchListener { v, event ->
                if (v != null && behavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                    // Keep the parent from intercepting touch events.
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    return@setOnTouchListener v.onTouchEvent(event)
                }

                v?.onTouchEvent(event) ?: true
            }

        requireView().findViewById<ImageButton>(R.id.share).setOnClickListener {

            val user = getSelectedUser(requireContext())
            if (user != null && !user.showAdvancedFunction()) {
                try {
                    val intent = Intent(activity, AmenitiesActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return@setOnClickListener
            }

            try {
                // The link is built from stationId and sent as plain text through a chooser titled
                // with share_description. Any exception from starting it is only printed.
                val shareLink =
                    "https://platform.example/share/app/station/${stationId}"
                val share = Intent(Intent.ACTION_SEND)
                share.type = "text/plain"
                share.putExtra(
                    Intent.EXTRA_SUBJECT,
                    "Subject"
                )
                share.putExtra(
                    Intent.EXTRA_TEXT, shareLink
                )
                this@StationDetailsFragment.requireContext()
                    .startActivity(
                        Intent.createChooser(
                            share,
                            getString(R.string.share_description)
                        )
                    )

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Tells the map to refresh its image selection and slide its loading bar down. Both steps are
     * skipped when mapFragment was never set.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        mapFragment?.let {
            it.refreshImageSelection()
            it.slideDownLoadingBar()
        }

    }

    /**
     * This is called only after a favorite toggle is answered. It re-requests the details for
     * stationId and, on success, only swaps the stored response and redraws the heart. The text,
     * categories and connectors already shown keep their old data.
     */
    private fun getStationDetails() {
        stationViewModel.getStationDetails(getStationDetailsPayloadRequest())
            .enqueue(object : Callback<StationDetailsResponse> {
                override fun onResponse(
                    call: Call<StationDetailsResponse>,
                    response: Response<StationDetailsResponse>
                ) {
                    // The isAdded and context checks keep a late reply, arriving after dismissal,
                    // from calling requireView, which would throw without a view.
                    if (response.isSuccessful && response.body() != null && this@StationDetailsFragment.isAdded && this@StationDetailsFragment.context != null) {
                        stationDetailsResponse = response.body()
                        stationDetailsResponse?.payload?.flags?.let {
                            requireView().findViewById<ImageButton>(R.id.likeBtn).isEnabled = true
                            if (it.contains("isFavorite")) {
                                requireView().findViewById<ImageButton>(R.id.likeBtn)
                                    .setImageResource(R.drawable.ic_blue_heart_30)

                            } else {
                                requireView().findViewById<ImageButton>(R.id.likeBtn)
                                    .setImageResource(R.drawable.ic_heart_o)

                            }
                        }

                    } else {
                        try {
                            // An unsuccessful response with no error body returns early, and the
                            // like button stays disabled.
                            if (response.errorBody() == null) {
                                return
                            }
                            requireView().findViewById<ImageButton>(R.id.likeBtn).isEnabled = true
                            // If parseErrorBodyTitle gives null, the non-null assertion throws
                            // inside the try and the error is only printed. By then the button has
                            // already been re-enabled.
                            showWarningDialog(
                                "Error",
                                parseErrorBodyTitle(response.errorBody()!!.string())!!
                            )

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onFailure(call: Call<StationDetailsResponse>, t: Throwable) {
                }
            })
    }

    /**
     * Loads the station page for stationId and the selected user's id and installs the web clients
     * and the reminder bridge before the payload is checked. Text, icons, adapters and the other
     * bridges are set only when a payload exists.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun bindUI(response: StationDetailsResponse) {

        val user = getSelectedUser(requireContext())
        val userId = user?.id

        requireView().findViewById<WebView>(R.id.stationDetailsWebview).isClickable = true
        requireView().findViewById<WebView>(R.id.stationDetailsWebview)
            .loadUrl("https://platform.example/app/station/$stationId/$userId")

        // StationWebClient confines navigation to the page's own host and drives the progress bar.
        // ChromeClient only logs.
        requireView().findViewById<WebView>(R.id.stationDetailsWebview).webViewClient =
            StationWebClient()
        requireView().findViewById<WebView>(R.id.stationDetailsWebview).webChromeClient =
            ChromeClient()

        val webSettings = requireView().findViewById<WebView>(R.id.stationDetailsWebview).settings
        // JavaScript must be on for the page to reach the bridges registered below.
        webSettings.javaScriptEnabled = true
        webSettings.setAllowContentAccess(true)
        webSettings.setAllowFileAccess(false)

        // forceDark exists only from API 29. It is turned on only when the night bit of uiMode is
        // set, and otherwise it keeps its default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val mode = resources.configuration.uiMode
            if (mode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                webSettings.forceDark = WebSettings.FORCE_DARK_ON
            }
        }

        // The "reminder" bridge is registered in every mode, including navigation mode. The page
        // passes JSON shaped like {"body":{"value":"15"}}, and the value must be an integer
        // string, otherwise toInt throws. Malformed JSON also throws here, since nothing in this
        // method catches it.
        requireView().findViewById<WebView>(R.id.stationDetailsWebview).addJavascriptInterface(
            object {
                @Suppress("unused")
                @JavascriptInterface
                fun postMessage(body: String) {
                    val obj = JSONObject(body)
                    val value = obj.getJSONObject("body").getString("value")
                    setReminder(value.toInt())
                }
            },
            "reminder"
        )


        // A null payload stops binding here. It skips the title, address, icons, adapters and the
        // navigation-only bridges, while the page and the reminder bridge are already set up.
        val details = response.payload ?: return

        // initCategoriesAdapter runs only when the server sends a categories list. A null list
        // adds nothing at all, not even the PUBLIC default.
        details.categories?.let {
            categories.addAll(it)
            initCategoriesAdapter()
        }
        details.name?.let {
            requireView().findViewById<TextView>(R.id.stationTitle).text = it
        }
        // Each part present is appended to the view's current text. For example, street "Main 1",
        // postal code "1000", city "Town" and country "Land" give "Main 1 - 1000 Town, Land". With
        // no street, the later parts are appended to whatever text the view already holds.
        details.address?.let {
            if (it.street != null) requireView().findViewById<TextView>(R.id.stationAddress).text =
                it.street
            if (it.postalCode != null) requireView().findViewById<TextView>(R.id.stationAddress).text =
                "${requireView().findViewById<TextView>(R.id.stationAddress).text} - ${it.postalCode}"
            if (it.city != null) requireView().findViewById<TextView>(R.id.stationAddress).text =
                "${requireView().findViewById<TextView>(R.id.stationAddress).text} ${it.city}"
            if (it.country != null) requireView().findViewById<TextView>(R.id.stationAddress).text =
                "${requireView().findViewById<TextView>(R.id.stationAddress).text}, ${it.country}"
        }

        details.flags?.let {
            if (it.contains("isFavorite")) {
                requireView().findViewById<ImageButton>(R.id.likeBtn)
                    .setImageResource(R.drawable.ic_blue_heart_30)

            } else {
                requireView().findViewById<ImageButton>(R.id.likeBtn)
                    .setImageResource(R.drawable.ic_heart_o)
            }
        }
        // Both the non-null assertions hold here, because payload was checked non-null above.
        if (response.payload!!.connectors != null) {
            initConnectorAdapter(response.payload!!.connectors!!)
        }

        // In navigation mode the page gets no "message" or "start" bridge, so it cannot open links
        // or start a session. Connector clicks are not wired either.
        if (!isOpenedFromNavigation) {
            requireView().findViewById<WebView>(R.id.stationDetailsWebview).addJavascriptInterface(
                object {
                    @Suppress("unused")
                    @JavascriptInterface
                    fun postMessage(body: String) {
                        val obj = JSONObject(body)
                        val scope = obj.getJSONObject("body").getString("scope")
                        val value = obj.getJSONObject("body").getString("value")

                        if (scope == "website") {
                            try {
                                val uri = Uri.parse(value)
                                val scheme = uri.scheme
                                if (!"http".equals(scheme, ignoreCase = true) &&
                                    !"https".equals(scheme, ignoreCase = true)
                                ) {
                                    return
                                }
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = uri
                                this@StationDetailsFragment.startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        if (scope == "mail") {
                            try {
                                // The value becomes the recipient of a mailto URI for
                                // ACTION_SENDTO. If no app can take it, the exception is only
                                // printed.
                                val uri = Uri.parse("mailto:$value")
                                val intent = Intent(Intent.ACTION_SENDTO)
                                intent.data = uri
                                this@StationDetailsFragment.startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        if (scope == "phone") {
                            try {
                                // ACTION_DIAL opens the dialer with the number filled in and does
                                // not place the call.
                                val uri = Uri.parse("tel:$value")
                                val intent = Intent(Intent.ACTION_DIAL)
                                intent.data = uri
                                this@StationDetailsFragment.startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }, "message"
            )

            requireView().findViewById<WebView>(R.id.stationDetailsWebview).addJavascriptInterface(
                object {
                    @Suppress("unused")
                    @JavascriptInterface
                    fun postMessage(body: String) {
                        val obj = JSONObject(body)
                        val value = obj.getJSONObject("body").getString("value")
                    }
                }, "undefined"
            )

            // The page's value becomes the token id for StartSessionFragment. The payload is taken
            // from the response bindUI received, not from any later refresh, and is serialized
            // back to JSON.
            requireView().findViewById<WebView>(R.id.stationDetailsWebview).addJavascriptInterface(
                object {
                    @Suppress("unused")
                    @JavascriptInterface
                    fun postMessage(body: String) {
                        val obj = JSONObject(body)
                        val value = obj.getJSONObject("body").getString("value")
                        if (this@StationDetailsFragment.context == null ||
                            response.payload == null
                        ) {
                            return
                        }
                        val stationDetailsJSON = Gson().toJson(response.payload)
                        showStartFragment(stationDetailsJSON, value)
                    }
                }, "start"
            )
        }

        // Both payment icons are first reset to offline and "no", then switched on per flag. For
        // example, flags ["payableWithApp"] give app yes and RFID no. When flags is null, both
        // icons keep their layout defaults.
        details.flags?.let {
            requireView().findViewById<ImageView>(R.id.appImg)
                .backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.offline))
            requireView().findViewById<ImageView>(R.id.appImg).setImageResource(R.drawable.ic_app_no)
            requireView().findViewById<ImageView>(R.id.rfidImg)
                .backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.offline))
            requireView().findViewById<ImageView>(R.id.rfidImg)
                .setImageResource(R.drawable.ic_rfid_no)
            if (it.contains("payableWithApp")) {
                requireView().findViewById<ImageView>(R.id.appImg)
                    .backgroundTintList =
                    ColorStateList.valueOf(resources.getColor(R.color.available_color))
                requireView().findViewById<ImageView>(R.id.appImg)
                    .setImageResource(R.drawable.ic_app_yes)
            }
            if (it.contains("payableWithRfid")) {
                requireView().findViewById<ImageView>(R.id.rfidImg)
                    .backgroundTintList =
                    ColorStateList.valueOf(resources.getColor(R.color.available_color))
                requireView().findViewById<ImageView>(R.id.rfidImg)
                    .setImageResource(R.drawable.ic_rfid_yes)
            }
        }
    }

    /**
     * Server categories come first in the list. When the server list is empty, a PUBLIC category
     * with id 0 is added and ids for the additions start at 1, otherwise they start at 0. For
     * example, an empty list with isGreen and isPnc gives PUBLIC 0, green 1 and PlugnCharge 2. A
     * non-empty list with both flags gives green 0 and PlugnCharge 1.
     */
    private fun initCategoriesAdapter() {
        requireView().findViewById<RecyclerView>(R.id.statusRecyclerView).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.statusRecyclerView).setHasFixedSize(true)
        categoriesAdapter = CategoriesAdapter(requireContext(), categories)
        requireView().findViewById<RecyclerView>(R.id.statusRecyclerView).adapter = categoriesAdapter
        var categoryId: Int = if (categories.isEmpty()) {
            categories.add(Category(0, "PUBLIC", "#1976D2", null, null))
            categoriesAdapter.notifyDataSetChanged()
            1
        } else {
            0
        }
        // The flags are read from the stored response. When called from onViewCreated, that is the
        // same object bindUI is binding.
        if (stationDetailsResponse?.payload?.flags?.contains("isGreen") == true) {
            categories.add(
                Category(
                    categoryId,
                    resources.getString(R.string.green),
                    "#0CBA14",
                    null,
                    null
                )
            )
            categoryId++
            categoriesAdapter.notifyDataSetChanged()
        }

        if (stationDetailsResponse?.payload?.flags?.contains("isPnc") == true) {
            categories.add(
                Category(
                    categoryId, "PlugnCharge", "#4d4dff", null, null
                )
            )
            categoriesAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The connector recycler gets a horizontal layout. In navigation mode its items have no click
     * handler.
     */
    private fun initConnectorAdapter(connectors: List<Connector>) {
        connectorAdapter = ConnectorAdapter(requireContext(), connectors)
        requireView().findViewById<RecyclerView>(R.id.connectorsRecyclerView).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.connectorsRecyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.connectorsRecyclerView).adapter =
            connectorAdapter
        if (!isOpenedFromNavigation) {
            // A tapped connector starts a session using its own id as the token. The payload comes
            // from the stored response, so it reflects the latest successful refresh.
            connectorAdapter.onConnectorClick = onConnectorClick@{ connector ->
                if (this@StationDetailsFragment.context == null || stationDetailsResponse!!.payload == null
                ) {
                    return@onConnectorClick
                }
                val stationDetailsJSON = Gson().toJson(stationDetailsResponse!!.payload)
                showStartFragment(stationDetailsJSON, connector.id.toString())
            }
        }
    }

    /**
     * The start sheet goes to the map fragment's activity fragment manager, and this sheet stays
     * open underneath. Nothing is shown when mapFragment or its activity is null.
     */
    private fun showStartFragment(stationDetailsJSON: String, tokenId: String) {
        if (context == null) {
            return
        }
        mapFragment?.activity?.supportFragmentManager?.let {
            val startBottomSheetFragment =
                StartSessionFragment.newInstance(stationDetailsJSON, tokenId)
            startBottomSheetFragment.show(it, "StartSessionFragment")
        }
    }

    /**
     * status is the favorite state being requested: true to add the station and false to remove
     * it.
     */
    private fun isFavoriteStation(status: Boolean, stationId: Int) {
        // Neither a failed nor a successful toggle is reported; once the toggle is answered, the
        // details are asked again, and their flags refresh the heart icon.
        stationViewModel.favoriteStation(setStationFavoritePayloadRequest(status, stationId)).enqueue(object : Callback<Any> {
            override fun onFailure(call: Call<Any>, t: Throwable) {
                getStationDetails()
            }

            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                getStationDetails()
            }
        })
    }

    private fun setStationFavoritePayloadRequest(
        status: Boolean,
        stationId: Int
    ): PayloadRequest {
        // Every request envelope here is sent with the English language code and an action name.
        // This one is "stationToggleFavorite".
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
     * i is the integer value the page sent through the "reminder" bridge. An unsuccessful response
     * or a network failure shows no message.
     */
    private fun setReminder(i: Int) {
        stationViewModel.stationReminder(stationReminderPayloadRequest(i))
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // The toast uses a nullable context, so a response arriving after the sheet
                    // was dismissed shows nothing.
                    val ctx = this@StationDetailsFragment.context
                    if (response.isSuccessful && ctx != null) Toast.makeText(
                        ctx, "Reminder successfully set",
                        Toast.LENGTH_SHORT
                    ).show()

                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                }
            })
    }


    /**
     * Same envelope as the favorite request, with the action "setReminder".
     */
    private fun stationReminderPayloadRequest(i: Int): PayloadRequest {
        return PayloadRequest(
            LanguagesEnum.ENGLISH.language,
            "setReminder",
            setStationReminderRequest(i)
        )
    }

    private fun setStationReminderRequest(i: Int): StationReminderRequests {
        return StationReminderRequests(i)
    }

    /**
     * This builds the "getStationDetail" envelope. getStationDetailsRequest asserts that stationId
     * is non-null.
     */
    private fun getStationDetailsPayloadRequest(): PayloadRequest {
        return PayloadRequest(
            LanguagesEnum.ENGLISH.language,
            "getStationDetail",
            getStationDetailsRequest()
        )
    }

    private fun getStationDetailsRequest(): StationDetailsRequest {
        return StationDetailsRequest(stationId!!)
    }

    /**
     * requireContext throws once the fragment is detached. The only caller checks isAdded before
     * this runs.
     */
    fun showWarningDialog(title: String, description: String) {
        val dialog = MaterialDialog(requireContext()).title(null, title).message(null, description)
        dialog.positiveButton(res = R.string.ok)
        dialog.show()
    }

    /**
     * These overrides configure SuperBottomSheetFragment. The status bar is not animated, the peek
     * height is 280 passed through getPx, and outside taps do not close the sheet. There is no dim
     * behind it, and touches below reach the map.
     */
    override fun animateStatusBar(): Boolean {
        return false
    }
    override fun getPeekHeight(): Int {
        return getPx(280)
    }

    override fun isSheetCancelableOnTouchOutside(): Boolean {
        return false
    }

    override fun getDim(): Float {
        return 0.0f
    }

    override fun isTouchableBelow(): Boolean {
        return true
    }

    /**
     * The sheet opens fully expanded only when the details carry the "hasPromo" flag. Those
     * details are parsed in onCreate, before the sheet is shown.
     */
    override fun isSheetAlwaysExpanded(): Boolean {
        if (stationDetailsResponse?.payload?.flags?.contains("hasPromo") == true) {
            return true
        }
        return false
    }

    /**
     * Returning true cancels the load, so links to any other host are dropped rather than opened
     * elsewhere. The request-based overload is used on newer API levels and the string one on
     * older ones. A null request or URL yields a null host and is blocked too.
     */
    private inner class StationWebClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return request?.url?.host != "platform.example"
        }

        @Suppress("DEPRECATION", "OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return Uri.parse(url ?: "").host != "platform.example"
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // The fragment's view may be gone after dismissal, so a page event then does nothing.
            this@StationDetailsFragment.view?.findViewById<ProgressBar>(R.id.progressBar)
                ?.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            this@StationDetailsFragment.view?.findViewById<ProgressBar>(R.id.progressBar)
                ?.visibility = View.GONE
        }
    }

    /**
     * Console messages and alert text are logged under the tag "JSON". After logging, both hooks
     * hand off to the default WebChromeClient behavior.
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
            Log.d("JSON", result.toString())
            if (message != null) {
                Log.d("JSON", message)
            }
            return super.onJsAlert(view, url, message, result)
        }

    }


    /**
     * The argument keys must match the ones onCreate reads. param1 becomes stationId, json is the
     * details string parsed into StationDetailsResponse, and isFromNavigation switches off the
     * bridges and connector clicks that start sessions.
     */
    companion object {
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
