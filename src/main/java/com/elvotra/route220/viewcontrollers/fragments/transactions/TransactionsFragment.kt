/*
 * Shows the user's transactions as a paged list and opens a detail screen when a row that has
 * details is tapped. onViewCreated sets up the toolbar and list, registers a page listener, then
 * requests page 1. Each page number becomes a request carrying the device language, and
 * initViewModel sends it through a fresh repository built around the current `user`. A successful
 * response goes to updateAdapter, which creates the adapter on the first result and appends on
 * later ones. `user` is set from outside and read whenever a request is built or a detail screen
 * is opened.
 */
package com.elvotra.route220.viewcontrollers.fragments.transactions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.elvotra.route220.R
import com.elvotra.route220.adapters.TransactionsAdapter
import com.elvotra.route220.models.requests.transactions.PayloadTransactions
import com.elvotra.route220.models.requests.transactions.PayloadTransactionsRequest
import com.elvotra.route220.models.responses.transactions.Transaction
import com.elvotra.route220.models.responses.transactions.TransactionsResponse
import com.elvotra.route220.models.responses.user.Payload
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.transactions.TransactionsRepository
import com.elvotra.route220.repository.transactions.TransactionsRepositoryImpl
import com.elvotra.route220.util.affectOnItemClicks
import com.elvotra.route220.util.getEncodedAuthStringFromSelectedUser
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment

import java.util.Locale

import jdroidcoder.ua.paginationrecyclerview.OnPageChangeListener

import kotlinx.android.synthetic.main.fragment_transactions.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TransactionsFragment : BaseFragment() {

    /**
     * Replaced on every page request, so it only ever holds the instance for the latest call.
     */
    private lateinit var viewModel: TransactionsViewModel
    /**
     * Stays null until the first successful response; whether it is null decides if updateAdapter
     * creates a new adapter or appends to this one.
     */
    private var transactionsAdapter: TransactionsAdapter? = null
    var user: Payload? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_transactions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a context, none of the setup below runs and no request is made.
        if (context == null) return

        initToolbar()
        initRecyclerView()
        // Page 1 is requested directly below; the listener turns each page number it reports into
        // a new request.
        recyclerView.setOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageChange(page: Int) {
                initViewModel(payloadRequest(page))
            }
        })
        initViewModel(payloadRequest(1))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireContext().getEncodedAuthStringFromSelectedUser()
    }

    private fun initToolbar() {
        tabsToolbar.title = getString(R.string.transactions)
        tabsToolbar.navigationIcon =
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back)
        // Removes this fragment from the activity's fragment manager instead of popping a back
        // stack, and casts the context to AppCompatActivity.
        tabsToolbar.setNavigationOnClickListener {
            (context as AppCompatActivity).supportFragmentManager.beginTransaction().remove(this)
                .commit()
        }
    }

    private fun initViewModel(transactionsRequest: PayloadTransactionsRequest) {
        // A new ApiService and repository are built for each page, so each request uses whatever
        // `user` holds at that moment.
        val repository: TransactionsRepository =
            TransactionsRepositoryImpl(apiService = ApiService(requireContext(), user))
        viewModel = TransactionsViewModel(repository).apply {
            getTransaction(
                transactionsRequest
            ).enqueue(object : Callback<TransactionsResponse> {
                override fun onFailure(call: Call<TransactionsResponse>, t: Throwable) {
                    // As in onResponse, a late callback after the view is gone is printed and swallowed.
                    try {
                        progressBar.visibility = View.GONE
                        // Checking isAdded keeps requireContext from throwing when the fragment
                        // has been detached before the callback arrives.
                        if (isAdded) {
                            Toast.makeText(requireContext(), t.localizedMessage ?: t.toString(), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onResponse(
                    call: Call<TransactionsResponse>,
                    response: Response<TransactionsResponse>
                ) {
                    try {
                        // The progress bar is hidden first, so it is cleared even when the
                        // response is rejected below.
                        progressBar.visibility = View.GONE

                        // If any check fails, for example an unsuccessful status or an empty body,
                        // the list is left unchanged.
                        if (response.body() != null && response.isSuccessful && isAdded && context != null) {
                            updateAdapter(response.body()!!.payloadTransactionsResponse.transactions as MutableList<Transaction>)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }
    }

    private fun updateAdapter(transactions: MutableList<Transaction>) {
        // For example, the page 1 result creates the adapter and the click handler, and the page 2
        // result reaches addItems and is appended after page 1.
        if (transactionsAdapter == null) {
            transactionsAdapter = TransactionsAdapter(context = requireContext(), transactions = transactions)
            recyclerView.adapter = transactionsAdapter
            recyclerView.affectOnItemClicks { position, _ ->
                if (transactionsAdapter != null) {
                    transactionsAdapter!!.getItemAtPosition(position).let {
                        // Only transactions whose hasDetails returns true open a screen; the
                        // detail fragment is added over rootHost with slide animations and gets
                        // the same user.
                        if (it.hasDetails()) {
                            if (context != null) {
                                TransactionDetailsFragment().apply {
                                    user = this@TransactionsFragment.user
                                    transaction = it
                                    (this@TransactionsFragment.requireContext() as AppCompatActivity).supportFragmentManager.beginTransaction()
                                        .setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
                                        .add(R.id.rootHost, this)
                                        .commit()
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Appends rather than replaces, so the pages build up in the order their responses
            // arrive.
            transactionsAdapter!!.addItems(transactions)
        }
    }

    private fun initRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)
    }

    /**
     * For example, page 3 on a device set to English builds language "en", apiMethod
     * "getTransactions" and a payload with page 3.
     */
    private fun payloadRequest(page: Int) = PayloadTransactionsRequest(
        language = Locale.getDefault().language,
        apiMethod = "getTransactions",
        payload = transactionsRequest(page)
    )

    private fun transactionsRequest(page: Int) = PayloadTransactions(page = page)
}
