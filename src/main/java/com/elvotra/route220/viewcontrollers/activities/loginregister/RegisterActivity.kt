/*
 * Registration screen that takes a partly filled RegisterData from the "registerData" JSON extra,
 * lets the user sign up with email and password or with a Google account, and passes the enriched
 * RegisterData as JSON to the next screen. On the email path, isValid checks the four input fields
 * and checkEmail posts a userCheckEmail request through OkHttp; a success reply leads to
 * continueTo, which opens PersonalDataActivity. On the Google path, One Tap is tried first and the
 * classic GoogleSignInClient intent is the fallback; onActivityResult picks the handler by request
 * code, and both handlers open AgreementsActivity. setUpGoogleLogin must run in onCreate before
 * any button is clicked, because both Google clients are lateinit. progressDialog is shared by the
 * progress and warning dialogs.
 */
package com.elvotra.route220.viewcontrollers.activities.loginregister

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.hitanshudhawan.jsondsl.json
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.message.SuccessResponse
import com.elvotra.route220.models.responses.user.RegisterData
import com.elvotra.route220.util.isValidEmail
import com.elvotra.route220.util.isValidPassword
import com.elvotra.route220.util.key
import com.elvotra.route220.util.openUrl
import com.elvotra.route220.util.LoginType
import com.elvotra.route220.viewcontrollers.activities.kyc.PersonalDataActivity
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_register.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

class RegisterActivity : AppCompatActivity() {

    /**
     * Holds whichever dialog was shown last, progress or warning, so dismissProgressDialog and
     * onDestroy close only that one; showing a new dialog overwrites the reference without closing
     * the old one.
     */
    private var progressDialog: MaterialDialog? = null
    /**
     * Parsed in onCreate, and stays null when the extra is absent or fails to parse; while it is
     * null, continueTo and both Google handlers skip navigation.
     */
    private var registerData: RegisterData? = null
    /**
     * Built from gso in setUpGoogleLogin and used only when One Tap fails to begin.
     */
    lateinit var mGoogleSignInClient: GoogleSignInClient
    private lateinit var gso: GoogleSignInOptions
    private lateinit var oneTapClient: SignInClient
    private lateinit var signUpRequest: BeginSignInRequest
    /**
     * onActivityResult compares requestCode against these two values to choose between the One Tap
     * and the classic result handler.
     */
    private val REQ_ONE_TAP = 2  // Can be any integer unique to the Activity.
    private val REQ_SING_IN = 3  // Can be any integer unique to the Activity.
    private var showOneTapUI = true

    private val TAG = "RegisterActivity"


    /**
     * Wraps the base context with LokaliseContextWrapper so resource strings are resolved through
     * Lokalise; newBase!! throws if the system passes null.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // The extra must be RegisterData serialized by Gson; a parse error is only printed and
        // leaves registerData null.
        val registerDataString = intent.getStringExtra("registerData")
        if (registerDataString != null) {
            try {
                val gson = Gson()
                registerData = gson.fromJson(registerDataString, RegisterData::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // setUpGoogleLogin must come before the google_btn listener can run, since that listener
        // touches the lateinit oneTapClient and mGoogleSignInClient.
        initToolbar()
        setUpGoogleLogin()

        findViewById<MaterialButton>(R.id.login_btn).setOnClickListener {
            try {
                val intent = Intent(this, LoginActivity::class.java)

                // REORDER_TO_FRONT brings an existing LoginActivity instance forward instead of
                // stacking a new one, and finish removes this screen from the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        findViewById<TextView>(R.id.privacy_btn).setOnClickListener {
            // The privacy link is read from string resources, so it resolves through the wrapped
            // context like other localized text.
            val url = getString(R.string.agreements_row_privacy_pdf)
            openUrl(this, url)
        }

        findViewById<MaterialButton>(R.id.register_btn).setOnClickListener {
            // isValid marks every failing field before returning, so all errors show at once; the
            // network check runs only when all four checks pass.
            if(isValid()){
                checkEmail(username_text!!.text.toString())
            }
        }

        findViewById<MaterialButton>(R.id.google_btn).setOnClickListener {
            // beginSignIn is asynchronous; on success its pendingIntent is launched with
            // REQ_ONE_TAP, and the chosen credential arrives later in onActivityResult.
            oneTapClient.beginSignIn(signUpRequest)
                .addOnSuccessListener(this) { result ->
                    try {
                        // No fill-in intent, zero flag mask and values, and no options bundle are
                        // passed, so the pending intent is launched as built.
                        startIntentSenderForResult(
                            result.pendingIntent.intentSender, REQ_ONE_TAP,
                            null, 0, 0, 0, null)
                    } catch (e: IntentSender.SendIntentException) {
                        Log.e(TAG, "Couldn't start One Tap UI: ${e.localizedMessage}")
                    }
                }
                .addOnFailureListener(this) { e ->
                    // Fall back to the regular Google sign-in screen
                    val signInIntent: Intent = mGoogleSignInClient.signInIntent
                    // The classic sign-in result comes back to onActivityResult under REQ_SING_IN.
                    startActivityForResult(signInIntent, REQ_SING_IN)
                }
        }

    }

    private fun setUpGoogleLogin(){
        oneTapClient = Identity.getSignInClient(this)
        // Password credentials are disabled so One Tap offers only Google accounts that yield an
        // ID token, and auto-select is off so the user always picks an account.
        signUpRequest = BeginSignInRequest.builder()
            .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                .setSupported(false)
                .build())
            .setGoogleIdTokenRequestOptions(
                BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                    .setSupported(true)
                    // Your server's client ID, not your Android client ID.
                    .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                    // Show all accounts, not only those previously used to sign in.
                    .setFilterByAuthorizedAccounts(false)
                    .build())
            .setAutoSelectEnabled(false)
            .build()
        // The fallback asks for profile, email and an ID token for the same server client ID
        // string as the One Tap request, so both paths store a token minted for one audience.
        gso  = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile()
                .requestEmail()
                .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .build()

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }



    /**
     * The title is set only when a "toolbar" extra exists, otherwise the layout's title stays; the
     * close icon acts as back navigation.
     */
    private fun initToolbar(){
        if (toolbarTitle != null) {
            findViewById<Toolbar>(R.id.tabsToolbar).setTitle(toolbarTitle)
        }
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24))

        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Read from the intent on every access rather than cached.
     */
    private val toolbarTitle: String?
        get() = intent.getStringExtra("toolbar")

    /**
     * Called on the main thread after checkEmail gets success; copies the typed email and password
     * into registerData with the EMAIL login type, and does nothing if registerData is null.
     */
    private fun continueTo() {
        val mRegisterData = registerData
        if (mRegisterData != null) {
            mRegisterData.email = username_text!!.text.toString()
            mRegisterData.password = password_text!!.text.toString()
            mRegisterData.loginType = LoginType.EMAIL
            try {
                val gson = Gson()
                val json = gson.toJson(mRegisterData, RegisterData::class.java)

                Intent(this.baseContext, PersonalDataActivity::class.java)
                val intent = Intent(this.baseContext, PersonalDataActivity::class.java)
                // REORDER_TO_FRONT reuses an existing PersonalDataActivity, and finish keeps this
                // screen off the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtra("registerData", json)
                startActivity(intent)
                finish()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any ApiException from the One Tap result turns showOneTapUI off, whatever its status
        // code, and shows the same "No ID Token" toast.
        if (requestCode == REQ_ONE_TAP) {
            try {
                handleOneTapSignIn(data)
            } catch (e: ApiException) {
                when (e.statusCode) {
                    CommonStatusCodes.CANCELED-> {
                        showOneTapUI = false
                    }
                    CommonStatusCodes.NETWORK_ERROR -> {
                        showOneTapUI = false
                    }
                    else -> {
                        showOneTapUI = false
                        e.localizedMessage
                    }
                }
                // onActivityResult already runs on the main thread, so runOnUiThread executes the
                // toast immediately.
                runOnUiThread{
                    Toast.makeText(this, "No ID Token", Toast.LENGTH_LONG).show()
                }
                e.printStackTrace()
            }
        }else if (requestCode == REQ_SING_IN) {
            try {
                handleAlternateSignIn(data)
            } catch (e: ApiException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * getSignInCredentialFromIntent throws ApiException when the result holds no credential, for
     * example after the user dismisses the sheet; onActivityResult catches it.
     */
    private fun handleOneTapSignIn(data: Intent?){
        val credential = oneTapClient.getSignInCredentialFromIntent(data)
        // Get a Google ID token from the Credential object
        val idToken = credential.googleIdToken

        when {
            idToken != null -> {
                // Got an ID token from Google.
                val userName = credential.id
                val mRegisterData = registerData
                if (mRegisterData != null) {
                    mRegisterData.email = userName
                    mRegisterData.password = idToken
                    mRegisterData.loginType = LoginType.GOOGLE

                    try {
                        val gson = Gson()
                        val json = gson.toJson(mRegisterData, RegisterData::class.java)

                        val intent = Intent(this.baseContext, AgreementsActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        intent.putExtra("registerData", json)
                        startActivity(intent)
                        finish()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                // Logged even when registerData is null and no navigation happened.
                Log.d(TAG, "Got ID token.")
            }
            else -> {
                runOnUiThread{
                    Toast.makeText(this, "No ID Token", Toast.LENGTH_LONG).show()
                }
            }
        }

    }
    /**
     * getResult(ApiException::class.java) rethrows a failed task as ApiException, caught below; a
     * missing ID token becomes an empty string, and a null email ends the method without
     * navigation or message.
     */
    private fun handleAlternateSignIn(data: Intent?) {
        val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            val account = task.getResult(ApiException::class.java)

            val email = account.email
            val idToken = account.idToken ?: ""
            if (email != null) {
                val mRegisterData = registerData
                if (mRegisterData != null) {
                    mRegisterData.email = email
                    mRegisterData.password = idToken
                    mRegisterData.loginType = LoginType.GOOGLE

                    try {
                        val gson = Gson()
                        val json = gson.toJson(mRegisterData, RegisterData::class.java)

                        val intent = Intent(this.baseContext, AgreementsActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        intent.putExtra("registerData", json)
                        startActivity(intent)
                        finish()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                Log.d(TAG, "Got ID token.")
            }
        } catch (e: ApiException) {
            // Status code 7 gets a fixed network message; every other code puts the exception text
            // into the toast.
            val message = if(e.statusCode == 7){
                "Could not reach network"
            }else {
                "SignIn failed with exception $e"
            }
            runOnUiThread{
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
            e.printStackTrace()
        }
    }


    /**
     * Clears earlier errors and content descriptions first so corrected fields lose stale
     * messages; each error is mirrored into contentDescription for accessibility. The checks are
     * independent: a valid email with a mismatched repeat and a matching valid password flags only
     * username_text_layout_repeat and returns false.
     */
    private fun isValid(): Boolean {
        username_text_layout.error = null
        username_text_layout_repeat.error = null
        password_text_layout.error = null
        password_text_layout_repeat.error = null

        username_text_layout.contentDescription = null
        username_text_layout_repeat.contentDescription = null
        password_text_layout.contentDescription = null
        password_text_layout_repeat.contentDescription = null
        var isReady = true
        // A null text counts as invalid, the same as a string rejected by isValidEmail.
        if (username_text.text == null || !isValidEmail(username_text.text.toString())) {
            username_text_layout.error = getString(R.string.error_valid_mail)
            username_text_layout.contentDescription = getString(R.string.error_valid_mail)
            isReady = false
        }
        // Compares the strings null-safely, so two null texts count as equal and pass this check.
        if (username_text.text?.toString() != username_repeat_text.text?.toString()) {
            username_text_layout_repeat.error = getString(R.string.error_repeat_mail)
            username_text_layout_repeat.contentDescription = getString(R.string.error_repeat_mail)
            isReady = false
        }
        if (password_text.text == null || !isValidPassword(password_text.text.toString())) {
            password_text_layout.error = getString(R.string.error_valid_password)
            password_text_layout.contentDescription = getString(R.string.error_valid_password)
            isReady = false
        }
        if (password_text.text?.toString() != password_repeat_text.text?.toString()) {
            password_text_layout_repeat.error = getString(R.string.error_repeat_password)
            password_text_layout_repeat.contentDescription = getString(R.string.error_repeat_password)
            isReady = false
        }
        return isReady
    }


    /**
     * Shows the progress dialog, then posts the email asynchronously; OkHttp calls the callback on
     * a background thread, so every UI step inside it goes through runOnUiThread.
     */
    private fun checkEmail(email: String) {
        try {
            initProgressDialog()
            val client = OkHttpClient.Builder()
                .addInterceptor(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BODY
                    redactHeader("App-Token")
                })
                .readTimeout(40000, TimeUnit.MILLISECONDS)
                .writeTimeout(40000, TimeUnit.MILLISECONDS)
                .build()


            val json = json {
                "language" to Locale.getDefault().country
                "apiMethod" to "userCheckEmail"
                "payload" to json {
                    "email" to email
                }
            }

            val post: RequestBody = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder()
                .method("POST", post)
                .addHeader("App-Token", key)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .url("https://platform.example/api/v3/rest")
                .build()
            // enqueue returns at once; the surrounding IOException catch covers only the
            // synchronous setup, not the callback.
            client.newCall(request).enqueue(object : Callback {
                // On a network failure the dialog closes with no message to the user, and the
                // screen stays as it was.
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        dismissProgressDialog()
                    }
                    e.printStackTrace()
                }
                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // Posted before any warning dialog, so the progress dialog is closed before
                    // showWarningDialog replaces the shared reference.
                    runOnUiThread {
                        dismissProgressDialog()
                    }
                    if (response.code == 200) {
                        val responseBody = response.body
                        if (responseBody != null) {
                            // The body can be read only once, so it is kept in string and reused
                            // for both parses below.
                            val string = responseBody.string()
                            try {
                                val gson = Gson()
                                // Any parse error or missing field here is caught and printed, and
                                // the success check still runs, so one reply can both show a
                                // warning and move on.
                                val messageResponse = gson.fromJson(string, MessageResponse::class.java)
                                if (messageResponse.message.show) {
                                    runOnUiThread { showWarningDialog(messageResponse.message.title, messageResponse.message.description) }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            try {
                                val gson = Gson()
                                // When success is true, continueTo runs on the main thread and
                                // navigation follows.
                                val messageResponse = gson.fromJson(string, SuccessResponse::class.java)
                                if (messageResponse.success) {
                                    runOnUiThread { continueTo() }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }else {
                        // A non-200 reply can only show the server's message; it never leads to
                        // continueTo.
                        val responseBody = response.body
                        if (responseBody != null) {
                            val string = responseBody.string()
                            try {
                                val gson = Gson()
                                val messageResponse = gson.fromJson(string, MessageResponse::class.java)
                                if (messageResponse.message.show) {
                                    runOnUiThread {
                                        showWarningDialog(
                                            messageResponse.message.title,
                                            messageResponse.message.description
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

    /**
     * Cancel only closes the dialog; the enqueued request keeps running and its callback still
     * acts on the reply.
     */
    protected fun initProgressDialog() {
        val dialog = MaterialDialog(this)
        val layout = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)

        layout.findViewById<TextView>(R.id.cancel).setOnClickListener {
            progressDialog?.dismiss()
        }

        dialog.customView(view = layout)
        progressDialog = dialog
        dialog.show()
    }

    /**
     * Stores the warning dialog in progressDialog, so a later dismissProgressDialog or onDestroy
     * closes it; OK simply dismisses.
     */
    protected fun showWarningDialog(title: String, description: String){
        val dialog = MaterialDialog(this)
            .title(text = title)
            .message(text = description)

        dialog.positiveButton(R.string.ok)
        progressDialog = dialog
        dialog.show()
    }

    /**
     * Closes whatever dialog progressDialog currently holds, whether progress or warning.
     */
    protected fun dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Dismisses any open dialog before the activity is torn down, so no dialog outlives its
     * window.
     */
    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
    }

}
