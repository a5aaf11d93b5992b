/*
 * Shows the profile screen for one stored account. It reads the account from the "user" intent
 * extra as JSON, fills the header, wallet and charge-limit card through bindUI, and wires each
 * settings row to another screen, a dialog or a network call. The user field is the shared state:
 * the row handlers serialize it into the next screen's intent, and reloadUser replaces it with a
 * server copy on every onResume before rebinding on the UI thread. Removing the account, changing
 * the password and deleting the account also change the encrypted list of stored users. The
 * progressDialog field is reused by the spinner and by the warning dialogs, so one dismiss call
 * closes whichever is showing.
 */
package com.elvotra.route220.viewcontrollers.activities.user

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.asda.bih.internal.GlideApp
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.hitanshudhawan.jsondsl.json
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.requests.user.UserRequest
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.user.ChargeLimits
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.models.responses.user.UserResponse
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.network.profile.UserProfileDataSourceImpl
import com.elvotra.route220.repository.profile.UserProfileRepositoryImpl
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.addCurrencySymbol
import com.elvotra.route220.util.currency
import com.elvotra.route220.util.daysBeforeEndOfMonth
import com.elvotra.route220.util.decryptAndGetUserInfo
import com.elvotra.route220.util.encryptStoreUserInfo
import com.elvotra.route220.util.getEmailMD5Hex
import com.elvotra.route220.util.getKey
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.monthsBeforeEndOfYear
import com.elvotra.route220.util.removeUserInfo
import com.elvotra.route220.viewcontrollers.activities.loginregister.ForgotPasswordActivity
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserPayActivity
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserSubscriptionsActivity
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserWalletActivity
import com.elvotra.route220.viewcontrollers.activities.user.invoices.InvoicesActivity
import com.elvotra.route220.viewcontrollers.activities.user.invoices.ReceiptsActivity
import com.elvotra.route220.viewcontrollers.activities.user.rfids.UserRfidActivity
import com.elvotra.route220.viewcontrollers.activities.user.sessions.UserSessionsActivity
import com.elvotra.route220.viewcontrollers.fragments.profile.UserProfileViewModel
import com.elvotra.route220.viewcontrollers.fragments.profile.UserProfileViewModelFactory
import de.hdodenhof.circleimageview.CircleImageView
import java.io.IOException
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONException
import org.json.JSONObject

/**
 * Every network call here runs through an OkHttp enqueue, so its callback runs on a background
 * thread. Results reach views only through runOnUiThread, while the user field itself is written
 * from that background thread.
 */
class UserDetailsActivity : AppCompatActivity() {

    private val TAG = UserDetailsActivity::class.java.simpleName

    /**
     * Null when the intent carried no "user" extra or the extra failed to parse. In that case
     * every row handler, dialog and reload does nothing, and bindUI shows "--" placeholders and
     * hides the limits card.
     */
    var user: User? = null
    /**
     * Holds whichever MaterialDialog was shown last, either the cancellable spinner from
     * initProgressDialog or a warning from showWarningDialog, so dismissProgressDialog and
     * onDestroy close the current one.
     */
    private var progressDialog: MaterialDialog? = null

    private lateinit var userProfileViewModel: UserProfileViewModel

    /**
     * The wrap happens before super so that the strings and resources this activity reads come
     * through the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme overlays have to be applied before setContentView so the inflated layout picks up
        // the chosen style.
        setCustomTheme()
        setContentView(R.layout.activity_user_details)
        // A malformed extra is only logged and user stays null. This parse must come before the
        // view model is built, because ApiService is given the parsed user.
        intent.getStringExtra("user")?.let {
            try {
                user = Gson().fromJson(it, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        initToolbar()

        // The factory receives the getUserDetail request and a repository chain built around an
        // ApiService created with this activity and the current user.
        userProfileViewModel = ViewModelProvider(
            this,
            UserProfileViewModelFactory(
                userPayloadRequest(),
                UserProfileRepositoryImpl(
                    UserProfileDataSourceImpl(
                        ApiService.invoke(
                            this,
                            user,
                        )
                    )
                )
            )
        ).get(UserProfileViewModel::class.java)

        // First binding shows the intent's copy of the user. onResume then fetches a fresh copy
        // and binds again.
        bindUI()

        // The billing-data row and its divider are hidden for every user. No later rule makes them
        // visible again.
        findViewById<View>(R.id.viewLineBillingData).visibility = View.GONE
        findViewById<LinearLayout>(R.id.billingDataRow).visibility = View.GONE

        // Every navigation row follows this pattern. It serializes user to JSON under the same
        // "user" key that onCreate reads, and adds FLAG_ACTIVITY_REORDER_TO_FRONT so an existing
        // instance of the target moves forward instead of stacking a new one. A null user makes
        // the tap do nothing.
        findViewById<LinearLayout>(R.id.userRow).setOnClickListener {
            user?.let {
                try {
                    val gson = Gson()
                    val userString = gson.toJson(it, User::class.java)
                    val intent = Intent(this, UserDataActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", userString)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        // This row only becomes visible through showBetaFeatures or showCarDataFeatures in the
        // rules at the end of onCreate.
        findViewById<LinearLayout>(R.id.vehiclesRow).setOnClickListener {
            user?.let {
                try {
                    val gson = Gson()
                    val userString = gson.toJson(it, User::class.java)
                    val intent = Intent(this, UserCarsActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", userString)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        // Hidden further down for users with end-of-month payment enabled and for corporate users.
        findViewById<LinearLayout>(R.id.walletRow).setOnClickListener {
            user?.let {
                try {
                    val gson = Gson()
                    val userString = gson.toJson(it, User::class.java)
                    val intent = Intent(this, UserWalletActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", userString)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        // Hidden further down for corporate users, together with invoices, receipts, the documents
        // card and refund.
        findViewById<LinearLayout>(R.id.paymentsRow).setOnClickListener {
            user?.let {
                try {
                    val gson = Gson()
                    val userString = gson.toJson(it, User::class.java)
                    val intent = Intent(this, UserPayActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", userString)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        findViewById<LinearLayout>(R.id.subscriptionsRow).setOnClickListener {
            user?.let {
                try {
                    val gson = Gson()
                    val userString = gson.toJson(it, User::class.java)
                    val intent = Intent(this, UserSubscriptionsActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", userString)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        findViewById<LinearLayout>(R.id.couponsRow).setOnClickListener {
            user?.let {
                try {
                    val gson = Gson()
                    val userString = gson.toJson(it, User::class.java)
                    val intent = Intent(this, UserCouponActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", userString)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        findViewById<LinearLayout>(R.id.sessionsRow).setOnClickListener {
            user?.let {
                try {
                    val gson = Gson()
                    val userString = gson.toJson(it, User::class.java)
                    val intent = Intent(this, UserSessionsActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", userString)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        findViewById<LinearLayout>(R.id.receiptsRow).setOnClickListener {
            user?.let {
                try {
                    val gson = Gson()
                    val userString = gson.toJson(it, User::class.java)
                    val intent = Intent(this, ReceiptsActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", userString)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        findViewById<LinearLayout>(R.id.invoicesRow).setOnClickListener {
            user?.let {
                try {
                    val gson = Gson()
                    val userString = gson.toJson(it, User::class.java)
                    val intent = Intent(this, InvoicesActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", userString)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        findViewById<LinearLayout>(R.id.keyfobsRow).setOnClickListener {
            user?.let {
                try {
                    val gson = Gson()
                    val userString = gson.toJson(it, User::class.java)
                    val intent = Intent(this, UserRfidActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", userString)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        findViewById<LinearLayout>(R.id.pncRow).setOnClickListener {
            user?.let {
                try {
                    val gson = Gson()
                    val userString = gson.toJson(it, User::class.java)
                    val intent = Intent(this, UserPncActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", userString)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        // Only visible when showBetaFeatures is true. Car-data features alone do not reveal it.
        findViewById<LinearLayout>(R.id.autoRow).setOnClickListener {
            user?.let {
                try {
                    val gson = Gson()
                    val userString = gson.toJson(it, User::class.java)
                    val intent = Intent(this, UserAutochargeActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", userString)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        // Opens a confirmation first. Only its positive button removes the stored account and
        // closes this screen.
        findViewById<LinearLayout>(R.id.logoutRow).setOnClickListener {
            user?.let { it1 -> removeUserDialog(it1) }
        }

        // Opens a confirmation first. Confirming removes this account from storage and starts the
        // forgot-password flow.
        findViewById<LinearLayout>(R.id.passwordRow).setOnClickListener {
            user?.let { it1 -> changePasswordUserDialog(it1) }

        }

        // Deletion only sends a request after the confirmation word is typed in the dialog built
        // by initDialogDelete.
        findViewById<LinearLayout>(R.id.deleteRow).setOnClickListener {
            initDialogDelete()
        }

        // Opens a confirmation first. The refund request is sent only from its positive button.
        findViewById<LinearLayout>(R.id.refundRow).setOnClickListener {
            buttonRefundWasPressed()
        }

        // These rules run in order and later ones override earlier ones: beta rows start hidden,
        // the payment and corporate rules hide rows, then the feature flags reveal rows. Example:
        // a corporate user with beta features loses the wallet, payments, invoices, receipts,
        // documents and refund entries but sees the vehicles and auto-charge rows.
        user?.let {
            //beta features
            findViewById<LinearLayout>(R.id.vehiclesRow).visibility = View.GONE
            findViewById<View>(R.id.vehiclesLine).visibility = View.GONE
            findViewById<View>(R.id.autoView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.autoRow).visibility = View.GONE

            // eomPaymentEnabled is compared with true, so a null value counts as not enabled.
            if (it.eomPaymentEnabled == true || it.isCorporate) {
                findViewById<LinearLayout>(R.id.walletRow).visibility = View.GONE
            }

            if (it.isCorporate) {
                findViewById<LinearLayout>(R.id.paymentsRow).visibility = View.GONE
                findViewById<LinearLayout>(R.id.invoicesRow).visibility = View.GONE
                findViewById<LinearLayout>(R.id.receiptsRow).visibility = View.GONE
                findViewById<CardView>(R.id.documentsCard).visibility = View.GONE
                findViewById<LinearLayout>(R.id.refundRow).visibility = View.GONE
            }

            if (it.showBetaFeatures()) {
                findViewById<LinearLayout>(R.id.vehiclesRow).visibility = View.VISIBLE
                findViewById<View>(R.id.vehiclesLine).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.autoRow).visibility = View.VISIBLE
                findViewById<View>(R.id.autoView).visibility = View.VISIBLE
            }

            //car details features
            if (it.showCarDataFeatures()) {
                // Car data reveals only vehicles and its divider, leaving the auto-charge row as
                // set by the earlier rules.
                findViewById<LinearLayout>(R.id.vehiclesRow).visibility = View.VISIBLE
                findViewById<View>(R.id.vehiclesLine).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Called from onCreate and, after each successful reload, on the UI thread. It sets every view
     * it touches from the current user, so calling it again fully refreshes the screen.
     */
    internal fun bindUI() {
        findViewById<TextView>(R.id.userEmail).text = (user?.email ?: "--")

        findViewById<TextView>(R.id.userType).text = user?.userType ?: "--"

        user?.let {
            // Credit is formatted by the currency helper and then given the symbol for the user's
            // currency code.
            findViewById<TextView>(R.id.walletValue).text =
                it.userCredit.currency().addCurrencySymbol(it.currencyCode)
            // The avatar is loaded by Glide from an address derived from the email. Glide's
            // with(this) ties the load to this activity's lifecycle.
            val url = userImageUrl(it.email)

            GlideApp
                .with(this)
                .load(url)
                .into(findViewById<CircleImageView>(R.id.userImage));
        }

        // Null when there is no user or hasLimits is false. Either case hides the whole limits
        // card.
        val chargeLimits = user?.let {
            if (it.hasLimits()) it.chargeLimits else null
        }

        if (user == null || chargeLimits == null) {
            findViewById<CardView>(R.id.limits_card).visibility = View.GONE
        } else {
            findViewById<CardView>(R.id.limits_card).visibility = View.VISIBLE

            // For the remaining amount, a missing maximum counts as 1000 and missing consumption
            // as 0. Example: max 50 and consumed 20 give 30, shown as "30.00" plus the unit. %.2f
            // follows the default locale, so the decimal separator may be a comma.
            val maxValue = (chargeLimits.maxValue ?: 1000.0)
            val consumedValue = (chargeLimits.consumedValue ?: 0.0)

            val value = maxValue - consumedValue

            findViewById<TextView>(R.id.limits_value).text = "${String.format("%.2f", value)} ${chargeLimits.unit ?: ""}"

            // The animated setProgress overload needs API 24. On older devices the bar keeps
            // whatever value the layout gave it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // With max 50 and remaining 30, the bar gets 30 / 50 * 100 = 60. toInt truncates,
                // so 59.9 becomes 59.
                findViewById<LinearProgressIndicator>(R.id.limits_progress).setProgress(
                    ((value / (user!!.chargeLimits?.maxValue ?: 100.0)) * 100).toInt(),
                    true,
                )
            }

            // Chooses the credit title and icon when the unit contains the escaped symbol, and the
            // energy title and icon otherwise. A null unit counts as energy.
            val isCredits = user!!.chargeLimits?.unit?.contains("\u20AC") ?: false

            if (isCredits) {
                findViewById<TextView>(R.id.limits_title).text = getString(R.string.limits_credit_title)
                findViewById<ImageView>(R.id.limits_icon).setImageResource(R.drawable.baseline_euro_24)
            } else {
                findViewById<TextView>(R.id.limits_title).text = getString(R.string.limits_energy_title)
                findViewById<ImageView>(R.id.limits_icon).setImageResource(R.drawable.baseline_offline_bolt_24)
            }

            // Shows the limit per period using the metric's enum name. For example, max 50 with a
            // yearly metric reads "50.00 <unit>/yearly", and a null metric leaves the part after
            // the slash empty.
            findViewById<TextView>(R.id.limits_desc).text = "${String.format("%.2f", chargeLimits.maxValue ?: 0.0)} ${chargeLimits.unit ?: ""}/${chargeLimits.metric?.name ?: ""}"
            findViewById<TextView>(R.id.limits_info).text = "${getString(R.string.used)} ${String.format("%.2f", chargeLimits.consumedValue ?: 0.0)} ${chargeLimits.unit ?: ""} ${getString(R.string.of)} ${String.format("%.2f", chargeLimits.maxValue ?: 0.0)} ${chargeLimits.unit ?: ""}"
            // The renewal text needs java.time, so below API 26 it is empty. Any exception thrown
            // by the date helpers also leaves it empty.
            findViewById<TextView>(R.id.limits_renew_text).text = when (chargeLimits.metric) {
                ChargeLimits.DurationMetric.yearly -> {
                    var renewTimeText = ""
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            renewTimeText = "${getString(R.string.renew)} ${LocalDate.now().daysBeforeEndOfMonth()}"

                            // For yearly limits the text switches from days to months once more
                            // than 30 days remain in the year.
                            val today = LocalDate.now()
                            // Example: day 300 of a 365-day year leaves 65 days, so the months
                            // text replaces the days text. Day 340 leaves 25 days, so the
                            // days-before-month-end text stays.
                            if (today.lengthOfYear() - today.dayOfYear > 30) {
                                renewTimeText = "${getString(R.string.renew)} ${LocalDate.now().monthsBeforeEndOfYear()}"
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    renewTimeText
                }
                else -> {
                    // Every metric other than yearly, including a null metric, shows the days
                    // until the end of the current month.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            "${getString(R.string.renew)} ${LocalDate.now().daysBeforeEndOfMonth()}"
                        } catch (e: Exception) {
                            e.printStackTrace()
                            ""
                        }
                    } else ""
                }
            }
        }
    }

    /**
     * Request handed to the view model factory. It asks for getUserDetail in the device's language
     * code, and its third argument is null.
     */
    private fun userPayloadRequest(): UserRequest {
        return UserRequest(
            "getUserDetail",
            Locale.getDefault().language,
            null,
        )
    }

    /**
     * Expects the toolbar menu to already hold at least one item, because getItem(0) throws on an
     * empty menu. That first item triggers a reload when a user is present.
     */
    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title =
            resources.getString(R.string.profile_details)

        findViewById<Toolbar>(R.id.tabsToolbar).menu
            .getItem(0)
            .setOnMenuItemClickListener {
                user?.let {
                    reloadUser()
                }
                true
            }

        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(
            this, R.drawable.ic_arrow_back
        )

        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Posts getUserDetail with the user's stored auth key and, on a 200 reply, replaces user with
     * the server copy. Failures, other status codes and parse errors leave the current user and
     * the screen unchanged.
     */
    private fun reloadUser() {
        user?.let { user ->
            val jsonObject = JSONObject()

            try {
                jsonObject.put("language", Locale.getDefault().language)
                jsonObject.put("apiMethod", "getUserDetail")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val mediaType: MediaType =
                "application/json; charset=utf-8".toMediaType()
            val body: RequestBody = jsonObject.toString().toRequestBody(mediaType)
            val baseActivity = this

            // The auth key is required here: the !! in the header below throws before any request
            // is built if it is null.
            val userAuthEncoded = user.userAuthEncoded
            // A new client with default timeouts is built for each reload, which happens on every
            // onResume.
            val client = OkHttpClient.Builder()
                .build()

            val request = Request.Builder()
                .addHeader("App-Token", getKey())
                .addHeader("Auth-Key", userAuthEncoded!!)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .method("POST", body)
                .url("https://api.charging-platform.example/api/v3/rest")
                .build()

            val call = client.newCall(request)
            call.enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                }

                // Runs on an OkHttp background thread. The body can be read only once, so it is
                // read into a string before parsing.
                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    if (response.code == 200) {
                        response.body?.let { bodyIt ->
                            val body = bodyIt.string()
                            try {
                                val userProfileResponse =
                                    Gson().fromJson(body, UserResponse::class.java)
                                // The local selection flag, password and auth key from the current
                                // user are copied onto the server copy, so the stored record and
                                // later requests keep them.
                                val isUserSelected = user.isSelectedUser
                                val userPassword = user.userPassword
                                val userInfo = userProfileResponse.user
                                userInfo.isSelectedUser = isUserSelected
                                userInfo.userPassword = userPassword
                                userInfo.userAuthEncoded = userAuthEncoded
                                val gson = Gson()
                                val userString = gson.toJson(userInfo)

                                // The merged user is written to encrypted storage before the field
                                // is replaced and the screen is rebound.
                                encryptStoreUserInfo(baseActivity, userString)

                                // Assigned on the background thread. bindUI reads the new value
                                // once the posted block runs on the main thread.
                                baseActivity.user = userInfo

                                baseActivity.runOnUiThread {
                                    bindUI()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Shows a custom-layout dialog whose cancel button only closes the dialog. Any request that is
     * running continues, and a later dismiss on the already closed dialog has no visible effect.
     */
    private fun initProgressDialog() {
        val builderDialog = MaterialDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            progressDialog?.dismiss()
        }
        builderDialog.customView(view = view)
        progressDialog = builderDialog
        progressDialog?.show()
    }

    /**
     * Storing the warning in progressDialog replaces the spinner reference, so onDestroy and
     * dismissProgressDialog close the warning too.
     */
    private fun showWarningDialog(title: String, description: String) {
        val alertDialog = MaterialDialog(this)
        alertDialog.title(text = title).message(text = description)
        alertDialog.positiveButton(R.string.ok)
        progressDialog = alertDialog
        progressDialog?.show()
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    /**
     * Closes any dialog still open before the activity's window goes away.
     */
    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Builds an avatar URL from the MD5 hex of the email, asking for size 200 and an identicon
     * when no image is registered.
     */
    private fun userImageUrl(email: String?): String {
        return ("http://gravatar.com/avatar/" + getEmailMD5Hex(email) + ".jpg?size=200&d=identicon")
    }

    /**
     * Confirming removes this account's stored record and may mark another stored user as
     * selected. The screen then finishes whatever happens in between.
     */
    private fun removeUserDialog(user: User) {
        var dialog: AlertDialog? = null
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.alert_remove_tit))
        builder.setMessage(resources.getString(R.string.alert_remove_desc))

        builder.setPositiveButton(resources.getString(R.string.remove)) { _, _ ->
            dialog?.dismiss()
            try {
                val gson = GsonBuilder().create()
                val userString = gson.toJson(user)
                removeUserInfo(this, userString)
                val usersList = this.getUsersFromPref()
                // When the removed user was the one in use, the first stored user becomes the
                // selected one. Because checkForUserDetails sorts by id, this is the user with the
                // lowest id. If no users are stored, or one is still in use, nothing is written back.
                usersList?.takeIf { users -> users.none { it.isSelectedUser } }?.getOrNull(0)?.let {
                    it.isSelectedUser = true
                    encryptStoreUserInfo(this, Gson().toJson(it))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Sits outside the try, so the screen closes even when removal or re-selection threw.
            this.finish()
        }

        builder.setNegativeButton(resources.getString(R.string.cancel)) { _, _ ->
            dialog?.dismiss()
        }
        dialog = builder.create()
        dialog.show()
    }

    /**
     * Confirming removes this account from storage before the forgot-password screen opens. The
     * account is therefore gone from the stored list even if the reset flow is abandoned.
     */
    private fun changePasswordUserDialog(user: User) {
        var dialog: AlertDialog? = null
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.alert_change_password_tit))
        builder.setMessage(resources.getString(R.string.alert_change_password_desc))

        builder.setPositiveButton(resources.getString(R.string.alert_change_password_yes)) { _, _ ->
            dialog?.dismiss()
            try {
                val gson = GsonBuilder().create()
                val userString = gson.toJson(user)
                removeUserInfo(this, userString)
                val intent = Intent(this, ForgotPasswordActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Outside the try, so this screen finishes even when removal or the new activity
            // failed.
            finish()
        }
        builder.setNegativeButton(resources.getString(R.string.alert_change_password_no)) { _, _ ->
            dialog?.dismiss()
        }
        dialog = builder.create()
        dialog.show()
    }

    /**
     * The dialog closes on confirm whether or not the text matched, so a wrong entry acts like
     * cancel with no message.
     */
    private fun initDialogDelete() {
        var builderAlertDialog: AlertDialog? = null
        val builder = AlertDialog.Builder(this)
        val view = inflateDialogDeleteView()

        val btnConfirm = view.findViewById<TextView>(R.id.confirmBtn)
        val btnCancel = view.findViewById<TextView>(R.id.cancelBtn)
        val editText = view.findViewById<EditText>(R.id.deleteEditText)

        btnConfirm.setOnClickListener {
            // An exact, case-sensitive comparison with no trimming. "Delete" or "delete " with a
            // trailing space does not start deletion.
            if (editText.text.toString() == "delete") {
                deleteUser()
            }
            builderAlertDialog?.dismiss()
        }

        btnCancel.setOnClickListener {
            builderAlertDialog?.dismiss()
        }

        builder.setView(view)
        builderAlertDialog = builder.create()
        builderAlertDialog.show()
    }

    private fun inflateDialogDeleteView(): View {
        // Inflated without a parent because the AlertDialog becomes its container through setView.
        return layoutInflater.inflate(R.layout.delete_user_dialog, null)
    }

    /**
     * Shows the spinner and posts deleteUser with the account's auth key. On success it removes
     * the stored record and finishes. Otherwise it shows the server's message when that message's
     * show flag is true.
     */
    private fun deleteUser() {
        user?.let { user ->
            initProgressDialog()
            val jsonObject = JSONObject()

            val baseActivity = this

            try {
                jsonObject.put("language", Locale.getDefault().language)
                jsonObject.put("apiMethod", "deleteUser")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val mediaType: MediaType =
                "application/json; charset=utf-8".toMediaType()
            val body: RequestBody = jsonObject.toString().toRequestBody(mediaType)

            // As in reloadUser, a null auth key makes the !! below throw while the spinner is
            // already showing.
            val userAuthEncoded = user.userAuthEncoded

            val client = OkHttpClient.Builder()
                .build()

            val request = Request.Builder()
                .addHeader("App-Token", getKey())
                .addHeader("Auth-Key", userAuthEncoded!!)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .method("POST", body)
                .url("https://api.charging-platform.example/api/v3/rest")
                .build()

            val call = client.newCall(request)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Callbacks run on a background thread, so dialog work is posted to the main
                    // thread.
                    runOnUiThread {
                        dismissProgressDialog()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // This dismiss is posted before any warning, and posted blocks run in order,
                    // so it cannot close the warning shown below.
                    runOnUiThread {
                        dismissProgressDialog()
                    }

                    try {
                        // A missing body, or a reply lacking success, message, show, title or
                        // description, throws. The error is only logged, and the spinner has
                        // already been dismissed.
                        val bodyResponse = response.body!!.string()
                        try {
                            val jsonObjectResponse = JSONObject(bodyResponse)
                            val isSuccess = jsonObjectResponse.getBoolean("success")

                            if (isSuccess) {
                                val gson = GsonBuilder().create()
                                val userString = gson.toJson(user)
                                // On success the account leaves the stored list and the screen
                                // closes. Nothing is shown to confirm it.
                                removeUserInfo(baseActivity, userString)
                                baseActivity.finish()
                            } else {
                                val messageJson = jsonObjectResponse.getJSONObject("message")

                                val showDialog = messageJson.getBoolean("show")
                                val title = messageJson.getString("title")
                                val description = messageJson.getString("description")

                                if (showDialog) {
                                    baseActivity.runOnUiThread {
                                        showWarningDialog(title, description)
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }
    }

    /**
     * Also runs right after onCreate, so the user is fetched on first display and again whenever a
     * child screen returns here.
     */
    override fun onResume() {
        super.onResume()
        reloadUser()
    }

    /**
     * Chooses the style from the selected stored user, not from the intent's user. Three
     * customization types map to overlay styles, and any other value, or no selected user, keeps
     * the base theme.
     */
    private fun setCustomTheme() {
        getSelectedUser(this)?.let {
            when {
                it.customizationType == CustomizationType.MOBILIZE.value -> {
                    theme.applyStyle(R.style.MobilizeAppTheme, true)
                }
                it.customizationType == CustomizationType.LEASEPLAN.value -> {
                    theme.applyStyle(R.style.LeaseplanAppTheme, true)
                }
                it.customizationType == CustomizationType.PARKINGPLUS.value -> {
                    theme.applyStyle(R.style.ParkingAppTheme, true)
                }
            }
        }
    }

    private fun buttonRefundWasPressed() {
        MaterialDialog(this).show {
            title(R.string.refund_alert_tit)
            message(R.string.refund_alert_desc)
            positiveButton(R.string.refund_alert_button) {
                requestRefund()
            }
            negativeButton(R.string.cancel)
        }
    }

    /**
     * Posts requestRefund with 40-second read and write timeouts. The status code is not checked:
     * any body that parses as MessageResponse is used, and its message is shown only when its show
     * flag is set.
     */
    private fun requestRefund() {

        initProgressDialog()

        user?.let { userIt ->
            try {
                val logging = HttpLoggingInterceptor()
                // BODY level logs the headers and full bodies of both the request and the reply.
                logging.level = HttpLoggingInterceptor.Level.BODY
                // keep credentials out of the request log
                logging.redactHeader("App-Token")
                logging.redactHeader("Auth-Key")
                val jsonObject = json {
                    "language" to Locale.getDefault().country
                    "apiMethod" to "requestRefund"
                }
                val mediaType =
                    "application/json; charset=utf-8".toMediaType()
                val body: RequestBody = jsonObject.toString().toRequestBody(mediaType)
                // A null auth key is sent here as an empty header, whereas the reload and delete
                // calls require a non-null key.
                val userAuthEncoded = userIt.userAuthEncoded ?: ""
                val request: Request = Request.Builder()
                    .method("POST", body)
                    .addHeader("App-Token", getKey())
                    .addHeader("Auth-Key", userAuthEncoded)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .url("https://api.charging-platform.example/api/v3/rest")
                    .build()
                val client: OkHttpClient = OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .readTimeout(40000, TimeUnit.MILLISECONDS)
                    .writeTimeout(40000, TimeUnit.MILLISECONDS)
                    .build()
                client.newCall(request).enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: okhttp3.Call, e: IOException) {
                        e.printStackTrace()
                        runOnUiThread {
                            dismissProgressDialog()
                        }
                    }

                    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                        runOnUiThread {
                            dismissProgressDialog()
                        }
                        // The spinner is dismissed before the body is read, so a body that fails
                        // to parse only gets logged.
                        response.body?.let { bodyIt ->
                            val body = bodyIt.string()
                            try {
                                val messageResponse = Gson()
                                    .fromJson(body, MessageResponse::class.java)
                                val message = messageResponse.message
                                if (message.show) {
                                    runOnUiThread {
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
    }

    /**
     * Returns a new ArrayList holding the stored users sorted by id, or null when nothing is
     * stored. An empty stored list gives an empty list, not null.
     */
    private fun getUsersFromPref(): List<User>? {
        val usersPayloadList: ArrayList<User> = ArrayList()
        val usersList = getUserPayloadFromString()
        usersList?.let { users ->
            usersPayloadList.addAll(users)
        } ?: run {
            return null
        }
        return usersPayloadList
    }

    private fun getUserPayloadFromString(): List<User>? {
        return checkForUserDetails()
    }

    /**
     * Reads the decrypted stored users and sorts them by id only when there are two or more.
     * Example: ids 7, 3 and 5 come back as 3, 5, 7. A single user or an empty list is returned as
     * read.
     */
    private fun checkForUserDetails(): List<User>? {
        var users = decryptAndGetUserInfo(this)

        if (users != null) {
            if (users.size > 1) {
                users = users.sortedWith { a, b ->
                    compareValues(
                        a.id,
                        b.id
                    )
                }.toMutableList()
            }
        }

        users?.let {
            return it
        } ?: run {
            return null
        }
    }

    private fun recreateTheme() {}
}
