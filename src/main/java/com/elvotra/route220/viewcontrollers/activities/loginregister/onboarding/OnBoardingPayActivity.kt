/*
 * Runs the onboarding step where a user adds a card through Braintree Drop-in or skips it. The
 * user arrives as JSON in the "user" extra, and both the API service and the 3-D Secure billing
 * data are built from it. Tapping add shows a progress dialog and launches Drop-in. Drop-in then
 * asks the lambda in onCreate for a client token, which also dismisses that dialog. A returned
 * nonce is posted to createPaymentMethod. After a successful post, a skip or a close, the user is
 * routed by credit: users with credit simply leave, and the others go on to
 * OnBoardingWalletActivity.
 */
package com.elvotra.route220.viewcontrollers.activities.loginregister.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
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
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.brainTree.BrainTreePayloadRequest
import com.elvotra.route220.models.responses.braintree.BrainTreeResponse
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.brainTree.BrainTreeRepositoryImpl
import com.elvotra.route220.viewcontrollers.activities.user.buys.BrainTreeViewModel

import java.io.IOException
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OnBoardingPayActivity : AppCompatActivity(), DropInListener {

    private val TAG = "OnBoardingActivity"

    /**
     * Decoded from the "user" extra in onCreate. If the extra is absent it stays null, and the
     * skip, close and post-payment routing blocks do nothing because each runs inside user?.let.
     */
    var user: User? = null
    /**
     * Holds whichever dialog initProgressDialog or showWarningDialog built last, so
     * dismissProgressDialog and onDestroy close that one.
     */
    private var progressDialog: MaterialDialog? = null

    private var dropInClient: DropInClient? = null
    private lateinit var brainTreeViewModel: BrainTreeViewModel

    /**
     * Wrapping the base context routes this activity's resource string lookups through the
     * Lokalise SDK.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_on_boarding_pay)
        // This must run before the view model is built below, because ApiService.invoke receives
        // the user.
        intent.getStringExtra("user")?.let { user = Gson().fromJson(it, User::class.java) }

        initToolbar()

        // The progress dialog opens before Drop-in launches and is closed by the token request's
        // response or failure.
        findViewById<MaterialButton>(R.id.add_button).setOnClickListener {
            initProgressDialog()
            launchBrainTreeDropIn()
        }

        // Routing by credit: with userCredit 5 the activity just finishes, and with 0 the user is
        // re-serialized and handed to the wallet step. REORDER_TO_FRONT brings an existing wallet
        // activity forward instead of stacking a new one, and finish drops this step from the back
        // stack.
        findViewById<Button>(R.id.skip_button).setOnClickListener {
            user?.let {
                if (it.userCredit > 0) {
                    finish()
                } else {
                    try {
                        val str: String = Gson().toJson(user, User::class.java)
                        startActivity(Intent(this, OnBoardingWalletActivity::class.java).apply {
                            this.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            this.putExtra("user", str)
                        })
                        finish()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // Built after user is set, and shared by the token lambda and generatePaymentMethod.
        brainTreeViewModel = BrainTreeViewModel(BrainTreeRepositoryImpl(ApiService.invoke(this, user)))

        // Drop-in asks for a client token through this lambda each time it needs one. The callback
        // gets onSuccess only on a successful response with a body; an error status or failure
        // dismisses the dialog and is passed to the callback as onFailure.
        dropInClient = DropInClient(this) { callback ->
            brainTreeViewModel.getBrainTreeTokenWithoutVault(getTokenForBrainTree()).enqueue(
                object : Callback<BrainTreeResponse> {
                    override fun onResponse(
                        call: Call<BrainTreeResponse>,
                        response: Response<BrainTreeResponse>
                    ) {
                        try {
                            dismissProgressDialog()
                            if (response.body() != null && response.isSuccessful) {
                                callback.onSuccess(response.body()!!.brainTreePayloadResponse.clientToken)
                            } else {
                                callback.onFailure(IOException("Client token request returned HTTP " + response.code()))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onFailure(call: Call<BrainTreeResponse>, t: Throwable) {
                        dismissProgressDialog()
                        // Drop-in's callback takes an Exception, so any other Throwable is wrapped
                        // before being passed on.
                        callback.onFailure(if (t is Exception) t else Exception(t))
                    }
                }
            )
        }

        // Registers this activity so Drop-in results reach onDropInSuccess and onDropInFailure.
        dropInClient?.setListener(this)
    }

    private fun initToolbar() {
        getToolbarTitle()?.let {
            findViewById<Toolbar>(R.id.tabsToolbar).title = it
        }
        // The close icon applies the same credit-based routing as the skip button.
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            user?.let {
                if (it.userCredit > 0) {
                    finish()
                } else {
                    try {
                        val str: String = Gson().toJson(user, User::class.java)
                        startActivity(Intent(this, OnBoardingWalletActivity::class.java).apply {
                            this.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            this.putExtra("user", str)
                        })
                        finish()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * The title comes from the optional "toolbar" extra. When it is absent, initToolbar leaves the
     * layout's title in place.
     */
    private fun getToolbarTitle(): String? {
        return intent.getStringExtra("toolbar")
    }

    /**
     * Dismissing here keeps a dialog that is still showing from outliving the activity's window.
     */
    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * The cancel view only closes this dialog. The Drop-in launch that follows in the click
     * handler still goes ahead.
     */
    private fun initProgressDialog() {
        progressDialog = MaterialDialog(this)
        val customView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        customView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            progressDialog?.dismiss()
        }
        progressDialog!!.customView(view = customView)
        progressDialog!!.show()
    }

    private fun showWarningDialog(titlePar: String, description: String) {
        progressDialog = MaterialDialog(this)
            .title(text = titlePar)
            .message(text = description)
        progressDialog!!.positiveButton(R.string.ok)
        progressDialog!!.show()
    }

    /**
     * Public and called from the Retrofit token callbacks. It dismisses whatever dialog
     * progressDialog currently references.
     */
    fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    /**
     * A token request carries the device language, the action name and no data object.
     */
    private fun getTokenForBrainTree(): PayloadRequest {
        val lang = Locale.getDefault().language
        return PayloadRequest(lang, "generateBrainTreeClientTokenWithoutVault", null)
    }

    private fun launchBrainTreeDropIn() {

        // The billing address copies fields from user. A null user or address leaves the matching
        // fields null.
        val address = ThreeDSecurePostalAddress()
        address.givenName = user?.firstName
        address.surname = user?.lastName
        address.streetAddress =
            user?.address?.street
        address.extendedAddress = user?.address?.streetNumber
        address.locality = user?.address?.city
        address.postalCode =
            user?.address?.postalCode
        address.countryCodeAlpha2 = user?.address?.country

        val request = ThreeDSecureRequest()
        request.email = user?.email
        request.billingAddress = address
        // Sets a fixed "0.50" amount on the 3-D Secure request, and "2" asks Braintree for 3-D
        // Secure version 2.
        request.amount = "0.50"
        request.versionRequested = "2"
        val dropInRequest = DropInRequest()
        dropInRequest.threeDSecureRequest = request

        // If dropInClient is null, nothing launches and the progress dialog stays open until
        // dismissed.
        dropInClient?.launchDropIn(dropInRequest)

    }

    /**
     * Only the nonce string is used. A result without a nonce is ignored.
     */
    override fun onDropInSuccess(result: DropInResult) {
        result.paymentMethodNonce?.string?.let {
            generatePaymentMethod(it)
        }
    }

    /**
     * Uses a local dialog rather than progressDialog, so dismissProgressDialog does not close this
     * error message.
     */
    override fun onDropInFailure(error: Exception) {
        val dialog = MaterialDialog(this)
            .title(res = R.string.alert_user_not_login_tit)
            .message(text = error.localizedMessage)
        dialog.positiveButton(R.string.ok)
        dialog.show()
    }

    /**
     * Posts the nonce to the API. Only a successful response with a body moves on. Any other
     * outcome leaves the user on this screen.
     */
    private fun generatePaymentMethod(it: String) {
        brainTreeViewModel.createPaymentMethod(brainTreePaymentMethodPayloadRequest(it)).enqueue(
            object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {

                    if (response.isSuccessful && response.body() != null) {
                        // Runs the same credit-based routing as skip and close, on the UI thread
                        // because it starts an activity and finishes this one.
                        runOnUiThread {
                            user?.let {
                                if (it.userCredit > 0) {
                                    finish()
                                } else {
                                    try {
                                        val str: String = Gson().toJson(user, User::class.java)
                                        startActivity(Intent(this@OnBoardingPayActivity, OnBoardingWalletActivity::class.java).apply {
                                            this.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                            this.putExtra("user", str)
                                        })
                                        finish()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                }
            }
        )
    }

    /**
     * Wraps the nonce as a "createPaymentMethod" call in the device language. The inner
     * BrainTreePayloadRequest tags it with the type "BRAINTREE".
     */
    private fun brainTreePaymentMethodPayloadRequest(nonce: String) : PayloadRequest {
        val lang = Locale.getDefault().language
        return PayloadRequest(lang, "createPaymentMethod", brainTreePaymentMethodRequest(nonce))
    }

    private fun brainTreePaymentMethodRequest(nonce: String) : BrainTreePayloadRequest {
        return BrainTreePayloadRequest("BRAINTREE", nonce)
    }
}
