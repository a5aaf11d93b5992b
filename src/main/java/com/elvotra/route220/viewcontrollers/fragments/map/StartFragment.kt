/*
 * Lets the user start a session on one connector of a station, choosing a user, a payment method
 * and a connector. onCreate parses the station JSON and connector id from the arguments.
 * onViewCreated fills the address and then builds the users, payment methods and connectors lists,
 * in that order. The payment methods come from the first user in the reversed stored list, with a
 * fixed credits entry added in front. The three lists and selectedPaymentMethod are changed by
 * adapter callbacks, and each change calls checkForSelectedConnector. That method shows the tariff
 * that matches the current connector and payment choice. The start button sends a startSession
 * request; success refreshes badges and removes the fragment, while an error re-enables the button
 * and shows a dialog.
 */
package com.elvotra.route220.viewcontrollers.fragments.map

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.elvotra.route220.R
import com.elvotra.route220.adapters.StartConnectorsAdapter
import com.elvotra.route220.adapters.StartPaymentMethodsAdapter
import com.elvotra.route220.adapters.StartUsersAdapter
import com.elvotra.route220.models.requests.sessions.PayloadStartSession
import com.elvotra.route220.models.requests.sessions.PayloadStartSessionRequest
import com.elvotra.route220.models.requests.sessions.SelectedPaymentMethod
import com.elvotra.route220.models.responses.station.Connector
import com.elvotra.route220.models.responses.station.StationDetails
import com.elvotra.route220.models.responses.station.Tariff
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.models.responses.user.PaymentMethod
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.sessions.SessionsRepositoryImpl
import com.elvotra.route220.util.decryptAndGetUserInfo
import com.elvotra.route220.util.encryptStoreUserInfo
import com.elvotra.route220.util.parseErrorBodyDesc
import com.elvotra.route220.util.parseErrorBodyTitle
import com.elvotra.route220.util.unSelectAllUsers
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.elvotra.route220.viewcontrollers.activities.WebViewActivity
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserBuyCreditsActivity
import com.elvotra.route220.viewcontrollers.fragments.sessions.SessionsViewModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

/**
 * These hold the same strings as the literals in newInstance and onCreate, which use the literals
 * directly.
 */
private const val ARG_PARAM1 = "station_details"
private const val ARG_PARAM2 = "cpId"

class StartFragment : BaseFragment(){

    private lateinit var sessionsViewModel: SessionsViewModel
    private lateinit var startUsersAdapter: StartUsersAdapter
    /**
     * Assigned only once initPaymentMethodsAdapter gets past its empty-users check. The only
     * callers of unSelectAllPaymentMethods are this adapter's own callbacks.
     */
    private lateinit var startPaymentMethodsAdapter: StartPaymentMethodsAdapter
    private lateinit var startConnectorsAdapter: StartConnectorsAdapter

    private var alertDialog: Dialog? = null

    private var stationDetails: StationDetails? = null
    /**
     * Preselects a connector and is the fallback id in the request when no connector is selected.
     */
    private var connectorId: Int? = null
    /**
     * Decides both which tariff is shown and which token is sent with the start request.
     */
    private var selectedPaymentMethod: PaymentMethod? = null

    /**
     * Holds the stored users in reversed order, and index 0 drives the payment methods.
     */
    private val usersList = arrayListOf<User>()
    private val paymentMethods = arrayListOf<PaymentMethod>()
    private val connectors = arrayListOf<Connector>()




    companion object {
        @JvmStatic
        fun newInstance(string: String, cpId: String): StartFragment{
            return StartFragment().apply {
                arguments = Bundle().apply {
                    putString("station_details", string)
                    putString("cpId", cpId)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            stationDetails = Gson().fromJson<StationDetails>(it.getString("station_details"), StationDetails::class.java)
            connectorId = it.getString("cpId")?.toInt()
        }

        // requireContext is valid here because onCreate runs after the fragment is attached.
        sessionsViewModel = SessionsViewModel(
            SessionsRepositoryImpl(
                ApiService(requireContext())
            )
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_start, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUsersAdapter also builds the payment methods. It runs before the connectors are
        // added, so its first tariff check finds no connectors.
        initUI()
        initUsersAdapter()
        initConnectorsAdapter()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    private fun initUI(){
        if(stationDetails == null) return

        // Each present part is appended to the current text. For example, street "Main 1", postal
        // "1000" and city "X" give "Main 1 - 1000 \n X". If street is null, later parts are added
        // after whatever text the view already holds.
        if(stationDetails?.address != null){
            if(stationDetails?.address?.street != null)
                view?.findViewById<TextView>(R.id.address)?.text = stationDetails?.address?.street
            if(stationDetails?.address?.postalCode != null)
                view?.findViewById<TextView>(R.id.address)?.text = view?.findViewById<TextView>(R.id.address)?.text.toString() + " - " + stationDetails?.address?.postalCode
            if(stationDetails?.address?.city != null)
                view?.findViewById<TextView>(R.id.address)?.text = view?.findViewById<TextView>(R.id.address)?.text.toString() + " \n " + stationDetails?.address?.city
            if(stationDetails?.address?.country != null)
                view?.findViewById<TextView>(R.id.address)?.text = view?.findViewById<TextView>(R.id.address)?.text.toString() + " \n " + stationDetails?.address?.country
        }

        // The button is disabled and the progress bar shown until the callback restores them on
        // error or failure.
        view?.findViewById<TextView>(R.id.startBtn)?.setOnClickListener {
            disableEnableButton(false)
            showHideProgressBar(View.VISIBLE)
            startSession()
        }

        view?.findViewById<ImageButton>(R.id.close)?.setOnClickListener {
            if(context == null)return@setOnClickListener
            (context as MainActivity).onBackPressed()
        }
    }

    private fun initUsersAdapter(){
        val linearLayoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        view?.findViewById<RecyclerView>(R.id.usersRecyclerView)?.layoutManager = linearLayoutManager
        view?.findViewById<RecyclerView>(R.id.usersRecyclerView)?.setHasFixedSize(true)

        startUsersAdapter = StartUsersAdapter(requireContext(), usersList)
        view?.findViewById<RecyclerView>(R.id.usersRecyclerView)?.adapter = startUsersAdapter

        // With no stored users, no callbacks are set and the payment methods are never built.
        val users = getUsersFromPref() ?: return

        usersList.clear()
        usersList.addAll(users)
        usersList.reverse()
        startUsersAdapter.notifyDataSetChanged()

        // Marks the tapped user selected and stores its JSON. It then rebuilds the users adapter
        // from storage. That rebuild already calls initPaymentMethodsAdapter, so the next call
        // runs it a second time.
        startUsersAdapter.selectUserClickListener = selectUserClickListener@{
            if(context == null || !isAdded)return@selectUserClickListener
            unSelectAllUsers(requireContext())

            it.isSelectedUser = true
            val jsonPayload = GsonBuilder().create().toJson(it)
            encryptStoreUserInfo(requireContext(), jsonPayload)
            initUsersAdapter()
            initPaymentMethodsAdapter()
        }

        // Opens the login page in WebViewActivity with the login string as the toolbar title.
        startUsersAdapter.addNewUser = addNewUser@{
            if(context == null || !isAdded)return@addNewUser

            val intent = Intent(requireContext(), WebViewActivity::class.java)
            intent.putExtra("url", "https://platform.example/app/login")
            intent.putExtra("toolbar", resources.getString(R.string.profile_btn_login))
            requireContext().startActivity(intent)
        }

        initPaymentMethodsAdapter()
    }


    /**
     * Copies the stored users into a new list, or returns null when nothing is stored.
     */
    private fun getUsersFromPref(): List<User>? {
        val usersList: MutableList<User> = mutableListOf()

        val users: List<User> = (getUserPayloadFromString() ?: return null)
        usersList.addAll(users)

        return usersList
    }

    private fun getUserPayloadFromString():List<User>? = checkForUserDetails()
    private fun checkForUserDetails():List<User>? = decryptAndGetUserInfo(requireContext())


    /**
     * Clearing first keeps repeated calls from duplicating entries. With no users the list stays
     * empty and the adapter is not created.
     */
    private fun initPaymentMethodsAdapter(){
        paymentMethods.clear()

        if(usersList.isEmpty())return

        val linearLayoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        view?.findViewById<RecyclerView>(R.id.paymentMethodsRecyclerView)?.layoutManager = linearLayoutManager
        view?.findViewById<RecyclerView>(R.id.paymentMethodsRecyclerView)?.setHasFixedSize(true)


        // The credits entry always comes first and is selected by default
        val ladyBug = PaymentMethod(false, null, "LadyBugs", null, null, null)
        // The credits entry is always at index 0, ahead of the first user's own methods.
        paymentMethods.add(ladyBug)
        if(usersList[0].paymentMethods != null)
            usersList[0].paymentMethods?.let { paymentMethods.addAll(it) }


        // Index 0, the credits entry, is the default choice.
        paymentMethods[0].isSelected = true
        selectedPaymentMethod = paymentMethods[0]
        initNotifyPaymentsAdapter(usersList[0])



        // Opens the credit purchase screen for the first user, passed as JSON.
        startPaymentMethodsAdapter.onAddPaymentMethod = onAddPaymentMethod@{
            if(context == null || !isAdded)return@onAddPaymentMethod
            startActivity(Intent(requireContext(), UserBuyCreditsActivity::class.java).putExtra("user", Gson().toJson(usersList[0])))
        }

        // Because unSelectAllPaymentMethods sets every flag to false first, the toggle always ends
        // at true. Tapping an already selected method keeps it selected rather than clearing it.
        startPaymentMethodsAdapter.onFavouriteClick = onFavouriteClick@{
            if(!isAdded || context == null)return@onFavouriteClick

            unSelectAllPaymentMethods()

            it.isSelected = !it.isSelected

            // Writes the tapped object back at its own position in the list.
            val pos = paymentMethods.indexOf(it)
            paymentMethods[pos] = it
            selectedPaymentMethod = it

            startPaymentMethodsAdapter.notifyDataSetChanged()
            checkForSelectedConnector()
        }

        // Same as onFavouriteClick, but always stores the result at index 0, the credits entry.
        startPaymentMethodsAdapter.onCheckLadyBugClick = onCheckLadyBugClick@{
            if(!isAdded || context == null)return@onCheckLadyBugClick

            unSelectAllPaymentMethods()
            it.isSelected = !it.isSelected
            paymentMethods[0] = it
            selectedPaymentMethod = it
            startPaymentMethodsAdapter.notifyDataSetChanged()
            checkForSelectedConnector()
        }
        checkForSelectedConnector()
    }

    /**
     * A new adapter is bound to the given user on every call.
     */
    private fun initNotifyPaymentsAdapter(userPayload: User){
        startPaymentMethodsAdapter = StartPaymentMethodsAdapter(requireContext(), paymentMethods, userPayload)
        view?.findViewById<RecyclerView>(R.id.paymentMethodsRecyclerView)?.adapter = startPaymentMethodsAdapter
        startPaymentMethodsAdapter.notifyDataSetChanged()
    }




    /**
     * Keeps the same objects in the same order but clears each selection flag.
     */
    private fun unSelectAllPaymentMethods(){
        val list = arrayListOf<PaymentMethod>()
        list.addAll(paymentMethods)
        paymentMethods.clear()

        for (item in list) {
            item.isSelected = false
            paymentMethods.add(item)
        }
        startPaymentMethodsAdapter.notifyDataSetChanged()
    }

    private fun initConnectorsAdapter(){
        val linearLayoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        view?.findViewById<RecyclerView>(R.id.connectorsRecyclerView)?.layoutManager = linearLayoutManager
        view?.findViewById<RecyclerView>(R.id.connectorsRecyclerView)?.setHasFixedSize(true)

        startConnectorsAdapter = StartConnectorsAdapter(requireContext(), connectors)
        view?.findViewById<RecyclerView>(R.id.connectorsRecyclerView)?.adapter = startConnectorsAdapter

        // The `!!` throws if the station has no connectors list.
        stationDetails?.let {
            connectors.addAll(it.connectors!!)
            selectChosenConnector()
        }

        startConnectorsAdapter.notifyDataSetChanged()

        // The callback receives a position. Only the tapped connector stays selected.
        startConnectorsAdapter.onConnectorClick = {
            unSelectAll()
            connectors[it].isSelected = true
            startConnectorsAdapter.notifyItemChanged(it)
            startConnectorsAdapter.notifyDataSetChanged()
            checkForSelectedConnector()
        }
        checkForSelectedConnector()
    }

    private fun unSelectAll(){
        val list = arrayListOf<Connector>()
        list.addAll(connectors)
        connectors.clear()

        for (item in list) {
            item.isSelected = false
            connectors.add(item)
        }
        startConnectorsAdapter.notifyDataSetChanged()
    }

    /**
     * Selects only the first connector whose id matches the argument.
     */
    private fun selectChosenConnector(){
        if(connectorId == null)return
        for (connector in connectors)
            if(connector.id == connectorId) {
                connector.isSelected = true
                break
            }

        startConnectorsAdapter.notifyDataSetChanged()
    }


    /**
     * Only selected connectors with at least two tariffs change the text, and one with a single
     * tariff leaves it unchanged. For example, with tariffs [A, B], the credits entry shows A's
     * description and any other method shows B's. A null payment method or a null description ends
     * the whole method early.
     */
    private fun checkForSelectedConnector(){
        for (connector in connectors){
            if(connector.isSelected && connector.tariffs != null){
                if(connector.tariffs!!.size > 1){
                    if(selectedPaymentMethod == null) return
                    // First tariff applies to credits, second to other payment methods
                    val tariff: Tariff = if(selectedPaymentMethod?.name?.toString() == "LadyBugs")
                        connector.tariffs!![0]
                    else
                        connector.tariffs!![1]

                    if(tariff.description == null) return
                    view?.findViewById<TextView>(R.id.energyTxt)?.text = tariff.description?.getFromHtml()
                }
            }
        }
    }

    /**
     * From API 24 the legacy flag is passed; older versions use the one-argument call.
     */
    private fun String.getFromHtml(): String{
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
        else
            Html.fromHtml(this).toString()
    }


    /**
     * The callback runs asynchronously. A success that arrives after the fragment is detached
     * falls into the else branch. There, errorBody() is null for a successful response, so only
     * the button and progress bar are reset.
     */
    private fun startSession(){
        sessionsViewModel.startSession(payloadRequest()).enqueue(object : Callback<Any>{
            override fun onResponse(call: Call<Any>, response: Response<Any>) {

                if(response.isSuccessful && isAdded) {
                    Toast.makeText(requireContext(), "Session successfully started", Toast.LENGTH_SHORT).show()
                    try {
                        (requireContext() as MainActivity).checkNumberOfBadges()
                        removeFragment(this@StartFragment)
                    }catch (e: Exception){
                        e.printStackTrace()
                    }
                }
                else{
                    disableEnableButton(true)
                    showHideProgressBar(View.GONE)
                    if(response.errorBody() == null) return

                    // string() consumes the body, so it is read once and parsed twice.
                    val errorBody = response.errorBody()!!.string()
                    // A missing title or description becomes an empty string.
                    val title = parseErrorBodyTitle(errorBody) ?: ""
                    val desc = parseErrorBodyDesc(errorBody) ?: ""
                    showWarningDialog(title, desc)
                }
            }

            // On a network failure the UI is restored without any message.
            override fun onFailure(call: Call<Any>, t: Throwable) {
                disableEnableButton(true)
                showHideProgressBar(View.GONE)
            }
        })
    }

    private fun payloadRequest(): PayloadStartSessionRequest{
        // The language code comes from the default locale, for example "en".
        val language = Locale.getDefault().language
        val command = "startSession"
        val payload = payloadSartSessionRequest()
        return PayloadStartSessionRequest(language, command, payload)
    }

    private fun payloadSartSessionRequest(): PayloadStartSession{
        // A selected connector takes priority over the id from the arguments.
        val connectorId = connectors.firstOrNull { it.isSelected }?.id ?: this.connectorId
        // With no selected method, or one with a null token, the request carries no payment
        // method.
        if(selectedPaymentMethod == null) return PayloadStartSession(connectorId, null)
        if(selectedPaymentMethod!!.token == null) return PayloadStartSession(connectorId, null)
        // The provider name is fixed and paired with the method's token.
        val selectedPaymentMethod = SelectedPaymentMethod("BRAINTREE", selectedPaymentMethod!!.token!!)
        return PayloadStartSession(connectorId, selectedPaymentMethod)
    }

    private fun showHideProgressBar(visibility: Int){
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = visibility
    }

    private fun disableEnableButton(isEnable: Boolean){
        view?.findViewById<TextView>(R.id.startBtn)?.isEnabled = isEnable
    }

}
