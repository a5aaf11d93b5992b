/*
 * Shows a user's wallet: balance, budget, an auto-recharge switch and a paged list of
 * transactions, with buttons that open the top-up and budget screens. The user arrives as a JSON
 * intent extra and every request depends on it. Wallet transactions, refunds and the auto-recharge
 * toggle are sent as hand-built JSON POSTs through OkHttp, while products and user details go
 * through view models. OkHttp callbacks run off the main thread, so each view change inside them
 * is posted back with runOnUiThread. The progressDialog field is shared by the progress and
 * warning dialogs, so dismissing it closes whichever one was shown last.
 */
package com.elvotra.route220.viewcontrollers.activities.user.buys

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.hitanshudhawan.jsondsl.json
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.adapters.WalletTransactionAdapter
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.user.UserRequest
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.transactions.Transaction
import com.elvotra.route220.models.responses.transactions.TransactionsResponse
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.models.responses.user.products.ProductsPayloadResponse
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.network.profile.UserProfileDataSourceImpl
import com.elvotra.route220.repository.profile.UserProfileRepositoryImpl
import com.elvotra.route220.repository.profile.products.ProductsRepositoryImpl
import com.elvotra.route220.util.addCurrencySymbol
import com.elvotra.route220.util.currency
import com.elvotra.route220.util.encryptStoreUserInfo
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.key
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.viewcontrollers.fragments.profile.UserProfileViewModel
import com.elvotra.route220.viewcontrollers.fragments.profile.UserProfileViewModelFactory

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import jdroidcoder.ua.paginationrecyclerview.OnPageChangeListener
import jdroidcoder.ua.paginationrecyclerview.PaginationRecyclerView

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Screen state lives in a handful of nullable fields that are filled during onCreate and by
 * network callbacks.
 */
class UserWalletActivity : AppCompatActivity() {

    private lateinit var productsViewModel: ProductsViewModel
    private lateinit var userProfileViewModel: UserProfileViewModel

    /**
     * Filled by fetchProducts once the product list returns; it stays null until then, or for good
     * if that request fails.
     */
    var productsPayloadResponse: ProductsPayloadResponse? = null

    /**
     * Created when the first transaction page arrives; updateAdapter appends later pages to it.
     */
    private var transactionsAdapter: WalletTransactionAdapter? = null

    /**
     * Parsed from the user intent extra and null when that extra is missing or unparsable.
     * toggleAutoRecharge changes its autoRechargeEnabled after a successful toggle.
     */
    var user: User? = null
    /**
     * Holds whichever dialog was shown last, because initProgressDialog and showWarningDialog both
     * assign it.
     */
    private var progressDialog: MaterialDialog? = null

    /**
     * The base context is wrapped before super sees it, so every resource and string this activity
     * resolves goes through the wrapper. A null base context throws at the !!.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    /**
     * The order matters here. The theme is applied before setContentView so inflated views pick up
     * its attributes. The user extra is parsed before initToolbar and bindUI, because bindUI reads
     * user and starts the first transaction request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCustomTheme()
        setContentView(R.layout.activity_user_wallet)

        val userStr = intent.getStringExtra("user")
        if (userStr != null) {
            try {
                // A missing or invalid extra leaves user null, and every user-dependent view and
                // request is then skipped; parse errors are only logged.
                this.user = Gson().fromJson(
                        userStr,
                        User::class.java
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        initToolbar()
        bindUI()
        productsViewModel = ProductsViewModel(ProductsRepositoryImpl(ApiService(this, this.user)))

        // Built through ViewModelProvider with a factory that carries the getUserDetail request
        // and a repository over ApiService, so the provider keeps one instance for this activity
        // scope, for example across a configuration change.
        userProfileViewModel =
                ViewModelProvider(
                        this,
                        UserProfileViewModelFactory(
                                userPayloadRequest(),
                                UserProfileRepositoryImpl(
                                        UserProfileDataSourceImpl(
                                                ApiService(
                                                        this,
                                                        this.user
                                                )
                                        )
                                )
                        )
                )[UserProfileViewModel::class.java]
        // Loads the product list in the background; the result is stored only when the response
        // succeeds and has a body.
        fetchProducts()
    }

    /**
     * Fills views from user and wires the listeners, then ends by requesting the first transaction
     * page. The recharge text starts as the "no" description until showHideAutorecharge sets it
     * from the switch state.
     */
    private fun bindUI() {

        // auto recharge description
        findViewById<TextView>(R.id.recharge).text = getString(R.string.autorecharge_desc_no)
        //set recharge button
        findViewById<MaterialButton>(R.id.rechargeWallet).setOnClickListener {
            // Both navigation buttons pass the user as JSON under the user key and then finish
            // this activity. REORDER_TO_FRONT brings an existing instance of the target activity
            // to the top of the task instead of stacking a new one.
            user?.let {
                try {

                    val userJsonObj = Gson().toJson(it, User::class.java)
                    Gson().toJson(productsPayloadResponse, ProductsPayloadResponse::class.java)

                    val intent = Intent(this, UserNumPadActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra(
                            "user",
                            userJsonObj
                    )
                    startActivity(intent)
                    this.finish()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        // The balance is userCredit formatted by currency() plus the user's currency code; with no
        // user the layout's default text stays.
        this.user?.apply {
            findViewById<TextView>(R.id.walletValue).text =
                    addCurrencySymbol(userCredit.currency(), currencyCode)
        }

        findViewById<PaginationRecyclerView>(R.id.recyclerView).setLayoutManager(
                LinearLayoutManager(
                        this
                )
        )

        // The page value from the listener is requested plus one, so a callback with 1 fetches
        // page 2. Page 1 is fetched by the getWalletTransaction call at the end of bindUI.
        findViewById<PaginationRecyclerView>(R.id.recyclerView).setOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageChange(page: Int) {
                this@UserWalletActivity.getWalletTransaction(page + 1)
            }
        })

        // Only the value 1 counts as enabled; 0, any other number or a null user leave the switch
        // off. isChecked is set before the listener is attached, so the initial state does not
        // send a toggle request.
        val isRecharge = user?.autoRechargeEnabled == 1
        findViewById<SwitchCompat>(R.id.rechargeSwitch).isChecked = isRecharge
        findViewById<SwitchCompat>(R.id.rechargeSwitch).setOnCheckedChangeListener(rechargeListener)

        user?.apply {
            // skipPreauth is nullable, so null hides the notice just as false does; with no user
            // the view keeps its layout visibility.
            if (skipPreauth == true) {
                findViewById<TextView>(R.id.skipPreAuth).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.skipPreAuth).visibility = View.GONE
            }
        }

        // Brings the budget row and description text in line with the switch state that was just
        // set.
        showHideAutorecharge(findViewById<SwitchCompat>(R.id.rechargeSwitch).isChecked)

        user?.apply {
            // A null walletBudget is shown as 0.00 with the currency symbol.
            findViewById<TextView>(R.id.budgetValue).text = addCurrencySymbol(this.walletBudget?.currency() ?: "0.00", this.currencyCode)
        }

        findViewById<MaterialButton>(R.id.setWalletBudgetButton).setOnClickListener {
            user?.let {
                try {
                    val userJsonObj = Gson().toJson(it, User::class.java)
                    Gson().toJson(productsPayloadResponse, ProductsPayloadResponse::class.java)

                    val intent = Intent(this, UserSetBudgetActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra(
                            "user",
                            userJsonObj
                    )
                    startActivity(intent)
                    this.finish()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        // The default page of 1 loads the first batch of transactions.
        getWalletTransaction()

    }

    /**
     * Runs inside runOnUiThread so toggleAutoRecharge can call it from the OkHttp callback thread;
     * on the main thread it runs at once. Enabled shows the budget row and the "yes" text,
     * disabled hides the row and shows the "no" text, and the budget value is refreshed in both
     * cases.
     */
    private fun showHideAutorecharge(enable: Boolean) {
        this.runOnUiThread {
            if (enable) {
                findViewById<LinearLayout>(R.id.budgetView).visibility = View.VISIBLE
                findViewById<TextView>(R.id.recharge).text = getString(R.string.autorecharge_desc_yes)
            } else {
                findViewById<LinearLayout>(R.id.budgetView).visibility = View.GONE
                findViewById<TextView>(R.id.recharge).text = getString(R.string.autorecharge_desc_no)
            }
            user?.apply {
                findViewById<TextView>(R.id.budgetValue).text = addCurrencySymbol(this.walletBudget?.currency() ?: "0.00", this.currencyCode)
            }
        }
    }

    /**
     * Posts a getWalletTransactions request for one page and appends the returned transactions to
     * the list, doing nothing when there is no user. A 200 is parsed as TransactionsResponse; any
     * other code is parsed as MessageResponse and shown as a warning if flagged. Network and parse
     * failures are only logged, so the list just does not grow.
     */
    private fun getWalletTransaction(page: Int = 1) {

        this@UserWalletActivity.user?.let { userl ->
            try {

                // The logger writes full request and response bodies but masks the two credential
                // headers.
                val logging = HttpLoggingInterceptor()
                logging.setLevel(HttpLoggingInterceptor.Level.BODY)
                logging.redactHeader("App-Token")
                logging.redactHeader("Auth-Key")

                val json = json {
                    // language carries the locale's country code, such as US for en_US, while the
                    // view-model requests send the language code, such as en.
                    to("language", Locale.getDefault().country)
                    to("apiMethod", "getWalletTransactions")
                    to("payload", json {
                        to("page", page)
                    })
                }

                val mediaType = "application/json; charset=utf-8".toMediaType()
                val body = json.toString().toRequestBody(mediaType)


                // A new client is built on each call, with 40-second read and write timeouts.
                val client: OkHttpClient =
                        OkHttpClient.Builder().addInterceptor(logging).readTimeout(
                                40000,
                                TimeUnit.MILLISECONDS
                        ).writeTimeout(40000, TimeUnit.MILLISECONDS).build()
                val request: Request = Request.Builder()
                        .method("POST", body)
                        .addHeader("App-Token", key)
                        .addHeader("Auth-Key", userl.userAuthEncoded ?: "")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .url("https://platform.service.example/api/v3/rest").build()
                // enqueue runs the call on OkHttp's own threads, so this method returns at once
                // and results arrive in the callback.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        e.printStackTrace()
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        // string() consumes the body, so each branch reads it exactly once; a null
                        // body means nothing is shown.
                        if (response.code == 200) {
                            response.body?.let {
                                val bodyString = it.string()
                                try {
                                    val transactionsResponse = Gson().fromJson(
                                            bodyString,
                                            TransactionsResponse::class.java
                                    )
                                    // Adapter changes touch the RecyclerView, so they are posted
                                    // to the main thread.
                                    this@UserWalletActivity.runOnUiThread {
                                        this@UserWalletActivity.updateAdapter(
                                                transactionsResponse.payloadTransactionsResponse.transactions
                                        )
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } else {
                            response.body?.let {
                                val bodyString = it.string()
                                try {
                                    val messageResponse = Gson().fromJson(
                                            bodyString,
                                            MessageResponse::class.java
                                    ).message
                                    // Messages whose show flag is false are dropped without any
                                    // feedback.
                                    if (messageResponse.show) {
                                        this@UserWalletActivity.runOnUiThread {
                                            this@UserWalletActivity.showWarningDialog(
                                                    messageResponse.title,
                                                    messageResponse.description
                                            )
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                })
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sets the wallet title and a back arrow whose tap runs the normal back handling.
     */
    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).setTitle(getString(R.string.wallet))
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon =
                ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_arrow_back
                )
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }

    }

    /**
     * Dismisses any dialog still open so it does not outlive the activity window.
     */
    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Shows a dialog built from custom_dialog. Its cancel view dismisses through the field, so it
     * closes whatever dialog the field holds when tapped.
     */
    private fun initProgressDialog() {
        this@UserWalletActivity.progressDialog =
                MaterialDialog(this@UserWalletActivity).customView(
                        view =
                        LayoutInflater.from(this@UserWalletActivity)
                                .inflate(R.layout.custom_dialog, null)
                                .apply {
                                    this@apply.findViewById<TextView>(R.id.cancel)
                                            .setOnClickListener {
                                                this@UserWalletActivity.progressDialog?.dismiss()
                                            }
                                }
                )
        this@UserWalletActivity.progressDialog?.show()
    }

    /**
     * Replaces the field with a titled message dialog with an OK button; the dialog held before is
     * no longer referenced but is not dismissed here.
     */
    private fun showWarningDialog(title: String, description: String) {
        this@UserWalletActivity.progressDialog =
                MaterialDialog(this@UserWalletActivity).title(text = title)
                        .message(text = description)
        this@UserWalletActivity.progressDialog?.positiveButton(R.string.ok)
        this@UserWalletActivity.progressDialog?.show()
    }

    private fun dismissProgressDialog() {
        this@UserWalletActivity.progressDialog?.dismiss()
    }

    /**
     * Must run on the main thread. The first call builds the adapter over a mutable copy of the
     * list and attaches it, and later calls append. Pages therefore pile up in arrival order, so
     * page 1 followed by page 2 gives one list holding both.
     */
    private fun updateAdapter(transactions: List<Transaction>) {
        if (transactionsAdapter == null) {
            transactionsAdapter =
                    WalletTransactionAdapter(this, transactions.toMutableList())
            findViewById<PaginationRecyclerView>(R.id.recyclerView).adapter =
                    transactionsAdapter
        } else {
            transactionsAdapter!!.addItems(transactions)
        }
    }

    /**
     * Requests the product list through the view model's Retrofit call; a failure or an empty body
     * leaves productsPayloadResponse unchanged.
     */
    private fun fetchProducts() {
        productsViewModel.getProducts(setProductsPayloadRequest())
                .enqueue(object : retrofit2.Callback<ProductsPayloadResponse> {
                    override fun onResponse(
                            call: retrofit2.Call<ProductsPayloadResponse>,
                            response: retrofit2.Response<ProductsPayloadResponse>
                    ) {

                        if (response.isSuccessful && response.body() != null) {

                            productsPayloadResponse = response.body()

                        }

                    }

                    override fun onFailure(call: retrofit2.Call<ProductsPayloadResponse>, t: Throwable) {
                    }

                })

    }

    /**
     * The product list request carries the language code and no payload.
     */
    private fun setProductsPayloadRequest(): PayloadRequest {
        return PayloadRequest(Locale.getDefault().language, "getProductList", null)

    }

    /**
     * Asks for confirmation first: only the positive button sends the refund request, and the
     * negative button just closes the dialog.
     */
    private fun buttonRefundWasPressed() {

        MaterialDialog(this)
                .title(R.string.refund_alert_tit)
                .message(R.string.refund_alert_desc)
                .positiveButton(R.string.refund_alert_button) {
                    //perform refund
                    requestRefund()
                }
                .negativeButton(R.string.cancel).show()
    }

    /**
     * Shows the progress dialog, then posts requestRefund with no payload. On any response code
     * the progress dialog is dismissed, and a body, if present, is parsed as MessageResponse and
     * shown when flagged.
     */
    private fun requestRefund() {

        initProgressDialog()

        user?.let { user ->

            try {

                val logging = HttpLoggingInterceptor()
                logging.setLevel(HttpLoggingInterceptor.Level.BODY)
                logging.redactHeader("App-Token")
                logging.redactHeader("Auth-Key")

                val json = json {
                    to("language", Locale.getDefault().country)
                    to("apiMethod", "requestRefund")
                }

                val mediaType = "application/json; charset=utf-8".toMediaType()
                val body = json.toString().toRequestBody(mediaType)


                val client: OkHttpClient =
                        OkHttpClient.Builder().addInterceptor(logging).readTimeout(
                                40000,
                                TimeUnit.MILLISECONDS
                        ).writeTimeout(40000, TimeUnit.MILLISECONDS).build()
                val request: Request = Request.Builder()
                        .method("POST", body)
                        .addHeader("App-Token", key)
                        .addHeader("Auth-Key", user.userAuthEncoded ?: "")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .url("https://platform.service.example/api/v3/rest").build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        e.printStackTrace()
                        this@UserWalletActivity.runOnUiThread { dismissProgressDialog() }
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        // This dismissal is posted before the warning below, and posted tasks run
                        // in order, so the progress dialog closes before showWarningDialog
                        // replaces the field.
                        this@UserWalletActivity.runOnUiThread { dismissProgressDialog() }
                        response.body?.let {
                            val bodyString = it.string()
                            try {
                                val messageResponse = Gson().fromJson(
                                        bodyString,
                                        MessageResponse::class.java
                                ).message
                                if (messageResponse.show) {
                                    this@UserWalletActivity.runOnUiThread {
                                        this@UserWalletActivity.showWarningDialog(
                                                messageResponse.title,
                                                messageResponse.description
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
    }

    /**
     * Sends the new switch state as status, and on failure or a non-200 code puts the switch back
     * without a new request. On a 200 it shows or hides the budget row, sets the user's flag to 1
     * or 0, and saves the user again as JSON through encryptStoreUserInfo so the stored copy
     * matches the switch.
     */
    private fun toggleAutoRecharge(active: Boolean) {

        initProgressDialog()

        this.user?.let { user ->

            try {

                val logging = HttpLoggingInterceptor()
                logging.setLevel(HttpLoggingInterceptor.Level.BODY)
                logging.redactHeader("App-Token")
                logging.redactHeader("Auth-Key")

                val json = json {
                    to("language", Locale.getDefault().country)
                    to("apiMethod", "userToggleAutoRecharge")
                    to("payload", json {
                        to("status", active)
                    })
                }

                val mediaType = "application/json; charset=utf-8".toMediaType()
                val body = json.toString().toRequestBody(mediaType)


                val client: OkHttpClient =
                        OkHttpClient.Builder().addInterceptor(logging).readTimeout(
                                40000,
                                TimeUnit.MILLISECONDS
                        ).writeTimeout(40000, TimeUnit.MILLISECONDS).build()
                val request: Request = Request.Builder()
                        .method("POST", body)
                        .addHeader("App-Token", key)
                        .addHeader("Auth-Key", user.userAuthEncoded ?: "")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .url("https://platform.service.example/api/v3/rest").build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        e.printStackTrace()
                        this@UserWalletActivity.runOnUiThread {
                            dismissProgressDialog()
                            revertRechargeSwitch(active)
                        }
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        this@UserWalletActivity.runOnUiThread {
                            dismissProgressDialog()
                            // For example, turning the switch on and getting a 500 posts
                            // revertRechargeSwitch(true), which sets the switch back to off.
                            if (response.code != 200) revertRechargeSwitch(active)
                        }
                        response.body?.let {
                            val bodyString = it.string()
                            if (response.code == 200) {

                                // Called from the callback thread; showHideAutorecharge posts its
                                // own view changes to the main thread.
                                this@UserWalletActivity.showHideAutorecharge(active)

                                if (active) {
                                    user.autoRechargeEnabled = 1
                                } else {
                                    user.autoRechargeEnabled = 0
                                }
                                try {
                                    val saveCurrentUser =
                                            GsonBuilder().create().toJson(user)
                                    this@UserWalletActivity.encryptStoreUserInfo(saveCurrentUser)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                            // Parsed for every response code, so a server message can appear after
                            // both success and failure.
                            try {
                                val messageResponse = Gson().fromJson(
                                        bodyString,
                                        MessageResponse::class.java
                                ).message
                                if (messageResponse.show) {
                                    this@UserWalletActivity.runOnUiThread {
                                        this@UserWalletActivity.showWarningDialog(
                                                messageResponse.title,
                                                messageResponse.description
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
    }

    // Each change of the switch is sent to the server.
    private val rechargeListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        //show progress bar
        this.toggleAutoRecharge(isChecked)
    }

    /**
     * The listener is detached while the switch is reset; otherwise setting isChecked would fire
     * toggleAutoRecharge and send another request. active is the state that failed, so the switch
     * is set to its opposite.
     */
    private fun revertRechargeSwitch(active: Boolean) {
        val rechargeSwitch = findViewById<SwitchCompat>(R.id.rechargeSwitch)
        rechargeSwitch.setOnCheckedChangeListener(null)
        rechargeSwitch.isChecked = !active
        rechargeSwitch.setOnCheckedChangeListener(rechargeListener)
    }

    /**
     * A getUserDetail request with the language code and no payload, passed to the view model
     * factory.
     */
    private fun userPayloadRequest(): UserRequest {
        return UserRequest(
                "getUserDetail",
                Locale.getDefault().language,
                null
        )
    }

    /**
     * Reads the stored user and applies one of three styles chosen by its customizationType. A
     * missing user, a null type or any other value keeps the current theme. force=true lets the
     * style override attributes the theme already sets.
     */
    private fun setCustomTheme() {
        getSelectedUser(this)?.let {
            it.customizationType?.let {
                when (it) {
                    CustomizationType.MOBILIZE.value -> {
                        theme.applyStyle(R.style.MobilizeAppTheme, true)
                    }
                    CustomizationType.LEASEPLAN.value -> {
                        theme.applyStyle(R.style.LeaseplanAppTheme, true)
                    }
                    CustomizationType.PARKINGPLUS.value -> {
                        theme.applyStyle(R.style.ParkingAppTheme, true)
                    }
                }
            }
        }
    }

    private fun recreateTheme() {
    }

}
