/*
 * Runs the screen where a user enters a code, checks it by posting a JSON request to a REST
 * endpoint with OkHttp, and on success opens CountryActivity. The privateUser intent flag changes
 * both the layout and the flags sent in the request. The optional registerData extra decides
 * whether the next screen gets just the code or the whole record with the code filled in. The
 * progressDialog field is shared by the progress and warning dialogs. pendingCall keeps the latest
 * request so onDestroy can cancel it.
 */
package com.elvotra.route220.viewcontrollers.activities.loginregister

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.hitanshudhawan.jsondsl.json
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.message.SuccessResponse
import com.elvotra.route220.models.responses.user.RegisterData
import com.elvotra.route220.util.key
import java.io.IOException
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
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein

class CodeActivity : AppCompatActivity(), KodeinAware {
    /**
     * Holds whichever dialog was shown last, either the progress dialog or a server warning, so
     * dismissProgressDialog closes whichever is current.
     */
    private var progressDialog: MaterialDialog? = null
    /**
     * Stays null when the intent has no registerData extra or Gson fails to parse it; goToNextPage
     * then forwards only the code.
     */
    private var registerData: RegisterData? = null
    private var privateUser = false
    private val TAG: String = "CodeActivity"
    /**
     * Only the most recent request is kept; a second checkCode overwrites it, so onDestroy cancels
     * only that one.
     */
    private var pendingCall: Call? = null
    override fun attachBaseContext(newBase: Context?) {
        // The !! throws a NullPointerException if the framework passes a null context.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }
    override val kodein: Kodein by closestKodein()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_code)
        initToolbar()

        // REORDER_TO_FRONT brings an existing LoginActivity forward instead of stacking a new one,
        // and finish removes this screen.
        findViewById<MaterialButton>(R.id.login_btn).setOnClickListener {
            try {
                val i = Intent(this, LoginActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(i)
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        findViewById<MaterialButton>(R.id.code_btn).setOnClickListener {
            // The text is sent as typed, with no trimming or empty check, so an empty field still
            // triggers a request.
            val code: String = findViewById<EditText>(R.id.code_text).text.toString()
            checkCode(code)

        }

        val json = intent.getStringExtra("registerData")
        privateUser = intent.getBooleanExtra("privateUser", false)
        // Private mode swaps the animation and texts and hides the login button and the "or"
        // label. Clearing the EditText hint lets the TextInputLayout hint show alone.
        if (privateUser) {
            findViewById<LottieAnimationView>(R.id.animationView).setAnimation(R.raw.akun2)
            findViewById<TextView>(R.id.title_view).text =
                getString(R.string.private_user_corporate_mail_title)
            findViewById<TextView>(R.id.desc_view).text =
                getString(R.string.private_user_corporate_mail_desc)
            findViewById<EditText>(R.id.code_text).hint = ""
            findViewById<TextInputLayout>(R.id.code_text_input).hint =
                getString(R.string.private_user_corporate_mail_hint)
            findViewById<MaterialButton>(R.id.login_btn).visibility = View.GONE
            findViewById<TextView>(R.id.orText).visibility = View.GONE
        }
        if (json != null) {
            try {
                val gson = Gson()
                registerData = gson.fromJson(json, RegisterData::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    private fun initToolbar() {
        // The extra is read again from the intent on each call to getToolbarTitle.
        if (getToolbarTitle() != null) {
            findViewById<Toolbar>(R.id.tabsToolbar).title = getToolbarTitle()
        }
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)

        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener(View.OnClickListener {
            onBackPressed()
        })
    }
    private fun getToolbarTitle(): String? {
        return intent.getStringExtra("toolbar")
    }
    /**
     * Each call builds a new progress dialog, client and request; the result arrives
     * asynchronously through the callback below.
     */
    private fun checkCode(code: String) {
        try {
            initProgressDialog()
            val loggingInterceptor = HttpLoggingInterceptor()
            // BODY level logs full request and response bodies, including the entered code.
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            // Keep the app token out of the logs
            loggingInterceptor.redactHeader("App-Token")
          // Locale.getDefault().country gives the region code, for example "US" for en_US, not the
          // language code.
          val jsonObject = json {
                "language" to Locale.getDefault().country
                "apiMethod" to "checkCode"
                "payload" to json {
                    "code" to code
                    "isLimo" to true
                    "isPrivate" to false
                }
            }
            // The two bodies differ only in their flags: private users send isLimo false and
            // isPrivate true, everyone else sends isLimo true and isPrivate false.
            val j = if (privateUser) {
                json {
                    "language" to Locale.getDefault().country
                    "apiMethod" to "checkCode"
                    "payload" to json {
                        "code" to code
                        "isLimo" to false
                        "isPrivate" to true
                    }
                }
            } else {
                jsonObject
            }
            val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
            val body: RequestBody = j.toString().toRequestBody(JSON)
            // The read and write timeouts are 40000 ms, which is 40 seconds each; the connect
            // timeout keeps OkHttp's default.
            val client: OkHttpClient = OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .readTimeout(40000, TimeUnit.MILLISECONDS)
                .writeTimeout(40000, TimeUnit.MILLISECONDS)
                .build()
            val request: Request = Request.Builder().method("POST", body)
                .addHeader("App-Token", key)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .addHeader("ngrok-skip-browser-warning", "true")
                .url("https://platform.service.example/api/v3/rest").build()
            val newCall = client.newCall(request)
            pendingCall = newCall
            // OkHttp runs these callbacks on a background thread, so every UI change is wrapped in
            // runOnUiThread.
            newCall.enqueue(object : Callback {
                // Cancelling the call in onDestroy also ends up here; the user sees no message,
                // only the dialog closing.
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
                    // Only status 200 is parsed as SuccessResponse; any other status is parsed as
                    // MessageResponse to get the server's warning text.
                    if (response.code == 200) {
                        response.body?.apply {
                            // string() consumes the body, so it can be read only once.
                            val resStr = string()
                            // Any exception is caught here, including a Gson parse error or an
                            // absent message field.
                            try {
                                val successResponse = Gson().fromJson(
                                    resStr,
                                    SuccessResponse::class.java
                                )
                                if (successResponse.success) {
                                    goToNextPage(code)
                                    finish()
                                } else {
                                    // If success is false and there is no message, or show is
                                    // false, nothing is shown and the user is left on the code
                                    // screen.
                                    successResponse.message?.apply {
                                        if (show) {
                                            runOnUiThread {
                                                showWarningDialog(title, description)
                                            }
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    } else {
                        response.body?.apply {
                            val resStr = string()
                            try {
                                val message = Gson().fromJson(
                                    resStr,
                                    MessageResponse::class.java
                                ).message
                                // A missing message or a parse failure lands in the catch below
                                // and is only printed.
                                if (message.show) {
                                    runOnUiThread {
                                        showWarningDialog(message.title, message.description)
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
            // Only setup errors reach this catch; network failures after enqueue go to onFailure.
            e.printStackTrace()
        }
    }
    /**
     * Without registerData, the code travels as its own "code" extra. Otherwise it is written into
     * registerData, and the whole object is serialized back to JSON under "registerData".
     * privateUser is forwarded in both cases.
     */
    private fun goToNextPage(code: String) {
        if (registerData == null) {
            try {
                val i = Intent(baseContext, CountryActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                i.putExtra("code", code)
                i.putExtra("privateUser", privateUser)
                startActivity(i)
                finish()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            registerData?.apply {
                this.code = code

            }
            try {
                val gson = Gson()
                val json = gson.toJson(registerData, RegisterData::class.java)
                val i = Intent(baseContext, CountryActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                i.putExtra("registerData", json)
                i.putExtra("privateUser", privateUser)
                startActivity(i)
                finish()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The cancel button only closes the dialog; the request keeps running and its callback still
     * fires.
     */
    private fun initProgressDialog() {
        val dialog = MaterialDialog(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        dialogView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            progressDialog?.dismiss()
        }
        dialog.customView(view = dialogView)
        progressDialog = dialog
        dialog.show()
    }
    /**
     * The response can arrive after the screen has closed, so the dialog is skipped when the
     * activity is finishing or destroyed.
     */
    private fun showWarningDialog(title: String?, description: String?) {
        if (isFinishing || isDestroyed) return
        // Replacing the field means a later dismissProgressDialog closes this warning, not the
        // earlier progress dialog.
        progressDialog = MaterialDialog(this)
            .title(text = title)
            .message(text = description)
        progressDialog?.positiveButton(R.string.ok)
        progressDialog?.show()

    }
    protected fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }
    override fun onDestroy() {
        // Cancelling stops the callback from touching a destroyed activity's views, and dismissing
        // the dialog avoids leaking its window.
        pendingCall?.cancel()
        progressDialog?.dismiss()
        super.onDestroy()
    }
}
