/*
 * Shows the signed-in user's subscriptions in two lists, active and inactive, and opens a details
 * screen when one is tapped. In onCreate the user is read from a JSON extra and used to build the
 * API service, the view model and its repository. The screen then fetches the contract list, which
 * sets the progress dialog, the two shared item lists and the two adapters. The theme must be
 * applied before the layout is inflated, and the lists are bound only after a successful response
 * has filled them.
 */
package com.elvotra.route220.viewcontrollers.activities.user.buys

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.adapters.SubscriptionsAdapter
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.subscriptions.Subscription
import com.elvotra.route220.models.responses.subscriptions.UserSubscriptionsResponse
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.profile.subscriptions.SubscriptionsRepositoryImpl
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getSelectedUser
import java.io.IOException
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserSubscriptionsActivity : AppCompatActivity() {
    private lateinit var subscriptionsViewModel: SubscriptionsViewModel
    private lateinit var subscriptionsAdapter: SubscriptionsAdapter
    private lateinit var subscriptionsAdapterActive: SubscriptionsAdapter

    private val items: MutableList<Subscription> = mutableListOf() // Subscriptions that are not active
    private val itemsActive: MutableList<Subscription> = mutableListOf() // Active subscriptions

    private var progressDialog: MaterialDialog? = null
    private var brainTreeToken: String? = null

    /**
     * Last subscription tapped in either list, set before the details screen is opened.
     */
    private var item: Subscription? = null
    /**
     * Null when the "user" extra is missing or fails to parse; then taps do nothing and inactive
     * subscriptions are never listed.
     */
    var user: User? = null

    override fun attachBaseContext(newBase: Context?) {
        // The non-null assertion throws if the framework passes a null context.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so that the applied style already affects the views inflated
        // from the layout.
        setCustomTheme()
        setContentView(R.layout.activity_user_subscriptions)
        intent.getStringExtra("user")?.apply {
            // A parse failure is only logged, so user stays null and the screen still loads.
            try {
                user = Gson().fromJson(this, User::class.java)
            } catch (exception: java.lang.Exception) {
                exception.printStackTrace()
            }
        }

        // Built after the user is parsed, because the API service is created with that user.
        subscriptionsViewModel = SubscriptionsViewModel(
            SubscriptionsRepositoryImpl(ApiService.invoke(this, user)))
        initToolbar()
        bindUI()
    }

    private fun initToolbar() {
        val subtitle = getString(R.string.buy_subscriptions)
        findViewById<Toolbar>(R.id.tabsToolbar).title = subtitle
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(
            this,
            R.drawable.ic_arrow_back
        )
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun bindUI() {
        // Both lists are empty when onCreate calls this, so it fetches; views are bound directly
        // only if both lists already hold items.
        if (items.isEmpty() || itemsActive.isEmpty())
            fetchProducts()
        else {
            initRecyclerView()
            initActiveRecyclerView()
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        // Each call builds a new adapter over the shared items list instead of refreshing the old
        // one.
        subscriptionsAdapter = SubscriptionsAdapter(this, items)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = subscriptionsAdapter
        subscriptionsAdapter.onProductClick = {
            item = it
            user?.apply {
                try {
                    val userJson = Gson().toJson(this, User::class.java)
                    val subscriptionJson = Gson().toJson(it, Subscription::class.java)
                    // The user and the tapped subscription travel as JSON strings under the "user"
                    // and "subscription" keys.
                    val intent = Intent(this@UserSubscriptionsActivity, UserSubscriptionDetailsActivity::class.java)
                    // If the details screen already exists in the task, it is brought to the front
                    // instead of a second copy being created.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", userJson)
                    intent.putExtra("subscription", subscriptionJson)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun initActiveRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerViewActive).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerViewActive).setHasFixedSize(true)
        // Same wiring as the inactive list, but over itemsActive, with an identical tap handler.
        subscriptionsAdapterActive = SubscriptionsAdapter(this, itemsActive)
        findViewById<RecyclerView>(R.id.recyclerViewActive).adapter = subscriptionsAdapterActive
        subscriptionsAdapterActive.onProductClick = {
            item = it
            user?.apply {
                try {
                    val userJson = Gson().toJson(this, User::class.java)
                    val subscriptionJson = Gson().toJson(it, Subscription::class.java)
                    val intent = Intent(this@UserSubscriptionsActivity, UserSubscriptionDetailsActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", userJson)
                    intent.putExtra("subscription", subscriptionJson)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun fetchProducts() {
        initProgressDialog()
        // The call runs asynchronously, and the progress dialog stays up until one of the
        // callbacks dismisses it.
        subscriptionsViewModel.getSubscriptions(
            setProductsPayloadRequest()
        ).enqueue(object : Callback<UserSubscriptionsResponse> {
            override fun onFailure(call: Call<UserSubscriptionsResponse>, t: Throwable) {
                // On a network failure, only the dialog closes; the lists and the views are left
                // unchanged.
                dismissProgressDialog()
            }

            override fun onResponse(
                call: Call<UserSubscriptionsResponse>,
                response: Response<UserSubscriptionsResponse>
            ) {
                dismissProgressDialog()
                if (response.isSuccessful && response.body() != null) {
                    // Both lists are cleared before they are refilled, so repeated fetches do not
                    // duplicate entries.
                    items.clear()
                    itemsActive.clear()
                    response.body()?.apply {
                        // The loop variable shadows the item field. Example: three results, one
                        // active and two inactive, for a corporate user give one active entry and
                        // no inactive ones.
                        for (item in payload.items) {
                            if (item.active) itemsActive.add(item)
                            else {
                                user?.apply {
                                    // Inactive subscriptions are kept only for a non-null,
                                    // non-corporate user.
                                    if (!isCorporate) items.add(item)
                                }
                            }
                        }
                    }

                    // Show the lists only if something was fetched
                    if (items.isNotEmpty() || itemsActive.isNotEmpty()) {
                        // Both lists are bound even when only one of them has entries.
                        initRecyclerView()
                        initActiveRecyclerView()
                    }
                }
            }

        })
    }

    private fun setProductsPayloadRequest(): PayloadRequest {
        val method = "getUserSubscriptionContractList"
        // Sends the two-letter default locale language, such as "en", along with the method name
        // and a null third argument.
        val language = Locale.getDefault().language
        return PayloadRequest(language, method, null)
    }

    private fun initProgressDialog() {
        // A new dialog replaces the field each time, so dismissProgressDialog only closes the
        // latest one.
        progressDialog = MaterialDialog(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        dialogView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            // Cancelling closes only the dialog. The request continues, and its callback's later
            // dismiss call acts on an already closed dialog.
            progressDialog?.dismiss()
        }
        progressDialog?.customView(view = dialogView)
        progressDialog?.show()
    }

    private fun showWarningDialog(title: String, description: String) {
        // Stored in the same field as the progress dialog, so dismissProgressDialog would close
        // this warning too.
        progressDialog = MaterialDialog(this)
            .title(text = title)
            .message(text = description)
        progressDialog?.positiveButton(R.string.ok)
        progressDialog?.show()
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    private fun setCustomTheme() {
        // If no user is selected, the customization type is null, or the value matches none of the
        // three types, the default theme stays; the force flag lets the chosen style override
        // existing attributes.
        getSelectedUser(this)?.customizationType?.let {
            if (it == CustomizationType.MOBILIZE.value) {
                theme.applyStyle(R.style.MobilizeAppTheme, true)
            } else if (it == CustomizationType.LEASEPLAN.value) {
                theme.applyStyle(R.style.LeaseplanAppTheme, true)
            } else if (it == CustomizationType.PARKINGPLUS.value) {
                theme.applyStyle(R.style.ParkingAppTheme, true)
            }
        }
    }

    private fun recreateTheme() {}
}
