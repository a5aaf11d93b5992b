/*
 * Lets the user pick a subscription contract and pay for it through the Braintree Drop-In screen.
 * The list is fetched once into items and shown in a RecyclerView. A client token is requested
 * separately when the activity is created, and a tap only opens payment once that token has
 * arrived and the price is above zero. The Drop-In result comes back under request code 2345, and
 * its nonce is posted with the tapped item's contract id. On success a "reload" broadcast is sent.
 * The tapped item, the token and user are the state shared between these steps.
 */
package com.elvotra.route220.viewcontrollers.fragments.profile.subscriptions

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.braintreepayments.api.dropin.DropInRequest
import com.braintreepayments.api.dropin.DropInResult
import com.braintreepayments.api.dropin.utils.PaymentMethodType
import com.braintreepayments.api.models.ThreeDSecurePostalAddress
import com.braintreepayments.api.models.ThreeDSecureRequest
import com.elvotra.route220.R
import com.elvotra.route220.adapters.SubscriptionsAdapter
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.credit.AddSubscriptionRequest
import com.elvotra.route220.models.requests.user.UserRequest
import com.elvotra.route220.models.responses.braintree.BrainTreeResponse
import com.elvotra.route220.models.responses.subscriptions.Subscription
import com.elvotra.route220.models.responses.subscriptions.UserSubscriptionsResponse
import com.elvotra.route220.models.responses.user.Payload
import com.elvotra.route220.models.responses.user.products.Item
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.brainTree.BrainTreeRepositoryImpl
import com.elvotra.route220.repository.profile.subscriptions.SubscriptionsRepositoryImpl
import com.elvotra.route220.viewcontrollers.activities.user.buys.SubscriptionsViewModel
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import com.elvotra.route220.viewcontrollers.activities.user.buys.BrainTreeViewModel

import kotlinx.android.synthetic.main.fragment_buy_subscriptions.*

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BuySubscriptionsFragment : BaseFragment() {

    /**
     * Created in onActivityCreated, so the token request and the purchase post both depend on that
     * callback having run.
     */
    private lateinit var brainTreeViewModel: BrainTreeViewModel
    /**
     * Assigned only when bindUI has to fetch, since a filled items list never needs it.
     */
    private lateinit var subscriptionsViewModel: SubscriptionsViewModel

    private lateinit var subscriptionsAdapter: SubscriptionsAdapter

    /**
     * Stays null until a successful token response. Until then product taps record the item but
     * open nothing, and a failed request leaves it null until onActivityCreated runs again.
     */
    private var brainTreeToken: String? = null
    /**
     * Last tapped subscription, read later for the 3-D Secure amount and, after the Drop-In
     * returns, for the contract id to buy.
     */
    private var item : Subscription? = null
    /**
     * Read only when building the 3-D Secure request; if it is null, every name, address and email
     * field passes null to the builders.
     */
    var user : Payload? = null

    /**
     * Kept on the fragment instance, so when the view is rebuilt with items already loaded, bindUI
     * shows them without another request.
     */
    private var items: MutableList<Subscription> = mutableListOf()
    private var list: java.util.ArrayList<Item> = arrayListOf()

    companion object {
        @JvmStatic
        fun newInstance(param1: java.util.ArrayList<Item>) =
            BuySubscriptionsFragment().apply {
                // Stores the given items under the "methods" key of the arguments bundle.
                arguments = Bundle().apply {
                    putParcelableArrayList("methods", param1)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passes false so the fragment manager, not the inflater, attaches the view to the
        // container.
        return inflater.inflate(R.layout.fragment_buy_subscriptions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here because the synthetic toolbar and list lookups need the inflated view.
        initToolbar()
        bindUI()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Builds the view model before the token request, since getTokenForBraintree uses it
        // straight away.
        brainTreeViewModel = BrainTreeViewModel(BrainTreeRepositoryImpl(ApiService(requireContext())))
        getTokenForBraintree()
    }

    private fun userPayloadRequest(): UserRequest {
        return UserRequest(
            apiMethod =  "getUserDetail",
            language = LanguagesEnum.ENGLISH.language
        )
    }

    private fun initToolbar() {
        tabsToolbar.title = getString(R.string.buy_subscriptions)
        tabsToolbar.navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back)
        tabsToolbar.setNavigationOnClickListener {
            // Skips a tap after detach, because checkFragmentAttached casts context to
            // MainActivity.
            if (context == null) return@setNavigationOnClickListener
            try {
                // Removes through the host when this fragment is the one in rootHost, otherwise
                // through the manager that holds it.
                if (checkFragmentAttached() != null)
                    removeFragment(this@BuySubscriptionsFragment)
                else
                    fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            }catch(e:Exception){
                // A failed cast or transaction error is only printed, leaving the fragment in
                // place.
                e.printStackTrace()
            }

        }
    }

    private fun bindUI() {
        // A filled list is reused as is; otherwise a dialog is shown and fetchProducts loads it.
        if(items.isNotEmpty()) {
            initRecyclerView()
        }else{
            initProgressDialog()
            subscriptionsViewModel =
                SubscriptionsViewModel(SubscriptionsRepositoryImpl(ApiService(requireContext())))
            fetchProducts()
        }
    }

    private fun initRecyclerView() {
        subsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        subsRecyclerView.setHasFixedSize(true)
        subscriptionsAdapter = SubscriptionsAdapter(requireContext(), items)
        subsRecyclerView.adapter = subscriptionsAdapter
        // item is set on every tap, even when the token is still missing. For example, price 4.99
        // with a token opens Drop-In, while price 0.0 sets item and stops.
        subscriptionsAdapter.onProductClick = {
            item = it
            if (item != null && brainTreeToken != null) {
                // Free subscriptions don't open the payment screen
                if (item!!.price > 0.0)
                    launchBrainTreeDropIn(brainTreeToken!!)
            }
        }
    }

    private fun getTokenForBraintree() {
        brainTreeViewModel.getBrainTreeTokenWithoutVault(braintreePayloadRequest())
            .enqueue(object : Callback<BrainTreeResponse> {
                // A failed request is dropped silently, so brainTreeToken stays null and taps open
                // nothing.
                override fun onFailure(call: Call<BrainTreeResponse>, t: Throwable) {}
                override fun onResponse(call: Call<BrainTreeResponse>, response: Response<BrainTreeResponse>) {
                    if (response.isSuccessful && response.body() != null)
                        brainTreeToken = response.body()!!.brainTreePayloadResponse.clientToken
                }
            })
    }

    /**
     * English-language payload asking the server for a Braintree client token.
     */
    private fun braintreePayloadRequest(): PayloadRequest = PayloadRequest(LanguagesEnum.ENGLISH.language, "generateBrainTreeClientToken")

    private fun launchBrainTreeDropIn(clientToken: String) {
        // Billing address for 3-D Secure, filled from user through ?. so a missing user or address
        // gives null parts.
        val address = ThreeDSecurePostalAddress()
            .givenName(user?.firstName)
            .surname(user?.lastName)
            .streetAddress(user?.address?.street)
            .extendedAddress(user?.address?.streetNumber)
            .locality(user?.address?.city)
            .postalCode(user?.address?.postalCode)
            .countryCodeAlpha2(user?.address?.country)
        // The amount is the price's string form, so 4.5 becomes "4.5"; version 2 of 3-D Secure is
        // requested.
        val threeDSecureRequest = ThreeDSecureRequest()
            .email(user?.email)
            .billingAddress(address)
            .amount("${item?.price}")
            .versionRequested(ThreeDSecureRequest.VERSION_2)

        // Asks Drop-In for 3-D Secure verification and turns on its vault manager.
        val dropInRequest = DropInRequest()
            .clientToken(clientToken)
            .vaultManager(true)
            .requestThreeDSecureVerification(true)
            .threeDSecureRequest(threeDSecureRequest)

        // 2345 must match the check in onActivityResult, or the result is never handled.
        startActivityForResult(dropInRequest.getIntent(requireContext()), 2345)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed Drop-In results and other request codes fall through with no action.
        if (requestCode == 2345 && resultCode == Activity.RESULT_OK) {
            // data!! throws if RESULT_OK arrives without an intent.
            val result = data!!.getParcelableExtra<DropInResult>(DropInResult.EXTRA_DROP_IN_RESULT)
            // isAdded guards the later getString and context calls in postCreditToServer.
            if (result != null && result.paymentMethodNonce != null && result.paymentMethodType != null && isAdded) {
                when (result.paymentMethodType) {
                    // A Google Pay result posts nothing. Any other method sends its nonce with the
                    // tapped item's contract id, so contract id 12 gives a
                    // buyUserSubscriptionContract request for contract 12.
                    PaymentMethodType.GOOGLE_PAYMENT -> {}
                    else -> item?.userSubscriptionContractId?.let { idSub ->
                        postCreditToServer(
                            setAddSubPayloadRequest(
                                idSub,
                                result.paymentMethodNonce!!.nonce
                            )
                        )
                    }
                }
            }
        }
    }

    private fun postCreditToServer(payloadRequest: PayloadRequest) {
        // Shown before the request and hidden in both callbacks, before the isAdded check, through
        // ?. in case the view is gone.
        showHideHorizontalProgressBar(true)
        brainTreeViewModel.buySubscription(payloadRequest)
            .enqueue(object : Callback<Any> {
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    showHideHorizontalProgressBar(false)
                }
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    showHideHorizontalProgressBar(false)
                    if (!isAdded) return
                    // Success needs both a 2xx status and a body; the toast uses the application
                    // context so it outlives the fragment.
                    if (response.isSuccessful && response.body() != null)  {
                        Toast.makeText(
                            context!!.applicationContext,
                            getString(R.string.buy_subscriptions_ok),
                            Toast.LENGTH_LONG
                        ).show()
                        reloadUser()
                    } else if (response.errorBody() != null) {
                        try {
                            // string() reads the whole body and closes it, so the body can be read
                            // only once.
                            val errResponse = response.errorBody()!!.string()
                            val message = JSONObject(errResponse).getJSONObject("message")
                            val title = message.getString("title")
                            Toast.makeText(
                                context!!.applicationContext,
                                title,
                                Toast.LENGTH_LONG
                            ).show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
    }

    /**
     * Wraps the contract id and nonce as the payload of a buyUserSubscriptionContract request.
     */
    private fun setAddSubPayloadRequest(idSub: Int, nonce: String): PayloadRequest{
        return PayloadRequest(
            LanguagesEnum.ENGLISH.language,
            "buyUserSubscriptionContract",
            setAddSubRequest(idSub, nonce)
        )
    }

    private fun setAddSubRequest(idSub: Int, nonce: String): AddSubscriptionRequest{
        return AddSubscriptionRequest(
            userSubscriptionContractId = idSub,
            nonce = nonce
        )
    }

    private fun reloadUser() {
        // Sent with only the "reload" action, so it reaches every receiver registered for that
        // action; the fragment itself does no refresh.
        val broadcastIntent = Intent("reload")
        requireContext().sendBroadcast(broadcastIntent)
    }

    private fun fetchProducts(){
        subscriptionsViewModel.getSubscriptions(setProductsPayloadRequest())
            .enqueue(object : Callback<UserSubscriptionsResponse> {
                override fun onFailure(call: Call<UserSubscriptionsResponse>, t: Throwable) {
                    dismissProgressDialog()
                }
                override fun onResponse(call: Call<UserSubscriptionsResponse>, response: Response<UserSubscriptionsResponse>) {
                    dismissProgressDialog()
                    if (response.isSuccessful && response.body() != null && isAdded) {
                        // Appends to items, which bindUI only fetches for when it is empty, so the
                        // list holds one server response.
                        items.addAll(response.body()!!.payload.items)
                        if (items.isEmpty())
                            noSubscriptionsGroup.visibility = View.VISIBLE
                        else{
                            noSubscriptionsGroup.visibility = View.GONE
                            initRecyclerView()
                        }
                    }  else if (isAdded)
                        // An error response also shows the empty-state group, but onFailure only
                        // dismisses the dialog and leaves its visibility unchanged.
                        noSubscriptionsGroup.visibility = View.VISIBLE
                }
            })
    }

    /**
     * English-language request for the user's subscription contract list.
     */
    private fun setProductsPayloadRequest(): PayloadRequest{
        return PayloadRequest(
            language = LanguagesEnum.ENGLISH.language,
            apiMethod = "getUserSubscriptionContractList"
        )
    }

    private fun showHideHorizontalProgressBar(show: Boolean) {
        if (show)
            // INVISIBLE keeps the bar's layout space, so hiding it does not shift the views around
            // it.
            horizontalProgressBar?.visibility = View.VISIBLE
        else
            horizontalProgressBar?.visibility = View.INVISIBLE
    }

    private fun checkFragmentAttached(): Fragment? {
        // Looks up the fragment in rootHost; the cast throws if the host activity is not
        // MainActivity.
        val fragment = (context as MainActivity).supportFragmentManager.findFragmentById(R.id.rootHost)
        return if (fragment is BuySubscriptionsFragment)
            fragment
        else null
    }

}
