/*
 * Lets a user type a credit top-up amount on an on-screen numpad, pays it through the Braintree
 * Drop-in UI with 3-D Secure, and posts the resulting nonce to the server as added credit.
 * onCreate parses the user from the launching intent, applies a theme, wires the keys and builds a
 * DropInClient whose token provider fetches a client token through BrainTreeViewModel. The pay key
 * strips formatting from the shown text into the amount field, checks the 5 to 500 range and
 * launches Drop-in. The listener callbacks then either show the error or send the amount and nonce
 * with the addCredit action. The amount and progressDialog fields are shared across these steps,
 * so the amount must be set before Drop-in is launched.
 */
package com.elvotra.route220.viewcontrollers.activities.user.buys

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.braintreepayments.api.ClientTokenProvider
import com.braintreepayments.api.DropInClient
import com.braintreepayments.api.DropInListener
import com.braintreepayments.api.DropInRequest
import com.braintreepayments.api.DropInResult
import com.braintreepayments.api.ThreeDSecurePostalAddress
import com.braintreepayments.api.ThreeDSecureRequest
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.credit.AddCreditRequest
import com.elvotra.route220.models.responses.braintree.BrainTreeResponse
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.brainTree.BrainTreeRepositoryImpl
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.encryptStoreUserInfo
import com.elvotra.route220.util.getSelectedUser
import kotlinx.android.synthetic.main.activity_user_numpad.*
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own DropInListener, so Drop-in results come back through onDropInSuccess and
 * onDropInFailure once setListener has run in onCreate.
 */
class UserNumPadActivity : AppCompatActivity(), DropInListener {

    /**
     * Null until the pay key is first pressed with digits shown. It is set to 0.0 when an amount
     * falls outside the allowed range. It is read again when building the 3-D Secure request, the
     * addCredit payload and the stored wallet value.
     */
    private var amount: Double? = null
    private lateinit var brainTreeViewModel: BrainTreeViewModel
    private var dropInClient: DropInClient? = null
    /**
     * Parsed from the "user" intent extra; stays null when the extra is missing or the JSON cannot
     * be parsed, and every billing field sent to 3-D Secure is then null.
     */
    private var user: User? = null
    /**
     * Holds whichever dialog was shown last, either the progress dialog or a server message
     * dialog, because showWarningDialog also writes to it.
     */
    private var progressDialog: MaterialDialog? = null

    /**
     * Wraps the base context with the localization SDK's wrapper so string lookups go through it;
     * the non-null assertion means a null base context throws here.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is expected to be a JSON-serialized User; a parse failure is only printed,
        // leaving user null.
        val userFromExtra = intent.getStringExtra("user")
        if (userFromExtra != null) {
            try {
                user = Gson().fromJson(userFromExtra, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The theme style is applied before setContentView so the inflated layout picks up the
        // chosen style.
        setCustomTheme()
        setContentView(R.layout.activity_user_numpad)
        initToolbar()
        bindUI()
        // The user is handed to ApiService, so requests are built for the user from the intent,
        // not the stored selected user that setCustomTheme reads.
        brainTreeViewModel =
            BrainTreeViewModel(BrainTreeRepositoryImpl(ApiService(this, user)))
        // Drop-in calls this token provider when it needs a client token, and each call starts a
        // fresh token request; the callback passes the token on or reports an error back to
        // Drop-in.
        dropInClient =
            DropInClient(this@UserNumPadActivity, ClientTokenProvider { callback ->
                brainTreeViewModel.getBrainTreeTokenWithoutVault(braintreePayloadRequest())
                    .enqueue(object : Callback<BrainTreeResponse> {
                        override fun onFailure(call: Call<BrainTreeResponse>, t: Throwable) {
                            // Uses the throwable's toString when it has no localized message, so
                            // the Exception always carries some text.
                            callback.onFailure(Exception(t.localizedMessage ?: t.toString(), t))
                        }

                        override fun onResponse(
                            call: Call<BrainTreeResponse>,
                            response: Response<BrainTreeResponse>
                        ) {
                            if (response.isSuccessful && response.body() != null) {
                                val brainTreeResponse = response.body()!!
                                // The client token is handed to Drop-in only for a successful
                                // response with a body. On failure or an empty body the callback
                                // reports an error instead.
                                callback.onSuccess(brainTreeResponse.brainTreePayloadResponse.clientToken)
                            } else {
                                // A non-2xx status or an empty body both end here, and Drop-in
                                // receives only the HTTP status code as its error text.
                                callback.onFailure(Exception("HTTP ${response.code()}"))
                            }
                        }

                    })
            })
        // Without the listener, Drop-in results would not reach this activity's success and
        // failure handlers.
        dropInClient?.setListener(this)

    }

    private fun initToolbar() {
        tabsToolbar.title = getString(R.string.buy_credit)
        tabsToolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        // The back arrow behaves like the system back button.
        tabsToolbar.setNavigationOnClickListener { onBackPressed() }
    }

    // Each digit key appends to the amount and reformats it with space-grouped thousands and a euro sign.
    private fun bindUI() {
        // Turns the shown text back into a number by dropping the euro sign and the space
        // separators, so "1 234 €" becomes "1234" and amount becomes 1234.0.
        payButton.setOnClickListener {
            numPadEditText.text?.trim()?.toString()?.let { amountFromTextField ->
                val cost =
                    amountFromTextField.replace("\u20ac", "")
                        .replace(" ", "")
                // Nothing happens when the field is empty, as after the clear key.
                if (cost.isNotEmpty()) {
                    // amount is set before alertWarningPurchase because launchBrainTreeDropIn
                    // reads this field rather than the cost parameter.
                    amount = cost.toDouble()
                    alertWarningPurchase(cost.toDouble())
                }
            }

        }
        // After clearing, the next digit key starts from an empty string, so pressing 7 shows "7
        // €".
        num_C.setOnClickListener {
            numPadEditText.text?.clear()
        }
        num_0.setOnClickListener {
            // The shown text is stripped back to bare digits and the key's digit appended, so "1
            // 234 €" plus 5 gives "12345", which formats as "12 345 €".
            numPadEditText.text?.trim()?.toString()?.let {
                val cost =
                    it.replace("\u20ac", "")
                        .replace(" ", "") + "0"
                val symbols = DecimalFormatSymbols()
                // The separator is set to a space so the replace calls above can strip it again on
                // the next key press; the default locale's symbols would otherwise decide it.
                symbols.groupingSeparator = ' '
                val formatter = DecimalFormat("###,###", symbols)
                // toBigInteger drops leading zeros, so pressing 0 and then 1 shows "1 €". It has
                // no upper limit, so long digit runs still format.
                val priceForEditTextView = formatter.format(cost.toBigInteger())
                // The euro sign follows a space, which is why the pay key and every digit key
                // remove both.
                numPadEditText.setText(priceForEditTextView + " " + "\u20ac")
            }
        }
        num_00.setOnClickListener {
            // Appends two zeros at once, so "12 €" becomes "1 200 €". From an empty field "00"
            // reduces to 0 and shows "0 €".
            numPadEditText.text?.trim()?.toString()?.let {
                val cost =
                    it.replace("\u20ac", "")
                        .replace(" ", "") + "00"
                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val formatter = DecimalFormat("###,###", symbols)
                val priceForEditTextView = formatter.format(cost.toBigInteger())
                numPadEditText.setText(priceForEditTextView + " " + "\u20ac")
            }
        }
        num_1.setOnClickListener {
            numPadEditText.text?.trim()?.toString()?.let {
                val cost =
                    it.replace("\u20ac", "")
                        .replace(" ", "") + "1"
                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val formatter = DecimalFormat("###,###", symbols)
                val priceForEditTextView = formatter.format(cost.toBigInteger())
                numPadEditText.setText(priceForEditTextView + " " + "\u20ac")
            }
        }
        num_2.setOnClickListener {
            numPadEditText.text?.trim()?.toString()?.let {
                val cost =
                    it.replace("\u20ac", "")
                        .replace(" ", "") + "2"
                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val formatter = DecimalFormat("###,###", symbols)
                val priceForEditTextView = formatter.format(cost.toBigInteger())
                numPadEditText.setText(priceForEditTextView + " " + "\u20ac")
            }
        }
        num_3.setOnClickListener {
            numPadEditText.text?.trim()?.toString()?.let {
                val cost =
                    it.replace("\u20ac", "").replace(" ", "") + "3"
                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val formatter = DecimalFormat("###,###", symbols)
                val priceForEditTextView = formatter.format(cost.toBigInteger())
                numPadEditText.setText(priceForEditTextView + " " + "\u20ac")
            }
        }
        num_4.setOnClickListener {
            numPadEditText.text?.trim()?.toString()?.let {
                val cost =
                    it.replace("\u20ac", "").replace(" ", "") + "4"
                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val formatter = DecimalFormat("###,###", symbols)
                val priceForEditTextView = formatter.format(cost.toBigInteger())
                numPadEditText.setText(priceForEditTextView + " " + "\u20ac")
            }
        }
        num_5.setOnClickListener {
            numPadEditText.text?.trim()?.toString()?.let {
                val cost =
                    it.replace("\u20ac", "")
                        .replace(" ", "") + "5"
                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val formatter = DecimalFormat("###,###", symbols)
                val priceForEditTextView = formatter.format(cost.toBigInteger())
                numPadEditText.setText(priceForEditTextView + " " + "\u20ac")
            }
        }
        num_6.setOnClickListener {
            numPadEditText.text?.trim()?.toString()?.let {
                val cost =
                    it.replace("\u20ac", "")
                        .replace(" ", "") + "6"
                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val formatter = DecimalFormat("###,###", symbols)
                val priceForEditTextView = formatter.format(cost.toBigInteger())
                numPadEditText.setText(priceForEditTextView + " " + "\u20ac")
            }
        }
        num_7.setOnClickListener {
            numPadEditText.text?.trim()?.toString()?.let {
                val cost =
                    it.replace("\u20ac", "").replace(" ", "") + "7"
                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val formatter = DecimalFormat("###,###", symbols)
                val priceForEditTextView = formatter.format(cost.toBigInteger())
                numPadEditText.setText(priceForEditTextView + " " + "\u20ac")
            }
        }
        num_8.setOnClickListener {
            numPadEditText.text?.trim()?.toString()?.let {
                val cost =
                    it.replace("\u20ac", "").replace(" ", "") + "8"
                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val formatter = DecimalFormat("###,###", symbols)
                val priceForEditTextView = formatter.format(cost.toBigInteger())
                numPadEditText.setText(priceForEditTextView + " " + "\u20ac")
            }
        }
        num_9.setOnClickListener {
            numPadEditText.text?.trim()?.toString()?.let {
                val cost =
                    it.replace("\u20ac", "").replace(" ", "") + "9"
                val symbols = DecimalFormatSymbols()
                symbols.groupingSeparator = ' '
                val formatter = DecimalFormat("###,###", symbols)
                val priceForEditTextView = formatter.format(cost.toBigInteger())
                numPadEditText.setText(priceForEditTextView + " " + "\u20ac")
            }
        }
    }

    /**
     * Accepts amounts from 5 to 500 inclusive: 4.0 or 501.0 shows the range dialog, while 5.0 and
     * 500.0 launch Drop-in.
     */
    private fun alertWarningPurchase(cost: Double) {
        if (cost < 5 || cost > 500) {
            // Resets amount so an out-of-range value is not carried into a later payment.
            amount = 0.0
            val alertDialog = MaterialDialog(this)
                .title(res = R.string.alert_pay_pad_range_title)
                .message(res = R.string.alert_pay_pad_range_desc)
            alertDialog.negativeButton(res = R.string.ok)
            alertDialog.show()
        } else {
            launchBrainTreeDropIn()
        }
    }

    /**
     * Builds the token request with the English language code, the token action name and no body.
     */
    private fun braintreePayloadRequest(): PayloadRequest {
        return PayloadRequest(
            LanguagesEnum.ENGLISH.language,
            "generateBrainTreeClientToken", null
        )
    }

    private fun launchBrainTreeDropIn() {
        // Every address field is copied from the user's stored address, so a null user or address
        // leaves all of them null.
        val billingAddress = ThreeDSecurePostalAddress()
        billingAddress.givenName = user?.firstName
        billingAddress.surname = user?.lastName
        billingAddress.streetAddress = user?.address?.street
        billingAddress.extendedAddress = user?.address?.streetNumber
        billingAddress.locality = user?.address?.city
        billingAddress.postalCode = user?.address?.postalCode
        billingAddress.countryCodeAlpha2 = user?.address?.country

        val threeDSecureRequest = ThreeDSecureRequest()
        threeDSecureRequest.email = user?.email
        threeDSecureRequest.billingAddress = billingAddress
        // The Double is written through string interpolation, so 25.0 is sent as "25.0".
        threeDSecureRequest.amount = "$amount"
        // Asks for 3-D Secure version 2 on this request.
        threeDSecureRequest.versionRequested = "2"

        // The request carries only the 3-D Secure settings; other options keep their defaults.
        val dropInRequest = DropInRequest()
        dropInRequest.threeDSecureRequest = threeDSecureRequest
        dropInClient?.launchDropIn(dropInRequest)
    }

    /**
     * Only a result that carries a nonce leads to a server call; without one the screen stays as
     * it is.
     */
    override fun onDropInSuccess(result: DropInResult) {
        val nonce = result.paymentMethodNonce?.string
        if (nonce != null) {
            // Falls back to 0.0 if amount was never set.
            postCreditToServer(setAddCreditPayloadRequest(amount ?: 0.0, nonce))
        }
    }

    /**
     * Also used for addCredit network failures, so both Drop-in and server errors show as a dialog
     * holding the exception's localized message.
     */
    override fun onDropInFailure(error: Exception) {
        val errorDialog = MaterialDialog(this)
            .message(text = error.localizedMessage)
        errorDialog.positiveButton(R.string.ok)
        errorDialog.show()
    }

    /**
     * Shows a progress dialog, posts the amount and nonce, then reads an optional message from the
     * reply and, on a 2xx status, updates the stored user and closes.
     */
    private fun postCreditToServer(payloadRequest: PayloadRequest) {
        initProgressDialog()
        brainTreeViewModel.addCredit(payloadRequest)
            .enqueue(object : Callback<Any> {
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    runOnUiThread {
                        dismissProgressDialog()
                        onDropInFailure(Exception(t.localizedMessage ?: t.toString(), t))
                    }
                }

                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // The dismiss is queued before any message dialog is shown, so it closes the
                    // progress dialog and not the dialog that later replaces the progressDialog
                    // field.
                    runOnUiThread { dismissProgressDialog() }
                    // A null body, as in a reply with no parsed body, skips all handling, leaving
                    // the screen open with the progress dialog dismissed.
                    if (response.body() != null) {
                        // The untyped body is serialized back to JSON so JSONObject can read the
                        // nested "message" object with its show, title and description keys.
                        val anyResponse = Gson().toJson(response.body())
                        try {
                            val anyObject = JSONObject(anyResponse)
                            val stringObj = anyObject.getJSONObject("message")
                            val showText = stringObj.getBoolean("show")
                            val title = stringObj.getString("title")
                            var description = stringObj.getString("description")
                            // getString returns the text "null" for a JSON null value, so that
                            // case becomes an empty description.
                            if (description == "null") {
                                description = ""
                            }

                            // The message dialog depends only on the "show" flag and appears for
                            // error statuses as well as successful ones.
                            if (showText) {
                                runOnUiThread {
                                    showWarningDialog(title, description)
                                }
                            }
                            if (response.isSuccessful) {
                                // The paid amount is kept in the stored wallet, as the start sheet keeps its own top-up.
                                user?.let { it.wallet = "${it.userCredit + (amount ?: 0.0)}"; encryptStoreUserInfo(this@UserNumPadActivity, Gson().toJson(it)) }
                                // finish runs only for a 2xx status and only after the wallet has
                                // been stored.
                                finish()
                            }
                        } catch (e: Exception) {
                            // A reply without the expected "message" keys throws here; the error
                            // is only printed, so no dialog appears, the wallet is not updated and
                            // the screen stays open.
                            e.printStackTrace()
                        }
                    }
                }
            })
    }

    /**
     * Wraps the amount and nonce in an AddCreditRequest and sends it with the English language
     * code and the "addCredit" action name.
     */
    private fun setAddCreditPayloadRequest(amount: Double, nonce: String): PayloadRequest {
        val addCreditRequest = setAddCreditRequest(amount, nonce)
        return PayloadRequest(
            LanguagesEnum.ENGLISH.language,
            "addCredit",
            addCreditRequest
        )
    }

    private fun setAddCreditRequest(amount: Double, nonce: String): AddCreditRequest {
        return AddCreditRequest(amount, nonce)
    }

    /**
     * Inflates the custom dialog layout and shows it as a MaterialDialog, storing it in the field
     * so dismissProgressDialog can close it later.
     */
    private fun initProgressDialog() {
        val progressDialog = MaterialDialog(this)
        val progressDialogView = LayoutInflater.from(this).inflate(
            R.layout.custom_dialog,
            null
        )

        val progressDialogCancelButton =
            progressDialogView.findViewById<TextView>(R.id.cancel)
        // The cancel view dismisses whatever the progressDialog field holds when it is tapped, not
        // necessarily this dialog.
        progressDialogCancelButton.setOnClickListener {
            this.progressDialog?.dismiss()
        }
        progressDialog.customView(view = progressDialogView)
        // The field is assigned before show so a quick reply can already dismiss it.
        this.progressDialog = progressDialog
        progressDialog.show()
    }

    /**
     * Shows the server's title and description with an OK button.
     */
    private fun showWarningDialog(title: String, description: String) {
        val dialog = MaterialDialog(this)
            .title(text = title)
            .message(text = description)
        dialog.positiveButton(R.string.ok)
        // Storing this dialog in progressDialog means a later dismissProgressDialog call closes it
        // instead of the progress dialog.
        progressDialog = dialog
        progressDialog?.show()
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    /**
     * Reads the stored selected user and applies one of three app styles according to its
     * customization type. A null user, a null type or any other value leaves the default theme
     * unchanged.
     */
    private fun setCustomTheme() {
        getSelectedUser(this)?.let { user ->
            user.customizationType?.let { customizationType ->
                if (customizationType == CustomizationType.MOBILIZE.value) {
                    this.theme.applyStyle(R.style.MobilizeAppTheme, true)
                } else if (customizationType == CustomizationType.LEASEPLAN.value) {
                    this.theme.applyStyle(R.style.LeaseplanAppTheme, true)
                } else if (customizationType == CustomizationType.PARKINGPLUS.value) {
                    this.theme.applyStyle(R.style.ParkingAppTheme, true)
                }
            }
        }
    }

    private fun recreateTheme() {
    }
}
