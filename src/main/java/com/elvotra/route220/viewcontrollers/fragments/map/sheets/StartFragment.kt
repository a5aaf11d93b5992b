/*
 * Bottom sheet that starts a charging session on one connector of a station. newInstance packs the
 * station as JSON and the connector id as a string. onCreate parses both and builds the
 * SessionsViewModel. onViewCreated then fills the address, the stored users, a one-entry payment
 * list and a connector list that holds only the chosen connector. The start button runs a chain of
 * callbacks: profile check, network check, then either a direct start when isCorporateOrEomPay is
 * true, or for the wallet method a balance check against the AC or DC authorization amount. A
 * short balance opens a wallet alert whose top-up path sends two requests with its own OkHttp
 * client and may close the sheet.
 */
package com.elvotra.route220.viewcontrollers.fragments.map.sheets

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.andrefrsousa.superbottomsheet.SuperBottomSheetFragment
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.hitanshudhawan.jsondsl.json
import com.elvotra.route220.R
import com.elvotra.route220.adapters.StartConnectorsAdapter
import com.elvotra.route220.adapters.StartPaymentMethodsAdapter
import com.elvotra.route220.adapters.StartUsersAdapter
import com.elvotra.route220.models.requests.sessions.PayloadStartSession
import com.elvotra.route220.models.requests.sessions.PayloadStartSessionRequest
import com.elvotra.route220.models.requests.sessions.SelectedPaymentMethod
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.station.Connector
import com.elvotra.route220.models.responses.station.StationDetails
import com.elvotra.route220.models.responses.user.PaymentMethod
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.models.responses.wallet.RequestTopUpAmountResponse
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.sessions.SessionsRepository
import com.elvotra.route220.repository.sessions.SessionsRepositoryImpl
import com.elvotra.route220.util.chekProfileWithReason
import com.elvotra.route220.util.decryptAndGetUserInfo
import com.elvotra.route220.util.encryptStoreUserInfo
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.hasNetworkConnection
import com.elvotra.route220.util.key
import com.elvotra.route220.util.parseErrorBodyDesc
import com.elvotra.route220.util.parseErrorBodyTitle
import com.elvotra.route220.util.unSelectAllUsers
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserNumPadActivity
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserWalletActivity
import com.elvotra.route220.viewcontrollers.fragments.sessions.SessionsViewModel
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private const val ARG_PARAM1 = "station_details"
private const val ARG_PARAM2 = "cpId"

class StartFragment : SuperBottomSheetFragment() {
    private var stationDetails: StationDetails? = null
    /**
     * Parsed from the "cpId" string in onCreate. It picks the one connector offered here and is
     * the connector id sent in the start request.
     */
    private var connectorId: Int? = null
    private lateinit var sessionsViewModel: SessionsViewModel

    /**
     * Filled from the decrypted stored users in reverse order. Its first element is the user
     * handed to the payment adapter.
     */
    private val usersList: MutableList<User> = ArrayList()
    private lateinit var startUsersAdapter: StartUsersAdapter

    /**
     * Rebuilt by initPaymentMethodsAdapter each time, holding the single wallet entry created
     * there.
     */
    private val paymentMethods: MutableList<PaymentMethod> = ArrayList()
    private lateinit var startPaymentMethodsAdapter: StartPaymentMethodsAdapter
    /**
     * The method picked last. Its name decides whether the balance check runs and which tariff
     * description shows, and its token, when present, goes into the start request.
     */
    var selectedPaymentMethod: PaymentMethod? = null

    private val connectors: ArrayList<Connector> = ArrayList()
    private lateinit var startConnectorsAdapter: StartConnectorsAdapter
    /**
     * Set by initConnectorsAdapter to the connector whose id equals connectorId. When nothing
     * matches it stays null, the balance check uses the AC amount, and a short balance returns
     * without an alert.
     */
    var selectedConnector: Connector? = null
    private var alertDialog: Dialog? = null
    /**
     * With the overrides below, the sheet stays fully expanded, keeps touches from reaching the
     * map, ignores outside taps and does not dim.
     */
    override fun isSheetCancelableOnTouchOutside(): Boolean {
        return false
    }

    override fun isSheetAlwaysExpanded(): Boolean {
        return true
    }

    override fun isTouchableBelow(): Boolean {
        return false
    }

    override fun animateStatusBar(): Boolean {
        return false
    }

    override fun getDim(): Float {
        return 0f
    }




    companion object {
        @JvmStatic
        fun newInstance(
            stationDetails: String, cpId: String
        ) = StartFragment().apply {
            // The keys are written as literals equal to ARG_PARAM1 and ARG_PARAM2, and onCreate
            // reads the same literals.
            arguments = Bundle().apply {
                putString("station_details", stationDetails)
                putString("cpId", cpId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val stationDetailsString = it.getString("station_details")
            // A missing station string gives a null station, and initUI then returns before wiring
            // any button, the close button included.
            stationDetails = Gson().fromJson(
                stationDetailsString,
                StationDetails::class.java)
            // toInt throws NumberFormatException on a non-numeric id, and nothing here catches it.
            connectorId = it.getString("cpId")?.toInt()
        }

        // Built in onCreate, which runs after the fragment is attached, so requireContext is
        // available. Every start request goes through this view model.
        val apiService = ApiService(requireContext())
        val repository: SessionsRepository = SessionsRepositoryImpl(apiService)
        sessionsViewModel =
            SessionsViewModel(repository)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_start, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The payment list is built at the end of initUsersAdapter while the connector list is
        // still empty, so the tariff text is settled by the checkForSelectedConnector call at the
        // end of initConnectorsAdapter, which runs last.
        initUI()
        initUsersAdapter()
        initConnectorsAdapter()
    }
    private fun initUI() {
        if (stationDetails == null) {
            return
        }
        val address = stationDetails!!.address

        // The address is built piece by piece: street, then " - " and the postal code, then city
        // and country each after " \n ". For example, street "Main 1", code "1000" and city "Town"
        // give "Main 1 - 1000 \n Town". Each later piece is appended to whatever the view already
        // shows.
        if (address != null) {
            if (address.street != null) {
                requireView().findViewById<TextView>(R.id.address).text = address.street
            }
            if (address.postalCode != null) {
                requireView().findViewById<TextView>(R.id.address).text =
                    requireView().findViewById<TextView>(R.id.address).text.toString() + " - " + address.postalCode
            }
            if (address.city != null) {
                requireView().findViewById<TextView>(R.id.address).text =
                    requireView().findViewById<TextView>(R.id.address).text.toString() + " \n " + address.city
            }
            if (address.country != null) {
                requireView().findViewById<TextView>(R.id.address).text =
                    requireView().findViewById<TextView>(R.id.address).text.toString() + " \n " + address.country
            }
        }

        requireView().findViewById<TextView>(R.id.startBtn).setOnClickListener {
            if (context == null) {
                return@setOnClickListener
            }

            // chekProfileWithReason reports through isOk; when it is false the tap ends here.
            chekProfileWithReason(this.requireContext()) { isOk ->
                if (isOk) {
                    // Connection mode sets the "check connection" label while the network check
                    // runs; the card is hidden again as soon as the check answers.
                    showHideProgressBar(View.VISIBLE, LoadingMode.Connection)

                    hasNetworkConnection { isConnected ->
                        showHideProgressBar(View.GONE)

                        if (isConnected) {
                            val userPayload = getSelectedUser(requireContext())
                            // With no selected user the tap ends silently and the button stays
                            // enabled.
                            if (userPayload == null) {
                                return@hasNetworkConnection
                            }
                            //Check Corporate or EoM
                            if (userPayload.isCorporateOrEomPay) {
                                // Disabling the button first keeps a second tap from sending
                                // another start while the request is running; startSession's
                                // callbacks enable it again on failure.
                                disableEnableButton(false)
                                showHideProgressBar(View.VISIBLE)
                                startSession()

                            } else {
                                //Check payment methods
                                if (selectedPaymentMethod?.name == "LadyBugs") {
                                    //Check wallet balance
                                    val authAmountChargedAC =
                                        if (userPayload.walletAuthAmountAC == null) 25.0 else userPayload.walletAuthAmountAC!!
                                    // Each authorization amount is 25.0 when the user has none,
                                    // and the DC one applies only when the selected connector's
                                    // isDC() is true. For example, with credit 10.0 and no stored
                                    // amounts, 10.0 < 25.0, so the wallet alert opens and no
                                    // session starts.
                                    val authAmountChargedDC =
                                        if (userPayload.walletAuthAmountDC == null) 25.0 else userPayload.walletAuthAmountDC!!
                                    if (userPayload.userCredit < if (selectedConnector?.isDC() == true) authAmountChargedDC else authAmountChargedAC) {
                                        selectedConnector?.let {
                                            walletAlert(it)
                                        }
                                        return@hasNetworkConnection
                                    }
                                }
                                // Reached for any method other than the wallet entry, or when the
                                // credit covers the amount.
                                disableEnableButton(false)
                                showHideProgressBar(View.VISIBLE)
                                startSession()
                            }
                        } else {
                            // Shown only when the network check reports no connection; an error
                            // while building the dialog is printed and ignored.
                            try {
                                MaterialDialog(requireContext()).title(R.string.no_connection_title)
                                    .message(R.string.no_connection_desc).positiveButton(R.string.ok)
                                    .show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }
                }
            }
        }

        requireView().findViewById<ImageButton>(R.id.close).setOnClickListener {
            if (context == null) return@setOnClickListener
            dismiss()
        }
    }

    /**
     * Builds the horizontal user list. Its own click listener calls it again, so each pick
     * recreates the layout manager and adapter from freshly decrypted storage.
     */
    private fun initUsersAdapter() {
        val linearLayoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.usersRecyclerView).layoutManager =
            linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.usersRecyclerView).setHasFixedSize(true)
        startUsersAdapter = StartUsersAdapter(requireContext(), usersList)
        requireView().findViewById<RecyclerView>(R.id.usersRecyclerView).adapter = startUsersAdapter
        //Get users payload from preferences
        val user = getUsersFromPref()
        // With nothing stored the list stays empty and the payment list is not built at all.
        if (user == null) return
        usersList.clear()
        usersList.addAll(user)
        // Reversed, so the last stored user comes first and becomes usersList[0].
        usersList.reverse()
        startUsersAdapter.notifyDataSetChanged()
        // The listener's position argument is the clicked User itself. unSelectAllUsers runs, then
        // this user is marked and stored encrypted before the rebuild, so the rebuilt list reads
        // the new choice back from storage.
        startUsersAdapter.selectUserClickListener = selectUserClickListener@{ position ->
            if (context == null) return@selectUserClickListener
            if (!isAdded) return@selectUserClickListener

            unSelectAllUsers(requireContext())
            position.isSelectedUser = true

            val gson = GsonBuilder().create()
            encryptStoreUserInfo(requireContext(), gson.toJson(position))

            initUsersAdapter()

            // initUsersAdapter above has already rebuilt the payment list, and this call rebuilds
            // it once more.
            initPaymentMethodsAdapter()
        }
        initPaymentMethodsAdapter()
    }

    /**
     * Returns a new list copied from what storage gives back, or null when nothing could be read.
     */
    private fun getUsersFromPref(): List<User>? {
        val users: MutableList<User> = ArrayList()
        val userFromPref = getUserPayloadFromString() ?: return  null
        users.addAll(userFromPref)
        return users
    }

    private fun getUserPayloadFromString() : MutableList<User>? {
        val user = checkForUserDetails()
        if (user != null) {
            return user

        }
        return null
    }

    private fun checkForUserDetails(): MutableList<User>? {
        return decryptAndGetUserInfo(requireContext())

    }

    /**
     * Each call starts from an empty list and a new adapter, so the selection goes back to the
     * single wallet entry every time.
     */
    private fun initPaymentMethodsAdapter() {
        paymentMethods.clear()
        // Returns before any payment adapter exists when there are no users.
        // startPaymentMethodsAdapter is lateinit, so code that uses it, such as
        // unSelectAllPaymentMethods, depends on an earlier pass that got past this line.
        if (usersList.isEmpty()) { return }
        val linearLayoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.paymentMethodsRecyclerView).layoutManager =
            linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.paymentMethodsRecyclerView).setHasFixedSize(true)

        //Dummy data
        paymentMethods.add(PaymentMethod(false, null, "LadyBugs", null, null, null))
        // The list was just given one entry, so this branch always runs: that entry is selected
        // and becomes selectedPaymentMethod.
        if (paymentMethods.isNotEmpty()) {
            val paymentMethod = paymentMethods[0]
            paymentMethod.isSelected = true
            paymentMethods[0] = paymentMethod
            selectedPaymentMethod = paymentMethod

            // The adapter is given usersList[0], the first user after the reversal.
            initNotifyPaymentsAdapter(usersList[0])
            // Opens the wallet screen for the selected user, passed as Gson JSON in the "user"
            // extra; launch errors are printed.
            startPaymentMethodsAdapter.onAddPaymentMethod = onAddPaymentMethod@{
                if (context == null || !isAdded) return@onAddPaymentMethod
                val payloadReceived = getSelectedUser(requireContext())
                    ?: return@onAddPaymentMethod
                try {
                    val userPayloadStr = Gson().toJson(payloadReceived, User::class.java)
                    val sendingIntent = Intent(requireContext(), UserWalletActivity::class.java
                    )
                    sendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    sendingIntent.putExtra("user", userPayloadStr)
                    startActivity(sendingIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            startPaymentMethodsAdapter.onFavouriteClick = onFavouriteClick@{ paymentMethodPayload ->
                if (!isAdded) return@onFavouriteClick
                if (context == null) return@onFavouriteClick
                // Every listed flag is cleared first, so for a method that is in the list the
                // toggle ends with it selected. The tariff text is then refreshed for it.
                unSelectAllPaymentMethods()
                paymentMethodPayload.isSelected = !paymentMethodPayload.isSelected
                // indexOf finds the clicked object by the list's equality check and writes it back
                // in the same place.
                paymentMethods[paymentMethods.indexOf(paymentMethodPayload)] =
                    paymentMethodPayload
                selectedPaymentMethod = paymentMethodPayload
                startPaymentMethodsAdapter.notifyDataSetChanged()
                checkForSelectedConnector()
            }
            startPaymentMethodsAdapter.onCheckLadyBugClick = onCheckLadyBugClick@{ lBug ->
                if (!isAdded) return@onCheckLadyBugClick
                if (context == null) return@onCheckLadyBugClick
                unSelectAllPaymentMethods()
                // Same steps as the method above, except that the wallet entry is always written
                // back at index 0.
                lBug.isSelected = !lBug.isSelected
                paymentMethods[0] = lBug
                selectedPaymentMethod = lBug
                startPaymentMethodsAdapter.notifyDataSetChanged()
                checkForSelectedConnector()
            }
        }
        // On the first pass the connector list is still empty, so this does nothing until
        // initConnectorsAdapter calls it again.
        checkForSelectedConnector()
    }

    private fun initNotifyPaymentsAdapter(userPayload: User) {
        startPaymentMethodsAdapter =
            StartPaymentMethodsAdapter(requireContext(), paymentMethods, userPayload)
        requireView().findViewById<RecyclerView>(R.id.paymentMethodsRecyclerView).adapter =
            startPaymentMethodsAdapter
        startPaymentMethodsAdapter.notifyDataSetChanged()
    }

    /**
     * Keeps the same objects in the same order with isSelected cleared, then redraws the list.
     */
    private fun unSelectAllPaymentMethods() {
        val payments: MutableList<PaymentMethod> = ArrayList()
        payments.addAll(paymentMethods)
        paymentMethods.clear()

        for (p in payments) {
            p.isSelected = false
            paymentMethods.add(p)
        }
        startPaymentMethodsAdapter.notifyDataSetChanged()
    }

    private fun initConnectorsAdapter() {
        val linearLayoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.connectorsRecyclerView).layoutManager =
            linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.connectorsRecyclerView).setHasFixedSize(true)
        startConnectorsAdapter = StartConnectorsAdapter(requireContext(), connectors)
        requireView().findViewById<RecyclerView>(R.id.connectorsRecyclerView).adapter =
            startConnectorsAdapter

        // Only the connector chosen on the map is offered
        if (stationDetails?.connectors != null) {
            if (stationDetails!!.connectors!!.size > 0) {
                for (c in stationDetails!!.connectors!!) {
                    // The first matching connector is used. selectedConnector is the same object
                    // as the list entry, so flag changes show in both.
                    if (c.id == connectorId) {
                        c.isSelected = true
                        selectedConnector = c
                        connectors.add(c)
                        break
                    }
                }
            }
        }
        startConnectorsAdapter.notifyDataSetChanged()
        // position indexes the connectors list. Every flag is cleared first, so only the clicked
        // connector ends up selected, and the tariff text follows it.
        startConnectorsAdapter.onConnectorClick = { position ->
            unSelectAll()
            val c = connectors[position]
            c.isSelected = true
            connectors[position] = c
            startConnectorsAdapter.notifyItemChanged(position)
            startConnectorsAdapter.notifyDataSetChanged()
            checkForSelectedConnector()
        }
        checkForSelectedConnector()
    }

    /**
     * Same copy, clear and re-add pattern as unSelectAllPaymentMethods, applied to connectors.
     */
    private fun unSelectAll() {
        val connectorsCopy: MutableList<Connector> = ArrayList()
        connectorsCopy.addAll(connectors)
        connectors.clear()

        for (c in connectorsCopy) {
            c.isSelected = false
            connectors.add(c)
        }
        startConnectorsAdapter.notifyDataSetChanged()
    }

    private fun selectChosenConnector() {
        if (connectorId == null) {
            return
        }
        for (c in connectors) {
            if (c.id == connectorId) {
                selectedConnector = c
                c.isSelected = true
                break
            }
        }
        startConnectorsAdapter.notifyDataSetChanged()
    }

    /**
     * Shows the description of the selected connector's tariff when it has more than one: index 0
     * for the wallet method, index 1 for any other. With one tariff or none the text is left as it
     * is, and a missing method or description ends the whole loop.
     */
    private fun checkForSelectedConnector() {
        for (c in connectors) {

            val tariffs = c.tariffs
            if (c.isSelected) {
                if (tariffs != null) {
                    if (tariffs.size > 1) {
                        val paymentMethod = selectedPaymentMethod ?: return
                        val tariff = if (paymentMethod.name == "LadyBugs") {
                            tariffs[0]
                        } else {
                            tariffs[1]
                        }
                        val description = tariff.description ?: return
                        requireView().findViewById<TextView>(R.id.energyTxt).text =
                            getFromHtml(description)
                    }
                }
            }
        }
    }

    /**
     * Turns HTML into plain text. API 24 and up use the legacy-mode flag, and older versions use
     * the deprecated single-argument overload. For example, "<b>0.35</b>/kWh" becomes "0.35/kWh".
     */
    private fun getFromHtml(value: String): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(value).toString()
        }
    }

    internal fun startSession() {
        sessionsViewModel.startSession(payloadRequest()).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // A response after the fragment is detached is ignored, so requireContext is
                    // never called without a host.
                    if (!isAdded) return
                    if (response.isSuccessful) {
                        MaterialDialog(requireContext()).title(R.string.session_started)
                            .positiveButton(R.string.ok).show()
                        // The cast expects a MainActivity host. If it fails, the exception is
                        // printed and dismiss is skipped, so the sheet stays open.
                        try {
                            (requireContext() as MainActivity).checkNumberOfBadges()
                            dismiss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        disableEnableButton(true)
                        showHideProgressBar(View.GONE)
                        val errorBody = response.errorBody()
                        if (errorBody != null) {
                            // The body can only be read once
                            val errorString = errorBody.string()
                            // A missing title or description falls back to an empty string. With
                            // no error body no dialog is shown, only the button and progress reset
                            // above.
                            val title = parseErrorBodyTitle(
                                errorString
                            ) ?: ""
                            val desc = parseErrorBodyDesc(
                                errorString
                            ) ?: ""
                            showWarningDialog(title, desc)
                        }
                    }
                }

                // A transport failure only re-enables the button and hides the progress card; no
                // message is shown.
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    if (!isAdded) return
                    disableEnableButton(true)
                    showHideProgressBar(View.GONE)
                }
            })
    }
    /**
     * The request carries the device language code, such as "en", and the fixed method name
     * "startSession".
     */
    private fun payloadRequest(): PayloadStartSessionRequest {
        val lang = Locale.getDefault().language
        val payload = payloadSartSessionRequest()
        return PayloadStartSessionRequest(lang, "startSession", payload)
    }
    /**
     * A payment method with a token is sent under a fixed provider tag with that token. Otherwise
     * the session starts with the connector id and no payment method.
     */
    private fun payloadSartSessionRequest(): PayloadStartSession {
        if (selectedPaymentMethod != null) {
            if (selectedPaymentMethod!!.token != null) {
                val selectedPM = SelectedPaymentMethod(
                    "BRAINTREE",
                    selectedPaymentMethod!!.token
                )
                return PayloadStartSession(connectorId, selectedPM)
            }
        }
        return PayloadStartSession(connectorId, null)
    }

     /**
      * Posts its work with runOnUiThread, so background callbacks can call it, and does nothing
      * when the fragment has no activity. mode only changes the loading label, and Start is the
      * default.
      */
     internal fun showHideProgressBar(visibility: Int, mode: LoadingMode = LoadingMode.Start) {
        activity?.runOnUiThread {
             when (mode) {
                 LoadingMode.Start -> {
                     requireView().findViewById<TextView>(R.id.loading_text).text =
                         getString(R.string.loading)
                 }
                 LoadingMode.Connection -> {
                     requireView().findViewById<TextView>(R.id.loading_text).text =
                         getString(R.string.check_connection)
                 }
             }
            if (requireView().findViewById<CardView>(R.id.progressBar) != null) {
                requireView().findViewById<CardView>(R.id.progressBar).visibility = visibility
            }
        }
    }

     /**
      * Changes the view directly without posting, so callers must already be on the main thread.
      */
     internal fun disableEnableButton(value: Boolean) {
        if (requireView().findViewById<TextView>(R.id.startBtn) != null) {
            requireView().findViewById<TextView>(R.id.startBtn).isEnabled = value
        }
    }

     /**
      * Needs an attached context. Background callers post it with runOnUiThread, as the OkHttp
      * callbacks below do.
      */
     fun showWarningDialog(title: String, desc: String) {
        MaterialDialog(requireContext()).title(text = title).message(text = desc)
            .positiveButton(R.string.ok).show()
    }

    private fun preAuthAlert() {
        activity?.runOnUiThread {
            MaterialDialog(
                requireContext()
            ).title(R.string.alert_pre_auth_tit).message(R.string.alert_pre_auth_desc).positiveButton(
                R.string.alert_pre_auth_button_continue,
                click = {
                    disableEnableButton(false)
                    showHideProgressBar(View.VISIBLE)
                    startSession()
                }).negativeButton(R.string.cancel). show()
        }

    }
    /**
     * Offers three ways out of a short balance: top up, which asks the server for an amount for
     * this connector; charge, which opens the number pad screen with the selected user as JSON in
     * "user"; or the neutral button, which only closes the dialog. The credit in the message has
     * two decimals, so 7.5 shows as 7.50.
     */
    internal fun walletAlert(selectedConnector : Connector) {
        activity?.runOnUiThread {
            val description = getString(R.string.alert_wallet_auth_desc1) + " €" + " ${getSelectedUser(requireContext())?.userCredit?.format(2)} " + getString(R.string.alert_wallet_auth_desc2)
            MaterialDialog(requireContext()).title(R.string.alert_wallet_auth_tit).message(text = description)
                .positiveButton(R.string.alert_wallet_auth_do_top_up, click = {
                    requestTopUpAmount(selectedConnector)
                }).negativeButton(R.string.alert_wallet_auth_button_charge, click = {
                    val payloadReceived =
                        getSelectedUser(requireContext())
                            ?: return@negativeButton
                    try {
                        val userPayloadStr = Gson().toJson(payloadReceived, User::class.java)
                        val sendingIntent =
                            Intent(requireContext(), UserNumPadActivity::class.java)
                        sendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        sendingIntent.putExtra("user", userPayloadStr)
                        startActivity(sendingIntent)
                    } catch (e2: IOException) {
                        e2.printStackTrace()
                    }
                }).neutralButton(R.string.alert_wallet_auth_button_other_pay). show()
        }

    }
    /**
     * The amount follows a euro sign with two decimals and the default locale's separator, so 20
     * shows as 20.00 or 20,00. Confirming calls addToWallet with the same amount.
     */
    private fun topUpAlert(amount: Int) {
        activity?.runOnUiThread {
            val description = getString(R.string.alert_top_up_desc1) + " €" + " ${amount.toDouble().format(2)} " + getString(R.string.alert_top_up_desc2)
            MaterialDialog(requireContext()).title(R.string.alert_top_up_tit).message(text = description)
                .positiveButton(R.string.alert_top_up_button, click = {
                   addToWallet(amount)
                }).negativeButton(R.string.cancel). show()

        }
    }
     /**
      * Asks the server how much to top up for this connector. It builds its own OkHttp client with
      * body logging, the two auth headers redacted and 40-second read and write timeouts. It posts
      * a JSON body whose "language" field holds the default locale's country code, and sends the
      * app key and the user's userAuthEncoded, or an empty string when that is null.
      */
     fun requestTopUpAmount(selectedConnector: Connector) {
        val user = getSelectedUser(requireContext())
        if (user == null) {
            return
        }
        try {

            val logging =
                HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            logging.redactHeader("App-Token")
            logging.redactHeader("Auth-Key")
            val requestAddWallet = json {
                "language" to Locale.getDefault().country
                "apiMethod" to "requestTopUpAmount"
                "payload" to json {
                    "connectorId" to selectedConnector.id
                }
            }
            val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
            val body: RequestBody = requestAddWallet.toString().toRequestBody(JSON)
            val userId: String = if (user.userAuthEncoded == null) "" else user.userAuthEncoded!!
            val client: OkHttpClient = OkHttpClient.Builder().addInterceptor(logging)
                .readTimeout(40000, TimeUnit.MILLISECONDS)
                .writeTimeout(40000, TimeUnit.MILLISECONDS).build()
            val request: Request = Request.Builder().apply { method("POST", body) }
                .addHeader("App-Token", key).addHeader("Auth-Key", userId)
                .addHeader("Content-Type", "application/json").addHeader("Accept", "application/json")
                .url("https://platform.service.example/api/v3/rest").build()
            // OkHttp runs this callback on a background thread, so each UI step below is posted
            // with runOnUiThread.
            client.newCall(request).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    e.printStackTrace()
                }

                @Throws(IOException::class)
                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    // A 200 response opens the top-up dialog for payload.amount. Any other code is
                    // read as a MessageResponse and shown only when its show flag is set. An empty
                    // body ends the callback silently, and parse errors are printed.
                    if (response.code == 200) {
                        val reponseObject: RequestTopUpAmountResponse
                        val jsonData = response.body?.string() ?: return
                        try {
                            reponseObject = Gson().fromJson(
                                jsonData,
                                RequestTopUpAmountResponse::class.java
                            )
                            val payload = reponseObject.payload
                            if (payload != null) {
                                activity?.runOnUiThread {
                                    topUpAlert(payload.amount)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        val messageResponse: MessageResponse
                        val jsonData = response.body?.string() ?: return
                        try {
                            messageResponse = Gson().fromJson(
                                jsonData,
                                MessageResponse::class.java
                            )
                            val message = messageResponse.message
                            if (message.show) {
                                activity?.runOnUiThread {
                                    showWarningDialog(
                                        message.title,
                                        message.description
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    /**
     * Posts the top-up of topUpAmount as the "addToWallet" method, with the same client, headers
     * and timeouts as requestTopUpAmount.
     */
    fun addToWallet(topUpAmount: Int) {
        val user = getSelectedUser(requireContext())
        if (user == null) {
            return
        }
        try {

            val logging =
                HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            logging.redactHeader("App-Token")
            logging.redactHeader("Auth-Key")
            val requestAddWallet = json {
                "language" to Locale.getDefault().country
                "apiMethod" to "addToWallet"
                "payload" to json {
                    "amount" to topUpAmount
                }
            }
            val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
            val body: RequestBody = requestAddWallet.toString().toRequestBody(JSON)
            val userId: String = if (user.userAuthEncoded == null) "" else user.userAuthEncoded!!
            val client: OkHttpClient = OkHttpClient.Builder().addInterceptor(logging)
                .readTimeout(40000, TimeUnit.MILLISECONDS)
                .writeTimeout(40000, TimeUnit.MILLISECONDS).build()
            val request: Request = Request.Builder().apply {
                method(
                    "POST",
                    body
                )
            }.addHeader("App-Token", key).addHeader("Auth-Key", userId)
                .addHeader("Content-Type", "application/json").addHeader("Accept", "application/json")
                .url("https://platform.service.example/api/v3/rest").build()
            client.newCall(request).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    e.printStackTrace()
                }

                @Throws(IOException::class)
                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    if (response.code == 200) {
                        val reponseObject: MessageResponse
                        val jsonData = response.body?.string() ?: return
                        try {
                            reponseObject =
                                Gson().fromJson(jsonData, MessageResponse::class.java)
                            val message = reponseObject.message
                            // The rest runs only when show is set: the message is displayed, the
                            // user's wallet string becomes credit plus amount (credit 5.0 and
                            // amount 20 give "25.0"), and the sheet closes if it is still added.
                            if (message.show) {
                                activity?.runOnUiThread {
                                    showWarningDialog(
                                        message.title,
                                        message.description
                                    )
                                }
                                user.wallet = "${user.userCredit + topUpAmount}"

                                activity?.runOnUiThread { if (isAdded) dismiss() }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        val messageResponse: MessageResponse
                        val jsonData = response.body?.string() ?: return
                        try {
                            messageResponse = Gson().fromJson(
                                jsonData,
                                MessageResponse::class.java
                            )
                            val message = messageResponse.message
                            if (message.show) {
                                activity?.runOnUiThread {
                                    showWarningDialog(
                                        message.title,
                                        message.description
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    /**
     * Formats with the default locale, so 3.14159.format(2) gives "3.14", or "3,14" on a device
     * whose locale uses a comma.
     */
    fun Double.format(digits: Int) = "%.${digits}f".format(this)
    /**
     * Picks the loading label: Connection during the network check, Start while the session
     * request runs.
     */
    enum class LoadingMode {
        Connection,
        Start
    }
}
