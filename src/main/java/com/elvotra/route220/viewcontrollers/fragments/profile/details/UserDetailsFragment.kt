/*
 * Shows one stored account's profile screen and lets the user manage key fobs, saved payment
 * methods, auto recharge and linked screens from it. The account arrives as a JSON argument that
 * onCreate parses into payload. onViewCreated binds it to the views and starts the product fetch,
 * onActivityCreated builds the Braintree and profile view models, and onResume registers a
 * "reload" broadcast receiver and refreshes the account. That order matters, because reloadUser
 * uses userProfileViewModel and viewLifecycleOwner, which exist only after the first two callbacks
 * have run. Each server action is a Retrofit call that, on success while the fragment is attached,
 * calls reloadUser, which fetches fresh details, binds them again and stores them encrypted.
 */
package com.elvotra.route220.viewcontrollers.fragments.profile.details

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.asda.bih.internal.GlideApp
import com.braintreepayments.api.dropin.DropInRequest
import com.braintreepayments.api.dropin.DropInResult
import com.braintreepayments.api.models.ThreeDSecurePostalAddress
import com.braintreepayments.api.models.ThreeDSecureRequest
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.elvotra.route220.R
import com.elvotra.route220.adapters.KeyFobsAdapter
import com.elvotra.route220.adapters.PaymentMethodsAdapter
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.enums.UserTypes
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.brainTree.BrainTreeDeletePaymentMethodRequest
import com.elvotra.route220.models.requests.brainTree.BrainTreePayloadRequest
import com.elvotra.route220.models.requests.keyfob.KeyFobRequest
import com.elvotra.route220.models.requests.user.ReChargeRequest
import com.elvotra.route220.models.requests.user.UserRequest
import com.elvotra.route220.models.responses.braintree.BrainTreeResponse
import com.elvotra.route220.models.responses.user.Payload
import com.elvotra.route220.models.responses.user.PaymentMethod
import com.elvotra.route220.models.responses.user.products.Item
import com.elvotra.route220.models.responses.user.products.ProductsPayloadResponse
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.network.profile.UserProfileDataSourceImpl
import com.elvotra.route220.repository.brainTree.BrainTreeRepositoryImpl
import com.elvotra.route220.repository.profile.UserProfileRepositoryImpl
import com.elvotra.route220.repository.profile.keyfob.KeyFobRepositoryImpl
import com.elvotra.route220.repository.profile.products.ProductsRepositoryImpl
import com.elvotra.route220.util.currency
import com.elvotra.route220.util.encryptStoreUserInfo
import com.elvotra.route220.util.getEmailMD5Hex
import com.elvotra.route220.util.getThemeColor
import com.elvotra.route220.util.removeUserInfo
import com.elvotra.route220.viewcontrollers.activities.WebViewActivity
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import com.elvotra.route220.viewcontrollers.fragments.profile.UserProfileViewModel
import com.elvotra.route220.viewcontrollers.fragments.profile.UserProfileViewModelFactory
import com.elvotra.route220.viewcontrollers.activities.user.UserPartnerCodeActivity
import com.elvotra.route220.viewcontrollers.activities.user.buys.BrainTreeViewModel
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserBuyCreditsActivity
import com.elvotra.route220.viewcontrollers.activities.user.buys.ProductsViewModel
import com.elvotra.route220.viewcontrollers.activities.user.rfids.KeyFobViewModel
import com.elvotra.route220.viewcontrollers.fragments.profile.subscriptions.BuySubscriptionsFragment
import com.elvotra.route220.viewcontrollers.fragments.sessions.SessionDetailsFragment
import com.elvotra.route220.viewcontrollers.fragments.transactions.TransactionsFragment

import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Locale

import org.kodein.di.KodeinAware
import org.kodein.di.android.x.closestKodein

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The class implements KodeinAware, so it must expose a Kodein container; the view models and
 * repositories below are built by hand from an ApiService made for the current payload.
 */
class UserDetailsFragment : BaseFragment(), KodeinAware {
  /**
   * Resolves the Kodein container from the closest enclosing Android context.
   */
  override val kodein by closestKodein()
  /**
   * Raw JSON string from the arguments, kept as received before parsing.
   */
  private var param1: String? = null
  /**
   * Account shown by this screen; it stays null when the argument is missing, and most actions do
   * nothing then. Only fromStringToObject assigns it. reloadUser binds a fresh copy without
   * replacing this field, and recharge changes autoRechargeEnabled on this object in place.
   */
  private var payload: Payload? = null
  /**
   * Holds whichever dialog was created last: remove user, change password or add key fob.
   * onDestroy dismisses it, and the key fob dialog's buttons dismiss it through this field.
   */
  private var dialog: android.app.Dialog? = null
  /**
   * Rebuilt on every key fob bind, so it always wraps the current rfids list.
   */
  private var keyFobsAdapter: KeyFobsAdapter? = null
  /**
   * Created on the first non-empty payment list and reused afterwards; later binds only notify it,
   * because bindUI refills paymentMethods in place.
   */
  private var paymentMethodsAdapter: PaymentMethodsAdapter? = null
  private lateinit var brainTreeViewModel: BrainTreeViewModel
  private lateinit var userProfileViewModel: UserProfileViewModel
  private lateinit var productsViewModel: ProductsViewModel
  private lateinit var broadcastReceiver: BroadcastReceiver
  /**
   * Backing list that bindUI clears and refills in place. The same reference goes to the payment
   * adapter and the swipe handler, which indexes into it by adapter position.
   */
  private val paymentMethods = mutableListOf<PaymentMethod>()
  /**
   * Products from fetchProducts. It is appended to and never cleared, and it is handed as is to
   * the subscriptions screen, so it can still be empty if the fetch has not returned yet.
   */
  private val items = arrayListOf<Item>()
  /**
   * Key fob codes from the last bind; the swipe handler reads codes from this list by position.
   */
  private val rfids = arrayListOf<String>()

  /**
   * Parses the user JSON before any view exists, so payload is ready for onViewCreated and
   * onActivityCreated.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    arguments?.let {
      param1 = it.getString(USER_PARAM)
      fromStringToObject(param1)
    }
  }

  /**
   * Inflates the profile layout; every later findViewById call depends on the ids in this layout.
   */
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_user_details, container, false)
  }

  /**
   * Runs on every resume: it replaces the broadcast receiver and then refreshes from the server.
   * userProfileViewModel is already initialised here because onActivityCreated runs before the
   * first onResume.
   */
  override fun onResume() {
    super.onResume()
    initBroadcastReceiver()
    if (payload != null) {
      reloadUser()
    }
  }

  /**
   * Builds the fragment with the user stored under USER_PARAM. The string should be Gson JSON for
   * a Payload, because onCreate parses it with that class.
   */
  companion object {
    private const val USER_PARAM = "user_param"

    @JvmStatic
    fun newInstance(param1: String) =
      UserDetailsFragment().apply {
        arguments = Bundle().apply {
          putString(USER_PARAM, param1)
        }
      }
  }

  /**
   * Binds only when a payload was parsed. productsViewModel is created only on that path too,
   * which is why fetchProducts is called from here alone.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    if (context == null) return
    initToolbar()
    payload?.apply {
      bindUI(this)
      val service = ApiService.invoke(requireContext(), payload)
      productsViewModel = ProductsViewModel(ProductsRepositoryImpl(service))
      fetchProducts()
    }
  }

  /**
   * The service carries the current payload. userProfileViewModel comes from ViewModelProvider, so
   * it outlives configuration changes, and its factory receives the getUserDetail request from
   * userPayloadRequest.
   */
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    val service = ApiService.invoke(requireContext(), payload)
    brainTreeViewModel = BrainTreeViewModel(BrainTreeRepositoryImpl(service))
    userProfileViewModel = ViewModelProvider(
      this,
      UserProfileViewModelFactory(
        userPayloadRequest(),
        UserProfileRepositoryImpl(UserProfileDataSourceImpl(ApiService.invoke(requireContext(), payload)))
      )
    ).get(UserProfileViewModel::class.java)
    // Logout asks for confirmation and then removes this stored account, see removeUserDialog.
    requireView().findViewById<CardView>(R.id.logout).setOnClickListener {
      payload?.apply {
        removeUserDialog(this)
      }
    }

    // The change password card also signs the account out first, see changePasswordUserDialog.
    requireView().findViewById<CardView>(R.id.change_pwd).setOnClickListener {
      payload?.apply {
        changePasswordUserDialog(this)
      }
    }
  }

  /**
   * On confirmation, removeUserInfo receives the Gson JSON of this user, and the fragment then
   * removes itself from the activity's fragment manager.
   */
  private fun removeUserDialog(user: Payload) {
    val alertDialogBuilder = AlertDialog.Builder(context)
    alertDialogBuilder.setTitle(resources.getString(R.string.alert_remove_tit))
    alertDialogBuilder.setMessage(resources.getString(R.string.alert_remove_desc))
    alertDialogBuilder.setPositiveButton(resources.getString(R.string.remove)) { dialog, _ ->
      dialog.dismiss()
      // The button callback can run after the fragment has detached, and requireContext and the
      // activity cast below would fail then.
      if (context == null) return@setPositiveButton
      val gson = GsonBuilder().create()
      val json = gson.toJson(user)
      removeUserInfo(requireContext(), json)
      (context as AppCompatActivity).supportFragmentManager.beginTransaction().remove(this).commit()
    }
    alertDialogBuilder.setNegativeButton(resources.getString(R.string.cancel)) { dialog, _ ->
      dialog.dismiss()
    }
    dialog = alertDialogBuilder.create()
    dialog?.show()
  }

  /**
   * Same removal as removeUserDialog, but it then opens the reset password page in WebViewActivity
   * before the fragment closes itself.
   */
  private fun changePasswordUserDialog(user: Payload) {
    val alertDialogBuilder = AlertDialog.Builder(context)
    alertDialogBuilder.setTitle(resources.getString(R.string.alert_change_password_tit))
    alertDialogBuilder.setMessage(resources.getString(R.string.alert_change_password_desc))
    alertDialogBuilder.setPositiveButton(resources.getString(R.string.alert_change_password_yes)) { dialog, _ ->
      dialog.dismiss()
      if (context == null) return@setPositiveButton
      val gson = GsonBuilder().create()
      val json = gson.toJson(user)
      removeUserInfo(requireContext(), json)
      val title = resources.getString(R.string.change_password)
      launchWebActivity(url = "https://platform.charging-app.example/app/reset", title = title)
      (context as AppCompatActivity).supportFragmentManager.beginTransaction().remove(this).commit()
    }
    alertDialogBuilder.setNegativeButton(resources.getString(R.string.alert_change_password_no)) { dialog, _ ->
      dialog.dismiss()
    }
    dialog = alertDialogBuilder.create()
    dialog?.show()
  }

  /**
   * Only this request uses the device locale language; every other request in the class sends
   * LanguagesEnum.ENGLISH.
   */
  private fun userPayloadRequest(): UserRequest {
    val language = Locale.getDefault().language
    return UserRequest(apiMethod = "getUserDetail", language = language)
  }

  /**
   * The back arrow removes this fragment without popping a back stack entry. The toolbar's first
   * menu item triggers a reload, so the menu must contain at least one item or getItem(0) throws.
   */
  private fun initToolbar() {
    requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.tabsToolbar).title =
      resources.getString(R.string.profile_details)
    requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.tabsToolbar).navigationIcon =
      ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back)
    requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
      if (context == null) return@setNavigationOnClickListener
      (context as AppCompatActivity).supportFragmentManager.beginTransaction().remove(this).commit()
    }
    requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.tabsToolbar).menu.getItem(0)
      .setOnMenuItemClickListener {
        payload?.let { reloadUser() }
        true
      }
  }

  /**
   * Called on first bind and again after every reload, so every listener below is set again each
   * time. The user type selects the header colour and the shortcuts: Corporate shows sessions and
   * hides transactions and the code section, Business and every other type show transactions and
   * the code section.
   */
  private fun bindUI(payload: Payload) {
    if (UserTypes.Corporate.type == payload.userType) {
      requireView().findViewById<ImageView>(R.id.transactions).visibility = View.GONE
      requireView().findViewById<TextView>(R.id.transactionsText).visibility = View.GONE
      requireView().findViewById<ImageView>(R.id.sessions).visibility = View.VISIBLE
      requireView().findViewById<TextView>(R.id.sessionsText).visibility = View.VISIBLE
      requireView().findViewById<Group>(R.id.corporateGroup).visibility = View.GONE
      requireView().findViewById<TextView>(R.id.requestKeyfob).visibility = View.GONE
      requireView().findViewById<CardView>(R.id.profileCard).setCardBackgroundColor(
        requireContext().getThemeColor(R.color.corporate)
      )
      requireView().findViewById<CardView>(R.id.codeContainer).visibility = View.GONE
      requireView().findViewById<TextView>(R.id.textViewCodeDesc).visibility = View.GONE
    } else {
      if (UserTypes.Business.type == payload.userType) {
        requireView().findViewById<CardView>(R.id.profileCard).setCardBackgroundColor(
          requireContext().getThemeColor(R.color.business)
        )
        requireView().findViewById<ImageView>(R.id.transactions).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.transactionsText).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.sessions).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.sessionsText).visibility = View.GONE
        requireView().findViewById<CardView>(R.id.codeContainer).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.textViewCodeDesc).visibility = View.VISIBLE
      } else {
        requireView().findViewById<ImageView>(R.id.transactions).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.transactionsText).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.sessions).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.sessionsText).visibility = View.GONE
        requireView().findViewById<CardView>(R.id.codeContainer).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.textViewCodeDesc).visibility = View.VISIBLE
        requireView().findViewById<CardView>(R.id.profileCard).setCardBackgroundColor(
          requireContext().getThemeColor(R.color.private_color)
        )
      }
    }
    // End-of-month payment overrides the type-based visibility, even hiding corporateGroup for
    // private users. The empty-list text is reused to show the end-of-month message, and the
    // payment list is emptied further down so that message stays visible.
    if (payload.eomPaymentEnabled == true) {
      requireView().findViewById<Group>(R.id.corporateGroup).visibility = View.GONE
      requireView().findViewById<TextView>(R.id.textView17).visibility = View.VISIBLE
      requireView().findViewById<TextView>(R.id.noPaymentMethodsTxt).text = getString(R.string.eom_enabled)
      requireView().findViewById<CardView>(R.id.cardView8).visibility = View.VISIBLE
      requireView().findViewById<TextView>(R.id.textViewSubTitle).visibility = View.VISIBLE
      requireView().findViewById<CardView>(R.id.subscriptionsContainer).visibility = View.VISIBLE
      requireView().findViewById<TextView>(R.id.textViewSubDesc).visibility = View.VISIBLE
    }

    // The check icon marks the account flagged as selected; any other account gets a thin empty
    // circle.
    if (payload.isSelectedUser) {
      requireView().findViewById<ImageView>(R.id.verifiedImage).setImageResource(R.drawable.ic_check_circle)
    } else {
      requireView().findViewById<ImageView>(R.id.verifiedImage).setImageResource(R.drawable.ic_circle_thin)
    }

    requireView().findViewById<TextView>(R.id.textView13).text = payload.userType
    requireView().findViewById<TextView>(R.id.userEmail).text = payload.email
    requireView().findViewById<TextView>(R.id.nameLastName).text = "${payload.firstName} ${payload.lastName}"
    requireView().findViewById<TextView>(R.id.username).text = payload.userType

    // Address text is set only when an address exists. Otherwise the views keep what a previous
    // bind or the layout put there.
    if (payload.address != null) {
      requireView().findViewById<TextView>(R.id.street).text = "${payload.address?.postalCode} ${payload.address?.city}"
      requireView().findViewById<TextView>(R.id.countryCode).text = payload.address?.country
    }

    // The credit goes through currency() and gets a euro sign appended.
    requireView().findViewById<TextView>(R.id.card_wallet_value).text = "${currency(payload.getUserCredit())} €"
    // LocalDateTime and DateTimeFormatter need API 26; older devices show only the label without a
    // time.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yy HH:mm"))
      requireView().findViewById<TextView>(R.id.card_wallet_update_desc).text = "${resources.getString(R.string.updated)}: $date"
    } else {
      requireView().findViewById<TextView>(R.id.card_wallet_update_desc).text = resources.getString(R.string.updated)
    }

    // Shows the loading text right away; reloadUser writes the new timestamp when the response
    // arrives.
    requireView().findViewById<CardView>(R.id.refreshCard).setOnClickListener {
      requireView().findViewById<TextView>(R.id.card_wallet_update_desc).text = resources.getString(R.string.loading)
      reloadUser()
    }

    // The server sends an integer, and only 1 means enabled. A null value leaves the switch in its
    // current state.
    payload.autoRechargeEnabled?.let {
      requireView().findViewById<SwitchCompat>(R.id.rechargeSwitch).isChecked = it == 1
    }


    // The avatar is loaded from the email hash, so no image has to be uploaded.
    val url = userImageUrl(payload.email)

    GlideApp.with(requireContext())
      .load(url)
      .into(requireView().findViewById<ImageView>(R.id.profileImage))

    // End-of-month users always see an empty list, even if the payload contains payment methods.
    if (payload.eomPaymentEnabled == true) {
      paymentMethods.clear()
      checkPaymentMethods(paymentMethods)
    } else {
      // A null list leaves the previous entries in place; a non-null list replaces them
      // completely.
      payload.paymentMethods?.let {
        if (paymentMethods.isNotEmpty()) {
          paymentMethods.clear()
        }
        paymentMethods.addAll(it)
        checkPaymentMethods(paymentMethods)
      }
    }
    // A null rfids value changes nothing. An empty list clears the codes and shows the "no key
    // fob" text.
    payload.rfids?.let {
      if (it.isNotEmpty()) {
        if (rfids.isNotEmpty()) {
          rfids.clear()
        }
        rfids.addAll(it)
        checkKeyFobs(rfids)
      } else {
        rfids.clear()
        checkKeyFobs(rfids)
      }
    }

    // Transactions are added over rootHost without a back stack entry, unlike sessions below.
    requireView().findViewById<ImageView>(R.id.transactions).setOnClickListener {
      if (context == null) return@setOnClickListener
      val transactionsFragment = TransactionsFragment()
      transactionsFragment.user = payload
      (context as AppCompatActivity).supportFragmentManager.beginTransaction()
        .add(R.id.rootHost, transactionsFragment).commit()
    }

    // Opens the add key fob dialog; the code reaches the server through addKeyFob.
    requireView().findViewById<TextView>(R.id.addKeyfob).setOnClickListener {
      initDialog()
    }

    // Opens the key fob request page in an external browser through ACTION_VIEW.
    requireView().findViewById<TextView>(R.id.requestKeyfob).setOnClickListener {
      val i = Intent(Intent.ACTION_VIEW)
      i.data = Uri.parse("https://charging-app.example/keyfob-app/")
      startActivity(i)
    }

    // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The try/catch covers
    // devices with no app that can handle it.
    requireView().findViewById<CardView>(R.id.eomContainer).setOnClickListener {
      try {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        // EXTRA_EMAIL expects a String array, so a one-slot array is filled with the single
        // support address.
        val to = arrayOfNulls<String>(1)
        for (i in to.indices) {
          to[i] = "admin@charging-app.example"
        }
        intent.putExtra(Intent.EXTRA_EMAIL, to)
        intent.putExtra(Intent.EXTRA_SUBJECT, "Support Request")
        // The body identifies the account by email and id for support.
        intent.putExtra(Intent.EXTRA_TEXT, "--- Android --- user: ${payload.email} - user_id:  ${payload.id} ")
        startActivity(intent)
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }

    // Sessions are added with the "sessions" back stack entry, so back returns to this screen.
    requireView().findViewById<ImageView>(R.id.sessions).setOnClickListener {
      if (context == null) return@setOnClickListener
      val sessionsFragment = SessionDetailsFragment()
      sessionsFragment.user = payload
      (context as AppCompatActivity).supportFragmentManager.beginTransaction()
        .add(R.id.rootHost, sessionsFragment).addToBackStack("sessions").commit()
    }

    // Opens the CO2 page for this user's id inside WebViewActivity.
    requireView().findViewById<ImageView>(R.id.leaf).setOnClickListener {
      val co2Url = "https://platform.charging-app.example/en/app/co2/${payload.id}"
      val title = "CO2"
      launchWebActivity(url = co2Url, title = title)
    }

    // Shows a progress dialog, then asks the server for a Braintree client token; the drop-in
    // opens when the token arrives.
    requireView().findViewById<TextView>(R.id.addPaymentMethod).setOnClickListener {
      initProgressDialog()
      initBrainTreeViewModel()
    }

    // Every checked-state change sends the toggle to the server, see recharge.
    requireView().findViewById<SwitchCompat>(R.id.rechargeSwitch).setOnCheckedChangeListener { _, checked ->
      recharge(checked)
    }

    // The credit purchase screen receives the whole user as Gson JSON under "user".
    requireView().findViewById<ConstraintLayout>(R.id.buyLadybugs).setOnClickListener {
      if (context == null) return@setOnClickListener
      startActivity(Intent(requireContext(), UserBuyCreditsActivity::class.java).putExtra("user", Gson().toJson(payload)))
    }

    // Passes the products fetched so far, plus the user, to the subscriptions screen.
    requireView().findViewById<ConstraintLayout>(R.id.buySubscriptions).setOnClickListener {
      if (context == null) return@setOnClickListener
      val buyCreditsFragment = BuySubscriptionsFragment.newInstance(items)
      buyCreditsFragment.user = payload
      addFragment(R.id.rootHost, buyCreditsFragment)
    }

    // The partner code screen receives the user JSON the same way as the credit purchase screen.
    requireView().findViewById<ConstraintLayout>(R.id.codeLayout).setOnClickListener {
      if (context == null) return@setOnClickListener
      startActivity(Intent(requireContext(), UserPartnerCodeActivity::class.java).putExtra("user", Gson().toJson(payload)))
    }

    // Corporate accounts cannot open the profile editor; every other type can.
    if (UserTypes.Corporate.type == payload.userType) {
      requireView().findViewById<ImageView>(R.id.editImage).visibility = View.GONE
      requireView().findViewById<TextView>(R.id.editLabel).visibility = View.GONE
    } else {
      requireView().findViewById<ImageView>(R.id.editImage).visibility = View.VISIBLE
      requireView().findViewById<TextView>(R.id.editLabel).visibility = View.VISIBLE
      requireView().findViewById<ImageView>(R.id.editImage).setOnClickListener {
        if (context == null || !isAdded) return@setOnClickListener
        // Builds a form-encoded body with UTF-8 URL-encoded email and password for
        // WebViewActivity. String templates turn a null value into the text "null".
        val postData = "email=${URLEncoder.encode("${payload.email}", "UTF-8")}&password=${URLEncoder.encode("${payload.userPassword}", "UTF-8")}"
        val intent = Intent(requireContext(), WebViewActivity::class.java)
        intent.putExtra("postData", postData)
        requireContext().startActivity(intent)
      }
    }


  }

  /**
   * Chooses between the list and the placeholder text; an empty list hides the RecyclerView.
   */
  private fun checkKeyFobs(keyFobs: ArrayList<String>) {
    if (keyFobs.isNotEmpty()) {
      requireView().findViewById<TextView>(R.id.noKeyFobTxt).visibility = View.GONE
      initKeyFobsAdapter(keyFobs)
    } else {
      requireView().findViewById<TextView>(R.id.noKeyFobTxt).visibility = View.VISIBLE
      requireView().findViewById<RecyclerView>(R.id.keyFobRecyclerView).visibility = View.GONE
    }
  }

  /**
   * Builds a new adapter over the given list each time and attaches the block-on-swipe handler to
   * it.
   */
  private fun initKeyFobsAdapter(keyFobs: ArrayList<String>) {
    requireView().findViewById<RecyclerView>(R.id.keyFobRecyclerView).visibility = View.VISIBLE
    requireView().findViewById<RecyclerView>(R.id.keyFobRecyclerView).layoutManager = LinearLayoutManager(requireContext())
    requireView().findViewById<RecyclerView>(R.id.keyFobRecyclerView).setHasFixedSize(true)
    keyFobsAdapter = KeyFobsAdapter(requireContext(), keyFobs)
    requireView().findViewById<RecyclerView>(R.id.keyFobRecyclerView).adapter = keyFobsAdapter
    requireView().findViewById<RecyclerView>(R.id.keyFobRecyclerView).attachKeyFobSwipeHandler(keyFobsAdapter!!, keyFobs)
  }

  // Swiping a key fob away blocks it on the server
  private fun RecyclerView.attachKeyFobSwipeHandler(
    adapter: KeyFobsAdapter,
    keyFobs: List<String>
  ) {
    // Only left swipes are handled; onMove returning false disables drag reordering.
    val swipeHandler = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
      override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
      ): Boolean = false

      override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // NO_POSITION means the row has no bound item at the moment, for example during a pending
        // layout, so there is no code to block.
        val position = viewHolder.adapterPosition
        if (position == RecyclerView.NO_POSITION) return
        // Blocks the code at the swiped position. notifyItemChanged redraws the row back into
        // place, because the list changes only after the reload that follows a successful block.
        removeKeyFob(keyFobs[position])
        adapter.notifyItemChanged(position)
      }
    }
    ItemTouchHelper(swipeHandler).attachToRecyclerView(this)
  }


  /**
   * An empty list, including the end-of-month case, shows the placeholder text and hides the
   * RecyclerView.
   */
  private fun checkPaymentMethods(paymentMethods: List<PaymentMethod>) {
    if (paymentMethods.isNotEmpty()) {
      requireView().findViewById<TextView>(R.id.noPaymentMethodsTxt).visibility = View.GONE
      initPaymentMethodsRecyclerView(paymentMethods)
    } else {
      requireView().findViewById<TextView>(R.id.noPaymentMethodsTxt).visibility = View.VISIBLE
      requireView().findViewById<RecyclerView>(R.id.paymentMethodsRecyclerView).visibility = View.GONE
    }
  }

  /**
   * The layout manager is set on every call, but the adapter is created only once.
   */
  private fun initPaymentMethodsRecyclerView(paymentMethods: List<PaymentMethod>) {
    requireView().findViewById<RecyclerView>(R.id.paymentMethodsRecyclerView).visibility = View.VISIBLE
    requireView().findViewById<RecyclerView>(R.id.paymentMethodsRecyclerView).layoutManager = LinearLayoutManager(context)
    requireView().findViewById<RecyclerView>(R.id.paymentMethodsRecyclerView).setHasFixedSize(true)
    // On the first call this creates the adapter, the favourite handler and the swipe handler.
    // Later calls only notify, because the adapter already holds the same list that bindUI
    // refilled.
    if (paymentMethodsAdapter == null) {
      paymentMethodsAdapter = PaymentMethodsAdapter(requireContext(), paymentMethods)
      requireView().findViewById<RecyclerView>(R.id.paymentMethodsRecyclerView).adapter = paymentMethodsAdapter
      // A method already marked favourite sends scope "EVWAY", and any other sends "BRAINTREE";
      // token!! throws if the method has no token.
      paymentMethodsAdapter!!.onFavoriteClick = { paymentMethod ->
        if (paymentMethod.favourite) {
          selectDefaultPayment("EVWAY", paymentMethod.token!!)
        } else {
          selectDefaultPayment("BRAINTREE", paymentMethod.token!!)
        }
      }
      requireView().findViewById<RecyclerView>(R.id.paymentMethodsRecyclerView).attachSwipeHandler(paymentMethodsAdapter!!, paymentMethods)
    } else {
      paymentMethodsAdapter!!.notifyDataSetChanged()
    }
  }

  // Swiping a payment method away deletes it on the server
  private fun RecyclerView.attachSwipeHandler(
    adapter: PaymentMethodsAdapter,
    paymentMethods: List<PaymentMethod>
  ) {
    val swipeHandler = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
      override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
      ): Boolean = false

      override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.adapterPosition
        if (position == RecyclerView.NO_POSITION) return
        // A method without a token sends no request, but the row is still redrawn back into place.
        paymentMethods[position].token?.let { removePaymentMethod(it) }
        adapter.notifyItemChanged(position)
      }
    }
    ItemTouchHelper(swipeHandler).attachToRecyclerView(this)
  }

  /**
   * Builds a 200 px Gravatar image URL from the MD5 hex of the email, with an identicon as the
   * default image.
   */
  private fun userImageUrl(email: String): String {
    return "http://gravatar.com/avatar/" + getEmailMD5Hex(email) + ".jpg?size=200&d=identicon"
  }

  /**
   * Gson returns null for a null string, so a missing argument leaves payload null.
   */
  private fun fromStringToObject(param1: String?) {
    val gson = GsonBuilder().create()
    payload = gson.fromJson(param1, Payload::class.java)
  }

  /**
   * Needs userAuthEncoded, so an account without it never refreshes. The observer is tied to
   * viewLifecycleOwner, so this must run only while the view exists.
   */
  private fun reloadUser() {
    val userAuthEncoded = payload?.userAuthEncoded

    userAuthEncoded?.let {
      userProfileViewModel.getUserDetails(it).observe(viewLifecycleOwner) { response ->
        if (response == null) return@observe
        if (context == null) return@observe
        try {
          // The non-null assertions hold because userAuthEncoded was read from a non-null payload
          // above.
          val loggedUserFlag = payload!!.isSelectedUser
          val userPasswordStored = payload!!.userPassword
          // Round-trips response.user through Gson to turn it into a Payload. The selected flag,
          // the stored password and the auth value are then copied over from the current payload,
          // because none of them is taken from the response.
          with(Gson().fromJson(Gson().toJson(response.user), Payload::class.java)) {
            this.isSelectedUser = loggedUserFlag
            this.userPassword = userPasswordStored
            // The right-hand userAuthEncoded is the local value captured above, because locals
            // take precedence over the receiver's members inside with.
            this.userAuthEncoded = userAuthEncoded
            bindUI(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              val date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yy HH:mm"))
              requireView().findViewById<TextView>(R.id.card_wallet_update_desc).text = "${resources.getString(R.string.updated)}: $date"
            } else {
              requireView().findViewById<TextView>(R.id.card_wallet_update_desc).text = resources.getString(R.string.updated)
            }
          // Stores the refreshed user, with the carried-over fields, as encrypted JSON.
          val json = Gson().toJson(this)
          encryptStoreUserInfo(context = requireContext(), userJson = json)
          }
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
    }
  }

  /**
   * Uses a custom layout. The add button sends only non-empty text, and both buttons close the
   * dialog through the shared dialog field.
   */
  private fun initDialog() {
    val dialogBuilder = AlertDialog.Builder(context)
    val dialogView = inflateDialogView()
    val title = dialogView.findViewById<TextView>(R.id.textView20)
    val message = dialogView.findViewById<TextView>(R.id.textView23)
    val addKeyFobBtn = dialogView.findViewById<TextView>(R.id.addKeyFob)
    val abortBtn = dialogView.findViewById<TextView>(R.id.cancelKeyFob)
    val keyFobEditText = dialogView.findViewById<EditText>(R.id.keyFob)


    addKeyFobBtn.setOnClickListener {
      if (keyFobEditText.text.toString().isNotEmpty()) {
        val code = keyFobEditText.text.toString()
        addKeyFob(code)
      }
      dialog!!.dismiss()
    }

    abortBtn.setOnClickListener { dialog!!.dismiss() }

    dialogBuilder.setView(dialogView)
    dialog = dialogBuilder.create()
    dialog!!.show()
  }

  /**
   * The view is inflated with no parent because the dialog supplies its own, which is what the
   * InflateParams warning objects to.
   */
  @SuppressLint("InflateParams")
  private fun inflateDialogView(): View {
    return LayoutInflater.from(requireContext()).inflate(R.layout.add_key_fob_dialog, null)
  }

  /**
   * A failed call is ignored. The list reloads only when a successful response with a body arrives
   * while the fragment is attached.
   */
  private fun addKeyFob(code: String) {
    initKeyFobViewModel()
      .addKeyFob(getPayloadRequestForKeyFob(code)).enqueue(object : Callback<Any> {
        override fun onResponse(call: Call<Any>, response: Response<Any>) {
          if (response.body() != null && response.isSuccessful && isAdded) {
            reloadUser()
          }
        }

        override fun onFailure(call: Call<Any>, t: Throwable) {
        }
      })
  }

  /**
   * Swiping sends "blockKeyFob" for the code; like adding, it reloads only on success while
   * attached.
   */
  internal fun removeKeyFob(code: String) {
    initKeyFobViewModel()
      .removeKeyFob(getPayloadBlockKeyFobRequest(code)).enqueue(object : Callback<Any> {
        override fun onResponse(call: Call<Any>, response: Response<Any>) {
          if (response.isSuccessful && response.body() != null && isAdded) {
            reloadUser()
          }
        }

        override fun onFailure(call: Call<Any>, t: Throwable) {
        }
      })
  }

  /**
   * Builds a new service, repository and view model on every call, each using the current payload.
   */
  private fun initKeyFobViewModel(): KeyFobViewModel {
    val service = ApiService.invoke(requireContext(), payload)
    val keyFobRepository = KeyFobRepositoryImpl(service)
    return KeyFobViewModel(keyFobRepository)
  }

  /**
   * Both key fob requests wrap the code in the same KeyFobRequest and differ only in apiMethod.
   */
  private fun getKeyFobRequest(code: String): KeyFobRequest = KeyFobRequest(code = code)
  private fun getPayloadRequestForKeyFob(code: String): PayloadRequest =
    PayloadRequest(language = LanguagesEnum.ENGLISH.language, apiMethod = "addKeyFob", markerRequestPayload = getKeyFobRequest(code))

  private fun getPayloadBlockKeyFobRequest(code: String): PayloadRequest =
    PayloadRequest(language = LanguagesEnum.ENGLISH.language, apiMethod = "blockKeyFob", markerRequestPayload = getKeyFobRequest(code))

  /**
   * The progress dialog closes on both success and failure. Only a successful response with a
   * body, while the fragment is attached, opens the drop-in with the returned client token.
   */
  private fun initBrainTreeViewModel() {
    brainTreeViewModel.getBrainTreeTokenWithoutVault(getTokenForBrainTree()).enqueue(object :
      Callback<BrainTreeResponse> {
      override fun onFailure(call: Call<BrainTreeResponse>, t: Throwable) {
        if (isAdded) {
          dismissProgressDialog()
        }
      }

      override fun onResponse(call: Call<BrainTreeResponse>, response: Response<BrainTreeResponse>) {
        try {
          // Dismissed before the checks, so the dialog closes even when the drop-in is not
          // launched.
          dismissProgressDialog()
          if (response.body() != null && response.isSuccessful && isAdded && context != null) {
            launchBrainTreeDropIn(response.body()!!.brainTreePayloadResponse.clientToken)
          }
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }

    })
  }

  /**
   * Requests a Braintree client token for the drop-in UI.
   */
  private fun getTokenForBrainTree(): PayloadRequest =
    PayloadRequest(language = LanguagesEnum.ENGLISH.language, apiMethod = "generateBrainTreeClientTokenWithoutVault")

  /**
   * Asks for 3-D Secure version 2 verification using the user's name, address and email as billing
   * details with a fixed amount of "0.50". The drop-in result comes back to onActivityResult under
   * the same request code.
   */
  private fun launchBrainTreeDropIn(clientToken: String) {
    val billingAddress = ThreeDSecurePostalAddress().apply {
      givenName(payload?.firstName)
      surname(payload?.lastName)
      streetAddress(payload?.address?.street)
      extendedAddress(payload?.address?.streetNumber)
      locality(payload?.address?.city)
      postalCode(payload?.address?.postalCode)
      countryCodeAlpha2(payload?.address?.country)
    }

    val threeDSecureRequest = ThreeDSecureRequest()
      .email(payload?.email)
      .billingAddress(billingAddress)
      .amount("0.50")
      .versionRequested(ThreeDSecureRequest.VERSION_2)
    val dropInRequest =
      DropInRequest().clientToken(clientToken).requestThreeDSecureVerification(true)
        .threeDSecureRequest(threeDSecureRequest)

    val intent = dropInRequest.getIntent(requireContext())
    startActivityForResult(intent, 2345)
  }

  /**
   * Only request code 2345 with RESULT_OK goes on; a cancelled drop-in does nothing. data!! throws
   * if an OK result arrives without an intent.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == 2345 && resultCode == Activity.RESULT_OK) {
      val result =
        data!!.getParcelableExtra<DropInResult>(DropInResult.EXTRA_DROP_IN_RESULT)
      if (result != null && result.paymentMethodNonce != null) {
        if (isAdded) {
          // The nonce from the drop-in is sent to the server to store the new payment method.
          generatePaymentMethod(result.paymentMethodNonce!!.nonce)
        }
      }
    }
  }

  /**
   * The horizontal bar stays visible until the call completes. A successful response with a body
   * triggers a reload, which refreshes the payment list.
   */
  private fun generatePaymentMethod(nonce: String) {
    showHideHorizontalProgressBar(true)
    brainTreeViewModel.createPaymentMethod(brainTreePaymentMethodPayloadRequest(nonce)).enqueue(object : Callback<Any> {
      override fun onFailure(call: Call<Any>, t: Throwable) {
        if (isAdded) {
          showHideHorizontalProgressBar(false)
        }
      }

      override fun onResponse(call: Call<Any>, response: Response<Any>) {
        showHideHorizontalProgressBar(false)
        if (response.isSuccessful && response.body() != null && isAdded && context != null) {
          try {
            reloadUser()
          } catch (e: Exception) {
            e.printStackTrace()
          }
        }
      }

    })
  }

  /**
   * Wraps the nonce in a "createPaymentMethod" request with provider "BRAINTREE".
   */
  private fun brainTreePaymentMethodPayloadRequest(nonce: String): PayloadRequest =
    PayloadRequest(language = LanguagesEnum.ENGLISH.language, apiMethod = "createPaymentMethod", markerRequestPayload = brainTreePaymentMethodRequest(nonce))

  private fun brainTreePaymentMethodRequest(nonce: String): BrainTreePayloadRequest =
    BrainTreePayloadRequest(paymentProvider = "BRAINTREE", nonce = nonce)

  /**
   * On success the local flag becomes 1 or 0 to match the switch, the user is stored encrypted,
   * and then the user is reloaded. On failure the switch keeps its new position.
   */
  private fun recharge(status: Boolean) {
    showHideHorizontalProgressBar(true)
    userProfileViewModel.reChargeUser(setRechargePayloadRequest(status)).enqueue(object : Callback<Any> {
      override fun onFailure(call: Call<Any>, t: Throwable) {
        if (isAdded) {
          showHideHorizontalProgressBar(false)
        }
      }

      override fun onResponse(call: Call<Any>, response: Response<Any>) {
        showHideHorizontalProgressBar(false)
        if (response.isSuccessful && response.body() != null && context != null && isAdded) {
          try {
            payload?.let {
              if (status) {
                it.autoRechargeEnabled = 1
              } else {
                it.autoRechargeEnabled = 0
              }
              val gson = Gson().toJson(it)
              encryptStoreUserInfo(context = requireContext(), userJson = gson)
              reloadUser()
            }
          } catch (e: Exception) {
            e.printStackTrace()
          }
        }
      }

    })
  }

  /**
   * Sends the boolean switch state, unlike the integer flag the payload carries.
   */
  private fun setRechargePayloadRequest(status: Boolean): PayloadRequest =
    PayloadRequest(language = LanguagesEnum.ENGLISH.language, apiMethod = "userToggleAutoRecharge", markerRequestPayload = setRechargeRequest(status))

  private fun setRechargeRequest(status: Boolean): ReChargeRequest = ReChargeRequest(status = status)

  /**
   * Unlike the other calls, success here needs no response body and no isAdded check for the
   * progress bar.
   */
  internal fun removePaymentMethod(token: String) {
    showHideHorizontalProgressBar(true)
    brainTreeViewModel.deletePaymentMethod(brainTreeRemovePaymentMethodPayloadRequest(token)).enqueue(object : Callback<Any> {
      override fun onFailure(call: Call<Any>, t: Throwable) {
        showHideHorizontalProgressBar(false)
      }

      override fun onResponse(call: Call<Any>, response: Response<Any>) {
        showHideHorizontalProgressBar(false)
        if (response.isSuccessful && isAdded && context != null) {
          try {
            reloadUser()
          } catch (e: Exception) {
            e.printStackTrace()
          }
        }
      }

    })
  }

  /**
   * Deletion is keyed by the method token, with provider "BRAINTREE".
   */
  private fun brainTreeRemovePaymentMethodPayloadRequest(token: String): PayloadRequest =
    PayloadRequest(language = LanguagesEnum.ENGLISH.language, apiMethod = "deletePaymentMethod", markerRequestPayload = brainTreeRemovePaymentMethodRequest(token))

  private fun brainTreeRemovePaymentMethodRequest(token: String): BrainTreeDeletePaymentMethodRequest =
    BrainTreeDeletePaymentMethodRequest(paymentProvider = "BRAINTREE", token = token)

  /**
   * scope is "EVWAY" or "BRAINTREE", as chosen by the favourite click handler; a successful
   * response with a body reloads the list.
   */
  private fun selectDefaultPayment(scope: String, token: String) {
    showHideHorizontalProgressBar(true)
    brainTreeViewModel.selectDefaultPaymentMethod(selectedDefaultPaymentPayloadRequest(scope, token)).enqueue(object : Callback<Any> {
      override fun onFailure(call: Call<Any>, t: Throwable) {
        showHideHorizontalProgressBar(false)
      }

      override fun onResponse(call: Call<Any>, response: Response<Any>) {
        showHideHorizontalProgressBar(false)
        if (response.isSuccessful && response.body() != null && isAdded) {
          try {
            reloadUser()
          } catch (e: Exception) {
            e.printStackTrace()
          }
        }
      }

    })
  }

  private fun selectedDefaultPaymentPayloadRequest(scope: String, token: String): PayloadRequest =
    PayloadRequest(language = LanguagesEnum.ENGLISH.language, apiMethod = "selectDefaultPaymentMethod", markerRequestPayload = brainTreeDefaultPaymentMethodRequest(scope, token))

  /**
   * Reuses the deletion request type and passes scope and token positionally, so scope fills the
   * first constructor parameter.
   */
  private fun brainTreeDefaultPaymentMethodRequest(scope: String, token: String): BrainTreeDeletePaymentMethodRequest =
    BrainTreeDeletePaymentMethodRequest(scope, token)

  /**
   * Callbacks can arrive after the view is gone, so a null view is skipped. INVISIBLE keeps the
   * bar's layout space so the screen does not shift.
   */
  private fun showHideHorizontalProgressBar(show: Boolean) {
    if (view?.findViewById<ProgressBar>(R.id.horizontalProgressBar) != null) {
      if (show) {
        requireView().findViewById<ProgressBar>(R.id.horizontalProgressBar).visibility = View.VISIBLE
      } else {
        requireView().findViewById<ProgressBar>(R.id.horizontalProgressBar).visibility = View.INVISIBLE
      }
    }
  }

  /**
   * The try/catch covers a receiver that was never registered, a lateinit receiver that was never
   * set, and a detached context; super.onDestroy still runs in each case.
   */
  override fun onDestroy() {
    try {
      dialog?.dismiss()
      requireContext().unregisterReceiver(broadcastReceiver)
    } catch (e: Exception) {
      e.printStackTrace()
    }
    super.onDestroy()
  }

  /**
   * Appends the products to items and ignores failures. Items is never cleared, so each successful
   * fetch adds to the earlier results.
   */
  private fun fetchProducts() {
    productsViewModel.getProducts(setProductsPayloadRequest()).enqueue(object : Callback<ProductsPayloadResponse> {
      override fun onResponse(call: Call<ProductsPayloadResponse>, response: Response<ProductsPayloadResponse>) {
        if (response.isSuccessful && response.body() != null) {
          items.addAll(response.body()!!.payload.items)
        }
      }

      override fun onFailure(call: Call<ProductsPayloadResponse>, t: Throwable) {

      }

    })
  }

  /**
   * Requests the product list that fills items.
   */
  private fun setProductsPayloadRequest(): PayloadRequest = PayloadRequest(language = LanguagesEnum.ENGLISH.language, apiMethod = "getProductList")

  /**
   * Unregisters the previous receiver first, because onResume runs this again on every resume.
   */
  private fun initBroadcastReceiver() {
    // Only one receiver stays registered across repeated resumes
    if (::broadcastReceiver.isInitialized) {
      try {
        requireContext().unregisterReceiver(broadcastReceiver)
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
    // Any "reload" broadcast received while registered refreshes the account from the server.
    broadcastReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null && intent.action != null) {
          if (intent.action == "reload") {
            reloadUser()
          }
        }
      }

    }
    // Only the "reload" action passes this filter.
    val filter = IntentFilter("reload")
    requireContext().registerReceiver(broadcastReceiver, filter)
  }

}
