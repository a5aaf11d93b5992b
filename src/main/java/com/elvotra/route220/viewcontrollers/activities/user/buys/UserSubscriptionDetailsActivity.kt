/*
 * Shows one subscription that arrives as JSON in the intent and lets the user buy it through the
 * Braintree Drop-in payment UI. onCreate applies the theme and decodes the user and subscription
 * extras. It then builds the view model over an ApiService tied to that user, wires a DropInClient
 * whose token provider asks the view model for a client token, and binds the toolbar and views.
 * For an inactive subscription, the subscribe button runs a profile check, then a confirmation
 * dialog, then launchBrainTreeDropIn, which sends a 3-D Secure request built from the user and the
 * price. A successful Drop-in result passes the nonce and the contract id to postCreditToServer,
 * which closes the screen when the server accepts the purchase.
 */
package com.elvotra.route220.viewcontrollers.activities.user.buys

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.braintreepayments.api.ClientTokenCallback
import com.braintreepayments.api.DropInClient
import com.braintreepayments.api.DropInListener
import com.braintreepayments.api.DropInRequest
import com.braintreepayments.api.DropInResult
import com.braintreepayments.api.ThreeDSecurePostalAddress
import com.braintreepayments.api.ThreeDSecureRequest
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.credit.AddSubscriptionRequest
import com.elvotra.route220.models.responses.braintree.BrainTreeResponse
import com.elvotra.route220.models.responses.subscriptions.Subscription
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.brainTree.BrainTreeRepositoryImpl
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.addCurrencySymbol
import com.elvotra.route220.util.chekProfileWithReason
import com.elvotra.route220.util.currency
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.openUrl

import java.util.Locale

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements DropInListener so that, once onCreate registers it with setListener, Drop-in results
 * come back to onDropInSuccess and onDropInFailure.
 */
class UserSubscriptionDetailsActivity : AppCompatActivity(), DropInListener {
    /**
     * Stays null when the "subscription" extra is missing or fails to parse; bindUI then binds
     * nothing and no button gets a listener.
     */
    private var item: Subscription? = null
    private var progressDialog: MaterialDialog? = null
    /**
     * May be null; ApiService still receives it, the price falls back to EUR and the billing
     * address fields stay null.
     */
    private var user: User? = null
    /**
     * Assigned in onCreate before the DropInClient is created, so the token provider lambda always
     * finds it set.
     */
    private lateinit var brainTreeViewModel: BrainTreeViewModel
    private var dropInClient: DropInClient? = null


    /**
     * The !! throws if the system passes a null base context; the Lokalise wrapper is applied
     * before any resources are read.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so the applied style is already in the theme when the layout
        // is inflated.
        setCustomTheme()

        setContentView(R.layout.activity_user_subscription_details)

        intent.getStringExtra("user")?.let {
            try {
                val gson = Gson()
                user = gson.fromJson(it, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        intent.getStringExtra("subscription")?.let {
            try {
                val gson = Gson()
                item = gson.fromJson(it, Subscription::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Built after the user is decoded so that the ApiService is created with that user rather
        // than null.
        brainTreeViewModel = BrainTreeViewModel(BrainTreeRepositoryImpl(ApiService(this, user)))

        // Drop-in asks this lambda for a client token only when it needs one; the callback gets the
        // token on a successful response with a body, and any other outcome as an error.
        dropInClient = DropInClient(this, { callback: ClientTokenCallback ->
            val clientToken = brainTreeViewModel.getBrainTreeTokenWithoutVault(braintreePayloadRequest())
            clientToken.enqueue(object : Callback<BrainTreeResponse> {
                override fun onResponse(call: Call<BrainTreeResponse>, response: Response<BrainTreeResponse>) {
                    if (response.isSuccessful && response.body() != null)
                        response.body()?.let {
                            callback.onSuccess(it.brainTreePayloadResponse.clientToken);
                        }
                    else
                        callback.onFailure(Exception("Unable to fetch client token"))

                }

                override fun onFailure(call: Call<BrainTreeResponse>, t: Throwable) {
                    callback.onFailure(Exception(t))
                }

            })
        })

        dropInClient?.setListener(this)

        // Both calls use findViewById, so they must come after setContentView.
        initToolbar()
        bindUI()
    }

    private fun bindUI() {
        item?.let {
            findViewById<TextView>(R.id.subscriptionTitle).text = it.title
            findViewById<TextView>(R.id.subscriptionSubTitle).text = it.subtitle
            findViewById<TextView>(R.id.subscriptionDesc).text = it.description
            // The price is formatted by currency and then given a symbol for the user's currency
            // code; with no user or no code, the code "EUR" is used.
            findViewById<TextView>(R.id.subscriptionCost).text = currency(it.price).addCurrencySymbol(user?.currencyCode ?: "EUR")
            findViewById<TextView>(R.id.subscriptionLink).text = it.detailUrl

            findViewById<LinearLayout>(R.id.subscriptionLinkLayout).setOnClickListener { _ ->
                it.detailUrl?.let { url ->
                    openUrl(this, url)
                }
            }

            // The active flag chooses between two button states: an unsubscribe label with the
            // error tint, or a subscribe label with the accent tint.
            if (it.active) {
                findViewById<TextView>(R.id.resetTxt).text = getString(R.string.subscription_unsubscribe)
                findViewById<CardView>(R.id.buttonSubscribe).backgroundTintList = ColorStateList.valueOf(getColor(R.color.quantum_error_dark))
                findViewById<CardView>(R.id.buttonSubscribe).setOnClickListener {
                    alertWarningUnsubscribe()
                }
            } else {
                findViewById<TextView>(R.id.resetTxt).text = getString(R.string.subscription_subscribe)
                findViewById<CardView>(R.id.buttonSubscribe).backgroundTintList = ColorStateList.valueOf(getColor(R.color.colorAccent))
                findViewById<CardView>(R.id.buttonSubscribe).setOnClickListener {
                    // Inside this callback, `it` is the Boolean result of the profile check and
                    // shadows the subscription; only true opens the purchase dialog.
                    chekProfileWithReason(this) {
                        if (it) {
                            alertWarningPurchase()
                        }
                    }
                }
            }
        }
    }


    private fun initToolbar() {

        findViewById<Toolbar>(R.id.tabsToolbar).title = resources.getString(R.string.profile_details)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Creates a new dialog on each call and overwrites the shared progressDialog field; the
     * layout's cancel view dismisses it.
     */
    private fun initProgressDialog() {
        progressDialog = MaterialDialog(this)
        val dialogLayout = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        dialogLayout.findViewById<TextView>(R.id.cancel).setOnClickListener { progressDialog?.dismiss() }
        progressDialog?.customView(view = dialogLayout)
        progressDialog?.show()
    }

    /**
     * Reuses the progressDialog field, so dismissProgressDialog and onDestroy close whichever
     * dialog was assigned last.
     */
    private fun showWarningDialog(title: String, description: String) {
        progressDialog = MaterialDialog(this)
            .title(text = title)
            .message(text = description)
        progressDialog?.positiveButton(R.string.ok)
        progressDialog?.show()
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
    }


    /**
     * Token request payload: the device language, the action name and no data object. The Drop-in
     * token provider calls it each time it needs a token.
     */
    private fun braintreePayloadRequest(): PayloadRequest {
        return PayloadRequest(Locale.getDefault().language, "generateBrainTreeClientToken", null)
    }

    private fun launchBrainTreeDropIn() {


        // Each field is copied from the user and the user's address; a missing user or address
        // leaves that field null.
        val billingAddress = ThreeDSecurePostalAddress()
        billingAddress.givenName = user?.firstName
        billingAddress.surname = user?.lastName
        billingAddress.streetAddress = user?.address?.street
        billingAddress.extendedAddress = user?.address?.streetNumber
        billingAddress.locality = user?.address?.city
        billingAddress.postalCode = user?.address?.postalCode
        billingAddress.countryCodeAlpha2 = user?.address?.country


        val threeDsPostCaltRequest = ThreeDSecureRequest()
        threeDsPostCaltRequest.email = user?.email
        threeDsPostCaltRequest.billingAddress = billingAddress
        // The amount is the string form of the subscription price, interpolated as is.
        threeDsPostCaltRequest.amount = "${item?.price}"
        // Requests 3-D Secure version 2 for the card verification.
        threeDsPostCaltRequest.versionRequested = "2"

        val dropInRequestDefault = DropInRequest()
        dropInRequestDefault.threeDSecureRequest = threeDsPostCaltRequest

        // Does nothing if dropInClient is null; otherwise Drop-in fetches a token through the
        // provider and reports back through the listener.
        dropInClient?.launchDropIn(dropInRequestDefault)

    }

    /**
     * Posts the purchase only when both the nonce string and the subscription's contract id are
     * present; otherwise the result is dropped.
     */
    override fun onDropInSuccess(result: DropInResult) {
        val token = result.paymentMethodNonce?.string
        token?.let {
            item?.userSubscriptionContractId?.let { id ->

                postCreditToServer((setAddSubPayloadRequest(id, it)))
            }
        }
    }

    /**
     * Shows the exception's localized message in a dialog with a single OK button.
     */
    override fun onDropInFailure(error: java.lang.Exception) {
        val d: MaterialDialog = MaterialDialog(this)
            .title(R.string.alert_user_not_login_tit)
            .message(text = error.localizedMessage)
        d.positiveButton(R.string.ok)
        d.show()
    }


    /**
     * A success response with a body shows a toast and finishes the activity. Otherwise an error
     * body is read as JSON shaped like {"message":{"title":...}}, and its title is shown as a
     * toast.
     */
    private fun postCreditToServer(payload: PayloadRequest) {
        val brainT = brainTreeViewModel.buySubscription(payload)
        brainT.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (response.isSuccessful && response.body() != null) {

                    Toast.makeText(this@UserSubscriptionDetailsActivity,
                        getString(R.string.buy_subscriptions_ok), Toast.LENGTH_LONG).show()
                    finish()
                } else if (response.errorBody() != null) {

                    try {
                        // The error body can be read as a string only once, so it is read a single
                        // time here; any missing key or invalid JSON lands in the catch block and
                        // is logged.
                        val res = JSONObject(response.errorBody()!!.string()).getJSONObject("message")
                        val respMsg = res.getString("title")
                        Toast.makeText(this@UserSubscriptionDetailsActivity.applicationContext,
                            respMsg, Toast.LENGTH_LONG).show()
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
     * Wraps the contract id and nonce in an AddSubscriptionRequest, together with the device
     * language and the "buyUserSubscriptionContract" action.
     */
    private fun setAddSubPayloadRequest(idSub: Int, nonce: String): PayloadRequest {
        return PayloadRequest(
            Locale.getDefault().language,
            "buyUserSubscriptionContract",
            setAddSubRequest(idSub, nonce)
        )
    }

    private fun setAddSubRequest(
        idSub: Int,
        nonce: String
    ): AddSubscriptionRequest {
        return AddSubscriptionRequest(
            idSub,
            nonce
        )
    }

    /**
     * Confirming opens the payment sheet through launchBrainTreeDropIn; cancel only closes the
     * dialog.
     */
    internal fun alertWarningPurchase() {
        val d: MaterialDialog = MaterialDialog(this)
            .title(R.string.alert_purchase_sub_title)
            .message(R.string.alert_purchase_sub_desc)
        d.positiveButton(R.string.alert_purchase_sub_button_ok, click = {
            launchBrainTreeDropIn()
        })
        d.negativeButton(R.string.cancel)
        d.show()
    }


    private fun alertWarningUnsubscribe() {
        val d: MaterialDialog = MaterialDialog(this)
            .title(R.string.alert_unsubscribe_sub_title)
            .message(R.string.alert_unsubscribe_sub_desc)
        d.positiveButton(R.string.alert_unsubscribe_sub_button_ok, click = {

        })
        d.negativeButton(R.string.cancel)
        d.show()
    }



    /**
     * Reads the selected user's customization type and applies the matching style with force set
     * to true, so it overrides the base theme. A null type or any other value keeps the default
     * theme.
     */
    private fun setCustomTheme() {

        getSelectedUser(this)?.customizationType?.let {
            if (it == CustomizationType.MOBILIZE.value) {
                theme.applyStyle(R.style.MobilizeAppTheme, true)
            } else if (it == CustomizationType.LEASEPLAN.value) {
                theme.applyStyle(R.style.LeaseplanAppTheme, true)
            } else if (it == CustomizationType.PARKINGPLUS.value) {
                theme.applyStyle(R.style.ParkingAppTheme, true)
            }
        }
    }

    private fun recreateTheme(){

    }
}
