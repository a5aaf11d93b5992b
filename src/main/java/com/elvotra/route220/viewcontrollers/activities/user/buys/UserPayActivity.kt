package com.elvotra.route220.viewcontrollers.activities.user.buys

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.braintreepayments.api.ClientTokenCallback
import com.braintreepayments.api.DropInClient
import com.braintreepayments.api.DropInListener
import com.braintreepayments.api.DropInRequest
import com.braintreepayments.api.DropInResult
import com.braintreepayments.api.ThreeDSecurePostalAddress
import com.braintreepayments.api.ThreeDSecureRequest
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.adapters.PaymentMethodsAdapter
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.brainTree.BrainTreeDeletePaymentMethodRequest
import com.elvotra.route220.models.requests.brainTree.BrainTreePayloadRequest
import com.elvotra.route220.models.responses.braintree.BrainTreeResponse
import com.elvotra.route220.models.responses.user.PaymentMethod
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.brainTree.BrainTreeRepositoryImpl
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.SwipeToDeleteCallback
import com.elvotra.route220.util.getSelectedUser
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class UserPayActivity : AppCompatActivity(), DropInListener {
    private lateinit var brainTreeViewModel: BrainTreeViewModel
    private var user: User? = null
    private var paymentMethodsAdapter: PaymentMethodsAdapter? = null
    private var progressDialog: MaterialDialog? = null
    private var dropInClient: DropInClient? = null

    override fun attachBaseContext(newBase: Context) {
        val newLocale: Context = LokaliseContextWrapper.wrap(newBase)
        super.attachBaseContext(newLocale)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //check theme
        setCustomTheme()

        //init layout
        setContentView(R.layout.activity_user_payments)

        //get user data
        intent.getStringExtra("user")?.let {
            // On a parse failure user stays null, and every user-dependent step below becomes a
            // no-op or sends null fields.
            try {
                user = Gson().fromJson(it, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The repository gets the parsed user, which may be null if the extra is missing or the
        // JSON fails to parse.
        brainTreeViewModel = BrainTreeViewModel(BrainTreeRepositoryImpl(ApiService(this, user)))
        // Drop-in asks for a client token through this callback each time it needs one. The token
        // comes from the server, and clientTokenCallback is only completed when the response
        // succeeds with a body. A failed or empty response closes the progress dialog and fails
        // the callback.
        dropInClient = DropInClient(this) { clientTokenCallback: ClientTokenCallback ->
            brainTreeViewModel.getBrainTreeTokenWithoutVault(getTokenForBrainTree())
                .enqueue(object : Callback<BrainTreeResponse> {
                    override fun onFailure(call: Call<BrainTreeResponse>, t: Throwable) {
                        dismissProgressDialog()
                        clientTokenCallback.onFailure(Exception(t))
                    }

                    override fun onResponse(
                        call: Call<BrainTreeResponse>,
                        response: Response<BrainTreeResponse>,
                    ) {
                        try {
                            dismissProgressDialog()
                            if (response.body() != null && response.isSuccessful) {
                                // The double-bang is covered by the null check on the line above.
                                // The surrounding catch also absorbs a missing nested payload
                                // field.
                                clientTokenCallback.onSuccess(response.body()!!.brainTreePayloadResponse.clientToken)
                            } else {
                                clientTokenCallback.onFailure(Exception("Client token request failed: ${response.code()}"))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
        }
        // The listener must be set before launchDropIn, or onDropInSuccess and onDropInFailure are
        // never delivered to this activity.
        dropInClient!!.setListener(this)

        //init toolba
        initToolbar()

        //handle UI binding
        bindUI()
    }

    /**
     * Add all onCLick listeners and custom UI setup.
     */
    private fun bindUI() {
        //add payment method button
        findViewById<MaterialButton>(R.id.addPaymentMethod).setOnClickListener {
            //check user
            user?.let {
            }
        }

        //get payments list data
        user?.paymentMethods?.let {
            // This is an unchecked cast. If paymentMethods is not a mutable list at runtime,
            // removeAt in the swipe handler will throw.
            initPaymentMethodsRecyclerView(it as MutableList<PaymentMethod>)
        }

        //add payment method button
        findViewById<MaterialButton>(R.id.addPaymentMethod).setOnClickListener {
            initProgressDialog()

            //launch brainTree add payment activity
            launchBrainTreeDropIn()
        }
    }

    /**
     * Setup toolbar title and back button.
     */
    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.wallet)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener { onBackPressed() }
    }

    override fun onDestroy() {
        // Dismissing here keeps a dialog from outliving its window when the activity is destroyed.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private fun initProgressDialog() {
        progressDialog = MaterialDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        val cancelBtn = view.findViewById<TextView>(R.id.cancel)
        // Cancel only hides the dialog. A token request that is already in flight still completes.
        cancelBtn.setOnClickListener { progressDialog?.dismiss() }
        progressDialog?.customView(view = view)
        progressDialog?.show()
    }

    /**
     * Show a warning dialog with the given title and description.
     */
    private fun showWarningDialog(title: String, description: String) {
        val dialog = MaterialDialog(this)
            .title(text = title)
            .message(text = description)
        dialog.positiveButton(R.string.ok)
        // The warning dialog takes the progressDialog slot, so dismissProgressDialog and onDestroy
        // will close it instead of the previous dialog.
        progressDialog = dialog
        progressDialog?.show()
    }

    /**
     * Dismiss loading dialog if it's showing.
     */
    fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    //BRAINTREE DROP IN

    /**
     * Create brainTree client token request without vault.
     * @return [PayloadRequest]
     */
    private fun getTokenForBrainTree(): PayloadRequest {
        //common data
        val country: String = Locale.getDefault().language

        // The request carries only the device language and the action name, and it has no data
        // payload.
        return PayloadRequest(country, "generateBrainTreeClientTokenWithoutVault", null)
    }

    /**
     * Create a [DropInRequest] with the user's billing address and launch drop in.
     */
    private fun launchBrainTreeDropIn() {
        // Every field is null when user is null. The 3DS request is still sent with an empty
        // billing address.
        val address = ThreeDSecurePostalAddress()
        address.givenName = user?.let { it.firstName }
        address.surname = user?.let { it.lastName }
        address.streetAddress = user?.let { it.address?.street }
        address.extendedAddress = user?.let { it.address?.streetNumber }
        address.locality = user?.let { it.address?.city }
        address.postalCode = user?.let { it.address?.postalCode }
        address.countryCodeAlpha2 = user?.let { it.address?.country }

        val threeDSecureRequest = ThreeDSecureRequest()
        threeDSecureRequest.email = user?.let { it.email }
        threeDSecureRequest.billingAddress = address
        // 3DS verification uses a fixed amount of 0.50 instead of a real charge amount.
        // versionRequested "2" asks for 3D Secure 2.
        threeDSecureRequest.amount = "0.50"
        threeDSecureRequest.versionRequested = "2"

        val dropInRequest = DropInRequest()
        dropInRequest.setThreeDSecureRequest(threeDSecureRequest)

        dropInClient?.launchDropIn(dropInRequest)
    }

    override fun onDropInSuccess(result: DropInResult) {
        // A result without a nonce is ignored silently, and the activity stays open.
        result.paymentMethodNonce?.string?.let { generatePaymentMethod(it) }
    }

    override fun onDropInFailure(error: java.lang.Exception) {
        val dialogError = MaterialDialog(this)
            .title(R.string.alert_user_not_login_tit)
            .message(text = error.localizedMessage)
        dialogError.positiveButton(R.string.ok)
        dialogError.show()
    }

    /**
     * Send the nonce from drop in to the server to create a payment method, and finish on success.
     * @param nonce [String] brainTree payment method info.
     */
    private fun generatePaymentMethod(nonce: String) {
        brainTreeViewModel.createPaymentMethod(brainTreePaymentMethodPayloadRequest(nonce))
            .enqueue(object : Callback<Any> {
                override fun onResponse(
                    call: Call<Any>,
                    response: Response<Any>,
                ) {
                    // The activity is only finished on a successful response with a body.
                    // onFailure does nothing, so network errors leave the screen unchanged.
                    if (response.isSuccessful && response.body() != null) {
                        try {
                            finish()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                }
            })
    }

    /**
     * Create payload for payment nonce.
     * @param nonce [String] create method token which will be later used for payments.
     * @return [PayloadRequest]
     */
    private fun brainTreePaymentMethodPayloadRequest(nonce: String): PayloadRequest {
        //common data
        val country: String = Locale.getDefault().language

        //get data for request
        val data: BrainTreePayloadRequest = brainTreePaymentMethodRequest(nonce)

        // The country field holds the locale language code, for example "en", not a country code.
        return PayloadRequest(country, "createPaymentMethod", data)
    }

    /**
     * Create request payload for a new payment method.
     * @param nonce [String] payment nonce token for brainTree.
     * @return [BrainTreePayloadRequest]
     */
    private fun brainTreePaymentMethodRequest(nonce: String): BrainTreePayloadRequest {
        return BrainTreePayloadRequest("BRAINTREE", nonce)
    }

    /**
     * Remove payment method on server by passing a token and finish on success.
     * @param token [String] payment method token received from server.
     * @param onFailed run with the error when the server refuses the delete or cannot be reached.
     */
    fun removePaymentMethod(token: String, onFailed: (String) -> Unit) {
        brainTreeViewModel.deletePaymentMethod(brainTreeRemovePaymentMethodPayloadRequest(token))
            .enqueue(object : Callback<Any> {
                override fun onResponse(
                    call: Call<Any>,
                    response: Response<Any>,
                ) {
                    // Unlike create and select-default, this does not require a body, so an empty
                    // successful delete response still finishes.
                    if (response.isSuccessful) {
                        try {
                            finish()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        onFailed(response.message())
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    onFailed(t.localizedMessage ?: "")
                }
            })
    }

    /**
     * Create payload for removing a payment method.
     * @param token [String] token user from Payment method on EV server.
     * @return [PayloadRequest]
     */
    private fun brainTreeRemovePaymentMethodPayloadRequest(token: String): PayloadRequest {
        //common data
        val country: String = Locale.getDefault().language

        //get data for request
        val data: BrainTreeDeletePaymentMethodRequest = brainTreeRemovePaymentMethodRequest(token)

        return PayloadRequest(country, "deletePaymentMethod", data)
    }

    /**
     * Create request payload for removing a payment method.
     * @param token [String] payment nonce token from payment method on EV server.
     * @return [BrainTreeDeletePaymentMethodRequest]
     */
    private fun brainTreeRemovePaymentMethodRequest(token: String): BrainTreeDeletePaymentMethodRequest {
        return BrainTreeDeletePaymentMethodRequest("BRAINTREE", token)
    }

    /**
     * Set the selected payment method as default one on server and finish on success.
     * @param token [String] payment method token received from server.
     * @param providerType [String] provider type, "EVWAY" or "BRAINTREE".
     */
    private fun selectDefaultPayment(providerType: String, token: String) {
        brainTreeViewModel.selectDefaultPaymentMethod(selectedDefaultPaymentPayloadRequest(providerType,
            token))
            .enqueue(object : Callback<Any> {
                override fun onResponse(
                    call: Call<Any>,
                    response: Response<Any>,
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        try {
                            finish()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                }
            })
    }

    /**
     * Create payload for selecting the default payment method.
     * @param providerType [String] provider type, "EVWAY" or "BRAINTREE".
     * @param nonce [String] payment method token.
     * @return [PayloadRequest]
     */
    private fun selectedDefaultPaymentPayloadRequest(
        providerType: String, nonce: String,
    ): PayloadRequest {
        //common data
        val country: String = Locale.getDefault().language

        //get data for request
        val data: BrainTreeDeletePaymentMethodRequest =
            brainTreeDefaultPaymentMethodRequest(providerType, nonce)

        return PayloadRequest(country, "selectDefaultPaymentMethod", data)
    }

    /**
     * Create request payload for selecting the default payment method.
     * @param providerType [String] provider type, "EVWAY" or "BRAINTREE".
     * @param token [String] payment nonce token from payment method on EV server.
     * @return [BrainTreeDeletePaymentMethodRequest]
     */
    private fun brainTreeDefaultPaymentMethodRequest(
        providerType: String, token: String,
    ): BrainTreeDeletePaymentMethodRequest {
        return BrainTreeDeletePaymentMethodRequest(providerType, token)
    }

    /**
     * Create recycler view with payments list and set on click listener.
     * @param paymentMethods [List] with all available payment methods from current user.
     */
    private fun initPaymentMethodsRecyclerView(paymentMethods: MutableList<PaymentMethod>) {
        //set visibility
        findViewById<RecyclerView>(R.id.paymentMethodsRecyclerView).visibility = View.VISIBLE

        //prepare adapter
        findViewById<RecyclerView>(R.id.paymentMethodsRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@UserPayActivity)
            // setHasFixedSize assumes item changes never resize the RecyclerView itself.
            setHasFixedSize(true)

            // The adapter and the swipe helper are only created once. Later calls just refresh the
            // existing adapter, so a new list passed in is not picked up.
            if (paymentMethodsAdapter == null) {
                paymentMethodsAdapter = PaymentMethodsAdapter(this@UserPayActivity, paymentMethods)
                adapter = paymentMethodsAdapter
                paymentMethodsAdapter!!.onFavoriteClick = {
                    // A favourite item sends provider "EVWAY", and any other item sends
                    // "BRAINTREE". A null token throws here.
                    if (it.favourite) {
                        selectDefaultPayment("EVWAY", it.token!!)
                    } else {
                        selectDefaultPayment("BRAINTREE", it.token!!)
                    }
                }
                // The same list instance is passed to the adapter and the swipe handler, so
                // removing from it here changes what the adapter shows.
                attachSwipeHandler(this, paymentMethodsAdapter!!, paymentMethods)
            } else {
                paymentMethodsAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Attach swipe listener to delete current selected payment method.
     * @param recyclerView [RecyclerView]
     * @param adapter [PaymentMethodsAdapter]
     * @param paymentMethods [List] paymentsMethods
     */
    private fun attachSwipeHandler(
        recyclerView: RecyclerView, adapter: PaymentMethodsAdapter, paymentMethods: MutableList<PaymentMethod>,
    ) {
        val swipeHandler = object : SwipeToDeleteCallback(this) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                //Init remove payment dialog
                MaterialDialog(this@UserPayActivity)
                    .title(R.string.pay_remove_tit)
                    .message(R.string.pay_remove_desc)
                    .apply {
                        // The swiped row has already animated away; a full refresh redraws it
                        // when the removal is cancelled.
                        negativeButton(R.string.cancel) { adapter.notifyDataSetChanged() }
                        positiveButton(R.string.pay_remove_now) {
                            // The dialog button runs after the swipe, so the position is read when
                            // the user confirms, not when the row was swiped. The row is removed
                            // locally before the server call, and it is put back if the delete
                            // fails.
                            val position = viewHolder.adapterPosition
                            val payMethod = paymentMethods[position]
                            paymentMethods.removeAt(position)
                            adapter.notifyItemRemoved(position)
                            adapter.notifyDataSetChanged()

                            //remove payment method on server
                            payMethod.token?.let {
                                removePaymentMethod(it) { message ->
                                    paymentMethods.add(position, payMethod)
                                    adapter.notifyDataSetChanged()
                                    if (!isFinishing && !isDestroyed) {
                                        showWarningDialog(getString(R.string.pay_remove_tit), message)
                                    }
                                }
                            }
                        }
                    }.show()
            }
        }

        //attach swipe listener to recycler view
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * If user belong to one of three set customization theme.
     */
    private fun setCustomTheme() {
        // Runs before setContentView in onCreate so the applied style affects the inflated views.
        // An unknown or null type keeps the default theme.
        getSelectedUser(this)?.let {
            it.customizationType?.let { type ->
                if (type == CustomizationType.MOBILIZE.value) {
                    theme.applyStyle(R.style.MobilizeAppTheme, true)
                } else if (type == CustomizationType.LEASEPLAN.value) {
                    theme.applyStyle(R.style.LeaseplanAppTheme, true)
                } else if (type == CustomizationType.PARKINGPLUS.value) {
                    theme.applyStyle(R.style.ParkingAppTheme, true)
                }
            }
        }
    }

    private fun recreateTheme() {
    }
}
