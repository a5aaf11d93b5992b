/*
 * Shows a paged list of sessions requested with the "notActive" value, and opens a session's first
 * notification when it is tapped. Setup runs in a fixed order when the view is created: toolbar,
 * list layout, a page listener, then the request for page 1. Every page, the first included, goes
 * through initViewModel, which builds a new service, repository and SessionsViewModel and enqueues
 * the call, and a usable response is handed to updateAdapter. The adapter field is the shared
 * state: it is null until the first usable response creates it, and each later page is appended to
 * it.
 */
package com.elvotra.route220.viewcontrollers.fragments.sessions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.elvotra.route220.R
import com.elvotra.route220.adapters.SessionsAdapter
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.sessions.PayloadSession
import com.elvotra.route220.models.responses.sessions.Session
import com.elvotra.route220.models.responses.sessions.SessionsResponse
import com.elvotra.route220.models.responses.user.Payload
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.sessions.SessionsRepository
import com.elvotra.route220.repository.sessions.SessionsRepositoryImpl
import com.elvotra.route220.util.getEncodedAuthStringFromSelectedUser
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment

import java.util.Locale

import jdroidcoder.ua.paginationrecyclerview.OnPageChangeListener

import kotlinx.android.synthetic.main.fragment_session_details.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SessionDetailsFragment : BaseFragment() {

    /**
     * Read each time a page is requested, so whatever value it holds then is the one passed to
     * ApiService.
     */
    var user: Payload? = null

    /**
     * Replaced on every page request, so it only ever refers to the model behind the latest call.
     */
    private var viewModel: SessionsViewModel? = null
    /**
     * Null until the first usable response, and updateAdapter uses that null to choose between
     * creating the adapter and appending to it.
     */
    private var adapter: SessionsAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_session_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no context the fragment is detached, so the whole setup below is skipped.
        val ctx = context ?: return

        initToolbar()
        initRecyclerView()
        // Each page change sends a new request for that page, and its results are appended to the
        // list already shown.
        sessionRecyclerView.setOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageChange(page: Int) {
                initViewModel(payloadRequest(page))
            }
        })
        // The first page is numbered 1, and it is loaded without waiting for any scroll.
        initViewModel(payloadRequest(1))

    }

    override fun onDestroyView() {
        super.onDestroyView()
        getEncodedAuthStringFromSelectedUser(requireContext())


    }

    private fun initToolbar() {
        tabsToolbar.title = getString(R.string.sessions)
        tabsToolbar.navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back)
        // Back removes only this fragment through the host activity's fragment manager, which
        // assumes the context is an AppCompatActivity.
        tabsToolbar.setNavigationOnClickListener { view ->
            (context as AppCompatActivity).supportFragmentManager
                .beginTransaction()
                .remove(this)
                .commit()
        }
    }

    private fun initViewModel(sessionRequest: PayloadRequest) {
        val service = ApiService(requireContext(), user)
        val repository: SessionsRepository = SessionsRepositoryImpl(service)
        viewModel = SessionsViewModel(repository)
            .also {
                val model = it
                model.getSessions(sessionRequest).enqueue(object: Callback<SessionsResponse> {
                    override fun onResponse(
                        call: Call<SessionsResponse>,
                        response: Response<SessionsResponse>
                    ) {
                        try {
                            // Hidden before any checks so the spinner clears whether or not the
                            // data is used; any exception here is printed and dropped.
                            progressBar.visibility = View.GONE
                            // The callback can arrive after the fragment has left its activity, so
                            // isAdded and context are checked before touching the adapter.
                            if (response.body() != null && response.isSuccessful && isAdded && context != null) {
                                val list = response.body()!!.payloadSessionResponse.sessions as MutableList<Session>
                                updateAdapter(list)
                            }
                        }
                        catch (ex: java.lang.Exception) {
                            ex.printStackTrace()
                        }
                    }

                    // On a failed call only the spinner is hidden; the list keeps whatever pages
                    // it already shows.
                    override fun onFailure(call: Call<SessionsResponse>, t: Throwable) {
                        try {
                            progressBar.visibility = View.GONE
                        }
                        catch (ex: java.lang.Exception) {
                            ex.printStackTrace()
                        }
                    }
                })
            }
    }

    private fun updateAdapter(sessionsList: List<Session>) {
        val notificationAdapter = adapter
        if (notificationAdapter == null) {
            adapter = SessionsAdapter(requireContext(), sessionsList.toMutableList())
            sessionRecyclerView.setAdapter(adapter)

            // Set once, when the adapter is created, so it stays in force for items from every
            // later page.
            adapter!!.onSessionDetailsClick = {
                try {
                    val sessionNotification = it.sessionNotificationResponses
                    val ctx = context
                    // An empty or null notification list makes the tap do nothing; with items,
                    // only element 0 is shown, e.g. a list of three opens the first.
                    if (ctx != null && isAdded && sessionNotification != null && sessionNotification.size > 0) {
                        (requireContext() as AppCompatActivity).supportFragmentManager
                            .beginTransaction()
                            .add(R.id.rootHost, SessionsNotificationFragment.newInstance(sessionNotification[0]))
                            .commit()
                    }
                }
                catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
        else {
            // Later pages are added to the existing adapter rather than replacing its items.
            notificationAdapter.addItems(sessionsList)
        }

    }



    private fun initRecyclerView() {
        sessionRecyclerView.layoutManager = LinearLayoutManager(context)
        sessionRecyclerView.setHasFixedSize(true)
    }

    /**
     * The language is the device default's code, e.g. "en", sent along with the "getSessions"
     * method name and that page's session body.
     */
    private fun payloadRequest(page: Int): PayloadRequest {
        return PayloadRequest(
                Locale.getDefault().language,
                "getSessions", sessionRequest(page))
    }

    private fun sessionRequest(page: Int): PayloadSession {
        // Every page asks for "notActive" with the given page number; the last two arguments are
        // always null.
        return PayloadSession("notActive", page, null, null)
    }

}
