/*
 * Runs a screen where the user types a whole-euro budget on an on-screen number pad, checks it
 * against a range, and posts it to the charging API. onCreate parses the user from the launching
 * intent, applies a theme taken from the stored selected user, and then wires the keys. A valid
 * amount goes to setBudget, which sends an asynchronous POST. A 200 reply updates and re-stores
 * the user and closes the screen. The progressDialog field is shared between the spinner and any
 * server message dialog, so the dismiss helper closes whichever was created last.
 */
package com.elvotra.route220.viewcontrollers.activities.user.buys

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.hitanshudhawan.jsondsl.json
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.encryptStoreUserInfo
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.key

import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_user_set_budget.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Expects a JSON-encoded User under the "user" intent extra; without it the budget can still be
 * typed but no request is sent.
 */
class UserSetBudgetActivity : AppCompatActivity() {

    /**
     * Parsed from the intent in onCreate and stays null if the extra is missing or malformed. Its
     * walletAuthAmountAC sets the lower bound, and setBudget mutates and persists it.
     */
    var user: User? = null
    /**
     * Holds the last parsed amount, or 0 after an out-of-range attempt. Only the button handler
     * writes it.
     */
    private var amount: Int? = null
    /**
     * Points to whichever dialog was created most recently: the spinner from initProgressDialog or
     * the message dialog from showWarningDialog.
     */
    private var progressDialog: MaterialDialog? = null

    /**
     * Wraps the base context before any resources are resolved, so getString and layout text go
     * through the wrapper.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Parse failures are only logged, leaving user null instead of ending the activity.
        val userString = intent.getStringExtra("user")
        if (userString != null) {
            try {
                user = Gson().fromJson(userString, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Must run before setContentView so the applied style is in place when the layout is
        // inflated.
        setCustomTheme()

        setContentView(R.layout.activity_user_set_budget)

        initToolbar()

        bindUI()
    }

    private fun initToolbar() {
        tabsToolbar.title = getString(R.string.set_budget)
        tabsToolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)

        tabsToolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun bindUI() {

        // Reads the formatted pad text back to an integer by stripping the euro sign and the
        // grouping spaces the digit keys insert. For example, "150 €" becomes 150.
        setBudgetButton.setOnClickListener {
            val et = numPadEditText.text

            et?.trim()?.let { s ->

                val budget = s.toString().replace("€", "").replace(" ", "")

                // Empty or non-numeric text (toIntOrNull gives null) is ignored without any
                // feedback.
                if(budget.isNotEmpty()) {

                    amount = budget.toIntOrNull()

                    amount?.let { a ->

                        val minimalWalletAmount = user?.walletAuthAmountAC ?: 25.0

                        // Both ends are inclusive: with the default minimum, 25 and 200 pass while
                        // 24 and 201 show the range dialog.
                        if(a >= minimalWalletAmount.toInt() && a <= 200) {
                            setBudget(a)
                        } else {
                            // Resets the stored amount so a rejected value is not left behind; the
                            // text field itself is kept for editing.
                            amount = 0

                            val dialog = MaterialDialog(this)
                                .title(R.string.alert_set_budget_range_title)
                                .message(R.string.alert_set_budget_range_desc)

                            dialog.negativeButton(R.string.ok)
                            dialog.show()
                        }
                    }
                }
            }
        }

        // Clears the whole entry; there is no single-digit backspace.
        num_C.setOnClickListener {
            numPadEditText.text?.clear()
        }

        // Each key appends its digits and re-formats the amount with space grouping
        num_0.setOnClickListener {
            // Appends the digit to the unformatted number and re-renders with a space as thousands
            // separator, e.g. "1 234 €" plus 5 becomes "12 345 €". A leading zero disappears on
            // the next key because "05" parses to 5. If the number no longer fits in an Int,
            // return@let leaves the text unchanged.
            val et = numPadEditText.text
            et?.trim()?.let { s ->
                val amountText = s.toString().replace("€", "").replace(" ", "") + "0"
                val symbols = DecimalFormatSymbols()
                // The separator is forced to a space so the replace(" ", "") above can undo it
                // whatever the device locale's default separator is.
                symbols.groupingSeparator = ' '
                val decimalFormat = DecimalFormat("###,###", symbols)
                val amountFormatted = decimalFormat.format(amountText.toIntOrNull() ?: return@let)

                numPadEditText.setText("$amountFormatted €")
            }
        }

        // Works like the single-digit keys but appends two zeros, e.g. "12 €" becomes "1 200 €".
        num_00.setOnClickListener {
            val et = numPadEditText.text
            et?.trim()?.let { s ->
                val amountText = s.toString().replace("€", "").replace(" ", "") + "00"

                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val decimalFormat = DecimalFormat("###,###", symbols)
                val amountFormatted = decimalFormat.format(amountText.toIntOrNull() ?: return@let)

                numPadEditText.setText("$amountFormatted €")
            }
        }

        num_1.setOnClickListener {
            val et = numPadEditText.text
            et?.trim()?.let { s ->
                val amountText = s.toString().replace("€", "").replace(" ", "") + "1"

                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val decimalFormat = DecimalFormat("###,###", symbols)
                val amountFormatted = decimalFormat.format(amountText.toIntOrNull() ?: return@let)

                numPadEditText.setText("$amountFormatted €")
            }
        }

        num_2.setOnClickListener {
            val et = numPadEditText.text
            et?.trim()?.let { s ->
                val amountText = s.toString().replace("€", "").replace(" ", "") + "2"

                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val decimalFormat = DecimalFormat("###,###", symbols)
                val amountFormatted = decimalFormat.format(amountText.toIntOrNull() ?: return@let)

                numPadEditText.setText("$amountFormatted €")
            }
        }

        num_3.setOnClickListener {
            val et = numPadEditText.text
            et?.trim()?.let { s ->
                val amountText = s.toString().replace("€", "").replace(" ", "") + "3"

                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val decimalFormat = DecimalFormat("###,###", symbols)
                val amountFormatted = decimalFormat.format(amountText.toIntOrNull() ?: return@let)

                numPadEditText.setText("$amountFormatted €")
            }
        }

        num_4.setOnClickListener {
            val et = numPadEditText.text
            et?.trim()?.let { s ->
                val amountText = s.toString().replace("€", "").replace(" ", "") + "4"

                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val decimalFormat = DecimalFormat("###,###", symbols)
                val amountFormatted = decimalFormat.format(amountText.toIntOrNull() ?: return@let)

                numPadEditText.setText("$amountFormatted €")
            }
        }

        num_5.setOnClickListener {
            val et = numPadEditText.text
            et?.trim()?.let { s ->
                val amountText = s.toString().replace("€", "").replace(" ", "") + "5"

                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val decimalFormat = DecimalFormat("###,###", symbols)
                val amountFormatted = decimalFormat.format(amountText.toIntOrNull() ?: return@let)

                numPadEditText.setText("$amountFormatted €")
            }
        }

        num_6.setOnClickListener {
            val et = numPadEditText.text
            et?.trim()?.let { s ->
                val amountText = s.toString().replace("€", "").replace(" ", "") + "6"

                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val decimalFormat = DecimalFormat("###,###", symbols)
                val amountFormatted = decimalFormat.format(amountText.toIntOrNull() ?: return@let)

                numPadEditText.setText("$amountFormatted €")
            }
        }

        num_7.setOnClickListener {
            val et = numPadEditText.text
            et?.trim()?.let { s ->
                val amountText = s.toString().replace("€", "").replace(" ", "") + "7"

                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val decimalFormat = DecimalFormat("###,###", symbols)
                val amountFormatted = decimalFormat.format(amountText.toIntOrNull() ?: return@let)

                numPadEditText.setText("$amountFormatted €")
            }
        }

        num_8.setOnClickListener {
            val et = numPadEditText.text
            et?.trim()?.let { s ->
                val amountText = s.toString().replace("€", "").replace(" ", "") + "8"

                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val decimalFormat = DecimalFormat("###,###", symbols)
                val amountFormatted = decimalFormat.format(amountText.toIntOrNull() ?: return@let)

                numPadEditText.setText("$amountFormatted €")
            }
        }

        num_9.setOnClickListener {
            val et = numPadEditText.text
            et?.trim()?.let { s ->
                val amountText = s.toString().replace("€", "").replace(" ", "") + "9"

                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val decimalFormat = DecimalFormat("###,###", symbols)
                val amountFormatted = decimalFormat.format(amountText.toIntOrNull() ?: return@let)

                numPadEditText.setText("$amountFormatted €")
            }
        }
    }

    /**
     * Shows the spinner first, then builds and enqueues the request. The method returns at once,
     * and the result is handled on OkHttp's background thread.
     */
    private fun setBudget(budget: Int) {
        initProgressDialog()

        user?.let { u ->
            try {
                // Logs full request and response bodies but masks both credential headers in the
                // log output.
                val logging = HttpLoggingInterceptor()
                logging.setLevel(HttpLoggingInterceptor.Level.BODY)
                logging.redactHeader("App-Token")
                logging.redactHeader("Auth-Key")

                val json = json {
                    // Sends the default locale's country code (for example "DE"), not its language
                    // code, under the "language" key.
                    to("language", Locale.getDefault().country)
                    to("apiMethod", "userToggleAutoRecharge")
                    // The budget is sent together with status true in the same payload.
                    to("payload", json {
                        to("status", true)
                        to("budget", budget)
                    })
                }

                val JSON = "application/json; charset=utf-8".toMediaType()
                val body = json.toString().toRequestBody(JSON)

                // A missing encoded auth value sends an empty Auth-Key header instead of skipping
                // the call.
                val userAuth = u.userAuthEncoded ?: ""

                // Builds a new client on each call, with read and write timeouts of 40 seconds.
                val client = OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .readTimeout(40000, TimeUnit.MILLISECONDS)
                    .writeTimeout(40000, TimeUnit.MILLISECONDS)
                    .build()

                val request = Request.Builder()
                    .method(
                        "POST",
                        body
                    )
                    .addHeader("App-Token", key)
                    .addHeader("Auth-Key", userAuth)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .url("https://platform.charging-api.example/api/v3/rest")
                    .build()

                // Both callbacks run off the main thread, so every dialog or finish call is posted
                // with runOnUiThread.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        e.printStackTrace()
                        // On a network failure the spinner is closed without showing the user any
                        // message.
                        runOnUiThread {
                            dismissProgressDialog()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Closes the spinner as soon as any HTTP reply arrives, whatever its
                        // status code.
                        runOnUiThread {
                            dismissProgressDialog()
                        }

                        val responseBody = response.body
                        responseBody?.let { rb ->

                            val s = rb.string()

                            // Only an exact 200 counts as success. The local copy is updated,
                            // re-serialised, and stored through encryptStoreUserInfo before the
                            // screen is closed.
                            if(response.code == 200) {
                                u.walletBudget = budget.toDouble()

                                try {
                                    val gson = GsonBuilder().create()
                                    val userJson = gson.toJson(u)
                                    this@UserSetBudgetActivity.encryptStoreUserInfo(userJson)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                                runOnUiThread {
                                    finish()
                                }
                            }

                            // Runs for every status code, so a server-supplied message can be
                            // shown on error replies as well as on success.
                            try {
                                val messageResponse = Gson().fromJson(s, MessageResponse::class.java)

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
     * The cancel label in the custom layout only closes the dialog; the request already enqueued
     * keeps running and its callbacks still fire.
     */
    private fun initProgressDialog() {
        progressDialog = MaterialDialog(this)

        val customView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)

        val textView: TextView = customView.findViewById<TextView>(R.id.cancel)
        textView.setOnClickListener {
            progressDialog?.dismiss()
        }

        progressDialog?.customView(view = customView)
        progressDialog?.show()
    }

    /**
     * Overwrites progressDialog, so a later dismissProgressDialog closes this message dialog, not
     * the earlier spinner.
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

    /**
     * Reads the selected user from storage through getSelectedUser, not the user passed in the
     * intent. applyStyle with true overrides attributes already set by the base theme. A missing
     * or unmatched customization type leaves the default theme.
     */
    private fun setCustomTheme() {
        val user: User? = getSelectedUser(this)

        if(user != null) {
            user.customizationType?.let { customizationName ->
                when (customizationName) {
                    CustomizationType.MOBILIZE.value -> theme.applyStyle(R.style.MobilizeAppTheme, true)
                    CustomizationType.LEASEPLAN.value -> theme.applyStyle(R.style.LeaseplanAppTheme, true)
                    CustomizationType.PARKINGPLUS.value -> theme.applyStyle(R.style.ParkingAppTheme, true)
                }
            }
        }
    }
}
