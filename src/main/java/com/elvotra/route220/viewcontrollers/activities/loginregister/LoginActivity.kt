/*
 * Runs the login screen: the email/password path and both Google sign-in paths end in doLogin,
 * which posts a JSON userLogin request to the REST endpoint with OkHttp and branches on the HTTP
 * status. For Google, the One Tap client is tried first, and if beginSignIn fails the classic
 * GoogleSignInClient intent is used instead; both results come back through onActivityResult,
 * keyed by REQ_ONE_TAP or REQ_SING_IN. A 200 reply stores the returned user with encrypted
 * credentials and closes the screen, a 404 on a Google login hands off to registration, and other
 * statuses show the server's message. setUpGoogleLogin must run before the Google button is used,
 * because it assigns the lateinit clients. The network callbacks arrive off the main thread, so
 * dialog changes are posted with runOnUiThread.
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
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.gson.Gson
import com.hitanshudhawan.jsondsl.json
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.enums.EnumCodes
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.message.SuccessResponse
import com.elvotra.route220.models.responses.user.RegisterData
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.models.responses.user.UserResponse
import com.elvotra.route220.util.AESEncryption
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.LoginType
import com.elvotra.route220.util.encryptStoreUserInfo
import com.elvotra.route220.util.key
import com.elvotra.route220.util.openUrl
import com.elvotra.route220.util.saveStringToPref
import com.elvotra.route220.util.unSelectAllUsers
import com.elvotra.route220.viewcontrollers.activities.WebViewActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.mps.TermsMpsActivity
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_login.*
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
import org.json.JSONObject
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein

/**
 * The progress dialog, registerData and the Google clients are per-instance state shared by the
 * click handlers, the OkHttp callbacks and onActivityResult; closestKodein supplies the Kodein
 * container for injection.
 */
class LoginActivity : AppCompatActivity() , KodeinAware {
    override val kodein by closestKodein()
    /**
     * Classic Google sign-in client, used only when One Tap's beginSignIn fails; assigned in
     * setUpGoogleLogin.
     */
    lateinit var mGoogleSignInClient  : GoogleSignInClient

    /**
     * Holds whichever dialog was shown last, spinner or warning, so dismissProgressDialog and
     * onDestroy close that one.
     */
    private var progressDialog : MaterialDialog? = null

    private var fromCorporate: Boolean = false
    /**
     * Created empty in onCreate; goToNextPage writes the checked code into it and passes it on as
     * JSON.
     */
    private var registerData: RegisterData? = null
    private var privateUser: Boolean = false
    private lateinit var gso: GoogleSignInOptions

    /**
     * The One Tap client and its request are built once in setUpGoogleLogin and reused on every
     * tap of the Google button.
     */
    private lateinit var oneTapClient : SignInClient
    private lateinit var signUpRequest : BeginSignInRequest
    /**
     * Request codes that route onActivityResult: 2 is for the One Tap intent sender, 3 (below) is
     * for the classic sign-in intent.
     */
    private val REQ_ONE_TAP = 2
    private val REQ_SING_IN = 3
    private var showOneTapUI = true

    private val TAG = "LoginActivity"

    /**
     * Wraps the base context with LokaliseContextWrapper before it is attached; the !! throws on a
     * null context.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    /**
     * setUpGoogleLogin runs before any listener is registered, so the lateinit oneTapClient,
     * signUpRequest and mGoogleSignInClient exist before google_btn can be tapped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        registerData = RegisterData()
        initToolbar()
        setUpGoogleLogin()

        // Defaults to false when the launching intent has no fromCorporate extra.
        fromCorporate = intent.getBooleanExtra("fromCorporate",false)

        register_btn.setOnClickListener {
            try {
                val intent = Intent(this, CountryActivity::class.java)
                // CLEAR_TOP together with finish() takes the login screen off the back stack when
                // registration starts at CountryActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        privacy_btn.setOnClickListener {
            var url = getString(R.string.agreements_row_privacy_pdf)
            openUrl(this, url)
            }
        // The typed values go to doLogin unchanged, with no trimming or empty check before the
        // request.
        login_btn.setOnClickListener{
            doLogin(username_text.text.toString(), password_text.text.toString(), LoginType.EMAIL)
        }
        forgot_btn.setOnClickListener {
            try {
                val intent = Intent(this, ForgotPasswordActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        google_btn.setOnClickListener {
            // Tries One Tap first; on success its pending intent is launched under REQ_ONE_TAP and
            // the result returns through onActivityResult.
            oneTapClient.beginSignIn(signUpRequest)
                    .addOnSuccessListener(this) { result ->
                        try {
                            startIntentSenderForResult(
                                    result.pendingIntent.intentSender, REQ_ONE_TAP,
                                    null, 0, 0, 0, null)
                        } catch (e: IntentSender.SendIntentException) {
                            // A failed launch is only logged, so the user sees nothing and can tap
                            // again.
                            Log.e(TAG, "Couldn't start One Tap UI: ${e.localizedMessage}")
                        }
                    }
                    .addOnFailureListener(this) { e ->
                        // One Tap unavailable: fall back to the classic Google sign-in flow.
                        val signInIntent = mGoogleSignInClient.signInIntent
                        // The fallback's result returns through onActivityResult under
                        // REQ_SING_IN.
                        startActivityForResult(signInIntent,REQ_SING_IN)
                    }
        }
    }
    /**
     * Builds both Google paths: a One Tap request that asks only for a Google ID token, with
     * password credentials turned off, and classic GoogleSignInOptions that add profile, email and
     * an ID token for the same server client ID.
     */
    private fun setUpGoogleLogin(){
        oneTapClient = Identity.getSignInClient(this)
        signUpRequest = BeginSignInRequest.builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                        .setSupported(false)
                        .build())
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        // Your server's client ID, not your Android client ID.
                        .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                        // Show all accounts, not only ones previously used to sign in.
                        .setFilterByAuthorizedAccounts(false)
                        .build())
                // Never sign in automatically, even when exactly one credential is retrieved.
                .setAutoSelectEnabled(false)
                .build()

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile()
                .requestEmail()
                .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .build()
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
    }


    /**
     * Uses the optional toolbar extra as the title and keeps the layout's title when it is absent;
     * the close icon acts as Back.
     */
    private fun initToolbar() {
        if (getToolbarTitle() != null) {
            tabsToolbar.title = getToolbarTitle()
        }
        tabsToolbar.navigationIcon = ContextCompat.getDrawable(this,R.drawable.ic_baseline_close_24)
        tabsToolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }
    private fun getToolbarTitle(): String? {
       return intent.getStringExtra("toolbar")

    }
    /**
     * Posts a checkCode request with the code and isPrivate true. On a 200 reply, success true
     * goes on to RegisterActivity through goToNextPage and success false goes back to
     * CodeActivity; any other status shows the server message when it is flagged to show.
     */
    private fun checkCode(code: String) {
        try {
            initProgressDialog()

            val logging = HttpLoggingInterceptor()
            logging.level = (HttpLoggingInterceptor.Level.BASIC)
            // language carries the default locale's country code, not a language code: a device
            // set to en_US sends US.
            val obj = json {
                "language" to Locale.getDefault().getCountry()
                "apiMethod" to "checkCode"
                "payload" to json {
                    "code" to code
                    "isPrivate" to true
                }
            }
            // Read and write timeouts are 40 seconds; the BASIC logging level logs request and
            // response lines, not bodies.
            val client = OkHttpClient.Builder().addInterceptor(logging)
                    .readTimeout(40000, TimeUnit.MILLISECONDS)
                    .writeTimeout(40000, TimeUnit.MILLISECONDS)
                    .build()
            val mediaType: MediaType = "application/json; charset=utf-8".toMediaType()
            var body: RequestBody = obj.toString().toRequestBody(mediaType)
            // App-Token carries the key imported from util; the body's media type also sets
            // Content-Type.
            val request = Request.Builder()
                    .method("POST", body)
                    .addHeader("App-Token", key)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .url("https://platform.evcharge.example/api/v3/rest")
                    .build()
            // enqueue runs the call on an OkHttp worker thread, so the callbacks post dialog work
            // to the main thread.
            client.newCall(request).enqueue(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    // The spinner is dismissed on every outcome, failure or any status.
                    runOnUiThread {
                        dismissProgressDialog()
                    }
                    e.printStackTrace()
                }
                override fun onResponse(call: Call, response: Response) {
                    runOnUiThread {
                        dismissProgressDialog()
                    }
                    if (response.code == 200){

                        // string() consumes the body, which can be read only once.
                        response?.body?.let { responseBody ->
                            val responseJson = responseBody?.string()
                            try {
                                val gson =  Gson()
                                // A parse failure is caught below and only printed, which leaves
                                // the user on this screen with the spinner gone.
                                val checkCodeResponse = gson.fromJson(responseJson, SuccessResponse::class.java)
                                if(checkCodeResponse.success){
                                    goToNextPage(code)
                                    finish()
                                }else{
                                    goToCodePage()
                                    finish()
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }else{
                        response?.body?.let { responseBody ->
                            val responseJson = responseBody?.string()
                            try {
                                val gson =  Gson()
                                // Non-200 bodies are parsed as MessageResponse, and the dialog
                                // appears only when the server sets message.show.
                                val checkCodeResponse = gson.fromJson(responseJson, MessageResponse::class.java)
                                val message = checkCodeResponse.message
                                if(message.show){
                                    runOnUiThread {
                                        showWarningDialog(message.title,message.description)
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            })
        }catch (e: IOException) {
            e.printStackTrace()
        }
    }
    /**
     * Shared by both login kinds. For Google, email is the account address and password is the ID
     * token, or an empty string from the classic flow. Status 404 on a Google login opens
     * registration with those values, 200 stores the user and closes this screen, and any other
     * status shows the server message; a 404 on an email login shows nothing.
     */
    private fun doLogin(email: String, password: String,loginMethod: LoginType) {
        try {
            initProgressDialog()

            val logging = HttpLoggingInterceptor()
            logging.level = (HttpLoggingInterceptor.Level.BASIC)
            // loginType sends the enum's value field, not its name.
            val obj = json {
                "language" to Locale.getDefault().getCountry()
                "apiMethod" to "userLogin"
                "payload" to json {
                    "email" to email
                    "password" to password
                    "loginType" to loginMethod.value
                }
            }
            val client = OkHttpClient.Builder().addInterceptor(logging)
                    .readTimeout(40000, TimeUnit.MILLISECONDS)
                    .writeTimeout(40000, TimeUnit.MILLISECONDS)
                    .build()
            val mediaType: MediaType = "application/json; charset=utf-8".toMediaType()
            var body: RequestBody = obj.toString().toRequestBody(mediaType)
            val request = Request.Builder()
                    .method("POST", body)
                    .addHeader("App-Token", key)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .url("https://platform.evcharge.example/api/v3/rest")
                    .build()
            client.newCall(request).enqueue(object : Callback {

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

                    // On an email login a 404 only dismisses the spinner.
                    if (response.code == 404){
                        //user not found for google login
                        if(loginMethod == LoginType.GOOGLE){
                            // This local RegisterData shadows the activity's field and carries the
                            // Google email and token to CountryActivity as JSON under the
                            // registerData extra.
                            val registerData = RegisterData()
                            registerData.email = email
                            registerData.password = password
                            registerData.loginType = LoginType.GOOGLE
                            try {
                                val gson =  Gson()
                                val json = gson.toJson(registerData, RegisterData::class.java)
                                val intent = Intent(baseContext, CountryActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent.putExtra("registerData", json)
                                startActivity(intent)
                                finish()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    } else if(response.code == 200){
                        response?.body?.let { responseBody ->
                            val responseJson = responseBody?.string()
                            try {
                                val gson =  Gson()
                                val userResponse = gson.fromJson(responseJson, UserResponse::class.java)
                                val user = userResponse.user
                                // Credentials are encrypted before anything is saved; if
                                // encryption returns null, nothing is stored and the screen stays
                                // open.
                                var encoded = encryptCredentials(email,password)
                                if(encoded != null){
                                    // Order matters here: encoded_credentials is overwritten with
                                    // null and unSelectAllUsers runs before this user is written
                                    // with isSelectedUser true.
                                    saveStringToPref(baseContext, "encoded_credentials",null)
                                    unSelectAllUsers(baseContext)
                                    //store credentials on the user
                                    user?.userPassword = password
                                    user?.userAuthEncoded = encoded
                                    user?.isSelectedUser = true

                                    val json = gson.toJson(user)
                                    // The user JSON, now carrying the password and the encoded
                                    // credentials, goes to encryptStoreUserInfo.
                                    encryptStoreUserInfo(baseContext,json)

                                    // Only this one customization type also opens the tutorial
                                    // page; for any other type the screen simply finishes.
                                    if(user.customizationType == CustomizationType.LEASEPLAN.value){
                                        runOnUiThread {
                                            launchTutorial()
                                        }
                                    }
                                    finish()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }else{
                        response?.body?.let { responseBody ->
                            val responseJson = responseBody?.string()
                            try {
                                val gson =  Gson()
                                val errorResponse = gson.fromJson(responseJson, MessageResponse::class.java)
                                val message = errorResponse.message
                                if(message.show){
                                    runOnUiThread {
                                        showWarningDialog(message.title,message.description)
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
                private fun launchTermsMps(user : User){
                    val gson =  Gson()
                    val userJson = gson.toJson(user, User::class.java)
                    val intent = Intent(baseContext, TermsMpsActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("user", userJson)
                    startActivity(intent)
                }
                // Opens WebViewActivity with the tutorial URL and the TUTORIAL code as its toolbar
                // title; it is called from onResponse above.
                private fun launchTutorial(){
                    launchWebActivity("https://evcharge.example/tutorial-fleet/", EnumCodes.TUTORIAL.code)
                }
            })
        }catch (e: IOException) {
            e.printStackTrace()
        }
    }
    /**
     * Shows a fixed-text alert with a single OK button.
     */
    private fun showAlertCorporate(){
        val dialog = MaterialDialog(this)
                .title(R.string.alert_user_not_login_tit)
                .message(R.string.alert_user_not_login_desc)
        dialog.positiveButton(R.string.ok)
        dialog.show()

    }

    /**
     * Routes by request code and ignores results with any other code. One Tap failures arrive as
     * ApiException from getSignInCredentialFromIntent and become a toast chosen by status code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_ONE_TAP -> {
                try {
                    handleOneTapSignIn(data)
                } catch (e: ApiException) {
                    // CANCELED, NETWORK_ERROR and every other status each get their own toast
                    // text, and all three set showOneTapUI to false.
                    when (e.statusCode) {
                        CommonStatusCodes.CANCELED -> {
                            // The user canceled the sign-in
                            showOneTapUI = false
                            val errorMessage = "Please sign in to your google account on your phone"
                            runOnUiThread {
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
                            }
                        }
                        CommonStatusCodes.NETWORK_ERROR -> {
                            showOneTapUI = false
                            val errorMessage = "One-tap encountered a network error."
                            runOnUiThread {
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
                            }
                        }
                        else -> {
                            // Couldn't get credential from result.
                            showOneTapUI = false
                            val errorMessage = "Couldn't get credential from result." +
                                    " (${e.localizedMessage})"
                            runOnUiThread {
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                    e.printStackTrace()
                }
            }
            REQ_SING_IN ->{
                try {
                    handleAlternateSignIn(data)
                }catch (e: ApiException){
                    e.printStackTrace()
                }
            }
        }
    }
    /**
     * Passes the credential's id as the email and the Google ID token as the password to doLogin;
     * without a token the user only gets a toast.
     */
    private fun handleOneTapSignIn(data: Intent?) {
        val credential = oneTapClient.getSignInCredentialFromIntent(data)
        val idToken = credential.googleIdToken
        if (idToken != null) {
            doLogin(credential.id,idToken,LoginType.GOOGLE)
            Log.d(TAG, "Got ID token.")
        } else {
            runOnUiThread {
                Toast.makeText(this, "No ID Call", Toast.LENGTH_LONG).show()
            }

        }
    }
    /**
     * Classic flow: idToken here holds account.email and is sent as the login email, with the ID
     * token as the password, or an empty string when none came back. With no email, nothing is
     * sent.
     */
    private fun handleAlternateSignIn(data: Intent?){
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            // Throws ApiException when the Google sign-in failed
            val account = task.getResult(ApiException::class.java)
            val idToken = account.email
            var token = account.idToken
            if(token == null){
                token = ""
            }
            if(idToken != null){
                doLogin(idToken,token,LoginType.GOOGLE)
            }
        } catch (e: ApiException) {
          var error = ""
            if(e.statusCode == CommonStatusCodes.NETWORK_ERROR){
              error = "Could not reach network"
            }else{
                error = "SignIn failed with exception $e"
            }
            runOnUiThread {
                Toast.makeText(this, error, Toast.LENGTH_LONG).show()
            }
            e.printStackTrace()
        }
    }

    //region Alerts
    protected fun initProgressDialog(){
        // Shows a custom spinner and stores it in progressDialog so the response callbacks can
        // dismiss it; the cancel view dismisses whatever progressDialog points to when tapped.
        val dialog = MaterialDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.custom_dialog,null);
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            progressDialog?.dismiss()
        }
        dialog.customView(view= view)
        progressDialog = dialog
        progressDialog!!.show()
    }
    /**
     * Warnings are stored in progressDialog too, so a later dismissProgressDialog or onDestroy
     * closes them; the OK handler adds nothing beyond the default close.
     */
    protected fun showWarningDialog(title: String, description: String){
        val dialog = MaterialDialog(this)
                .title(text = title)
                .message(text = description)
        dialog.positiveButton(R.string.ok, click = { dialog ->

        })
        progressDialog = dialog
        progressDialog!!.show()
    }
    protected fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }
    //endregion
    override fun onDestroy() {
        // Dismissing here keeps a visible dialog from outliving the activity's window.
        progressDialog?.dismiss()
        super.onDestroy()
    }
    //region Alt User Saving Login Methods
    private fun encryptCredentials(username: String, password: String): String? {
        val credentials = credentialsToJSON(username,password)
        val fullKey = "----------------" + credentials
        val encoded = AESEncryption.encrypt(this@LoginActivity, fullKey)
        return encoded
    }
    private fun credentialsToJSON(username: String, password: String): String {
        val json = JSONObject()
        json.put("email", username)
        json.put("password", password)
        return json.toString()
    }

    //endregion
    private fun launchWebActivity(url: String, title: String){
        // Passes url and toolbar extras and starts the page without finishing this screen.
        val intent = Intent(baseContext, WebViewActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("url",url)
        intent.putExtra("toolbar",title)
        startActivity(intent)
    }
    private fun goToCodePage(){
        try {
            val intent = Intent(this, CodeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * registerData is set in onCreate, so the code is written into it here; it then goes as JSON
     * under registerData to RegisterActivity, and this screen finishes.
     */
    private fun goToNextPage(code: String){
        if(registerData != null){
            registerData!!.code = code
        }
        try {
            val gson =  Gson()
            val json = gson.toJson(registerData, RegisterData::class.java)
            val intent = Intent(baseContext, RegisterActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("registerData", json)
            startActivity(intent)
            finish()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

}
