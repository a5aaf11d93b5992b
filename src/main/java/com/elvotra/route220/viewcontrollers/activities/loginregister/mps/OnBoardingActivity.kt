/*
 * Presents the onboarding screen with three actions: opening the privacy document, moving to
 * login, and starting registration. With no selected user, registration goes straight to
 * CodeActivity. A selected corporate user is checked first: checkCode posts a request with the
 * user's email as the code. OkHttp runs that request asynchronously, and its callback dismisses
 * the progress dialog on the UI thread. The callback then either forwards through goToNextPage to
 * CountryActivity or RegisterActivity, or shows the server's warning message. The loading dialog
 * and the warning dialogs share progressDialog, so only the dialog created last can be dismissed
 * through it.
 */
package com.elvotra.route220.viewcontrollers.activities.loginregister.mps

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.hitanshudhawan.jsondsl.json
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.message.Message
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.message.SuccessResponse
import com.elvotra.route220.models.responses.user.RegisterData
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.key
import com.elvotra.route220.util.openUrl
import com.elvotra.route220.viewcontrollers.activities.loginregister.CodeActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.CountryActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.LoginActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.RegisterActivity

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_on_boarding.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

class OnBoardingActivity : AppCompatActivity() {

    private val TAG = "OnBoardingActivity"
    /**
     * Set only after a successful checkCode response while a user is selected. goToNextPage checks
     * whether it is null or not to choose between CountryActivity and RegisterActivity.
     */
    private var registerData: RegisterData? = null

    /**
     * Holds whichever dialog was created most recently, either the loading dialog or a warning
     * dialog. dismissProgressDialog and onDestroy act only on that one.
     */
    private var progressDialog: MaterialDialog? = null
    private var fromCorporate = false

    /**
     * Picks the payload flags in checkCode and is forwarded as the "privateUser" extra to
     * whichever screen follows.
     */
    private var privateUser = false

    /**
     * Wraps the base context with the Lokalise wrapper before anything else uses it. newBase is
     * asserted non-null, so a null context throws here.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_on_boarding)

        initToolbar()

        // The privacy target is read from a string resource, so it can differ per locale.
        privacy_btn.setOnClickListener {
            openUrl(this, this.getString(R.string.agreements_row_privacy_pdf))
        }

        // Goes to login and finishes this screen. REORDER_TO_FRONT brings a LoginActivity already
        // in the task forward instead of stacking a new one.
        add_btn.setOnClickListener {
            try {
                val intent = Intent(this, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        register_btn.setOnClickListener {

            // There are three outcomes. A selected corporate user is verified by email through
            // checkCode. A selected non-corporate user gets an explanatory dialog and stays here.
            // With no selected user, the flow moves to CodeActivity to enter a code.
            val user = getSelectedUser(this)
            if (user != null) {
                if (user.isCorporate) {
                    privateUser = true
                    checkCode(user.email)
                } else {
                    val dialog = MaterialDialog(this)
                        .title(R.string.mps_corporate_selected_title)
                        .message(R.string.mps_corporate_selected_desc)

                    dialog.positiveButton(R.string.ok).show()
                }
            } else {
                privateUser = true
                try {
                    val intent = Intent(this, CodeActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("privateUser", privateUser)
                    startActivity(intent)
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }

    }

    /**
     * Uses the optional "toolbar" extra as the title and keeps the layout's title when the extra
     * is absent. The close icon triggers normal back navigation.
     */
    private fun initToolbar() {
        if (toolbarTitle != null) tabsToolbar.title = toolbarTitle
        tabsToolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        tabsToolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Read from the launching intent on every access, and null when the extra is missing.
     */
    private val toolbarTitle: String?
        get() {
            return intent.getStringExtra("toolbar")
        }

    /**
     * Shows the loading dialog, then posts a JSON envelope naming apiMethod checkCode with the
     * given code. Both callbacks run on an OkHttp worker thread, so every UI change in them is
     * wrapped in runOnUiThread.
     */
    private fun checkCode(code: String) {

        try {

            initProgressDialog()

            // Logs full request and response bodies, but the App-Token header value is redacted
            // from the log output.
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            logging.redactHeader("App-Token")

            // The default payload has isLimo true and isPrivate false. The language field carries
            // the device locale's country, e.g. "FR" for a fr_FR locale, not a language code.
            var jsonObject = json {
                "language" to Locale.getDefault().country
                "apiMethod" to "checkCode"
                "payload" to json {
                    "code" to code
                    "isLimo" to true
                    "isPrivate" to false
                }
            }

            // The only caller in this activity sets privateUser to true just before calling, so
            // this private payload is the one sent from here.
            if (privateUser) {
                jsonObject = json {
                    "language" to Locale.getDefault().country
                    "apiMethod" to "checkCode"
                    "payload" to json {
                        "code" to code
                        "isLimo" to false
                        "isPrivate" to true
                    }
                }
            }

            val request = okhttp3.Request.Builder()
                .method(
                    "POST",
                    jsonObject.toString().toRequestBody(
                        "application/json; charset=utf-8".toMediaType()
                    )
                )
                .addHeader("App-Token", key)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .addHeader("ngrok-skip-browser-warning", "true")
                .url("https://backend.example/api/v3/rest")
                .build()
            // A new client is built for every call, with 40-second read and write timeouts.
            val client = OkHttpClient.Builder()
                .addInterceptor(logging)
                .readTimeout(40000, TimeUnit.MILLISECONDS)
                .writeTimeout(40000, TimeUnit.MILLISECONDS)
                .build()
            client.newCall(request).enqueue(object : Callback {
                // A network failure only closes the dialog and prints the stack trace. The user
                // sees no message and stays on this screen.
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        dismissProgressDialog()
                    }
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {

                    runOnUiThread {
                        dismissProgressDialog()
                    }

                    // A non-200 response is parsed as MessageResponse, whose message may be
                    // absent. A 200 response is parsed as SuccessResponse, whose
                    // message may be absent.
                    response.let { it ->
                        if (200 == it.code) {
                            it.body?.let {

                                // string() consumes the body, so the body can be read only once
                                // and the parsed text must be reused.
                                val responseString = it.string()
                                try {
                                    val successResponse =
                                        Gson().fromJson(
                                            responseString,
                                            SuccessResponse::class.java
                                        )
                                    // On success, a selected user's address country, or "FR" when
                                    // the address or country is null, seeds registerData, which
                                    // leads to RegisterActivity. If no user is selected,
                                    // registerData stays null and CountryActivity follows instead.
                                    if (successResponse.success) {

                                        val user = getSelectedUser(this@OnBoardingActivity)
                                        if (user != null) {
                                            registerData = RegisterData()
                                            registerData?.apply {
                                                countryCode = user.address?.country ?: "FR"
                                            }
                                        }

                                        goToNextPage(code)
                                        finish()

                                    } else {
                                        // A failure message is shown only when it is present and
                                        // flagged show. Otherwise the dialog just closes with no
                                        // feedback.
                                        val message: Message? = successResponse.message
                                        if (message != null && message.show) {
                                            runOnUiThread {
                                                showWarningDialog(message.title, message.description)
                                            }
                                        }
                                    }

                                } catch (e: IOException) {
                                    // Read and parse errors are only printed, so a malformed body
                                    // leaves the user on this screen with nothing shown.
                                    e.printStackTrace()
                                } catch (e: JsonParseException) {
                                    e.printStackTrace()
                                }
                            }
                        } else {
                            it.body?.let {
                                val responseString = it.string()
                                try {
                                    val messageResponse = Gson().fromJson(
                                        responseString,
                                        MessageResponse::class.java
                                    )
                                    // messageResponse may be null because Gson.fromJson returns
                                    // null for an empty body.
                                    val message: Message? = messageResponse?.message
                                    if (message != null && message.show) {
                                        runOnUiThread {
                                            showWarningDialog(message.title, message.description)
                                        }
                                    }
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                } catch (e: JsonParseException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
            })

        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Shows a custom loading dialog whose cancel text only dismisses it. The HTTP call keeps
     * running, and its callback still navigates or shows a warning afterwards.
     */
    protected fun initProgressDialog() {
        val dialog = MaterialDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        view.findViewById<TextView>(R.id.cancel).setOnClickListener { progressDialog?.dismiss() }
        dialog.customView(view = view)
        progressDialog = dialog
        dialog.show()
    }

    /**
     * Reassigns progressDialog to the warning, so a later dismissProgressDialog or onDestroy
     * closes the warning rather than the loading dialog.
     */
    protected fun showWarningDialog(title: String, description: String) {
        progressDialog = MaterialDialog(this)
            .title(text = title)
            .message(text = description)
            .positiveButton(R.string.ok)
        progressDialog?.show()
    }

    /**
     * Both branches pass privateUser and finish this activity. The CountryActivity branch also
     * sends the raw code. The RegisterActivity branch sends registerData as a JSON string instead.
     */
    private fun goToNextPage(code: String?) {

        if (registerData == null) {
            try {
                val intent = Intent(baseContext, CountryActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtra("code", code)
                intent.putExtra("privateUser", privateUser)
                startActivity(intent)
                finish()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            // The code is set before serialising, so RegisterActivity receives it inside the
            // "registerData" JSON, e.g. the country code alongside the email used as code.
            registerData?.code = code
            try {
                val userData = Gson().toJson(registerData, RegisterData::class.java)
                val intent = Intent(baseContext, RegisterActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtra("registerData", userData)
                intent.putExtra("privateUser", privateUser)
                startActivity(intent)
                finish()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

    }

    protected fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    /**
     * Dismissing before super.onDestroy keeps a showing dialog from outliving the activity's
     * window.
     */
    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
    }

}
