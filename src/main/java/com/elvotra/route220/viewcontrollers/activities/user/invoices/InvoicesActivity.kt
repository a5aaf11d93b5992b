/*
 * Shows the user's invoices and lets them switch billing on or off. onCreate first applies a theme
 * based on the stored user's customization type. It then reads the user passed as JSON in the
 * launch intent and wires the toolbar, the list, the invoice view model and the user-profile view
 * model, before binding the billing switch and the profile status row. The invoice list is fetched
 * once and appended to a shared ArrayList that the adapter reads. Tapping an invoice requests a
 * download link and opens it in another app. Flipping the switch sends a billing toggle behind a
 * progress dialog, and on success stores the updated user encrypted.
 */
package com.elvotra.route220.viewcontrollers.activities.user.invoices

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.adapters.InvoicesAdapter
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.invoices.InvoicePayloadRequest
import com.elvotra.route220.models.requests.user.ToggleBillingRequest
import com.elvotra.route220.models.requests.user.UserRequest
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.models.responses.user.invoices.Invoice
import com.elvotra.route220.models.responses.user.invoices.InvoicesResponse
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.network.profile.UserProfileDataSourceImpl
import com.elvotra.route220.repository.profile.UserProfileRepository
import com.elvotra.route220.repository.profile.UserProfileRepositoryImpl
import com.elvotra.route220.repository.profile.invoices.InvoicesRepository
import com.elvotra.route220.repository.profile.invoices.InvoicesRepositoryImpl
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.encryptStoreUserInfo
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.viewcontrollers.activities.WebViewActivity
import com.elvotra.route220.viewcontrollers.fragments.profile.UserProfileViewModel
import com.elvotra.route220.viewcontrollers.fragments.profile.UserProfileViewModelFactory
import java.net.URLEncoder
import java.util.Locale
import kotlinx.android.synthetic.main.activity_user_invoices.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InvoicesActivity : AppCompatActivity() {

    private lateinit var invoicesAdapter: InvoicesAdapter
    private lateinit var viewModel: InvoicesViewModel
    private lateinit var userProfileViewModel: UserProfileViewModel
    /**
     * The same list instance is handed to InvoicesAdapter, so addAll followed by
     * notifyDataSetChanged is how fetched rows reach the screen.
     */
    private val invoices = ArrayList<Invoice>()
    /**
     * Holds whichever dialog was shown last, so dismissProgressDialog and onDestroy only ever
     * close the most recent one.
     */
    private var progressDialog: MaterialDialog? = null
    /**
     * Stays null when the intent has no "user" extra or its JSON fails to parse; bindUI then wires
     * nothing.
     */
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Styles are applied before setContentView so the inflated layout picks them up.
        setCustomTheme()
        setContentView(R.layout.activity_user_invoices)
        // Must run before initUserProfileViewModel and bindUI, which both read user.
        getUserFromIntent()
        initToolbar()
        // The adapter must exist before initViewModel, because the fetch callback notifies it.
        initAdapter()
        initViewModel()
        initUserProfileViewModel()
        bindUI()
    }

    private fun bindUI() {
        user?.let {
            // wantsBilling is nullable; when it is null the switch keeps its layout default.
            it.wantsBilling?.let { wantsBilling ->
                invoiceSwitch.isChecked = wantsBilling
            }
            // The listener is attached after the initial isChecked is set, so seeding the switch
            // does not send a toggle request.
            invoiceSwitch.setOnCheckedChangeListener { _, isChecked ->
                toggleBilling(isChecked)
            }
            layoutCheckInvoiceProfile.setOnClickListener { _ ->
                try {
                    val email = URLEncoder.encode("${it.email}", "UTF-8")
                    val password = URLEncoder.encode("${it.userPassword}", "UTF-8")
                    val params = "email=$email&password=$password"
                    val intent = Intent(this@InvoicesActivity, WebViewActivity::class.java)
                    intent.putExtra("postDataInvoice", params)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The status row's title, description and icon all follow isValidProfile.
            if(it.isValidProfile) {
                checkInvoiceProfile.text = getString(R.string.profile_invoice_data_ok_title)
                checkInvoiceProfileDesc.text = getString(R.string.profile_invoice_data_ok_desc)
                checkInvoiceProfileImage.setImageDrawable(ContextCompat.getDrawable(this@InvoicesActivity, R.drawable.ic_baseline_check_circle_24))
            } else {
                checkInvoiceProfile.text = getString(R.string.profile_invoice_data_ko_title)
                checkInvoiceProfileDesc.text = getString(R.string.profile_invoice_data_ko_desc)
                checkInvoiceProfileImage.setImageDrawable(ContextCompat.getDrawable(this@InvoicesActivity, R.drawable.ic_baseline_warning_24))
            }
            // Private users lose layoutEom; nothing here makes it visible again.
            if(it.isPrivate) {
                layoutEom.visibility = View.GONE
            }
        }
    }

    /**
     * A malformed JSON extra is caught and logged, leaving user null.
     */
    private fun getUserFromIntent() {
        intent.getStringExtra("user")?.let {
            try {
                user = Gson().fromJson(it, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun recreateTheme() {
    }

    private fun initToolbar() {
        tabsToolbar.title = getString(R.string.invoices)
        tabsToolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        tabsToolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun initAdapter() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        invoicesAdapter = InvoicesAdapter(this, invoices)
        recyclerView.adapter = invoicesAdapter
        // The invoice id is turned into a string before it goes into the link request payload.
        invoicesAdapter.onInvoiceClick = {
            getInvoiceLink(it.invoiceId.toString())
        }
    }

    private fun initViewModel() {
        // Repository
        val apiService = ApiService(this)
        val paymentRepositoryImpl: InvoicesRepository = InvoicesRepositoryImpl(apiService)

        // Request Payload
        val language = Locale.getDefault().language
        // The list request carries the device language and no payload; InvoicesViewModel keeps
        // this payload for every getInvoices call.
        val requestPayload = payloadRequest(language, "getInvoices", null)
        // ViewModel
        viewModel = InvoicesViewModel(paymentRepositoryImpl, requestPayload)

        viewModel.getInvoices().enqueue(object : Callback<InvoicesResponse> {
            override fun onResponse(call: Call<InvoicesResponse>, response: Response<InvoicesResponse>) {
                // The progress bar is hidden in every outcome: success, error response and
                // failure.
                if(response.isSuccessful && response.body() != null) {
                    progressBar.visibility = View.GONE
                    // addAll appends, and the list starts empty because this fetch runs once per
                    // onCreate.
                    invoices.addAll(response.body()!!.payload.invoices)
                    // With an empty payload only the empty-state group is shown, and recyclerView
                    // keeps its layout visibility.
                    if(invoices.isNotEmpty()) {
                        recyclerView.visibility = View.VISIBLE
                        noInvoicesGroup.visibility = View.GONE
                        invoicesAdapter.notifyDataSetChanged()
                    } else {
                        noInvoicesGroup.visibility = View.VISIBLE
                    }
                } else {
                    // An error response looks the same to the user as an empty list.
                    progressBar.visibility = View.GONE
                    noInvoicesGroup.visibility = View.VISIBLE
                }
            }

            override fun onFailure(call: Call<InvoicesResponse>, t: Throwable) {
                progressBar.visibility = View.GONE
                noInvoicesGroup.visibility = View.VISIBLE
            }
        })
    }

    private fun getInvoiceLink(invoiceId: String) {
        // The link request always uses English whatever the device language, and wraps the invoice
        // id in InvoicePayloadRequest.
        val requestPayload = payloadRequest(
            LanguagesEnum.ENGLISH.language,
            "getInvoiceDownloadLink",
            payloadLinkRequest(invoiceId)
        )
        viewModel.getInvoiceLink(requestPayload).enqueue(object : Callback<InvoicesResponse> {
            override fun onResponse(call: Call<InvoicesResponse>, response: Response<InvoicesResponse>) {
                if(response.isSuccessful && response.body() != null) {
                    // A body without a link ends the callback silently.
                    val downloadUrl = response.body()!!.payload.link ?: return
                    // ACTION_VIEW lets the system choose an app that can open the URL.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(downloadUrl)
                    startActivity(intent)
                }
            }

            override fun onFailure(call: Call<InvoicesResponse>, t: Throwable) {}
        })
    }

    /**
     * Builds the envelope used by every request here, in the order language, method name, optional
     * payload.
     */
    private fun payloadRequest(language: String, method: String, payload: Any?): PayloadRequest {
        return PayloadRequest(
            language,
            method,
            payload
        )
    }

    private fun payloadLinkRequest(invoiceId: String): InvoicePayloadRequest {
        return InvoicePayloadRequest(
            invoiceId
        )
    }

    /**
     * Shows the progress dialog first, then sends the toggle through the user-profile view model.
     * The dialog is closed on any response or failure.
     */
    private fun toggleBilling(isChecked: Boolean) {
        initProgressDialog()
        userProfileViewModel.toggleBilling(toggleBillingPayloadRequest(isChecked)).enqueue(object :
            Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                runOnUiThread {
                    dismissProgressDialog()
                }
                // Local state changes only for a successful response with a body.
                if(response.isSuccessful && response.body() != null) {
                    try {
                        user?.let {
                            // The in-memory user is updated before serialisation, so the JSON
                            // stored next carries the new wantsBilling.
                            it.wantsBilling = isChecked
                            invoiceSwitch.isChecked = isChecked
                            encryptStoreUserInfo(this@InvoicesActivity, Gson().toJson(user))
                            runOnUiThread {
                                dismissProgressDialog()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    dismissProgressDialog()
                }
            }
        })
    }

    private fun toggleBillingPayloadRequest(isChecked: Boolean): PayloadRequest {
        // Request Payload
        val language = Locale.getDefault().language
        // The argument order is language, method, payload, unlike UserRequest, which puts the
        // method first.
        return PayloadRequest(
            language,
            "userToggleBilling",
            toggleBillingRequest(isChecked),
        )
    }

    private fun toggleBillingRequest(isChecked: Boolean): ToggleBillingRequest {
        return ToggleBillingRequest(
            isChecked
        )
    }

    /**
     * Unlike the invoice repository, this ApiService is built with the parsed user.
     * ViewModelProvider reuses a view model already held for this activity and calls the factory
     * only when none exists.
     */
    private fun initUserProfileViewModel() {
        // Repository
        val apiService = ApiService(this, user)
        val userProfileRepositoryImpl: UserProfileRepository =
            UserProfileRepositoryImpl(UserProfileDataSourceImpl(apiService))

        // ViewModel
        userProfileViewModel = ViewModelProvider(
            this,
            UserProfileViewModelFactory(
                userPayloadRequest(),
                userProfileRepositoryImpl
            )
        )[UserProfileViewModel::class.java]
    }

    /**
     * The getUserDetail request takes the method name first, then the language, and has no
     * payload.
     */
    private fun userPayloadRequest(): UserRequest {
        val language = Locale.getDefault().language
        return UserRequest(
            "getUserDetail",
            language,
            null
        )
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping the base context with LokaliseContextWrapper lets string lookups go through
        // Lokalise; `!!` throws if newBase is null.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    /**
     * Builds a new dialog on each call. The cancel button dismisses whatever progressDialog refers
     * to at the moment it is clicked.
     */
    private fun initProgressDialog() {
        val dialogBuilder = MaterialDialog(this)
        val customView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        customView.findViewById<TextView>(R.id.cancel).setOnClickListener { progressDialog?.dismiss() }
        dialogBuilder.customView(view = customView)
        progressDialog = dialogBuilder
        progressDialog?.show()
    }

    /**
     * Stores the warning in progressDialog too, so dismissProgressDialog and onDestroy close it as
     * well.
     */
    private fun showWarningDialog(title: String, description: String) {
        val dialogNoNet = MaterialDialog(this).title(text = title).message(text = description)
        dialogNoNet.positiveButton(R.string.ok)
        progressDialog = dialogNoNet
        progressDialog?.show()
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        // Closes any dialog still showing so it does not outlive the activity's window.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private fun setCustomTheme() {
        // Reads the stored user, not the intent one, because setCustomTheme runs before
        // getUserFromIntent.
        getSelectedUser(this)?.let {
            // A null or unrecognised type leaves the default theme in place.
            it.customizationType?.let { type ->
                if(type == CustomizationType.MOBILIZE.value)
                    theme.applyStyle(R.style.MobilizeAppTheme, true)
                else if(type == CustomizationType.LEASEPLAN.value)
                    theme.applyStyle(R.style.LeaseplanAppTheme, true)
                else if(type == CustomizationType.PARKINGPLUS.value)
                    theme.applyStyle(R.style.ParkingAppTheme, true)
            }
        }
    }
}
