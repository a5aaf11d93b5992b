/*
 * Shows a screen with the details of one transaction, split into three optional sections: a
 * charging session, up to two cost rows, and an invoice link. Once the view exists, onViewCreated
 * sets up the toolbar and builds the invoices view model. It then fills the sections from the user
 * and transaction fields, which must already be set. Tapping the invoice card sends an
 * asynchronous request for a download link, and a returned link is opened with a VIEW intent.
 */
package com.elvotra.route220.viewcontrollers.fragments.transactions

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.elvotra.route220.R
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.invoices.InvoicePayloadRequest
import com.elvotra.route220.models.responses.sessions.Session
import com.elvotra.route220.models.responses.transactions.Transaction
import com.elvotra.route220.models.responses.user.Payload
import com.elvotra.route220.models.responses.user.invoices.InvoicesResponse
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.profile.invoices.InvoicesRepository
import com.elvotra.route220.repository.profile.invoices.InvoicesRepositoryImpl
import com.elvotra.route220.util.currency
import com.elvotra.route220.util.parseRFCDate
import com.elvotra.route220.util.returnMinutesAndSeconds
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import com.elvotra.route220.viewcontrollers.activities.user.invoices.InvoicesViewModel

import kotlinx.android.synthetic.main.fragment_transaction_details.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TransactionDetailsFragment: BaseFragment() {

    /**
     * Assigned only in initViewModel; reading it earlier throws
     * UninitializedPropertyAccessException, so getInvoiceLink depends on onViewCreated having run
     * first.
     */
    private lateinit var viewModel: InvoicesViewModel
    /**
     * Both public fields must be assigned before the view is created; if either is still null,
     * bindUI is skipped and the layout keeps its default contents.
     */
    var user: Payload? = null
    var transaction: Transaction? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_transaction_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A detached fragment has no context, and the later steps need requireContext and
        // resources, so setup stops here.
        if (context == null) return

        initToolbar()
        initViewModel()

        user?.let {
            transaction?.let {
                bindUI(user!!, transaction!!)
            }
        }
    }

    private fun initToolbar() {

        requireView().findViewById<Toolbar>(R.id.tabsToolbar).title = resources.getString(R.string.transaction_details)

        this.requireView().findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon =
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back)

        // Back navigation removes this fragment through the host's support fragment manager, so
        // the host must be an AppCompatActivity or the cast throws.
        this.requireView().findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            context ?: return@setNavigationOnClickListener

            (context as AppCompatActivity).supportFragmentManager
                .beginTransaction()
                .remove(this)
                .commit()
        }
    }

    /**
     * Each of the three sections is shown or hidden on its own, so a transaction can show any mix
     * of session, cost rows and invoice.
     */
    private fun bindUI(user: Payload, transaction: Transaction) {
        transaction.session?.let {
            requireView().textViewSession.visibility = View.VISIBLE
            requireView().cardViewSession.visibility = View.VISIBLE
            bindSession(it)
        } ?: run {
            requireView().textViewSession.visibility = View.GONE
            requireView().cardViewSession.visibility = View.GONE
        }

        // Only a positive count shows the cost section; bindEconomics then decides whether one or
        // both rows appear.
        if (transaction.numberOfEconomics() > 0) {
            requireView().textViewEconomic.visibility = View.VISIBLE
            requireView().cardViewEconomic.visibility = View.VISIBLE
            bindEconomics(transaction)
        } else {
            requireView().textViewEconomic.visibility = View.GONE
            requireView().cardViewEconomic.visibility = View.GONE
        }

        if (transaction.hasInvoice()) {
            requireView().textViewInvoice.visibility = View.VISIBLE
            requireView().cardViewInvoice.visibility = View.VISIBLE

            // The listener reads invoiceId when it is tapped, and a null id makes the tap do
            // nothing.
            requireView().cardViewInvoice.setOnClickListener {

                if (transaction.invoiceId != null) {
                    getInvoiceLink(transaction.invoiceId.toString())
                }

            }

        } else {
            requireView().textViewInvoice.visibility = View.GONE
            requireView().cardViewInvoice.visibility = View.GONE
        }
    }

    /**
     * Fields with nothing to show are handled in different ways: a null start or end, or a date
     * that parseRFCDate cannot turn into text, leaves that TextView as it was. A null cost or
     * energy is printed literally as "null" by the string templates.
     */
    private fun bindSession(session: Session) {
        requireView().sessionLocation.text = session.stationName
        session.sessionStart?.let {
            parseRFCDate(it)?.let { startDate ->
                requireView().startDate.text = startDate
            }
        }

        session.sessionEnd?.let {
            parseRFCDate(it)?.let { endDate ->
                requireView().endDate.text = endDate
            }
        }

        val duration = returnMinutesAndSeconds(session.chargeTime)
        requireView().chargeTime.text = duration

        val duration2 = returnMinutesAndSeconds(session.time)
        requireView().sessionTime.text = duration2

        // cost icon: money for euro amounts, ladybug otherwise
        if (session.cost?.contains("€") == true) {
            requireView().imageViewCost.setImageResource(R.drawable.ic_money)
        } else {
            requireView().imageViewCost.setImageResource(R.drawable.ic_buy_ladybug_2)
        }

        // CO2
        requireView().sessionCO2.text = session.co2

        // charged
        requireView().batteryCharged.text = "${session.energy} kWh"

        // The cost cell is always made visible here, even when session.cost is null.
        requireView().costCell.visibility = View.VISIBLE
        requireView().usedLadyBugs.text = "${session.cost}"
    }

    private fun bindEconomics(transaction: Transaction) {

        // Both rows are hidden first, so any count other than 1 or 2 leaves the section with no
        // visible rows.
        requireView().row1.visibility = View.GONE
        requireView().row2.visibility = View.GONE

        if (transaction.numberOfEconomics() == 1) {
            requireView().row1.visibility = View.VISIBLE
            requireView().row2.visibility = View.GONE
        }

        if (transaction.numberOfEconomics() == 2) {
            requireView().row1.visibility = View.VISIBLE
            requireView().row2.visibility = View.VISIBLE
        }

        // Each type branch writes only the rows it uses. For sessionPoints, row 2 keeps the texts
        // and image from the layout, and it is shown only if the count is 2.
        if (transaction.transacionType == Transaction.TransactionType.sessionPoints) {

            requireView().row1ImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_bolt
                )
            )
            requireView().row1eventDescValue.text = getString(R.string.session_cost)

            val amount: Double = transaction.amount ?:0.0
            requireView().row1amountLabelValue.text = "${currency(amount)} €"

        }

        if (transaction.transacionType == Transaction.TransactionType.sessionCash) {

            requireView().row1ImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_bolt
                )
            )
            requireView().row1eventDescValue.text = getString(R.string.session_cost)
            // Row 1 shows the amount minus the fixed 1.00 € fee that row 2 shows. For example, an
            // amount of 15.0 gives currency(14.0) in row 1. A null amount counts as 0.0, so row 1
            // gets currency(-1.0).
            val amount: Double = (transaction.amount ?:0.0) - 1.0
            requireView().row1amountLabelValue.text = "${currency(amount)} €"

            requireView().row2ImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_baseline_credit_card_24
                )
            )
            requireView().row2eventDescValue.text = getString(R.string.session_fee)
            requireView().row2amountLabelValue.text = "1.00 €"

        }

        if (transaction.transacionType == Transaction.TransactionType.topUp0) {

            requireView().row1ImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_baseline_arrow_circle_up_24
                )
            )
            requireView().row1eventDescValue.text = getString(R.string.top_up_0)
            // This is the same split as sessionCash: the amount less 1.0 goes in row 1, and a
            // fixed "1.00 €" top-up fee goes in row 2.
            val amount: Double = (transaction.amount ?:0.0)-1.0
            requireView().row1amountLabelValue.text = "${currency(amount)} €"

            requireView().row2ImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_baseline_credit_card_24
                )
            )
            requireView().row2eventDescValue.text = getString(R.string.top_up_fee)

            requireView().row2amountLabelValue.text = "1.00 €"

        }

        if (transaction.transacionType == Transaction.TransactionType.autoRecharge) {

            requireView().row1ImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_baseline_arrow_circle_up_24
                )
            )
            requireView().row1eventDescValue.text = getString(R.string.top_up_0)
            // Row 2 is fixed at "10.00 €", so row 1 shows the rest. For example, an amount of 30.0
            // gives currency(20.0), and a null amount gives currency(-10.0).
            val amount: Double = (transaction.amount ?:0.0) - 10.0
            requireView().row1amountLabelValue.text = "${currency(amount)} €"

            requireView().row2ImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_refresh
                )
            )
            requireView().row2eventDescValue.text = getString(R.string.auto_recharge_10)
            requireView().row2amountLabelValue.text = "10.00 €"

        }

    }

    /**
     * The language is fixed to English whatever the device locale is. The "getInvoices" request
     * with a null payload is given to the view model when it is built, and this file only calls
     * getInvoiceLink on it.
     */
    private fun initViewModel() {
        val apiService = ApiService(requireContext())
        val repository: InvoicesRepository = InvoicesRepositoryImpl(apiService)

        val language = LanguagesEnum.ENGLISH.language

        val request = payloadRequest(language, "getInvoices", null)

        viewModel = InvoicesViewModel(repository, request)
    }

    /**
     * The invoice id is wrapped in an InvoicePayloadRequest under the method name
     * "getInvoiceDownloadLink". The call is enqueued, so the result arrives later in the callback,
     * possibly after the fragment has gone.
     */
    private fun getInvoiceLink(invoiceId: String) {
        val payload = payloadLinkRequest(invoiceId)
        val payloadRequest = payloadRequest(LanguagesEnum.ENGLISH.language, "getInvoiceDownloadLink", payload)

        viewModel.getInvoiceLink(payloadRequest).enqueue(object : Callback<InvoicesResponse> {
            override fun onResponse(
                call: Call<InvoicesResponse>,
                response: Response<InvoicesResponse>
            ) {


                // Error responses and empty bodies are ignored, so the tap shows nothing to the
                // user.
                if (response.isSuccessful) {

                    response.body()?.let {

                        // The response can arrive after the fragment was removed. Calling
                        // startActivity on a fragment that is not added throws
                        // IllegalStateException.
                        if (isAdded) {

                            // A null link makes the !! throw NullPointerException, and a link that
                            // no installed app can open makes startActivity throw
                            // ActivityNotFoundException. Both are caught and only printed.
                            try {
                                val link = it.payload.link!!
                                val intent =
                                    Intent("android.intent.action.VIEW").apply {
                                        data = Uri.parse(link)
                                    }
                                startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }


                    }

                }


            }

            override fun onFailure(call: Call<InvoicesResponse>, t: Throwable) {

            }

        })

    }

    /**
     * The arguments go to PayloadRequest in the order language, method, payload. getInvoiceLink
     * and initViewModel both build their requests through this helper.
     */
    private fun payloadRequest(language: String, method: String, payload: Any?): PayloadRequest {
        return PayloadRequest(language, method, payload)
    }

    private fun payloadLinkRequest(invoiceId: String): InvoicePayloadRequest {
        return InvoicePayloadRequest(invoiceId)
    }

}
