/*
 * Shows the key fob codes of a user passed in as JSON in the "user" intent extra, and lets that
 * user add a code through a dialog, block one by swiping it away, or open the purchase screen.
 * onCreate applies a theme, parses the user and its code list, and only then builds the toolbar,
 * list and buttons, since the adapter and the swipe handler take the parsed list. Add and block
 * requests go through a KeyFobViewModel that is built fresh for each call. A successful request
 * closes the activity, while a failed block puts the code back and shows a warning. The code list
 * and the single progressDialog field are state shared across these paths.
 */
package com.elvotra.route220.viewcontrollers.activities.user.rfids

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.adapters.KeyFobsAdapter
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.keyfob.KeyFobRequest
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.profile.keyfob.KeyFobRepositoryImpl
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.SwipeToDeleteCallback
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.viewcontrollers.activities.user.invoices.InvoicesViewModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserRfidActivity : AppCompatActivity() {
    private var progressDialog: MaterialDialog? = null
    private var user: User? = null
    private var viewModel: InvoicesViewModel? = null

    /**
     * Starts empty and is replaced in onCreate by the parsed user's list. The same reference goes
     * to the adapter and the swipe handler, and restoreKeyFob edits it in place, so it must not be
     * reassigned after initAdapter runs.
     */
    private var rfids = arrayListOf<String>()

    private lateinit var keyFobsAdapter: KeyFobsAdapter

    /**
     * Wraps the base context with Lokalise before the activity uses it, so string lookups such as
     * getString go through that wrapper.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase))
    }

    //============================================================================================================//
    //------- Life Cycle ---------------------------------------------------------------------------------------//
    //============================================================================================================//
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContentView so the inflated views resolve their attributes against the
        // applied style.
        setCustomTheme()

        setContentView(R.layout.activity_user_rfids)

        val stringExtra = intent.getStringExtra("user")
        stringExtra?.let {
            try {
                user = Gson().fromJson(it, User::class.java)
                // user is assigned before this cast runs, so if the cast throws, user stays set
                // while rfids keeps its empty list and the screen shows no codes.
                rfids = user!!.rfids as ArrayList<String>
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        initToolbar()
        initAdapter()
        bindUI()
    }

    //============================================================================================================//
    //------- Binding UI ---------------------------------------------------------------------------------------//
    //============================================================================================================//
    private fun bindUI() {
        // With no parsed user, no click listeners are set and both buttons do nothing.
        if (user == null) {
            return
        }

        findViewById<MaterialButton>(R.id.addKeyfob).setOnClickListener {
            initDialog()
        }

        findViewById<MaterialButton>(R.id.buyKeyfob).setOnClickListener {
            try {
                val userJson = Gson().toJson(user, User::class.java)
                val buyIntent = Intent(this, BuyKeyfobActivity::class.java)
                // REORDER_TO_FRONT brings an existing BuyKeyfobActivity in this task to the front
                // instead of stacking a new one, and the extra carries the user again as JSON.
                buyIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                buyIntent.putExtra("user", userJson)
                startActivity(buyIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Corporate users keep the add button but cannot reach the purchase screen.
        if (user!!.isCorporate) {
            findViewById<MaterialButton>(R.id.buyKeyfob).visibility = View.GONE
        }
    }

    //============================================================================================================//
    //------- Init UI ---------------------------------------------------------------------------------------//
    //============================================================================================================//
    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.keyfob)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun initAdapter() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        keyFobsAdapter = KeyFobsAdapter(this, rfids)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = keyFobsAdapter

        attachKeyFobSwipeHandler(
            findViewById<RecyclerView>(R.id.recyclerView),
            keyFobsAdapter,
            rfids
        )
    }

    private fun attachKeyFobSwipeHandler(
        recyclerView: RecyclerView,
        adapter: KeyFobsAdapter,
        rfids: MutableList<String>
    ) {
        // A swipe does not delete right away. It opens a confirmation dialog, and the list changes
        // only if the user confirms.
        val swipeHandler = object : SwipeToDeleteCallback(this) {

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val dialog = MaterialDialog(this@UserRfidActivity)
                    .title(R.string.rfid_block_tit)
                    .message(R.string.rfid_block_desc)

                dialog.negativeButton(R.string.cancel) {
                    // Redraws the list so the row that was swiped off slides back into place.
                    adapter.notifyDataSetChanged()
                }

                dialog.positiveButton(R.string.rfid_block_now) {
                    // The code is read before removeAt so the request still has it after the row
                    // is gone. For example, with [A, B], swiping row 0 sends A and leaves [B].
                    val rfid = rfids[viewHolder.adapterPosition]

                    rfids.removeAt(viewHolder.adapterPosition)
                    adapter.notifyItemRemoved(viewHolder.adapterPosition)
                    adapter.notifyDataSetChanged()

                    // The list is updated locally before the server answers; on success the
                    // activity finishes, and on failure the entry is put back and a warning shown.
                    removeKeyFob(rfid)
                }

                dialog.show()
            }
        }

        // The touch helper is what links the swipe callback to this RecyclerView, and without it
        // swipes do nothing.
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Shares the progressDialog field with showWarningDialog, so whichever ran last is the one
     * that dismissProgressDialog and onDestroy close. The "cancel" text in the custom layout
     * dismisses it.
     */
    private fun initProgressDialog() {
        progressDialog = MaterialDialog(this)

        val customV = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)

        customV.findViewById<TextView>(R.id.cancel).setOnClickListener {
            progressDialog?.dismiss()
        }

        progressDialog!!.customView(view = customV)
        progressDialog!!.show()
    }

    private fun showWarningDialog(title: String, description: String) {
        progressDialog = MaterialDialog(this)
            .title(text = title)
            .message(text = description)

        progressDialog!!.positiveButton(R.string.ok)
        progressDialog!!.show()
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    /**
     * Dismisses any open dialog before the window goes away, so Android does not report a leaked
     * window.
     */
    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
    }

    //============================================================================================================//
    //------- Request to Server ---------------------------------------------------------------------------------------//
    //============================================================================================================//
    private fun addKeyFob(code: String) {
        // Closes the screen only when the response succeeds and also has a body.
        initKeyFobViewModel().addKeyFob(getPayloadRequestForKeyFob(code))
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.body() != null && response.isSuccessful) {
                        finish()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                }
            })
    }

    internal fun removeKeyFob(code: String) {
        initKeyFobViewModel().removeKeyFob(getPayloadBlockKeyFobRequest(code))
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // A successful response with a body finishes the activity. Any other HTTP
                    // result restores the code and shows the response's status message.
                    if (response.isSuccessful && response.body() != null) {
                        finish()
                    } else {
                        restoreKeyFob(code, response.message())
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    // Network or parsing failures restore the code too, and show an empty message
                    // when the throwable has no localized text.
                    restoreKeyFob(code, t.localizedMessage ?: "")
                }
            })
    }

    private fun restoreKeyFob(code: String, message: String) {
        // The contains check stops a code from being added twice. A restored code goes to the end
        // of the list, not its old position: [A, B] with A blocked becomes [B], and after a
        // failure it becomes [B, A].
        if (!rfids.contains(code)) {
            rfids.add(code)
            keyFobsAdapter.notifyDataSetChanged()
        }
        // The callback can arrive after the user has left the screen, and showing a dialog on a
        // finishing or destroyed activity would fail.
        if (!isFinishing && !isDestroyed) {
            showWarningDialog(getString(R.string.rfid_block_tit), message)
        }
    }

    /**
     * Each call builds a new repository and ApiService from the current user, so there is no
     * cached client.
     */
    private fun initKeyFobViewModel() = KeyFobViewModel(
        KeyFobRepositoryImpl(ApiService(this, user))
    )

    private fun getKeyFobRequest(code: String) = KeyFobRequest(code)

    /**
     * The add and block payloads differ only in their action string. Both fix the language to
     * English and wrap the code in a KeyFobRequest.
     */
    private fun getPayloadRequestForKeyFob(code: String) = PayloadRequest(
        LanguagesEnum.ENGLISH.language,
        "addKeyFob",
        getKeyFobRequest(code)
    )

    private fun getPayloadBlockKeyFobRequest(rfid: String) = PayloadRequest(
        LanguagesEnum.ENGLISH.language,
        "blockKeyFob",
        getKeyFobRequest(rfid)
    )


    //============================================================================================================//
    //------- Dialog to add KeyFob ---------------------------------------------------------------------------------------//
    //============================================================================================================//
    private fun initDialog() {
        // Declared before the builder so the click listeners can capture it. It is set by create()
        // before any click can happen.
        var dialog: AlertDialog? = null

        val dialogBuilder = AlertDialog.Builder(this)

        val v = inflateDialogView()

        val confirmBtn = v.findViewById<TextView>(R.id.textView20)
        val cancelBtn = v.findViewById<TextView>(R.id.textView23)
        val addKeyFob = v.findViewById<TextView>(R.id.addKeyFob)
        val cancelKeyFob = v.findViewById<TextView>(R.id.cancelKeyFob)
        val keyFob = v.findViewById<EditText>(R.id.keyFob)

        addKeyFob.setOnClickListener {
            // An empty field sends nothing, but the dialog closes either way. For example, "" has
            // length 0, so no request is made.
            if (keyFob.text.toString().length > 0)
                addKeyFob(keyFob.text.toString())

            dialog?.dismiss()
        }

        cancelKeyFob.setOnClickListener {
            dialog?.dismiss()
        }

        dialogBuilder.setView(v)
        dialog = dialogBuilder.create()
        dialog?.show()
    }

    private fun inflateDialogView(): View {
        val layoutInflater = LayoutInflater.from(this)
        return layoutInflater.inflate(R.layout.add_key_fob_dialog, null)
    }

    private fun setCustomTheme() {
        // Compares the selected user's customization value against three known values. No match,
        // or no selected user, leaves the manifest theme unchanged.
        getSelectedUser(this)?.customizationType?.let {
            when (it) {
                CustomizationType.MOBILIZE.value -> {
                    theme.applyStyle(R.style.MobilizeAppTheme, true)
                }
                CustomizationType.LEASEPLAN.value -> {
                    theme.applyStyle(R.style.LeaseplanAppTheme, true)
                }
                CustomizationType.PARKINGPLUS.value -> {
                    theme.applyStyle(R.style.ParkingAppTheme, true)
                }
            }
        }
    }

    private fun recreateTheme() {
    }
}
