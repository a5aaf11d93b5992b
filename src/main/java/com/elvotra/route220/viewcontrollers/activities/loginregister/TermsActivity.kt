/*
 * Shows a terms page in a WebView and, when the accept button is tapped, posts a
 * "userSetAgreements" request with OkHttp for the user passed as JSON in the launching Intent,
 * then closes the screen. The user extra is parsed with Gson in onCreate, and without a parsed
 * user the button does nothing. progressDialog holds whichever dialog is current: a progress
 * dialog while the request runs, then possibly a warning dialog built from a MessageResponse on a
 * non-200 reply. OkHttp callbacks run off the main thread, so dialog work is posted back with
 * runOnUiThread.
 */
package com.elvotra.route220.viewcontrollers.activities.loginregister

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.hitanshudhawan.jsondsl.json
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.key
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

class TermsActivity : AppCompatActivity() {

    private val TAG = "ActivationActivity"
    /**
     * Stays null when the "user" extra is missing or fails to parse, and termsAcceptedRequest then
     * sends nothing.
     */
    private var user: User? = null

    /**
     * One field shared by both dialogs: initProgressDialog and showWarningDialog each overwrite
     * it, so dismissProgressDialog and onDestroy act on whichever was created last.
     */
    private var progressDialog: MaterialDialog? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).loadUrl("https://portal.example/terms-app/")
        val userStr = intent.getStringExtra("user")
        // Any Gson exception is caught and leaves user null instead of crashing the screen.
        user = if (userStr != null) {
            try {
                Gson().fromJson(userStr, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else null
        initToolbar()
        findViewById<MaterialButton>(R.id.termsButton).setOnClickListener {
            termsAcceptedRequest()
        }
    }

    // Back navigation is disabled on this screen
    override fun onBackPressed() {
        // super is not called, so the screen is left only through the finish calls in the request
        // handling.
        Log.d(TAG, "No Back")
    }

    private fun initToolbar() {
        // The title is set only when the "toolbar" extra is present; otherwise the layout's own
        // title stays.
        if (getToolbarTitle() != null) findViewById<Toolbar>(R.id.tabsToolbar).title = getToolbarTitle()
    }

    private fun getToolbarTitle(): String? {
        return intent.getStringExtra("toolbar")
    }

    private fun termsAcceptedRequest() {
        if (user != null) {
            try {
                // The dialog's cancel button only dismisses the dialog; the request that follows
                // keeps running.
                initProgressDialog()

                val interceptor = HttpLoggingInterceptor()
                interceptor.level = HttpLoggingInterceptor.Level.BODY
                // Keeps the App-Token and Auth-Key values out of the BODY-level request log while the JSON body
                // is still logged.
                interceptor.redactHeader("App-Token")
                interceptor.redactHeader("Auth-Key")

                // The body holds only the default locale's country code, for example "US" for
                // en_US, and the method name; the user is identified by the Auth-Key header.
                val json = json {
                    "language" to Locale.getDefault().country
                    "apiMethod" to "userSetAgreements"
                }

                val MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
                val body: RequestBody = json.toString().toRequestBody(MEDIA_TYPE)

                // A new client is built on every tap, with 40-second read and write timeouts.
                val client = OkHttpClient.Builder()
                    .addInterceptor(interceptor)
                    .readTimeout(40000, TimeUnit.MILLISECONDS)
                    .writeTimeout(40000, TimeUnit.MILLISECONDS)
                    .build()

                val request = Request.Builder()
                    .method("POST", body)
                    .addHeader("App-Token", key)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .addHeader("Auth-Key", user!!.userAuthEncoded ?: "")
                    .url("https://platform.portal.example/api/v3/rest")
                    .build()

                val call = client.newCall(request)

                // enqueue returns at once; both callbacks run on an OkHttp background thread.
                call.enqueue(object : Callback {
                    // A network error or timeout closes the screen without telling the user
                    // anything.
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            dismissProgressDialog()
                            finish()
                        }
                        e.printStackTrace()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Posted before any warning dialog is posted below, so the main thread
                        // dismisses the progress dialog before progressDialog is reassigned.
                        runOnUiThread { dismissProgressDialog() }
                        val responseCode: Int = response.code
                        // Only exactly 200 counts as success; a 201 or 204, for example, takes the
                        // error branch.
                        if (responseCode == 200) {
                            val b = response.body
                            if (b != null) {
                                try {
                                    finish()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        } else {
                            val b = response.body
                            if (b != null) {
                                // Reads the whole error body as text before parsing it.
                                val s = b.string()
                                try {
                                    // Gson reports malformed JSON with its own unchecked
                                    // exceptions, which the catch below also handles.
                                    val response = Gson().fromJson(s, MessageResponse::class.java)
                                    val message = response.message
                                    // The server's message.show flag decides between a warning
                                    // dialog and closing at once.
                                    if (message.show) {
                                        runOnUiThread {
                                            showWarningDialog(
                                                message.title,
                                                message.description
                                            )
                                            // progressDialog now refers to the warning dialog just
                                            // created, so this listener is attached to the
                                            // warning, not the progress dialog.
                                            progressDialog?.onDismiss { finish() }
                                        }
                                    } else {
                                        // Without a warning the screen closes at once; with one, once it is dismissed.
                                        finish()
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    finish()
                                }
                            }
                        }
                    }
                })
            } catch (e: IOException) {
                e.printStackTrace()
                finish()
            }
        }
    }

    protected fun initProgressDialog() {
        // Built and shown at once; the custom layout replaces the standard dialog content.
        progressDialog = MaterialDialog(this).apply {
            val dialogView = LayoutInflater.from(this@TermsActivity)
                .inflate(R.layout.custom_dialog, null, false)
            dialogView.findViewById<TextView>(R.id.cancel).setOnClickListener { progressDialog?.dismiss() }
            customView(view = dialogView)
            show()
        }
    }

    protected fun showWarningDialog(title: String, description: String) {
        // Overwrites the reference to the progress dialog, which must already be dismissed by
        // then.
        progressDialog = MaterialDialog(this)
            .title(text = title)
            .message(text = description)
            .positiveButton(R.string.ok)
            .apply { show() }
    }

    protected fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        // Dismissing here keeps a dialog from outliving the activity's window when the screen is
        // destroyed mid-request.
        progressDialog?.dismiss()
        super.onDestroy()
    }

}
