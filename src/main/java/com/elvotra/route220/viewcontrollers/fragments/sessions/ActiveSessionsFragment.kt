/*
 * Lists the user's active charging sessions and lets the user stop one. When a selected user
 * exists, onViewCreated calls initViewModel, which shows a progress dialog and enqueues the
 * sessions request. The response either fills the RecyclerView through initAdapter or shows the
 * empty-state group. Stopping goes through a confirmation dialog, then stopSession. After that
 * request it reloads the list on success and, in every callback branch that reaches the UI, asks
 * MainActivity to recount its badges. Both requests are built by the payload helpers at the
 * bottom, from the device language and a fixed apiMethod string.
 */
package com.elvotra.route220.viewcontrollers.fragments.sessions

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.elvotra.route220.R
import com.elvotra.route220.adapters.ActiveSessionsAdapter
import com.elvotra.route220.adapters.ActiveSessionsSocAdapter
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.sessions.PayloadSession
import com.elvotra.route220.models.requests.sessions.PayloadStopSession
import com.elvotra.route220.models.responses.sessions.Session
import com.elvotra.route220.models.responses.sessions.SessionStopResponse
import com.elvotra.route220.models.responses.sessions.SessionsResponse
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.sessions.SessionsRepositoryImpl
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.parseErrorBodyDesc
import com.elvotra.route220.util.parseErrorBodyTitle
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

/** FRAGMENT TO SHOW ACTIVE SESSIONS **/
class ActiveSessionsFragment : BaseFragment() {

    /**
     * Stays null until the first response that has at least one session; once set, it also marks
     * that the RecyclerView layout manager and click callbacks are already wired.
     */
    private var activeSessionsAdapter: ActiveSessionsAdapter? = null
    private var sessionsAdapter: ActiveSessionsSocAdapter? = null

    /**
     * Assigned only inside initViewModel when a selected user exists; stopSession can use it
     * because stop clicks come only from an adapter that a successful load created.
     */
    private lateinit var viewModel: SessionsViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_active_sessions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A detached fragment has no context, so the toolbar and the request are skipped entirely.
        context ?: return
        this.requireView().findViewById<Toolbar>(R.id.tabsToolbar).title = this.requireContext().resources.getString(R.string.active_sessions)
        initViewModel(payloadRequest())
    }

    /**
     * When recreateTheme returns a theme resource, the inflater is cloned over a themed context so
     * every view inflated for this fragment picks up that theme; otherwise the default inflater is
     * used.
     */
    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        var inflater = super.onGetLayoutInflater(savedInstanceState)
        recreateTheme()?.let {
            val contextThemeWrapper = ContextThemeWrapper(requireContext(), it)
            inflater = inflater.cloneInContext(contextThemeWrapper)
        }
        return inflater
    }

    /**
     * Builds a fresh ApiService, repository and view model on every call, including refreshes,
     * then enqueues the request asynchronously. Nothing happens at all, not even the progress
     * dialog, when no user is selected.
     */
    private fun initViewModel(sessionRequest: PayloadRequest){
        this.requireContext().getSelectedUser()?.let {
            this.initProgressDialog()
            this.sessionGroupVisibility(View.GONE)
            val service = ApiService(requireContext())
            val repository = SessionsRepositoryImpl(service)
            viewModel = SessionsViewModel(repository)

            viewModel.getSessions(sessionRequest).enqueue(object : Callback<SessionsResponse?> {
                override fun onResponse(
                    call: Call<SessionsResponse?>,
                    response: Response<SessionsResponse?>
                ) {
                    try {
                        // An unsuccessful response or null body only dismisses the progress
                        // dialog.
                        if (response.isSuccessful && response.body() != null && isAdded) {
                            // The isAdded check on the line above keeps requireView and
                            // requireContext from running after the fragment has left its
                            // activity.
                            val sessions = response.body()!!.payloadSessionResponse.sessions
                            // An empty list shows the no-active-sessions group and hides the list
                            // instead of building an adapter.
                            if (sessions.isNotEmpty()) {
                                activity?.runOnUiThread {
                                    this@ActiveSessionsFragment.dismissProgressDialog()
                                    initAdapter(response.body()!!.payloadSessionResponse.sessions)
                                    sessionGroupVisibility(View.GONE)
                                    requireView().findViewById<RecyclerView>(R.id.sessionsRecyclerview).visibility = View.VISIBLE
                                }
                            } else {
                                activity?.runOnUiThread {
                                    this@ActiveSessionsFragment.dismissProgressDialog()
                                    sessionGroupVisibility(View.VISIBLE)
                                    requireView().findViewById<RecyclerView>(R.id.sessionsRecyclerview).visibility = View.GONE
                                }
                            }
                        } else {
                            activity?.runOnUiThread {
                                this@ActiveSessionsFragment.dismissProgressDialog()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        activity?.runOnUiThread {
                            this@ActiveSessionsFragment.dismissProgressDialog()
                        }
                    }
                }

                override fun onFailure(call: Call<SessionsResponse?>, t: Throwable) {
                    activity?.runOnUiThread {
                        this@ActiveSessionsFragment.dismissProgressDialog()
                    }
                }
            })
        }
    }

    private fun initAdapter(sessions: List<Session>) {
        // The adapter and listeners are set up once; later refreshes hand it the new list.
        if (this.activeSessionsAdapter == null) {
            this.activeSessionsAdapter = ActiveSessionsAdapter(this.requireContext(), sessions)
            this.initRecyclerView()
            requireView().findViewById<RecyclerView>(R.id.sessionsRecyclerview).adapter = this.activeSessionsAdapter

            // Refresh repeats the whole load, including a new progress dialog and new service
            // objects.
            activeSessionsAdapter?.onRefreshClick = { this.initViewModel(payloadRequest()) }

            // A session with a null id is passed on as an empty string, so the confirmation dialog
            // still opens.
            activeSessionsAdapter?.onSessionStopClick = {
                showDialog(it.sessionId ?: "")
            }
        } else this.activeSessionsAdapter?.apply { this.sessions = sessions; notifyDataSetChanged() }
    }

    /**
     * Asks for confirmation first; only the positive button calls stopSession, and cancel does
     * nothing else.
     */
    private fun showDialog(sessionId: String){
        MaterialDialog(this.requireContext())
            .title(R.string.stop_session_alert_title)
            .message(R.string.stop_session_alert_desc)
            .negativeButton(R.string.cancel)
            .positiveButton(R.string.stop_session_alert_button_ok){ stopSession(sessionId) }
            .show()
    }

    /**
     * Shows a progress dialog and enqueues the stop request through the view model that the last
     * load created.
     */
    private fun stopSession(sessionId: String){
        this.initProgressDialog()
        this.viewModel.stopSession(
            stopSessionPayloadRequest(sessionId)
        ).enqueue(object: Callback<SessionStopResponse>{
            override fun onResponse(
                call: Call<SessionStopResponse>,
                response: Response<SessionStopResponse>
            ) {
                // Returns before any UI work if the fragment is no longer attached.
                if (this@ActiveSessionsFragment.context == null || !this@ActiveSessionsFragment.isAdded) return
                if (response.isSuccessful) {
                    activity?.runOnUiThread {
                        this@ActiveSessionsFragment.dismissProgressDialog()
                        // On success the list is reloaded, and initViewModel opens its own
                        // progress dialog. The badge recount relies on the host activity being
                        // MainActivity, because of the cast.
                        initViewModel(payloadRequest())
                        (requireContext() as MainActivity).checkNumberOfBadges()
                        // The server decides through message.show whether its title and
                        // description appear in a warning dialog.
                        if (response.body()!!.message.show){
                            this@ActiveSessionsFragment.showWarningDialog(response.body()!!.message.title, response.body()!!.message.description)
                        }
                    }
                } else{
                    // With no error body, the callback returns here.
                    val error = response.errorBody() ?: return
                    activity?.runOnUiThread {
                        this@ActiveSessionsFragment.dismissProgressDialog()
                        // The error body can only be read once
                        val errorString = error.string()
                        // A title or description that the parser cannot find falls back to an
                        // empty string, so the warning dialog still shows.
                        var title = parseErrorBodyTitle(errorString)
                        if (title == null) title = ""
                        var description = parseErrorBodyDesc(errorString)
                        if (description == null) description = ""
                        this@ActiveSessionsFragment.showWarningDialog(title, description)
                        (requireContext() as MainActivity).checkNumberOfBadges()
                    }
                }
            }

            // A network failure shows no message; it only dismisses the dialog and refreshes the
            // badge count.
            override fun onFailure(call: Call<SessionStopResponse>, t: Throwable) {
                activity?.runOnUiThread {
                    this@ActiveSessionsFragment.dismissProgressDialog()
                    (requireContext() as MainActivity).checkNumberOfBadges()
                }
            }
        })


    }

    /**
     * Runs once, from the first initAdapter call; fixed size tells RecyclerView that content
     * changes do not resize the view itself.
     */
    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.sessionsRecyclerview).layoutManager =
            LinearLayoutManager(this.context)
        requireView().findViewById<RecyclerView>(R.id.sessionsRecyclerview).setHasFixedSize(true)
    }

    /**
     * The group toggles every view in the empty-state message together.
     */
    private fun sessionGroupVisibility(visibility: Int) {
        requireView().findViewById<Group>(R.id.noActiveSessionsGroup).visibility = visibility
    }

    /** PAYLOAD REQUEST **/
    private fun payloadRequest(): PayloadRequest {
        // Language is the device's ISO code, e.g. "en" under an English locale. The session filter
        // travels in the markerRequestPayload field.
        return PayloadRequest(
            language = Locale.getDefault().language,
            apiMethod = "activeSessions",
            markerRequestPayload = sessionRequest()
        )
    }

    private fun sessionRequest(): PayloadSession {
        // Asks for sessions with status "active"; the three other fields are left null.
        return PayloadSession("active", null, null, null)
    }

    /**
     * Uses the same envelope as the list request, with apiMethod "stopSession" and only the
     * session id as payload.
     */
    private fun stopSessionPayloadRequest(sessionId: String): PayloadRequest{
        return PayloadRequest(
            language = Locale.getDefault().language,
            apiMethod = "stopSession",
            markerRequestPayload = stopSessionRequest(sessionId)
        )
    }

    private fun stopSessionRequest(sessionId: String): PayloadStopSession{
        return PayloadStopSession(sessionId = sessionId)
    }
}
