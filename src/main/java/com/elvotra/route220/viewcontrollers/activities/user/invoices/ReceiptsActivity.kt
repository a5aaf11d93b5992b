/*
 * Shows receipts fetched from the API in a list and opens a receipt's download link when a row is
 * tapped. onCreate applies the customer theme, inflates the layout, then sets up the toolbar, the
 * adapter and the network call in that order. The receipts list is handed to InvoicesAdapter up
 * front and filled later by the getReceipts callback. That callback also switches between the
 * list, the progress bar and the empty-state group. A tap on a row goes back through the same
 * InvoicesViewModel with a getReceiptDownloadLink request and hands the returned URL to an app
 * that can view it.
 */
package com.elvotra.route220.viewcontrollers.activities.user.invoices

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.adapters.InvoicesAdapter
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.invoices.InvoicePayloadRequest
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.models.responses.user.invoices.Invoice
import com.elvotra.route220.models.responses.user.invoices.InvoicesResponse
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.profile.invoices.InvoicesRepository
import com.elvotra.route220.repository.profile.invoices.InvoicesRepositoryImpl
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getSelectedUser
import java.util.Locale
import jdroidcoder.ua.paginationrecyclerview.PaginationRecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReceiptsActivity : AppCompatActivity() {

    private var user: User? = null

    /**
     * Both lateinit fields are assigned during onCreate. The click handler set in initAdapter
     * reads viewModel, which initViewModel assigns right after it, so neither field may be touched
     * before onCreate has run.
     */
    private lateinit var viewModel: InvoicesViewModel
    private lateinit var invoicesAdapter: InvoicesAdapter
    /**
     * Backing list given to invoicesAdapter; it starts empty and is filled by the getReceipts
     * response, so notifyDataSetChanged must follow any change to it.
     */
    private val receipts = ArrayList<Invoice>()

    /**
     * Wraps the incoming context before the framework attaches it, so resources looked up through
     * this activity go through LokaliseContextWrapper; newBase!! throws if null is passed.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme has to be styled before setContentView, because views inflated afterwards read
        // their attributes from it.
        setCustomTheme()
        setContentView(R.layout.activity_user_receipts)
        // A missing "user" extra or JSON that Gson can't parse both leave user null; the stack
        // trace is printed and the screen still opens.
        user = intent.getStringExtra("user")?.let { userString ->
            try {
                Gson().fromJson(userString, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        initToolbar()
        initAdapter()
        initViewModel()
    }

    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.receipts)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun initAdapter() {
        findViewById<PaginationRecyclerView>(R.id.recyclerView).setLayoutManager(LinearLayoutManager(this))
        findViewById<PaginationRecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        invoicesAdapter = InvoicesAdapter(this, receipts)
        findViewById<PaginationRecyclerView>(R.id.recyclerView).adapter = invoicesAdapter
        invoicesAdapter.onInvoiceClick = {
            getInvoiceLink(it.invoiceId.toString())
        }
    }

    private fun initViewModel() {
        val service = ApiService(this)
        val repository: InvoicesRepository = InvoicesRepositoryImpl(service)
        // The list request uses the device locale's language code, e.g. "en" or "fr", while the
        // link request below always uses LanguagesEnum.ENGLISH.
        val language = Locale.getDefault().language
        // getReceipts takes no argument, so the payload is null.
        val request = payloadRequest(language, "getReceipts", null)
        viewModel = InvoicesViewModel(repository, request)
        viewModel.getInvoices().enqueue(object : Callback<InvoicesResponse> {
            override fun onFailure(call: Call<InvoicesResponse>, t: Throwable) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                findViewById<Group>(R.id.noInvoicesGroup).visibility = View.VISIBLE
            }

            override fun onResponse(
                call: Call<InvoicesResponse>,
                response: Response<InvoicesResponse>
            ) {
                // A non-successful or empty response hides the progress bar and shows the empty
                // state, as a network failure does.
                if (response.isSuccessful && response.body() != null) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    // addAll appends to whatever the list already holds; on a fresh screen it is
                    // empty, so afterwards it holds exactly the returned invoices.
                    receipts.addAll(response.body()!!.payload.invoices)
                    // A successful response with an empty invoices array also ends in the empty
                    // state, and the list's visibility is left as the layout set it.
                    if (receipts.isNotEmpty()) {
                        findViewById<PaginationRecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        findViewById<Group>(R.id.noInvoicesGroup).visibility = View.GONE
                        invoicesAdapter.notifyDataSetChanged()
                    } else {
                        findViewById<Group>(R.id.noInvoicesGroup).visibility = View.VISIBLE
                    }
                } else {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    findViewById<Group>(R.id.noInvoicesGroup).visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Builds a nested request: invoiceId "42" becomes InvoicePayloadRequest("42"), which is
     * wrapped as the payload of a getReceiptDownloadLink PayloadRequest and sent through the view
     * model's getInvoiceLink.
     */
    private fun getInvoiceLink(invoiceId: String) {
        val request = payloadLinkRequest(invoiceId)
        val request1 = payloadRequest(LanguagesEnum.ENGLISH.language, "getReceiptDownloadLink", request)
        viewModel.getInvoiceLink(request1).enqueue(object : Callback<InvoicesResponse> {
            override fun onFailure(call: Call<InvoicesResponse>, t: Throwable) {

            }

            override fun onResponse(
                call: Call<InvoicesResponse>,
                response: Response<InvoicesResponse>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    // The download URL comes back in payload.link of the same InvoicesResponse
                    // type that the list call uses.
                    val link = response.body()!!.payload.link!!
                    // ACTION_VIEW with the parsed URI lets the system choose an app that can
                    // handle the link, such as a browser.
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    browserIntent.data = Uri.parse(link)
                    startActivity(browserIntent)
                }
            }
        })
    }

    /**
     * Every API call here is a PayloadRequest: a language code, a method name such as
     * "getReceipts", and an optional payload object.
     */
    private fun payloadRequest(language: String, method: String, payload: Any?): PayloadRequest {
        return PayloadRequest(language, method, payload)
    }

    private fun payloadLinkRequest(invoiceId: String): InvoicePayloadRequest {
        return InvoicePayloadRequest(invoiceId)
    }

    private fun recreateTheme() {

    }

    /**
     * Compares the stored user's customizationType with three known values and applies the
     * matching style with force=true, so its attributes replace the default theme's. For example,
     * MOBILIZE.value selects MobilizeAppTheme. A null user, a null type or any other value leaves
     * the default theme in place.
     */
    private fun setCustomTheme() {
        val user = getSelectedUser(this)
        if (user != null && user.customizationType != null) {
            if (user.customizationType == CustomizationType.MOBILIZE.value)
                theme.applyStyle(R.style.MobilizeAppTheme, true)
            else if (user.customizationType == CustomizationType.LEASEPLAN.value)
                theme.applyStyle(R.style.LeaseplanAppTheme, true)
            else if (user.customizationType == CustomizationType.PARKINGPLUS.value)
                theme.applyStyle(R.style.ParkingAppTheme, true)
        }
    }
}
