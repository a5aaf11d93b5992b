/*
 * Sends a password-reset request for the typed email address and shows the server's reply. The
 * send button calls resetPasswordLink. That method shows a progress dialog and posts a JSON
 * envelope with OkHttp. The envelope holds a language field, the API method name and the email as
 * payload. OkHttp delivers its callbacks on a background thread, so every dialog or view change is
 * posted with runOnUiThread. The progress dialog and the warning dialog share one progressDialog
 * field, so dismissProgressDialog and onDestroy act on whichever dialog was created last.
 */
package com.elvotra.route220.viewcontrollers.activities.loginregister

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
import com.hitanshudhawan.jsondsl.json
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.util.AESEncryption
import com.elvotra.route220.util.key
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_forgot.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein

@Suppress("UNREACHABLE_CODE")
class ForgotPasswordActivity : AppCompatActivity(), KodeinAware {
    /**
     * ------------- Constants -------------
     */
    private val TAG = "ForgotPasswordActivity";

    /**
     * ------------- Values -------------
     */
    private var progressDialog : MaterialDialog? = null;

    override val kodein: Kodein by closestKodein();

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        initToolbar();

        send_btn.setOnClickListener {
            // The raw field text is sent as is, with no format or emptiness check first.
            resetPasswordLink(username_text.text.toString())
        }

        back_btn.setOnClickListener {
            try{
                val loginIntent = Intent(this, LoginActivity::class.java);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(loginIntent);
                finish();
            }catch (e : Exception){
                e.printStackTrace();
            }
        };
    }

    private fun initToolbar() {
        if(getToolbarTitle() != null) {
            tabsToolbar.title = getToolbarTitle();
        }
        tabsToolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24);
        tabsToolbar.setNavigationOnClickListener { onBackPressed(); };
    }

    private fun getToolbarTitle(): String?{
        return intent.getStringExtra("toolbar");
    }

    /**
     * Runs the request asynchronously and returns at once; the result only reaches the user
     * through dialogs and the cleared input field.
     */
    private fun resetPasswordLink(email : String){
        try {
            initProgressDialog();
            val loggingInterceptor = HttpLoggingInterceptor();
            // BODY level logs the full request and response bodies, including the email address.
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY;
            // keep the app token out of the logs
            loggingInterceptor.redactHeader("App-Token");
            val json = json {
                "language" to Locale.getDefault().country
                "apiMethod" to "userResetPassword"
                "payload" to json {
                    "email" to email
                }
            }
            val toSend =
                json.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
            // A new client is built on every call, with 40-second read and write timeouts.
            val client = OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .readTimeout(40000, TimeUnit.MILLISECONDS)
                .writeTimeout(40000, TimeUnit.MILLISECONDS)
                .build();
            val request: Request = Request.Builder()
                .method("POST", toSend)
                .addHeader("App-Token", key)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .url("https://platform.service.example/api/v3/rest")
                .build()

            client.newCall(request).enqueue(object : Callback {
                // On a network failure the dialog is dismissed and the error is only logged; the
                // user sees no message and the field keeps its text.
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        dismissProgressDialog()
                    }
                    e.printStackTrace();
                }

                override fun onResponse(call: Call, response: Response) {
                    // This dismissal is queued on the main thread before the warning dialog is
                    // queued. It therefore closes the progress dialog and not the warning dialog
                    // that later replaces progressDialog.
                    runOnUiThread {
                        dismissProgressDialog()
                    }
                    // A response with no body does nothing more: no dialog is shown and the field
                    // is not cleared.
                    response.body?.let { body ->
                        val it = body.string()
                        try {
                            val resp = Gson().fromJson<MessageResponse>(it, MessageResponse::class.java)
                            val message = resp.message
                            // The server decides through message.show whether a dialog appears;
                            // the field is cleared after any successful parse either way.
                            if(message.show){
                                runOnUiThread {
                                    showWarningDialog(message.title, message.description)
                                }
                            }
                            runOnUiThread {
                                username_text.text.clear();
                            }
                        } catch (e: Exception) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (ex : IOException) {
            ex.printStackTrace();
        }
    }


    /**
     * Each call replaces progressDialog with a new dialog. Cancel only closes the dialog: the HTTP
     * call keeps running, and its callbacks still fire.
     */
    protected fun initProgressDialog(){
        progressDialog = MaterialDialog(this)
        val customView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null);
        customView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            progressDialog?.dismiss()
        }
        progressDialog?.customView(view = customView);
        progressDialog?.show();
    }

    protected fun showWarningDialog(title : String, description : String){
        // Assigning to progressDialog lets onDestroy dismiss this dialog as well.
        progressDialog = MaterialDialog(this)
            .title(text = title)
            .message(text = description)
        progressDialog?.positiveButton(R.string.ok)
        progressDialog?.show();
    }

    protected fun dismissProgressDialog(){
        progressDialog?.dismiss();
    }

    override fun onDestroy() {
        // Dismissing before super.onDestroy keeps the open dialog from leaking its window when the
        // activity is destroyed.
        progressDialog?.dismiss();
        super.onDestroy()
    }

    private fun encryptCredentials(email: String, password: String) : String {
        val json = credentialsToJSON(email, password);
        return AESEncryption.encrypt(this, "----------------$json");
    }

    private fun credentialsToJSON(email: String, password: String) : String{
        val jsonObject = JSONObject();
        jsonObject.put("email", email);
        jsonObject.put("password", password);
        return jsonObject.toString();
    }

    override fun attachBaseContext(newBase: Context?) {
        // Same Lokalise wrapping as the other login screens; it throws if newBase is null.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))

    }
}
