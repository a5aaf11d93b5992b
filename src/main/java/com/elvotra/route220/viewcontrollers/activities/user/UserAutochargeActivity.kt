/*
 * Shows a user's autocharge codes in a swipe-to-delete list and lets the user block one with a
 * JSON POST to a REST endpoint. The user arrives as a JSON string in the "user" intent extra and
 * is parsed with Gson. The parsed user fills the list and is passed on, re-serialized, to the
 * first autocharge setup step. The rfids list object is shared by the adapter and the swipe
 * handler, so every change to it is followed by an adapter notification. A confirmed swipe removes
 * the row and sends the block request; a 200 finishes the activity, and any other outcome rebuilds
 * the list from the user.
 */
package com.elvotra.route220.viewcontrollers.activities.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.hitanshudhawan.jsondsl.json
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.adapters.PncAdapter
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.SwipeToDeleteCallback
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.key
import com.elvotra.route220.viewcontrollers.activities.user.autocharge.AutochargeStepOneActivity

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

class UserAutochargeActivity : AppCompatActivity() {

    private var pncAdapter: PncAdapter? = null
    private var progressDialog: MaterialDialog? = null
    private var user: User? = null
    /**
     * The same list instance is handed to PncAdapter, so it is cleared and refilled in place;
     * reassigning it would leave the adapter showing the old list.
     */
    var rfids = arrayListOf<String>()

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping the base context routes resource lookups through the Lokalise SDK; a null
        // context throws here.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be applied before setContentView so the inflated views pick it up.
        setCustomTheme()
        setContentView(R.layout.activity_user_autocharge)
        // A missing or malformed extra leaves user null; the list then stays empty and the
        // configure button gets no click listener.
        this.intent.getStringExtra("user")?.let {
            try {
                user = Gson().fromJson(it, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // initAdapter and bindUI both read user, so they run only after the extra is parsed.
        initToolbar()
        initAdapter()
        bindUI()
    }

    /**
     * Rebuilds the list only from codes containing "Vid:", e.g. user rfids ["Vid:12", "ABC"] yield
     * ["Vid:12"].
     */
    private fun reloadRfids() {
        rfids.clear()
        user?.let {
            it.rfids?.forEach { code ->
                if (code.contains("Vid:")) rfids.add(code)
            }
        }
        pncAdapter?.notifyDataSetChanged()
    }

    private fun bindUI() {
        this.user?.let { user ->
            findViewById<MaterialButton>(R.id.configureAutoCharge).setOnClickListener {
                try {
                    val intent = Intent(this, AutochargeStepOneActivity::class.java)
                    // Brings an existing instance of the step-one screen to the front instead of
                    // stacking a second one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", Gson().toJson(user, User::class.java))
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Re-filters from the in-memory user, which is not re-read here, so a swiped row whose request
     * failed reappears on return.
     */
    override fun onResume() {
        super.onResume()
        this.pncAdapter?.let {
            this.reloadRfids()
            // Setting the adapter again makes the RecyclerView rebind every row.
            findViewById<RecyclerView>(R.id.recyclerView).adapter = it
        }
    }

    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.autocharge_title)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun initAdapter() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        // The adapter must exist before reloadRfids, which notifies it after filling the list.
        pncAdapter = PncAdapter(this, rfids)
        reloadRfids()
        findViewById<RecyclerView>(R.id.recyclerView).adapter = pncAdapter
        pncAdapter?.let {
            attachKeyFobSwipeHandler(findViewById<RecyclerView>(R.id.recyclerView), it, rfids)
        }
    }

    /**
     * pncs is the same rfids list passed from initAdapter.
     */
    private fun attachKeyFobSwipeHandler(recyclerView: RecyclerView, adapter: PncAdapter, pncs: MutableList<String>) {
        val swipeHandler = object : SwipeToDeleteCallback(this) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                MaterialDialog(this@UserAutochargeActivity)
                    .title(R.string.autocharge_block_tit)
                    .message(R.string.autocharge_block_desc)
                    .negativeButton(R.string.cancel) { adapter.notifyDataSetChanged() }
                    .positiveButton(R.string.autocharge_block_now) {
                        // The code is read before removal so it can still be sent once the row is
                        // gone.
                        rfids[viewHolder.adapterPosition].let { rfid ->
                            pncs.removeAt(viewHolder.adapterPosition)
                            adapter.notifyItemRemoved(viewHolder.adapterPosition)
                            adapter.notifyDataSetChanged()
                            removeAutoCharge(rfid)
                        }
                    }
                    .show()
            }
        }
        ItemTouchHelper(swipeHandler).apply {
            attachToRecyclerView(recyclerView)
        }
    }

    /**
     * Each call builds a new dialog and overwrites progressDialog; the cancel view only closes the
     * dialog, and the request keeps running.
     */
    private fun initProgressDialog() {
        progressDialog = MaterialDialog(this).apply {
            val customView = LayoutInflater.from(this@UserAutochargeActivity).inflate(R.layout.custom_dialog, null)
            customView.findViewById<TextView>(R.id.cancel).also { cancel -> cancel.setOnClickListener { progressDialog?.dismiss() } }
            customView(view = customView)
        }
        progressDialog?.show()
    }

    /**
     * The warning is stored in progressDialog too, so dismissProgressDialog and onDestroy close it
     * as well.
     */
    private fun showWarningDialog(title: String, description: String) {
        progressDialog = MaterialDialog(this).show {
            title(text = title)
            message(text = description)
            positiveButton(R.string.ok)
        }
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog from outliving its window.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private fun recreateTheme() {
    }

    /**
     * Does nothing when user is null; otherwise builds a fresh client for this one call.
     */
    internal fun removeAutoCharge(code: String) {
        user?.let { user ->
            initProgressDialog()

            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            // BODY-level logging would otherwise print the App-Token and Auth-Key headers.
            logging.redactHeader("App-Token")
            logging.redactHeader("Auth-Key")

            // Language is the country part of the default locale, e.g. "DE" for de_DE, sent beside
            // "apiMethod" and a payload holding the code.
            val json = json {
                "language" to Locale.getDefault().country
                "apiMethod" to "blockKeyFob"
                "payload" to json {
                    "code" to code
                }
            }

            val mediaType = "application/json; charset=utf-8".toMediaType()
            val body: RequestBody = json.toString().toRequestBody(mediaType)
            val client = OkHttpClient.Builder()
                .addInterceptor(logging)
                .readTimeout(40, TimeUnit.SECONDS)
                .writeTimeout(40, TimeUnit.SECONDS)
                .build()
            val request: Request = Request.Builder()
                .method("POST", body)
                .addHeader("App-Token", key)
                .addHeader("Auth-Key", user.userAuthEncoded ?: "")
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .url("https://api.charge-service.example/api/v3/rest")
                .build()

            // Callbacks run on an OkHttp background thread, so every UI change is posted with
            // runOnUiThread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        dismissProgressDialog()
                        reloadRfids()
                    }
                    e.printStackTrace()
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    runOnUiThread {
                        dismissProgressDialog()
                    }

                    // The body is read once; a parse failure is only printed, and the status code
                    // below still decides the outcome.
                    response.body?.string()?.let {
                        try {
                            val messageResponse = Gson().fromJson(it, MessageResponse::class.java)
                            messageResponse.message.let { message ->
                                if (message.show) {
                                    runOnUiThread {
                                        showWarningDialog(message.title, message.description)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // Only a 200 closes the screen. Because it is posted after the warning dialog,
                    // finishing runs after that dialog was requested. On failure the list is
                    // rebuilt, which puts the swiped row back.
                    if (response.code == 200) {
                        runOnUiThread {
                            this@UserAutochargeActivity.finish()
                        }
                    } else {
                        runOnUiThread { reloadRfids() }
                    }
                }
            })
        }
    }

    private fun setCustomTheme() {
        // A null selected user, or a customization value that matches none of the cases, keeps the
        // default theme.
        getSelectedUser(this)?.apply {
            this.customizationType?.let { customizationType ->
                when (customizationType) {
                    CustomizationType.MOBILIZE.value -> {
                        theme.applyStyle(R.style.MobilizeAppTheme, true)
                    }
                    CustomizationType.LEASEPLAN.value -> theme.applyStyle(R.style.LeaseplanAppTheme, true)
                    CustomizationType.PARKINGPLUS.value -> theme.applyStyle(R.style.ParkingAppTheme, true)
                }
            }
        }
    }
}
