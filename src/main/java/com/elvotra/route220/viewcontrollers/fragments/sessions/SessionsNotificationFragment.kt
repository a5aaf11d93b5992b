/*
 * Shows one session notification's details: title, optional message and parsed date. newInstance
 * puts the notification into the arguments under NOTIFICATION. onCreate reads it back, and
 * onViewCreated sets up the back toolbar and binds the fields. The back arrow removes this
 * fragment through the activity's support fragment manager.
 */
package com.elvotra.route220.viewcontrollers.fragments.sessions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.sessions.SessionNotificationResponse
import com.elvotra.route220.util.parseRFCDate

/** FRAGMENT TO SHOW NOTIFICATION DETAILS  **/
class SessionsNotificationFragment : Fragment() {

    /**
     * Null when the fragment was created without arguments or without a notification under the
     * key; bindUI is then skipped and the layout keeps its defaults.
     */
    private var sessionNotificationResponse: SessionNotificationResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            sessionNotificationResponse = it.getParcelable(NOTIFICATION)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sessions_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initToolbar()
        this.sessionNotificationResponse?.let { this.bindUI(it) }
    }

    /** UI INIT **/
    private fun initToolbar(){
        requireView().findViewById<Toolbar>(R.id.tabsToolbar).title = this.getString(R.string.session_details)
        requireView().findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(
            requireContext(), R.drawable.ic_arrow_back)
        // Casts the context to AppCompatActivity, so the host must be one; the fragment removes
        // itself rather than popping the back stack.
        requireView().findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            (context as AppCompatActivity).supportFragmentManager.beginTransaction().remove(this).commit()
        }
    }

    private fun bindUI(sessionNotificationResponse: SessionNotificationResponse){
        try{
            // A null title leaves the title text as the layout defines it.
            sessionNotificationResponse.title?.let {
                requireView().findViewById<TextView>(R.id.notificationTxt).text = sessionNotificationResponse.title
            }
            // A missing message hides the description and clears its text, so no earlier text
            // remains visible.
            sessionNotificationResponse.message?.let {
                requireView().findViewById<TextView>(R.id.notificationDesc).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.notificationDesc).text = sessionNotificationResponse.message
            } ?: run {
                requireView().findViewById<TextView>(R.id.notificationDesc).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.notificationDesc).text = ""
            }
            // Fills the date only when parseRFCDate returns a value, displaying it through
            // toString; unparsable dates leave the field untouched.
            sessionNotificationResponse.date?.let {
                val date = parseRFCDate(sessionNotificationResponse.date)
                date?.let { requireView().findViewById<TextView>(R.id.notificationDate).text = date.toString() }
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }


    /**
     * Preferred way to create the fragment, since onCreate reads the notification only from these
     * arguments.
     */
    companion object {
        /** CREATES A SessionsNotificationFragment FOR THE GIVEN NOTIFICATION **/
        @JvmStatic
        fun newInstance(param1: SessionNotificationResponse) =
            SessionsNotificationFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(NOTIFICATION, param1)
                }
            }
    }

}
