/*
 * Bottom sheet that starts a charging session with a slide-to-act control and shows the selected
 * user, the station and connector, and the connector's first tariff. newInstance packs the station
 * JSON and the connector id, onCreate parses them and builds the SessionsViewModel, and
 * onViewCreated reads the selected user before initUI fills the views. Completing the slide runs
 * the profile check, the network check and, when isCorporateOrEomPay is false and the wallet
 * method is chosen, a balance check against the AC or DC authorization amount. A short balance
 * opens the wallet alert; otherwise startSession sends the request. The top-up path posts two
 * requests with its own OkHttp client and stores the updated user before closing.
 */
package com.elvotra.route220.viewcontrollers.fragments.map.sheets

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.afollestad.materialdialogs.MaterialDialog
import com.andrefrsousa.superbottomsheet.SuperBottomSheetFragment
import com.google.gson.Gson
import com.hitanshudhawan.jsondsl.json
import com.ncorti.slidetoact.SlideToActView
import com.elvotra.route220.R
import com.elvotra.route220.models.requests.sessions.PayloadStartSession
import com.elvotra.route220.models.requests.sessions.PayloadStartSessionRequest
import com.elvotra.route220.models.requests.sessions.SelectedPaymentMethod
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.station.Connector
import com.elvotra.route220.models.responses.station.StationDetails
import com.elvotra.route220.models.responses.station.Tariff
import com.elvotra.route220.models.responses.user.PaymentMethod
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.models.responses.wallet.RequestTopUpAmountResponse
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.sessions.SessionsRepository
import com.elvotra.route220.repository.sessions.SessionsRepositoryImpl
import com.elvotra.route220.util.StaticMarkers
import com.elvotra.route220.util.chekProfileWithReason
import com.elvotra.route220.util.currency
import com.elvotra.route220.util.encryptStoreUserInfo
import com.elvotra.route220.util.getKey
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.hasNetworkConnection
import com.elvotra.route220.util.parseErrorBodyDesc
import com.elvotra.route220.util.parseErrorBodyTitle
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserNumPadActivity
import com.elvotra.route220.viewcontrollers.fragments.sessions.SessionsViewModel

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private const val ARG_PARAM1 = "station_details"
private const val ARG_PARAM2 = "cpId"

class StartSessionFragment : SuperBottomSheetFragment() {
    private lateinit var sessionsViewModel: SessionsViewModel
    
    companion object {
        @JvmStatic
        fun newInstance(string: String, cpId: String): StartSessionFragment {
            // The two keys must match the literals onCreate reads back.
            val fragmentSession = StartSessionFragment()
            val args = Bundle()
            args.putString("station_details", string)
            args.putString("cpId", cpId)
            fragmentSession.setArguments(args)
            return fragmentSession
        }
    }

    private var stationDetails: StationDetails? = null
    private var connectorId: Int? = null
    /**
     * Read once in onViewCreated for the user card. The slide handler fetches the selected user
     * again, so the balance check sees the value stored at that moment.
     */
    private var user: User? = null
    /**
     * The connector whose id equals the cpId argument, set in initUI; null when no id matches.
     */
    var selectedConnector : Connector? = null
    
    // The wallet ("LadyBugs"), the choosers' first entry, pays unless a caller hands on another method.
    var selectedPaymentMethod: PaymentMethod? = PaymentMethod(false, null, "LadyBugs", null, null, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Read input parameters
        arguments?.let { args ->
            val stationDetailsJson = args.getString("station_details")
            // A missing string gives a null station, and initUI then wires nothing, the close
            // button included.
            stationDetails = Gson().fromJson(stationDetailsJson, StationDetails::class.java)

            // toInt throws NumberFormatException on a non-numeric id, and nothing here catches it.
            val connectorIdValue = args.getString("cpId")?.toInt()
            this.connectorId = connectorIdValue

        }

        // Built in onCreate, after the fragment is attached, so requireContext is available here.
        var apiService = ApiService(requireContext())
        var sessionsRepository: SessionsRepository = SessionsRepositoryImpl(apiService)
        sessionsViewModel = SessionsViewModel(sessionsRepository)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_start_session, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read before initUI, which needs it for the user card.
        user = getSelectedUser(requireContext())
        
        initUI()
    }

    private fun initUI() {
        stationDetails?.let { stationDetails ->
            // My listeners
            val startBtn = requireView().findViewById<SlideToActView>(R.id.startBtn)
            // Fires when the slider reaches its end. The slider then stays in its completed state
            // until disableEnableButton(true) resets it.
            startBtn.onSlideCompleteListener = object : SlideToActView.OnSlideCompleteListener {
                override fun onSlideComplete(view: SlideToActView) {
                    if (context == null) return
                    // User needs to be logged in
                    chekProfileWithReason(context!!) { ok ->
                        if (ok) {
                            // Connection mode sets the "check connection" label while the network
                            // check runs.
                            showHideProgressBar(View.VISIBLE, LoadingMode.Connection)

                            hasNetworkConnection { connected ->
                                showHideProgressBar(View.GONE)
                                if (connected) {
                                    // User
                                    val user = getSelectedUser(context!!)

                                    if (user != null) {
                                        // When this is true the balance check is skipped and the
                                        // session starts at once.
                                        val corporateEomPay = user.isCorporateOrEomPay

                                        // Check whether the wallet covers the authorization amount
                                        var invokePreAuthAlert = false
                                        if (!corporateEomPay) {
                                            if (selectedPaymentMethod?.name == "LadyBugs") {
                                                // Default authorization limit of 25 euro
                                                var walletAmount = 25.0

                                                // The DC amount applies only to a non-null DC
                                                // connector; in every other case, including no
                                                // connector, the AC amount is used.
                                                if (selectedConnector != null && selectedConnector!!.isDC()) {
                                                    // Get DC charging limit
                                                    user.walletAuthAmountDC?.let {
                                                        walletAmount = it.toDouble()
                                                    }
                                                } else {
                                                    // Get AC charging limit
                                                    user.walletAuthAmountAC?.let {
                                                        walletAmount = it.toDouble()
                                                    }
                                                }

                                                val wallet = user.userCredit
                                                // For example, credit 12.0 against a DC amount of 30
                                                // is short, so the alert opens and startSession is
                                                // not called; at 30.0 or more the start goes ahead.
                                                if (wallet < walletAmount) {
                                                    invokePreAuthAlert = true
                                                    // Whatever the alert's answer, the driver
                                                    // slides again on this sheet.
                                                    disableEnableButton(true)
                                                    selectedConnector?.let { connector ->
                                                        walletAlert(connector)
                                                    }
                                                }
                                            }
                                        }

                                        // Reached with no alert raised: a method other than the
                                        // wallet, an isCorporateOrEomPay user, or enough credit.
                                        // The slider stays disabled while the request runs.
                                        if (!invokePreAuthAlert) {
                                            disableEnableButton(false)
                                            showHideProgressBar(View.VISIBLE)
                                            startSession()
                                        }
                                    }
                                } else {
                                    // Shown only when the network check reports no connection;
                                    // errors while building the dialog are printed.
                                    try {
                                        MaterialDialog(requireContext())
                                            .show {
                                                title(R.string.no_connection_title)
                                                message(R.string.no_connection_desc)
                                                positiveButton(R.string.ok)
                                            }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }
                }
            }

            val close = requireView().findViewById<ImageButton>(R.id.close)
            close.setOnClickListener {
                if (context == null) return@setOnClickListener
                dismiss()
            }
            // Fill fragment
            // User
            user?.let { user ->
                setUserView(user)
            }
            
            // A missing connector id becomes 0 for this lookup. The first connector with a
            // matching id is flagged and kept for the station view, the tariff view and the DC
            // check.
            val cpId = connectorId ?: 0
            stationDetails.connectors?.let { connectors ->
                if (!connectors.isNullOrEmpty()) {
                    for (connector in connectors) {
                        if (connector.id == cpId) {
                            connector.isSelected = true
                            selectedConnector = connector
                            break
                        }
                    }
                }
            }

            // Station
            setStationView(stationDetails, selectedConnector)


            // Only the first tariff is shown, whatever payment method is chosen; with no tariffs
            // the tariff views keep what the layout gave them.
            selectedConnector?.let { connector ->
                connector.tariffs?.getOrNull(0)?.let { tariff ->
                    setTariffView(tariff = tariff)
                }
            }
        }
    }

    /**
     * Fills the user card in one of three ways. A userType of "Corporate" shows the remaining
     * limit, or an infinity sign when hasLimits() is false. A user with eomPaymentEnabled shows
     * "--", and any other user shows the credit through currency(). The corporate check comes
     * first, so a corporate user with eomPaymentEnabled gets the corporate card.
     */
    private fun setUserView(user: User) {
        requireView().findViewById<TextView>(R.id.user_name).text = user.email

        requireView().findViewById<TextView>(R.id.company_value).text = user.company ?: "--"

        requireView().findViewById<TextView>(R.id.type_value).text = user.userType

        if (user.userType == "Corporate") {
            requireView().findViewById<TextView>(R.id.credit_desc).text = "Corporate Credit"

            if (user.hasLimits()) {
                requireView().findViewById<TextView>(R.id.credit_value).text = user.chargeLimits?.remainLimitString
            } else {
                requireView().findViewById<TextView>(R.id.credit_value).text = "\u221E"
            }
            requireView().findViewById<ImageView>(R.id.credit_icon).setImageResource(R.drawable.baseline_business_center_24)
        } else if (user.eomPaymentEnabled == true) {
            requireView().findViewById<TextView>(R.id.credit_desc).text = getString(R.string.start_user_credit_desc)

            requireView().findViewById<TextView>(R.id.credit_value).text = "--"
            requireView().findViewById<ImageView>(R.id.credit_icon).setImageResource(R.drawable.ic_baseline_calendar_month_24)
        } else {
            requireView().findViewById<TextView>(R.id.credit_desc).text = getString(R.string.start_user_credit_desc)

            // The wallet, as the wallet check reads it and the top-up writes it.
            requireView().findViewById<TextView>(R.id.credit_value).text = currency(user.userCredit)
            requireView().findViewById<ImageView>(R.id.credit_icon).setImageResource(R.drawable.baseline_euro_24)
        }
    }

    private fun setStationView(station: StationDetails, selectedConnector: Connector?) {
        requireView().findViewById<TextView>(R.id.station_desc).text = station.address?.addressString

        var operatorString = ""
        station.operator?.let {operator ->
            operator.name?.let {operatorName ->
                operatorString = operatorName
                // Operator names longer than 12 characters are cut to the text before the first
                // space, so "North Coast Charging" becomes "North".
                if (operatorString.length > 12) {
                    val operatorNameWithoutSpaces = operatorString.split(" ").getOrNull(0)
                    if (operatorNameWithoutSpaces == null) {
                        operatorString = "${operatorString.take(11)}\u2026"
                    } else {
                        operatorString = operatorNameWithoutSpaces
                    }
                }

            }
        }

        requireView().findViewById<TextView>(R.id.operator_value).text = operatorString

        if (selectedConnector != null) {
            requireView().findViewById<TextView>(R.id.station_name).text = selectedConnector.evseId
            // Two decimals in the default locale, so a power of 22 shows as "22.00".
            requireView().findViewById<TextView>(R.id.power_value).text = String.format("%.2f", selectedConnector.power)

            requireView().findViewById<TextView>(R.id.connector_value).text = selectedConnector.type ?: "--"
            val typeStr = selectedConnector.type ?: ""
            // A missing type becomes an empty string, which takes the Schuko image in
            // getImageBasedOnType.
            requireView().findViewById<ImageView>(R.id.connector_icon).setImageDrawable(getImageBasedOnType(type = typeStr))
        }
    }

    /**
     * Hides the fee rows only when energy, time and starting fee are all null. Otherwise each row
     * shows its value with two decimals and the tariff currency, or a euro sign when none is
     * given, and "--" when that value is missing. The info line at the end is set in both cases.
     */
    private fun setTariffView(tariff: Tariff) {
        // Tariffs
        if (tariff.energy == null &&
            tariff.time == null && tariff.startingFee == null) {
            requireView().findViewById<LinearLayout>(R.id.tariffStack).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.tariffStack).visibility = View.VISIBLE

            // Tariff desc 
            val descWarring = getString(R.string.start_tariff_desc_warning)

            // Each label carries its metric in brackets, kW and min when the tariff gives none.
            requireView().findViewById<TextView>(R.id.energy_desc).text = "${getString(R.string.start_tariff_energy_desc)} (${tariff.energyMetric ?: "kW"})"

            requireView().findViewById<TextView>(R.id.time_desc).text = "${getString(R.string.start_tariff_time_desc)} (${tariff.timeMetric ?: "min"})"


            // Fees
            tariff.startingFee?.let { startingFee ->
                requireView().findViewById<TextView>(R.id.starting_value).text = String.format("%.2f %s", startingFee, tariff.currency ?: "\u20AC")
            } ?: run {
                requireView().findViewById<TextView>(R.id.starting_value).text = "--"
            }

            tariff.energy?.let { energy ->
                requireView().findViewById<TextView>(R.id.energy_value).text = String.format("%.2f %s", energy, tariff.currency ?: "\u20AC")
            } ?: run {
                requireView().findViewById<TextView>(R.id.energy_value).text = "--"
            }

            // Only the time fee gets a trailing asterisk, so 0.1 with currency "EUR" shows "0.10
            // EUR*".
            tariff.time?.let { time ->
                requireView().findViewById<TextView>(R.id.time_value).text = "${String.format("%.2f %s", time, tariff.currency ?: "\u20AC")}*"
            } ?: run {
                requireView().findViewById<TextView>(R.id.time_value).text = "--"
            }
        }


        requireView().findViewById<TextView>(R.id.info_tariff_value).text = null
        val tariff  = tariff.tariffDescription
        // The info line is the warning text, a space, and the description with its HTML removed. A
        // null description leaves only the warning and the space.
        requireView().findViewById<TextView>(R.id.info_tariff_value).text = getString(R.string.start_tariff_desc_warning) + " " + getFromHtml(value = tariff ?: "")
    }

    private fun getImageBasedOnType(type: String): Drawable {
        // Several codes share an image: the cable variants use their base type, Type3A and Scame
        // use Scame, Type3C uses Type3, and CSS and Combo use Combo. Any type not listed keeps the
        // Schuko default.
        var drawable = StaticMarkers.getCorrectImage(context, "Schuko")
        when(type) {
            "Schuko" -> drawable = StaticMarkers.getCorrectImage(context, "Schuko")
            "Type1" -> drawable = StaticMarkers.getCorrectImage(context, "Type1")
            "Type2" -> drawable = StaticMarkers.getCorrectImage(context, "Type2")
            "Combo" -> drawable = StaticMarkers.getCorrectImage(context, "Combo")
            "Chademo" -> drawable = StaticMarkers.getCorrectImage(context, "Chademo")
            "Tesla" -> drawable = StaticMarkers.getCorrectImage(context, "Tesla")
            "Type3" -> drawable = StaticMarkers.getCorrectImage(context, "Type3")
            "Type1Cable" -> drawable = StaticMarkers.getCorrectImage(context, "Type1")
            "Type2Cable" -> drawable = StaticMarkers.getCorrectImage(context, "Type2")
            "Type3A" -> drawable = StaticMarkers.getCorrectImage(context, "Scame")
            "Type3C" -> drawable = StaticMarkers.getCorrectImage(context, "Type3")
            "CSS" -> drawable = StaticMarkers.getCorrectImage(context, "Combo")
            "T23" -> drawable = StaticMarkers.getCorrectImage(context, "T23")
            "Scame" -> drawable = StaticMarkers.getCorrectImage(context, "Scame")
        }
        return drawable
    }

    /**
     * Turns HTML into plain text, using the legacy-mode flag on API 24 and up and the
     * single-argument overload before that.
     */
    private fun getFromHtml(value: String): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            Html.fromHtml(value).toString()
        }
    }

     fun startSession() {
         // Sends the request built by payloadRequest. On success a dialog confirms the start, the
         // host's badges are refreshed and the sheet closes. On an error the slider comes back and
         // the server's message is shown.
         sessionsViewModel.startSession(payloadRequest()).enqueue(object : Callback<Any> {
             override fun onResponse(call: Call<Any>, response: Response<Any>) {
                 // A response that arrives after the sheet is detached is ignored, so no dialog is
                 // shown and the badges are not updated.
                 if (!isAdded) return
                 if (response.isSuccessful) {
                     MaterialDialog(requireContext())
                         .show {
                             title(R.string.session_started)
                             positiveButton(R.string.ok)
                         }

                     try {
                         (requireContext() as MainActivity).checkNumberOfBadges()
                         // If the host is not a MainActivity the cast throws, the error is printed
                         // and dismiss is skipped, so the sheet stays open.
                         dismiss()
                     } catch (e: Exception) {
                         e.printStackTrace()
                     }
                 } else {
                     disableEnableButton(true)
                     showHideProgressBar(View.GONE)
                     response.errorBody()?.let { error ->
                         // The body can only be read once
                         val errorStr = error.string()
                         val title = parseErrorBodyTitle(errorStr)
                         val desc = parseErrorBodyDesc(errorStr)
                         // A missing title or description becomes an empty string. With no error
                         // body, only the slider reset and the hidden progress card above happen.
                         showWarningDialog(title ?: "", desc ?: "")
                     }
                 }
             }

             // A transport failure resets the slider and hides the progress card without a
             // message.
             override fun onFailure(call: Call<Any>, t: Throwable) {
                 if (!isAdded) return
                 disableEnableButton(true)
                 showHideProgressBar(View.GONE)
             }
         })
     }

    private fun payloadRequest(): PayloadStartSessionRequest {

        val language = Locale.getDefault().language

        val payloadStartSession = payloadSartSessionRequest()

        // The request carries the device language code, such as "en", and the fixed method name
        // "startSession".
        return PayloadStartSessionRequest(language, "startSession", payloadStartSession)
    }

    private fun payloadSartSessionRequest(): PayloadStartSession {
        var payloadStartSession: PayloadStartSession
        // A method with a token is sent under a fixed provider tag with that token. Otherwise,
        // including when no method is set, only the connector id is sent.
        if (selectedPaymentMethod != null && selectedPaymentMethod?.token != null) {
             payloadStartSession = PayloadStartSession(connectorId, SelectedPaymentMethod("BRAINTREE", selectedPaymentMethod!!.token))
        } else {
            payloadStartSession = PayloadStartSession(connectorId, null)
        }
        return payloadStartSession
    }


    /**
     * Picks the loading label: Connection during the network check, Start while the session
     * request runs.
     */
    enum class LoadingMode {
        Connection,
        Start
    }
    /**
     * Posts its work with runOnUiThread, so background callbacks may call it. Without an activity
     * nothing happens.
     */
    fun showHideProgressBar(visibility: Int, mode: LoadingMode = LoadingMode.Start) {
        activity?.runOnUiThread {

            when(mode) {
                LoadingMode.Start -> { requireView().findViewById<TextView>(R.id.loading_text).text = getString(R.string.loading) }
                LoadingMode.Connection -> { requireView().findViewById<TextView>(R.id.loading_text).text = getString(R.string.check_connection) }
            }

            requireView().findViewById<CardView>(R.id.progressBar)?.let { progressBar ->
                progressBar.visibility = visibility

            }
        }
    }

     /**
      * Changes the slider directly, so callers must already be on the main thread.
      */
     fun disableEnableButton(isEnabled: Boolean) {
         requireView().findViewById<SlideToActView>(R.id.startBtn)?.let { confirmBtn ->
             confirmBtn.isEnabled = isEnabled
             // Turned back on, the slider leaves its completed state to be slid again
             if (isEnabled) confirmBtn.resetSlider()
         }
     }

    /**
     * Needs an attached context. Background callers post it with runOnUiThread first.
     */
    fun showWarningDialog(title: String, description: String) {
        MaterialDialog(requireContext())
            .show {
                title(text = title)
                message(text = description)
                positiveButton(R.string.ok)
            }
    }

    private fun preAuthAlert() {
        activity?.runOnUiThread {
            // Update UI
            MaterialDialog(requireContext())
                .show {
                    title(R.string.alert_pre_auth_tit)
                    message(R.string.alert_pre_auth_desc)
                    positiveButton(R.string.alert_pre_auth_button_continue) { dialog ->
                        disableEnableButton(false)
                        showHideProgressBar(View.VISIBLE)
                        startSession()
                    }
                    negativeButton(R.string.cancel)
                }
        }
    }

    /**
     * Offers three ways out of a short balance: top up, which asks the server for an amount for
     * this connector; charge, which opens the number pad screen with the selected user as JSON in
     * "user"; or the neutral button, which only closes the dialog. The credit in the message has
     * two decimals, so 7.5 shows as "7.50".
     */
    fun walletAlert(selectedConnector: Connector) {
        activity?.runOnUiThread {
            // Update UI
            val message = getString(R.string.alert_wallet_auth_desc1) + " " + "\u20AC" + " " + getSelectedUser(requireContext())?.userCredit?.format(2) + " " + getString(R.string.alert_wallet_auth_desc2)

            MaterialDialog(requireContext())
                .show {
                    title(R.string.alert_wallet_auth_tit)
                    message(text = message)
                    positiveButton(R.string.alert_wallet_auth_do_top_up) { dialog ->
                        requestTopUpAmount(selectedConnector)
                    }
                    negativeButton(R.string.alert_wallet_auth_button_charge) { dialog ->
                        var user = getSelectedUser(requireContext())
                        user?.let { user ->
                            try {
                                val gson = Gson()
                                val string = gson.toJson(user, User::class.java)

                                val intent = Intent(requireContext(), UserNumPadActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                intent.putExtra("user", string)
                                startActivity(intent)
                            } catch (error: IOException) {
                                error.printStackTrace()
                            }
                        }
                    }
                    neutralButton(R.string.alert_wallet_auth_button_other_pay)
                }
        }
    }

    /**
     * The amount follows a euro sign with two decimals, so 20 shows as "20.00" in the default
     * locale. Confirming sends the same amount to addToWallet.
     */
    private fun topUpAlert(amount: Int) {
        activity?.runOnUiThread {
            // Update UI
            val message = getString(R.string.alert_top_up_desc1) + " " + "\u20AC" + " " + amount.toDouble().format(2) + " " + getString(R.string.alert_top_up_desc2)

            MaterialDialog(requireContext())
                .show {
                    title(R.string.alert_top_up_tit)
                    message(text = message)
                    positiveButton(R.string.alert_top_up_button) { dialog ->
                        addToWallet(amount)
                    }
                    negativeButton(R.string.cancel)
                }
        }
    }

     /**
      * Asks the server how much to top up for this connector. It builds its own OkHttp client with
      * body logging and 40-second read and write timeouts, and posts a JSON body whose "language"
      * field holds the default locale's country code. It authenticates with getKey() and the
      * user's userAuthEncoded, or an empty string when that is null.
      */
     fun requestTopUpAmount(selectedConnector: Connector) {
         val user = getSelectedUser(requireContext()) ?: return
         try {
             val logging = HttpLoggingInterceptor()
             logging.setLevel(HttpLoggingInterceptor.Level.BODY)
             // Keep credentials out of the logs
             logging.redactHeader("App-Token")
             logging.redactHeader("Auth-Key")

             val json = json {
                 "language" to Locale.getDefault().country
                 "apiMethod" to "requestTopUpAmount"
                 "payload" to json {
                     "connectorId" to selectedConnector.id
                 }
             }
             val MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
             val requestBody = json.toString().toRequestBody(MEDIA_TYPE)
             val client = OkHttpClient.Builder()
                 .addInterceptor(logging)
                 .readTimeout(40 * 1000, TimeUnit.MILLISECONDS)
                 .writeTimeout(40 * 1000, TimeUnit.MILLISECONDS)
                 .build()

             val request: Request = Request.Builder()
                 .method( "POST", requestBody )
                 .addHeader("App-Token", getKey())
                 .addHeader("Auth-Key", user.userAuthEncoded ?: "")
                 .addHeader("Content-Type", "application/json")
                 .addHeader("Accept", "application/json")
                 .url("https://api.chargeplatform.example/api/v3/rest")
                 .build()

             // OkHttp runs these callbacks on a background thread, so each UI step is posted with
             // runOnUiThread.
             client.newCall(request).enqueue(object : okhttp3.Callback {
                 override fun onFailure(call: okhttp3.Call, e: IOException) {
                     // Print error to console
                     e.printStackTrace()
                 }

                 @SuppressLint("UseRequireInsteadOfGet")
                 override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                     // A 200 response opens the top-up dialog when the parsed payload is present.
                     // Any other code is read as a MessageResponse and shown only when its show
                     // flag is set. A null body does nothing.
                     if (response.code == 200) {
                         val responseStr = response.body?.string()
                         try {
                             // Parse response
                             responseStr?.let {
                                 val message = Gson().fromJson(it, RequestTopUpAmountResponse::class.java)

                                 message.payload?.let { payload ->
                                     activity?.runOnUiThread {
                                         topUpAlert(payload.amount)
                                     }
                                 }
                             }
                         } catch (error: IOException) {
                             error.printStackTrace()
                         }
                     } else {
                         val responseStr = response.body?.string()
                         try {
                             // Parse response
                             responseStr?.let {
                                 val message = Gson().fromJson(it, MessageResponse::class.java)

                                 message.message.let { message ->
                                     if (message.show) {
                                         activity?.runOnUiThread {
                                             showWarningDialog(message.title, message.description)
                                         }
                                     }
                                 }
                             }
                         } catch (error: IOException) {
                             error.printStackTrace()
                         }

                     }
                 }
             })
         } catch (error: IOException) {
             error.printStackTrace()
         }
     }

     /**
      * Posts the top-up of amount as the "addToWallet" method, with the same client, headers and
      * timeouts as requestTopUpAmount.
      */
     fun addToWallet(amount: Int) {
         val user = getSelectedUser(requireContext()) ?: return
         try {
             val logging = HttpLoggingInterceptor()
             logging.setLevel(HttpLoggingInterceptor.Level.BODY)
             // Keep credentials out of the logs
             logging.redactHeader("App-Token")
             logging.redactHeader("Auth-Key")

             val json = json {
                 "language" to Locale.getDefault().country
                 "apiMethod" to "addToWallet"
                 "payload" to json {
                     "amount" to amount
                 }
             }
             val MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
             val requestBody = json.toString().toRequestBody(MEDIA_TYPE)
             val client = OkHttpClient.Builder()
                 .addInterceptor(logging)
                 .readTimeout(40 * 1000, TimeUnit.MILLISECONDS)
                 .writeTimeout(40 * 1000, TimeUnit.MILLISECONDS)
                 .build()

             val request: Request = Request.Builder()
                 .method( "POST", requestBody )
                 .addHeader("App-Token", getKey())
                 .addHeader("Auth-Key", user.userAuthEncoded ?: "")
                 .addHeader("Content-Type", "application/json")
                 .addHeader("Accept", "application/json")
                 .url("https://api.chargeplatform.example/api/v3/rest")
                 .build()

             client.newCall(request).enqueue(object : okhttp3.Callback {
                 override fun onFailure(call: okhttp3.Call, e: IOException) {
                     // Print error to console
                     e.printStackTrace()
                 }

                 @SuppressLint("UseRequireInsteadOfGet")
                 override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                     if (response.code == 200) {
                         val responseStr = response.body?.string()
                         try {
                             // Parse response
                             responseStr?.let {
                                 val message = Gson().fromJson(it, MessageResponse::class.java)

                                 message.message.let { message ->
                                     if (message.show) {
                                         activity?.runOnUiThread {
                                             showWarningDialog(message.title, message.description)
                                         }

                                         // Update user
                                         user.wallet = "${user.userCredit + amount}"
                                         // The wallet string has just become credit plus amount,
                                         // so 4.5 and 20 give "24.5". The user is stored encrypted
                                         // again so later getSelectedUser calls see the new value,
                                         // and only then is the sheet dismissed. With no activity
                                         // the callback returns before storing or dismissing.
                                         encryptStoreUserInfo(activity ?: return, Gson().toJson(user))
                                         activity?.runOnUiThread { dismiss() }
                                     }
                                 }
                             }
                         } catch (error: IOException) {
                             error.printStackTrace()
                         }
                     } else {
                         val responseStr = response.body?.string()
                         try {
                             // Parse response
                             responseStr?.let {
                                 val message = Gson().fromJson(it, MessageResponse::class.java)

                                 message.message.let { message ->
                                     if (message.show) {
                                         activity?.runOnUiThread {
                                             showWarningDialog(message.title, message.description)
                                         }
                                     }
                                 }
                             }
                         } catch (error: IOException) {
                             error.printStackTrace()
                         }

                     }
                 }
             })
         } catch (error: IOException) {
             error.printStackTrace()
         }
     }

    /**
     * Uses the default locale, so 3.14159.format(2) gives "3.14", or "3,14" where the locale uses
     * a comma.
     */
    fun Double.format(digits: Int) = String.format("%.${digits}f", this)

    /**
     * With the overrides below, the sheet stays fully expanded, does not dim, keeps touches from
     * reaching the map and ignores outside taps.
     */
    override fun isSheetAlwaysExpanded(): Boolean {
        return true
    }

    override fun animateStatusBar(): Boolean {
        return false
    }

    override fun getDim(): Float {
        return 0.0f
    }

    override fun isSheetCancelableOnTouchOutside(): Boolean {
        return false
    }

    override fun isTouchableBelow(): Boolean {
        return false
    }
}
