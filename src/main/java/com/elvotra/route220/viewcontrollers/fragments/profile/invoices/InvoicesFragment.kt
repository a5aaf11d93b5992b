/*
 * Shows the user's invoices in a list and opens a selected invoice's download link in a browser.
 * Once the view exists, it sets up the toolbar, then the adapter backed by the invoices list, then
 * the view model. Setting up the view model immediately enqueues the invoice fetch, whose callback
 * fills the shared list and toggles the progress bar, the list and the empty-state group. Clicking
 * an invoice sends a second request for its link and opens the returned URL with a view intent.
 * Both requests wrap a method name and an optional payload in a PayloadRequest carrying the
 * English language code.
 */
package com.elvotra.route220.viewcontrollers.fragments.profile.invoices

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elvotra.route220.R
import com.elvotra.route220.adapters.InvoicesAdapter
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.invoices.InvoicePayloadRequest
import com.elvotra.route220.models.responses.user.invoices.Invoice
import com.elvotra.route220.models.responses.user.invoices.InvoicesResponse
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.profile.invoices.InvoicesRepository
import com.elvotra.route220.repository.profile.invoices.InvoicesRepositoryImpl
import com.elvotra.route220.viewcontrollers.activities.user.invoices.InvoicesViewModel
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InvoicesFragment : BaseFragment() {
    private var param1: String? = null
    private var param2: String? = null

    private lateinit var viewModel: InvoicesViewModel
    /**
     * This list is shared with the adapter: the fetch callback appends to it and then notifies the
     * adapter, so it must stay the same instance that initAdapter passes in.
     */
    private val invoices = arrayListOf<Invoice>()
    private lateinit var invoicesAdapter: InvoicesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_invoices, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: initViewModel starts the fetch whose callback uses invoicesAdapter, so
        // the adapter must exist first, and the click handler needs viewModel.
        initToolbar()
        initAdapter()
        initViewModel()
    }

    private fun initToolbar() {
        requireView().findViewById<Toolbar>(R.id.tabsToolbar).apply {
            title = getString(R.string.invoices)
            navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back)
            // Back navigation casts the host context to MainActivity, so hosting this fragment in
            // any other activity throws ClassCastException on tap.
            setNavigationOnClickListener { this@InvoicesFragment.context?.let { (it as MainActivity).onBackPressed() } }
        }
    }

    private fun initAdapter() {
        with(requireView().findViewById<RecyclerView>(R.id.recyclerView)) {
            layoutManager = LinearLayoutManager(requireContext())
            setHasFixedSize(true)
        }
        invoicesAdapter = InvoicesAdapter(requireContext(), invoices)
        with(requireView().findViewById<RecyclerView>(R.id.recyclerView)) {
            adapter = invoicesAdapter
        }
        // The invoice id is turned into a string and sent as the payload of the link request.
        invoicesAdapter.onInvoiceClick = {
            getInvoiceLink("${it.invoiceId}")
        }
    }

    private fun initViewModel() {
        val invoiceApi = ApiService.invoke(requireContext())
        val invoicesRepository: InvoicesRepository = InvoicesRepositoryImpl(invoiceApi)
        // This request has no payload, and the view model keeps this one object for every
        // getInvoices call.
        val payloadRequest = payloadRequest(LanguagesEnum.ENGLISH.language, "getInvoices", null)
        viewModel = InvoicesViewModel(
            invoicesRepository, payloadRequest
        )
        viewModel.getInvoices().enqueue(object : Callback<InvoicesResponse> {
            override fun onFailure(call: Call<InvoicesResponse>, t: Throwable) {
                // The callback can arrive after the view is destroyed, so it returns early when
                // there is no view.
                val root = view ?: return
                root.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                root.findViewById<Group>(R.id.noInvoicesGroup).visibility = View.VISIBLE
            }

            override fun onResponse(
                call: Call<InvoicesResponse>,
                response: Response<InvoicesResponse>
            ) {
                // The isAdded and context checks keep requireView and the adapter from being used
                // once the fragment has left its host. An unsuccessful or bodiless reply falls to
                // the empty state, but only while a view still exists.
                if (response.isSuccessful && response.body() != null && isAdded && context != null) {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    // Results are appended to whatever the list already holds.
                    invoices.addAll(response.body()!!.payload.invoices)
                    // An empty payload leaves the list hidden and shows the no-invoices group
                    // instead.
                    if (invoices.isNotEmpty()) {
                        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                            View.VISIBLE
                        requireView().findViewById<Group>(R.id.noInvoicesGroup).visibility =
                            View.GONE
                        invoicesAdapter.notifyDataSetChanged()
                    } else
                        requireView().findViewById<Group>(R.id.noInvoicesGroup).visibility =
                            View.VISIBLE
                } else if (view != null) {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    requireView().findViewById<Group>(R.id.noInvoicesGroup).visibility = View.VISIBLE
                }
            }
        })
    }

    private fun getInvoiceLink(invoiceId: String) {
        val linkRequest = payloadLinkRequest(invoiceId)
        val payloadRequest =
            payloadRequest(LanguagesEnum.ENGLISH.language, "getInvoiceDownloadLink", linkRequest)
        viewModel.getInvoiceLink(payloadRequest).enqueue(object : Callback<InvoicesResponse> {
            override fun onResponse(
                call: Call<InvoicesResponse>,
                response: Response<InvoicesResponse>
            ) {
                if (response.isSuccessful && response.body() != null && isAdded) {
                    // A reply with no link is ignored.
                    val urlLink = response.body()!!.payload.link ?: return
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(urlLink))
                    startActivity(browserIntent)
                }
            }

            // When the link request fails, the user gets no feedback.
            override fun onFailure(call: Call<InvoicesResponse>, t: Throwable) {}
        })
    }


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

    companion object {
        /**
         * Stores both strings in the arguments bundle under the same keys that onCreate reads
         * back.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            InvoicesFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
