/*
 * Lets a user pick a credit product and pay for it through the Braintree drop-in UI, then records
 * the credit on the server. onCreate reads the user and an optional product list from JSON intent
 * extras, applies the user's theme and builds a drop-in client whose client token is fetched from
 * the server. bindUI either shows the passed list or fetches it behind a progress dialog. A tap
 * stores the product in item, runs a profile check, then shows a confirmation dialog and a bottom
 * sheet that launches drop-in. onDropInSuccess posts the nonce and item's cost as an addCredit
 * request, so item must stay set until drop-in returns.
 */
package com.elvotra.route220.viewcontrollers.activities.user.buys

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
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
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.adapters.CreditsAdapter
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.credit.AddCreditRequest
import com.elvotra.route220.models.responses.braintree.BrainTreeResponse
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.models.responses.user.products.Item
import com.elvotra.route220.models.responses.user.products.ProductsPayloadResponse
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.brainTree.BrainTreeRepositoryImpl
import com.elvotra.route220.repository.profile.products.ProductsRepositoryImpl
import com.elvotra.route220.util.chekProfileWithReason
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.CustomizationType

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements DropInListener so the drop-in client registered in onCreate returns its payment
 * result or error to this activity.
 */
class UserBuyCreditsActivity : AppCompatActivity(), DropInListener {

    private var dropInClient: DropInClient? = null
    /**
     * Filled either from the intent extra in onCreate or by fetchProducts; the adapter is built
     * over this same list.
     */
    private var items = mutableListOf<Item>()
    private lateinit var creditsAdapter: CreditsAdapter
    private lateinit var productsViewModel: ProductsViewModel
    private lateinit var brainTreeViewModel: BrainTreeViewModel
    private var productsPayloadResponse: ProductsPayloadResponse? = null
    /**
     * The product tapped last; launchBrainTreeDropIn and onDropInSuccess both read its cost, so it
     * is the single source of the amount charged and credited.
     */
    internal var item: Item? = null
    private var user: User? = null
    private var progressDialog: MaterialDialog? = null
    private var callBackSatispayUrl: String? = null
    private var satisPayViewModel: SatisPayViewModel? = null

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping the base context before super routes this activity's resource lookups through
        // the Lokalise wrapper; a null newBase throws here because of the non-null assertion.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Invalid JSON is only printed, leaving user null, so the API services and the 3-D Secure
        // address below then get null values.
        intent.getStringExtra("user")?.let {
            try {
                user = Gson().fromJson(it, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        intent.getStringExtra("productsPayloadResponse")?.let {
            try {
                // Any parse failure, including a missing payload, leaves items empty, which makes
                // bindUI fetch the list from the server instead.
                items = Gson().fromJson(it, ProductsPayloadResponse::class.java).payload.items as MutableList<Item>
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The style must be applied before setContentView so the inflated layout picks up the
        // customized theme attributes.
        setCustomTheme()
        setContentView(R.layout.activity_buy_credits)
        brainTreeViewModel =
            BrainTreeViewModel(BrainTreeRepositoryImpl(ApiService(this, user)))
        // The lambda is the client-token provider: drop-in calls it when it needs a token, and the
        // server is asked for a token through the generateBrainTreeClientToken action.
        dropInClient = DropInClient(this) { callback ->
            brainTreeViewModel.getBrainTreeTokenWithoutVault(braintreePayloadRequest())
                .enqueue(object : Callback<BrainTreeResponse> {
                    // A failed token call is reported to drop-in as an error.
                    override fun onFailure(call: Call<BrainTreeResponse>, t: Throwable) {
                        callback.onFailure(Exception(t))
                    }

                    override fun onResponse(
                        call: Call<BrainTreeResponse>,
                        response: Response<BrainTreeResponse>
                    ) {
                        // A non-2xx response or empty body is also reported as an error.
                        if (response.isSuccessful && response.body() != null) {
                            // The client token from the response body is handed back to drop-in,
                            // which then shows the payment UI.
                            callback.onSuccess(response.body()!!.brainTreePayloadResponse.clientToken)
                        } else {
                            callback.onFailure(Exception("Unable to fetch client token"))
                        }
                    }
                })
        }
        dropInClient?.apply {
            // From here on, drop-in results arrive in onDropInSuccess or onDropInFailure.
            setListener(this@UserBuyCreditsActivity)
        }
        initToolbar()
        bindUI()
    }

    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.buy_credit)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon =
            ContextCompat.getDrawable(this@UserBuyCreditsActivity, R.drawable.ic_arrow_back)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener { onBackPressed() }
    }

    private fun bindUI() {
        // productsViewModel is lateinit and only created in the else branch, so fetchProducts must
        // not be called on the path where items came from the intent.
        if (items.isNotEmpty()) {
            initRecyclerView()
        } else {
            initProgressDialog()
            productsViewModel = ProductsViewModel(ProductsRepositoryImpl(ApiService(this, user)))
            fetchProducts()
        }

    }

    /**
     * Initializing the RecyclerView settings.
     **/
    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.creditsRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.creditsRecyclerView).setHasFixedSize(true)
        creditsAdapter = CreditsAdapter(this, items)
        findViewById<RecyclerView>(R.id.creditsRecyclerView).adapter = creditsAdapter
        // item is stored before the profile check runs; the confirmation appears only when the
        // check reports true, and a product whose cost is null shows nothing.
        creditsAdapter.onProductClick = {
            item = it
            chekProfileWithReason(this) {
                if (it && item != null) {
                    item?.cost?.let { cost -> alertWarningPurchase(cost.toDouble()) }
                }
            }
        }
    }

    private fun setProductsPayloadRequest(): PayloadRequest {
        return PayloadRequest(
            LanguagesEnum.ENGLISH.language,
            "getProductList",
            null
        )
    }


    /**
     * The positive button opens the payment-options sheet; cancelling leaves item set to the
     * tapped product.
     */
    internal fun alertWarningPurchase(cost: Double) {
        MaterialDialog(this)
            .title(R.string.alert_purchase_wallet_title)
            .message(R.string.alert_purchase_wallet_desc)
            .positiveButton(R.string.alert_purchase_wallet_button_ok) {
                initLadyBugPaymentOptions(cost)
            }
            .negativeButton(R.string.cancel)
            .show()
    }

    private fun initLadyBugPaymentOptions(amount: Double) {
        val dialog = BottomSheetDialog(this)
        val inflate: View = LayoutInflater.from(this)
            .inflate(R.layout.ladybugs_payment_options_dialog, null)

        val brainTreeTv = inflate.findViewById<TextView>(R.id.brainTreePay)
        val cancel = inflate.findViewById<TextView>(R.id.cancel)


        brainTreeTv.setOnClickListener {
            // Drop-in is launched before the sheet is dismissed; both happen on the same tap.
            launchBrainTreeDropIn()
            dialog.dismiss()
        }

        cancel.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(inflate)
        dialog.show()
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package it cannot find, which is mapped to
     * false.
     */
    fun isAppInstalled(packageName: String, context: Context): Boolean {
        val pm: PackageManager = context.packageManager
        val installed: Boolean = try {
            pm.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        return installed
    }

    private fun satisPayRequest(amount: Double): AddCreditRequest {
        // Carries only the amount; the nonce field stays null.
        return AddCreditRequest(amount, null)
    }


    /**
     * Wraps the amount request under the getSatispayProduct action.
     */
    private fun satisPayPayloadRequest(amount: Double): PayloadRequest {
        return PayloadRequest(
            LanguagesEnum.ENGLISH.language,
            "getSatispayProduct",
            satisPayRequest(amount)
        )
    }

    private fun braintreePayloadRequest(): PayloadRequest {
        return PayloadRequest(
            LanguagesEnum.ENGLISH.language,
            "generateBrainTreeClientToken",
            null
        )
    }


    private fun launchBrainTreeDropIn() {

        // Billing address for 3-D Secure is copied from the user profile; with no user every field
        // is null.
        val address = ThreeDSecurePostalAddress()
        address.givenName = user?.firstName
        address.surname = user?.lastName
        address.streetAddress = user?.address?.street
        address.extendedAddress = user?.address?.streetNumber
        address.locality = user?.address?.city
        address.postalCode = user?.address?.postalCode
        address.countryCodeAlpha2 = user?.address?.country

        val request = ThreeDSecureRequest()
        request.email = user?.email
        request.billingAddress = address
        // The amount is the item's cost formatted as a Double, so a cost of 10 becomes "10.0";
        // with no item or cost the template yields the text "null".
        request.amount = "${item?.cost?.toDouble()}"
        // Asks drop-in for 3-D Secure version 2 verification.
        request.versionRequested = "2"

        val dropInRequest = DropInRequest()
        dropInRequest.threeDSecureRequest = request
        dropInClient?.launchDropIn(dropInRequest)
    }

    override fun onDropInSuccess(result: DropInResult) {
        // The credit is posted only when drop-in returns a nonce; the amount falls back to 0.0 if
        // item or its cost is null by then.
        result.paymentMethodNonce?.string?.let { nonce ->
            val amount = item?.cost?.toDouble() ?: 0.0
            postCreditToServer(setAddCreditPayloadRequest(amount, nonce))
        }

    }

    /**
     * Any drop-in error, including a failed client-token fetch, is shown in a dialog with the
     * exception's localized message.
     */
    override fun onDropInFailure(error: Exception) {
        MaterialDialog(this)
            .title(R.string.alert_user_not_login_tit)
            .message(text = error.localizedMessage)
            .positiveButton(R.string.ok)
            .show()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs only for request code 21 with a stored callback URL, which is then opened with an
        // ACTION_VIEW intent; a failure to start the viewer is printed and ignored.
        if (requestCode == 21 && callBackSatispayUrl != null) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(callBackSatispayUrl!!)
                startActivity(intent)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun postCreditToServer(addCreditPayloadRequest: PayloadRequest) {
        // Sends the addCredit payload built from the drop-in nonce and amount.
        brainTreeViewModel.addCredit(addCreditPayloadRequest)
            .enqueue(object : Callback<Any> {
                // Network failures are reported to the user with a toast.
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    Toast.makeText(
                        this@UserBuyCreditsActivity,
                        "Credit could not be added",
                        Toast.LENGTH_LONG
                    ).show()
                }

                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // Only a 2xx response with a body gives feedback; other responses show no
                    // message.
                    if (response.isSuccessful && response.body() != null) {
                        Toast.makeText(
                            this@UserBuyCreditsActivity,
                            "Credit successfully added",
                            Toast.LENGTH_SHORT
                        ).show()

                    }
                }
            })
    }

    /**
     * Packs amount and nonce under the addCredit action sent by postCreditToServer.
     */
    private fun setAddCreditPayloadRequest(amount: Double, nonce: String): PayloadRequest {
        return PayloadRequest(
            LanguagesEnum.ENGLISH.language,
            "addCredit",
            setAddCreditRequest(amount, nonce)
        )
    }

    private fun setAddCreditRequest(amount: Double, nonce: String): AddCreditRequest {
        return AddCreditRequest(amount, nonce)
    }

    /**
     * invoked to get the credits list.
     **/
    private fun fetchProducts() {
        // Both callbacks dismiss the progress dialog; a network failure leaves the empty-state
        // group as it was, while an error response shows it.
        productsViewModel.getProducts(setProductsPayloadRequest())
            .enqueue(object : Callback<ProductsPayloadResponse> {
                override fun onFailure(call: Call<ProductsPayloadResponse>, t: Throwable) {
                    dismissProgressDialog()
                }

                override fun onResponse(
                    call: Call<ProductsPayloadResponse>,
                    response: Response<ProductsPayloadResponse>
                ) {
                    dismissProgressDialog()
                    if (response.isSuccessful && response.body() != null) {
                        // Appends to the existing list and then builds a new adapter over it, so
                        // each successful call replaces the RecyclerView's adapter.
                        items.addAll(response.body()!!.payload.items)
                        findViewById<Group>(R.id.noCreditsGroup).visibility = View.GONE
                        initRecyclerView()
                    } else {
                        findViewById<Group>(R.id.noCreditsGroup).visibility = View.VISIBLE
                    }
                }
            })
    }

    private fun initProgressDialog() {
        val dialog = MaterialDialog(this)
        val inflate: View = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        val cancel = inflate.findViewById<TextView>(R.id.cancel)
        // Cancel only closes the dialog; the products request keeps running and its callback still
        // updates the screen.
        cancel.setOnClickListener { progressDialog?.dismiss() }
        dialog.customView(view = inflate)
        progressDialog = dialog
        progressDialog?.show()
    }

    private fun showWarningDialog(title: String, description: String) {
        val dialog = MaterialDialog(this)
        dialog
            .title(text = title)
            .message(text = description)
            .positiveButton(R.string.ok)
        // Stored in the same field as the progress dialog, so dismissProgressDialog would close
        // this warning too.
        progressDialog = dialog
        progressDialog?.show()
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    private fun setCustomTheme() {
        // The style follows the selected user's customizationType; no selected user or an
        // unmatched value keeps the manifest theme.
        getSelectedUser(this)?.let {
            when (it.customizationType) {
                CustomizationType.MOBILIZE.value -> theme.applyStyle(
                    R.style.MobilizeAppTheme,
                    true
                )
                CustomizationType.LEASEPLAN.value -> theme.applyStyle(
                    R.style.LeaseplanAppTheme,
                    true
                )
                CustomizationType.PARKINGPLUS.value -> theme.applyStyle(
                    R.style.ParkingAppTheme,
                    true
                )
            }
        }
    }

    private fun recreateTheme() {
    }
}
