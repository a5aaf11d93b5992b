/*
 * Lists the key fobs the server offers and sells the one the user taps, taking payment through a
 * Braintree drop-in with 3-D Secure. onCreate reads the user from the intent and builds the view
 * models and the drop-in client, then bindUI loads the product list into items and shows it. A tap
 * stores the product in item, checks the profile and opens the drop-in. The listener callback then
 * posts the payment nonce and that item's cost to the server, and a successful purchase closes the
 * screen. The field item carries the choice from the tap to the drop-in callback, so a later tap
 * replaces what gets charged.
 */
package com.elvotra.route220.viewcontrollers.activities.user.rfids

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.braintreepayments.api.DropInClient
import com.braintreepayments.api.DropInListener
import com.braintreepayments.api.DropInRequest
import com.braintreepayments.api.DropInResult
import com.braintreepayments.api.ThreeDSecurePostalAddress
import com.braintreepayments.api.ThreeDSecureRequest
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.adapters.BuyKeyFobAdapter
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.credit.AddCreditRequest
import com.elvotra.route220.models.responses.braintree.BrainTreeResponse
import com.elvotra.route220.models.responses.keyfobs.BuyKeyFob
import com.elvotra.route220.models.responses.keyfobs.BuyKeyFobsResponse
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.brainTree.BrainTreeRepositoryImpl
import com.elvotra.route220.repository.profile.keyfob.KeyFobRepositoryImpl
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.chekProfileWithReason
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.viewcontrollers.activities.user.buys.BrainTreeViewModel
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BuyKeyfobActivity : AppCompatActivity(), DropInListener {

    /**
     * Created in onCreate with the token provider and this activity as listener, so drop-in
     * results come back to onDropInSuccess and onDropInFailure.
     */
    private var dropInClient: DropInClient? = null
    var item: BuyKeyFob? = null

    /**
     * Built after user is decoded so the API service is created for that user; it both fetches the
     * client token and posts the purchase.
     */
    private lateinit var brainTreeViewModel: BrainTreeViewModel
    private lateinit var buyKeyFobAdapter: BuyKeyFobAdapter
    /**
     * Only assigned on bindUI's fetch path; fetchProducts must not run before that assignment.
     */
    private lateinit var keyfobViewModel: KeyFobViewModel

    private var user: User? = null
    private var progressDialog: MaterialDialog? = null

    private val items = mutableListOf<BuyKeyFob>()

    override fun attachBaseContext(newBase: Context?) {
        // The !! throws if the system passes a null context; the Lokalise wrapper supplies the
        // localized resources for this screen.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCustomTheme()
        setContentView(R.layout.activity_buy_keyfobs)

        // If the extra is missing or its JSON fails to parse, user stays null, and the API
        // services and 3-D Secure fields below are built with null user data.
        intent?.getStringExtra("user")?.let { userString ->
            try {
                user = Gson().fromJson(userString, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        initToolbar()

        brainTreeViewModel = BrainTreeViewModel(BrainTreeRepositoryImpl(ApiService.invoke(this, user)))
        // The drop-in asks for a client token, which is fetched from the server
        dropInClient = DropInClient(this) { callback ->
            brainTreeViewModel.getBrainTreeTokenWithoutVault(braintreePayloadRequest())
                .enqueue(object : Callback<BrainTreeResponse> {
                    override fun onResponse(call: Call<BrainTreeResponse>, response: Response<BrainTreeResponse>) {
                        // On an unsuccessful response or a network failure the callback is
                        // completed with an error, so the drop-in reports it to the listener.
                        if (response.isSuccessful && response.body() != null) {
                            val payload = response.body()!!
                            callback.onSuccess(payload.brainTreePayloadResponse.clientToken)
                        } else {
                            callback.onFailure(Exception("Client token request failed: " + response.code()))
                        }
                    }

                    override fun onFailure(call: Call<BrainTreeResponse>, t: Throwable) {
                        callback.onFailure(Exception(t))
                    }
                })
        }
        dropInClient?.setListener(this)
        bindUI()
    }

    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.buy_keyfob_title)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * When items already holds products the list is built straight away; otherwise a loading
     * dialog is shown and the products are fetched, and the list is built in the fetch callback.
     */
    private fun bindUI() {
        if(items.isNotEmpty())
            initRecyclerView()
        else{
            initProgressDialog()
            keyfobViewModel = KeyFobViewModel(KeyFobRepositoryImpl(ApiService.invoke(this, user)))
            fetchProducts()
        }

    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        buyKeyFobAdapter = BuyKeyFobAdapter(this, items)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = buyKeyFobAdapter
        // Profile validation runs before any payment, and the drop-in opens only for a positive
        // cost: cost 12.5 launches it, while a null or 0.0 cost does nothing.
        buyKeyFobAdapter.onProductClick = {
            item = it
            chekProfileWithReason() { isValid ->
                if (isValid) {
                    item?.let { item ->
                        if ((item.cost ?: 0.0) > 0.0)
                            launchBrainTreeDropIn()
                    }
                }
            }
        }
    }

    /**
     * Request body for the client-token call the drop-in makes; it carries no inner payload.
     */
    private fun braintreePayloadRequest(): PayloadRequest {
        return PayloadRequest(
            language = LanguagesEnum.ENGLISH.language,
            apiMethod = "generateBrainTreeClientToken",
            markerRequestPayload = null
        )
    }

    fun launchBrainTreeDropIn() {
        // Billing fields are copied from the decoded user; when user or its address is null they
        // stay null.
        val threeDSecurePostalAddress = ThreeDSecurePostalAddress().apply {
            givenName = user?.firstName
            surname = user?.lastName
            streetAddress = user?.address?.street
            extendedAddress = user?.address?.streetNumber
            locality = user?.address?.city
            postalCode = user?.address?.postalCode
            countryCodeAlpha2 = user?.address?.country
        }
        val threeDSecureRequest = ThreeDSecureRequest()
        threeDSecureRequest.apply {
            email = user?.email
            billingAddress = threeDSecurePostalAddress
            // String concatenation turns the cost into text, for example 12.5 becomes "12.5"; the
            // click handler only calls this with a cost above zero.
            amount = "" + item?.cost
            versionRequested = ThreeDSecureRequest.VERSION_2
        }
        val request = DropInRequest().apply {
            this.threeDSecureRequest = threeDSecureRequest
        }
        dropInClient?.launchDropIn(request)
    }

    override fun onDropInSuccess(result: DropInResult) {
        // With no nonce nothing is posted; otherwise the charged amount is re-read from item, so
        // it matches the product tapped last, with 0.0 if item or its cost is null.
        result.paymentMethodNonce?.string?.let {
            postCreditToServer(buyKeyFobPayloadRequest(item?.cost
                ?: 0.0, it))
        }
    }

    override fun onDropInFailure(error: Exception) {
        // Any drop-in error, including a failed client-token fetch, ends here and is shown in a
        // dialog with the error's localized message.
        MaterialDialog(this)
            .title(R.string.alert_user_not_login_tit)
            .message(text = error.localizedMessage)
            .positiveButton(R.string.ok)
            .show()
    }

    private fun postCreditToServer(payloadRequest: PayloadRequest) {

        // Shown before the call and hidden in both callbacks, so it stays visible only while the
        // purchase request is in flight.
        showHideHorizontalProgressBar(true)
        brainTreeViewModel.buyKeyFob(payloadRequest).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                showHideHorizontalProgressBar(false)
                // Success needs both a 2xx code and a non-null body; the activity then finishes
                // and the list screen is left.
                if (response.isSuccessful && response.body() != null) {
                    Toast.makeText(this@BuyKeyfobActivity, getString(R.string.buy_subscriptions_ok), Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    response.errorBody()?.let {
                        try {
                            // Expects an error body such as {"message":{"title":"..."}} and toasts
                            // the title; any other shape throws, is only printed, and the user
                            // sees no message.
                            val jsonString = it.string()
                            val message = JSONObject(jsonString).getJSONObject("message")
                            val title = message.getString("title")
                            Toast.makeText(this@BuyKeyfobActivity, title , Toast.LENGTH_LONG).show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            }

            // A network failure hides the progress bar and shows the error to the user.
            override fun onFailure(call: Call<Any>, t: Throwable) {
                showHideHorizontalProgressBar(false)
                Toast.makeText(this@BuyKeyfobActivity, t.localizedMessage, Toast.LENGTH_LONG).show()
            }

        })
    }

    /**
     * Wraps the amount and nonce in the purchase request; the same AddCreditRequest shape is
     * reused for the key fob purchase.
     */
    private fun buyKeyFobPayloadRequest(amount: Double, nonce: String): PayloadRequest {
        return PayloadRequest(
            language = LanguagesEnum.ENGLISH.language,
            apiMethod = "buyKeyfob",
            markerRequestPayload = buyKeyFobRequest(amount, nonce)
        )
    }

    private fun buyKeyFobRequest(amount: Double, nonce: String): AddCreditRequest {
        return AddCreditRequest(
            amount = amount,
            nonce = nonce
        )
    }

    private fun fetchProducts() {
        keyfobViewModel.getKeyFobs(setProductsPayloadRequest()).enqueue(object : Callback<BuyKeyFobsResponse> {
            override fun onResponse(call: Call<BuyKeyFobsResponse>, response: Response<BuyKeyFobsResponse>) {
                // The loading dialog is closed in both callbacks; on a network failure the
                // empty-state group is left as it was.
                dismissProgressDialog()
                if (response.isSuccessful && response.body() != null) {
                    // addAll appends, so running this fetch twice without clearing items would
                    // list each product twice.
                    items.addAll(response.body()!!.payload.items)
                    // An empty product list shows the empty-state group instead of the list; a
                    // failed response also shows it.
                    items.let { items ->
                        if(items.isEmpty())
                            findViewById<Group>(R.id.noKeyFobGroup).visibility = View.VISIBLE
                        else {
                            findViewById<Group>(R.id.noKeyFobGroup).visibility = View.GONE
                            initRecyclerView()
                        }
                    }
                }else{
                    findViewById<Group>(R.id.noKeyFobGroup).visibility = View.VISIBLE
                }
            }

            override fun onFailure(call: Call<BuyKeyFobsResponse>, t: Throwable) {
                dismissProgressDialog()
            }

        })
    }

    private fun setProductsPayloadRequest(): PayloadRequest {
        return PayloadRequest(
            language = LanguagesEnum.ENGLISH.language,
            apiMethod = "getKeyfobProductList",
            markerRequestPayload = null
        )
    }

    private fun showHideHorizontalProgressBar(show: Boolean) {
        if (show)
            findViewById<ProgressBar>(R.id.horizontalProgressBar).visibility = View.VISIBLE
        else
            findViewById<ProgressBar>(R.id.horizontalProgressBar).visibility = View.INVISIBLE
    }

    private fun initProgressDialog() {
        progressDialog = MaterialDialog(this).apply {
            // The cancel button only closes the dialog; the product request keeps running and its
            // callback still fills the list.
            val view = LayoutInflater.from(this@BuyKeyfobActivity).inflate(R.layout.custom_dialog, null)
            val cancel = view.findViewById<TextView>(R.id.cancel)
            cancel.setOnClickListener {
                progressDialog?.dismiss()
            }
            customView(view = view)
            show()
        }
    }

    private fun showWarningDialog(title: String, description: String) {
        // Reuses the progressDialog field, so dismissProgressDialog and onDestroy close whichever
        // of the two dialogs was assigned last.
        progressDialog = MaterialDialog(this)
            .title(text = title)
            .message(text = description)
            .positiveButton(R.string.ok)
            .apply { show() }
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        // Dismissed before super.onDestroy so no dialog window outlives the activity.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private fun recreateTheme() {

    }

    private fun setCustomTheme() {
        // Runs before setContentView so the style is applied before the layout is inflated; with
        // no selected user or an unmatched customization type the default theme stays.
        getSelectedUser(this)?.apply {
            when (customizationType) {
                CustomizationType.MOBILIZE.value -> {
                    this@BuyKeyfobActivity.theme.applyStyle(R.style.MobilizeAppTheme, true)
                }
                CustomizationType.LEASEPLAN.value -> {
                    this@BuyKeyfobActivity.theme.applyStyle(R.style.LeaseplanAppTheme, true)
                }
                CustomizationType.PARKINGPLUS.value -> {
                    this@BuyKeyfobActivity.theme.applyStyle(R.style.ParkingAppTheme, true)
                }
            }
        }

    }
}
