/*
 * Shared base for the app's fragments. It starts activities, adds or removes fragments through the
 * host, gives each fragment a main-thread coroutine scope, and owns one progress dialog and one
 * warning dialog. onCreate must run before any coroutine is launched, because it creates the Job
 * the scope is built on. onDestroy closes both dialogs and then cancels that Job.
 */
package com.elvotra.route220.viewcontrollers.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.elvotra.route220.R
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.elvotra.route220.viewcontrollers.activities.WebViewActivity
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class BaseFragment : Fragment(), CoroutineScope {

    /**
     * Created in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var job: Job

    protected fun launchWebActivity(url: String, title: String) {

        // A detached fragment has no context, so the call does nothing instead of letting
        // requireContext throw.
        if (context != null) {

            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("toolbar", title)
            requireContext().startActivity(intent)
        }
    }

    /**
     * Starts the given screen class with only the toolbar title as an extra.
     */
    protected fun launchActivity(title: String, activity: Class<AppCompatActivity>) {

        if (context != null) {

            val intent = Intent(context, activity)
            intent.putExtra("toolbar", title)
            requireContext().startActivity(intent)
        }
    }

    /**
     * The host must be a MainActivity or the cast throws ClassCastException; commit() schedules
     * the transaction rather than running it at once.
     */
    protected fun addFragment(id: Int, fragment: Fragment) {

        if (context != null) {

            (context as MainActivity).getSupportFragmentManager().beginTransaction().add(id, fragment).commit()
        }
    }

    protected fun removeFragment(fragment: Fragment) {

        if (context != null) {

            (context as AppCompatActivity).getSupportFragmentManager().beginTransaction().remove(fragment).commit()
        }
    }

    /**
     * Coroutines launched from this fragment run on the main thread and are all cancelled together
     * when job is cancelled in onDestroy.
     */
    override val coroutineContext: CoroutineContext
        get() {

        return job + Dispatchers.Main
    }

    /** What the host screen does for its fragments: opening the login, for one. */
    interface FragmentEventListener {
        fun onClickLoginGlobal()
    }

    /** The host activity, when it handles the fragments' events. */
    protected var fragmentEventListener: FragmentEventListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast leaves the field null when the host does not implement the interface, so
        // callers must null-check it.
        fragmentEventListener = context as? FragmentEventListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        job = Job()
    }

    fun recreateTheme(): Int? {
        return null
    }

    /** The progress dialog; a warning has its own, so dismissing the progress leaves it shown. */
    private var progressDialog: MaterialDialog? = null
    private var warningDialog: MaterialDialog? = null

    /**
     * Shows a dialog built from custom_dialog; any failure, such as requireContext throwing while
     * detached, is printed and no dialog is shown.
     */
    protected fun initProgressDialog() {

        try {
            val builder = requireContext()

            val dialog = MaterialDialog(builder)

            var dialogView = LayoutInflater.from(builder).inflate(R.layout.custom_dialog, null)

            val cancelButton = dialogView.findViewById<TextView>(R.id.cancel)

            cancelButton.setOnClickListener{
                // Reads the field when clicked, so it closes the progress dialog most recently
                // stored here.
                progressDialog?.dismiss()
            }

            dialog
                .customView(view = dialogView)

            progressDialog = dialog
            progressDialog!!.show()
        }
        catch(ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Same error handling as initProgressDialog: exceptions are printed, not thrown.
     */
    protected fun showWarningDialog(title: String, description: String) {

        try {
            val builder = requireContext()

            val dialog = MaterialDialog(builder)
                .title(null, title)
                .message(null, description)

            dialog
                .positiveButton(R.string.ok)

            // onDestroy dismisses the warning too.
            warningDialog = dialog
            warningDialog!!.show()
        }
        catch(ex: Exception) {
            ex.printStackTrace()
        }
    }

    protected fun dismissProgressDialog() {

        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        // Both dialogs are dismissed before super.onDestroy, and job is cancelled last, ending
        // coroutines still running in this scope.
        progressDialog?.dismiss()
        warningDialog?.dismiss()
        super.onDestroy()
        job.cancel()
    }
}
