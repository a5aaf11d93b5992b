/*
 * Shows a paged list of sessions for the user passed in as JSON, split into four groups chosen by
 * tabs. Each tab or page change builds a PayloadRequest from the page number and the current
 * selectedGroup, creates a fresh SessionsViewModel over ApiService, and enqueues the call. A
 * response is dropped unless the group it was made for still matches selectedGroup. The first page
 * creates a UserSessionAdapter and later pages append to it. Tapping an item opens
 * UserSessionDetailsActivity with the user and the session as JSON.
 */
package com.elvotra.route220.viewcontrollers.activities.user.sessions

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.adapters.UserSessionAdapter
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.sessions.PayloadSession
import com.elvotra.route220.models.responses.sessions.Session
import com.elvotra.route220.models.responses.sessions.SessionsResponse
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.sessions.SessionsRepositoryImpl
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.viewcontrollers.fragments.sessions.SessionsViewModel

import java.util.Locale

import jdroidcoder.ua.paginationrecyclerview.OnPageChangeListener

import kotlinx.android.synthetic.main.activity_user_sessions.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserSessionsActivity : AppCompatActivity() {

    /**
     * Holds whichever dialog was shown last, the loading dialog or a warning dialog;
     * dismissProgressDialog closes only the one held here.
     */
    private var progressDialog: MaterialDialog? = null
    /**
     * Null means the next successful response builds a new adapter instead of appending, which is
     * why each tab switch resets it to null.
     */
    private var sessionsAdapter: UserSessionAdapter? = null
    private var viewModel: SessionsViewModel? = null

    /**
     * Tab index 0 to 3, sent as the group in every request and compared with the group captured
     * when each request was made.
     */
    var selectedGroup = 0
    /**
     * Parsed from the "user" intent extra; stays null if the extra is missing or the JSON fails to
     * parse, and then item clicks open nothing.
     */
    var user: User? = null
    private var dialog: Dialog? = null

    override fun attachBaseContext(newBase: Context?) {
        // The non-null assertion throws if a null base context is passed in.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContentView so the applied style affects the inflated layout.
        setCustomTheme()

        setContentView(R.layout.activity_user_sessions)

        val userString = intent.getStringExtra("user")
        // Parsing failures are only printed, leaving user null instead of stopping the activity.
        userString?.let {
            try {
                user = Gson().fromJson(it, User::class.java)
            } catch (ex: Exception){
                ex.printStackTrace()
            }
        }

        initToolbar()
        initRecyclerView()

        // Every tab runs the same reset: clear the adapter so the next result replaces the list,
        // show a new loading dialog, set a new layout manager, and request page 1 for the new
        // group.
        sessionTypeTab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    when (it.position) {
                        0 -> {
                            selectedGroup = 0
                            sessionsAdapter = null
                            initProgressDialog()
                            initRecyclerView()
                            initViewModel(payloadRequest(1, selectedGroup))
                        }
                        1 -> {
                            selectedGroup = 1
                            sessionsAdapter = null
                            initProgressDialog()
                            initRecyclerView()
                            initViewModel(payloadRequest(1, selectedGroup))
                        }
                        2 -> {
                            selectedGroup = 2
                            sessionsAdapter = null
                            initProgressDialog()
                            initRecyclerView()
                            initViewModel(payloadRequest(1, selectedGroup))
                        }
                        3 -> {
                            selectedGroup = 3
                            sessionsAdapter = null
                            initProgressDialog()
                            initRecyclerView()
                            initViewModel(payloadRequest(1, selectedGroup))
                        }
                    }
                }
            }

            // Reselecting the current tab does not reload anything.
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
        })

        recyclerView.setOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageChange(page: Int) {
                // The request page is one more than the reported page, so onPageChange(2) asks for
                // page 3 of the current group; the results are appended when the adapter already
                // exists.
                initViewModel(payloadRequest(page + 1, selectedGroup))
            }
        })

        initProgressDialog()
        // Initial load: page 1 of group 0.
        initViewModel(payloadRequest(1, selectedGroup))

    }

    private fun initToolbar() {
        tabsToolbar.title = getString(R.string.sessions)
        tabsToolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        tabsToolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun initViewModel(sessionRequest: PayloadRequest) {
        // A new API client and view model are built for every request, so nothing is shared with
        // earlier calls.
        val remoteDatasource = ApiService.invoke(this, user)
        // Captured now so onResponse can detect a tab switch while the call was in flight.
        // Example: a request is sent for group 1, the user taps tab 2, and the response arrives
        // with group 1 != selectedGroup 2, so it is discarded.
        val group = selectedGroup
        viewModel = SessionsViewModel(SessionsRepositoryImpl(remoteDatasource))
        viewModel!!.getSessions(sessionRequest).enqueue(object : Callback<SessionsResponse> {
            override fun onFailure(call: Call<SessionsResponse>, t: Throwable) {
                // A failure only closes the dialog and leaves the list as it was.
                runOnUiThread { dismissProgressDialog() }
            }

            override fun onResponse(
                call: Call<SessionsResponse>,
                response: Response<SessionsResponse>
            ) {
                // Any exception while reading the body, including a failed cast of sessions, is
                // printed and swallowed so that the dialog still closes below.
                try {
                    if (response.body() != null) {
                        if (response.isSuccessful && group == selectedGroup) {
                            val apiResult = response.body()!!
                            val payloadRespons =
                                apiResult.payloadSessionResponse
                            val sessions = payloadRespons.sessions as MutableList<Session>?
                            updateAdapter(sessions)
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }


                // Runs for every response, including stale or unsuccessful ones.
                runOnUiThread { dismissProgressDialog() }
            }
        })
    }

    /**
     * A null sessions list is treated as empty, both when the adapter is created and when items
     * are appended.
     */
    @SuppressLint("CheckResult")
    private fun updateAdapter(
        sessions: MutableList<Session>?
    ) {
        if (sessionsAdapter == null) {
            sessionsAdapter = UserSessionAdapter(this, sessions ?: mutableListOf())
            recyclerView.setAdapter(sessionsAdapter)

            sessionsAdapter?.let {
                // Here it is the clicked Session. The inner lambda names its parameter user so
                // that it still refers to the session.
                it.onItemClick = {
                    try {
                        user?.let { user ->
                            val userJson = Gson().toJson(user, User::class.java)
                            val sessionJson = Gson().toJson(it, Session::class.java)
                            val intent = Intent(this, UserSessionDetailsActivity::class.java)
                            // REORDER_TO_FRONT brings an already running details activity forward
                            // instead of stacking another copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            intent.putExtra("user", userJson)
                            intent.putExtra("session", sessionJson)
                            startActivity(intent)
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        } else {
            sessionsAdapter!!.addItems(sessions ?: mutableListOf())
        }
    }

    private fun initRecyclerView() {
        // Runs again on every tab switch and replaces the layout manager each time.
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
    }

    private fun payloadRequest(page: Int, group: Int): PayloadRequest {
        // Taken from the device's default locale on every request, so a locale change affects the
        // next page or tab load.
        val language = Locale.getDefault().language
        val action = "getSessions"
        val session = sessionRequest(page, group)
        return PayloadRequest(language, action, session)
    }

    private fun sessionRequest(page: Int, group: Int): PayloadSession {
        // Only page and group vary; the first argument is always the same literal and the third is
        // always null.
        return PayloadSession("notActive", page, null, group)
    }

    /**
     * Each call creates and shows a new dialog and overwrites progressDialog. The cancel button
     * dismisses whatever progressDialog holds when it is clicked.
     */
    private fun initProgressDialog() {
        val dialog = MaterialDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        val cancelBtn = view.findViewById<TextView>(R.id.cancel)
        cancelBtn.setOnClickListener {
            progressDialog?.let {
                progressDialog?.dismiss()
            }
        }
        dialog.customView(view = view)
        progressDialog = dialog
        dialog.show()
    }

    private fun showWarningDialog(title: String?, description: String?) {
        // This also replaces progressDialog, so a later dismissProgressDialog call would close
        // this warning.
        progressDialog =
            MaterialDialog(this).title(text = title).message(text = description)
        progressDialog!!.positiveButton(R.string.ok)
        progressDialog?.show()
    }

    private fun dismissProgressDialog() {
        progressDialog?.let {
            progressDialog?.dismiss()
        }
    }


    private fun setCustomTheme(){
        // Applies one of three styles that matches the saved user's customizationType. Any other
        // value, or no saved user, keeps the activity's default theme.
        getSelectedUser(this)?.let { user->
            user.customizationType?.let { customizationType->
                if(customizationType == CustomizationType.MOBILIZE.value){
                    theme.applyStyle(R.style.MobilizeAppTheme, true)
                }else if(customizationType == CustomizationType.LEASEPLAN.value){
                    theme.applyStyle(R.style.LeaseplanAppTheme, true)
                }else if(customizationType == CustomizationType.PARKINGPLUS.value){
                    theme.applyStyle(R.style.ParkingAppTheme, true)
                }
            }
        }
    }

    private fun recreateTheme() {
    }
}
