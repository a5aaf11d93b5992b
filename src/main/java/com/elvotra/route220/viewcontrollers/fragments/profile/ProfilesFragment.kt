/*
 * Shows the stored user profiles in a list, or a login and register prompt when none are stored,
 * and lets the user switch the selected profile, open its details or remove it. On each resume it
 * fetches the view model and calls checkForUserLogin, which reads the decrypted user list, toggles
 * between the profile container and the no-profile group, and binds the list through
 * bindUserDetails. usersList is the backing list handed to ProfileAdapter, so it is cleared and
 * refilled in place, and the adapter is rebuilt whenever the list is reloaded. Removing a profile
 * updates storage, redraws the list and then sends an unregister device token request whose result
 * is ignored.
 */
package com.elvotra.route220.viewcontrollers.fragments.profile

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.elvotra.route220.R
import com.elvotra.route220.adapters.ProfileAdapter
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.deviceToken.DevicePayloadRequest
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.deviceToken.DeviceTokenRepositoryImpl
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.decryptAndGetUserInfo
import com.elvotra.route220.util.encryptStoreUserInfo
import com.elvotra.route220.util.getEmailMD5Hex
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.removeUserInfo
import com.elvotra.route220.util.unSelectAllUsers
import com.elvotra.route220.viewcontrollers.activities.loginregister.CountryActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.LoginActivity
import com.elvotra.route220.viewcontrollers.activities.user.UserDetailsActivity
import com.elvotra.route220.viewcontrollers.activities.user.token.DeviceTokenViewModel
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import java.io.IOException
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.x.closestKodein
import org.kodein.di.generic.instance
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfilesFragment : BaseFragment(), KodeinAware {
    /**
     * Kodein resolves userProfileViewModelFactory lazily from the closest container, so the
     * factory must not be read before the fragment is attached.
     */
    override val kodein: Kodein by closestKodein()
    private val userProfileViewModelFactory: UserProfileViewModelFactory by instance()
    private var usersAdapter: ProfileAdapter? = null
    /**
     * The same list object is given to usersAdapter, so it is mutated in place rather than
     * replaced, letting the adapter see every change.
     */
    private val usersList = ArrayList<User>()
    private var userProfileViewModel: UserProfileViewModel? = null
    /**
     * Kept so onDestroy can dismiss the removal dialog if it is still showing.
     */
    private var dialog: Dialog? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profiles, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returns early for a detached fragment, because requireContext below would throw.
        if (context == null) return

        requireView().findViewById<MaterialToolbar>(R.id.materialToolbar).title = requireContext().resources.getString(R.string.profiles)

        //open login screen
        requireView().findViewById<TextView>(R.id.loginBtn).setOnClickListener {
            if (context == null) return@setOnClickListener

            try {
                val intent = Intent(activity as Context, LoginActivity::class.java)
                // REORDER_TO_FRONT brings an existing LoginActivity in the task to the front
                // instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        //open register screen
        requireView().findViewById<TextView>(R.id.createAccountBtn).setOnClickListener {
            if (context == null) return@setOnClickListener

            try {
                val intent = Intent(activity as Context, CountryActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onResume calls initViewModel again, but a provider scoped to this fragment hands back
        // the same cached instance.
        initViewModel()
    }

    private fun checkForUserLogin() {
        // Emptying the list makes bindUserDetails reload from storage and rebuild the adapter, so
        // added or removed profiles show up.
        usersList.clear()
        // Null and an empty list both count as having no stored user, which shows the login
        // prompt.
        if (checkForUserDetails() != null && checkForUserDetails()!!.isNotEmpty()) {
            profileContainerVisible()
            bindUserDetails()
        } else {
            profileContainerNotVisible()
        }
    }

    /**
     *  Profile container visible
     */
    private fun profileContainerVisible() {
        requireView().findViewById<View>(R.id.profileContainer).visibility = View.VISIBLE
        requireView().findViewById<Group>(R.id.noProfileGroup).visibility = View.GONE

        // getItem(0) throws if the toolbar menu has no items; the first item opens login so
        // another profile can be added.
        val menuItem = requireView().findViewById<MaterialToolbar>(R.id.materialToolbar).menu.getItem(0)
        menuItem.isVisible = true
        menuItem.setOnMenuItemClickListener {
            try {
                val intent = Intent(activity as Context, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return@setOnMenuItemClickListener true
        }
    }

    /**
     *  Profile container not visible
     */
    private fun profileContainerNotVisible() {
        requireView().findViewById<View>(R.id.profileContainer).visibility = View.GONE
        requireView().findViewById<Group>(R.id.noProfileGroup).visibility = View.VISIBLE

        val menuItem = requireView().findViewById<MaterialToolbar>(R.id.materialToolbar).menu.getItem(0)
        menuItem.isVisible = false
    }

    /**
     *  Binding the logged-in user details
     */
    private fun bindUserDetails() {
        // Reload the users from the preferences when the list is empty
        if (usersList.isEmpty()) {
            val list = getUsersFromPref() ?: return
            // Sorts by id ascending, for example ids 7, 3, 5 become 3, 5, 7; lists of zero or one
            // users are left as they are.
            if (list.size > 1) list.sortBy { it.id }
            usersList.clear()
            usersList.addAll(list)
            // Dropping the adapter makes the block below attach a fresh one to the reloaded list.
            usersAdapter = null
        }

        if (usersAdapter == null) {
            usersAdapter = ProfileAdapter(requireContext(), usersList)
            requireView().findViewById<RecyclerView>(R.id.usersRecyclerView).layoutManager = LinearLayoutManager(requireContext())
            requireView().findViewById<RecyclerView>(R.id.usersRecyclerView).setHasFixedSize(true)
            requireView().findViewById<RecyclerView>(R.id.usersRecyclerView).adapter = usersAdapter

            //switch the user
            usersAdapter?.onUserSwitchClick = onUserSwitchClick@{ user ->

                if (context == null || !isAdded) return@onUserSwitchClick

                // Clears the flag on every listed user first, so only the tapped user is left
                // marked as selected.
                usersList.forEach { loggedUser -> loggedUser.isSelectedUser = false }

                user.isSelectedUser = true
                // The new selection is written back to the encrypted stored users.
                unSelectAllUsers(requireContext())
                // The tapped user is stored with its flag now true; notifyDataSetChanged then
                // redraws every row, since any row's flag may have changed.
                encryptStoreUserInfo(requireContext(), Gson().toJson(user))
                usersAdapter?.notifyDataSetChanged()
            }

            //Delete the user
            usersAdapter?.onUserDeleteClick = { user ->
                removeUserDialog(user)
            }

            //open the user details
            usersAdapter?.onUserClick = onUserClick@{ user ->
                if (context == null) return@onUserClick

                try {
                    // The whole user is serialized to JSON and sent as the "user" extra for the
                    // details screen.
                    val userPayloadStr = Gson().toJson(user, User::class.java)

                    val intent = Intent(requireContext(), UserDetailsActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", userPayloadStr)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     *  Getting the users from the Preference file to display in the list
     */
    private fun getUsersFromPref(): MutableList<User>? {
        val usersList = ArrayList<User>()

        val response = getUserPayloadFromString() ?: return null

        usersList.addAll(response)
        return usersList
    }

    /**
     *  Show remove user dialog
     */
    private fun removeUserDialog(user: User) {
        // The positive button removes the profile; the negative button only closes the dialog.
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle(resources.getString(R.string.alert_remove_tit))
        alertDialog.setMessage(resources.getString(R.string.alert_remove_desc))
        alertDialog.setPositiveButton(resources.getString(R.string.remove)) { dialog, which -> //remove user
            dialog.dismiss()

            // Context is checked again because the dialog can still be open after the fragment is
            // detached.
            if (context == null) return@setPositiveButton

            val updatedUserInfo = GsonBuilder().create().toJson(user)

            // Removal is keyed by the user's JSON string; checkForUserLogin then reloads from
            // storage and shows the login prompt if the last profile was removed.
            removeUserInfo(requireContext(), updatedUserInfo)
            checkForUserLogin()

            val apiService = ApiService(requireContext())

            val deviceTokenRepository = DeviceTokenRepositoryImpl(apiService)

            val registerDeviceViewModel = DeviceTokenViewModel(deviceTokenRepository)

            // Both callbacks are empty, so the local removal stands whether the unregister call
            // succeeds or fails.
            registerDeviceViewModel.registerDevice(payloadRequest()).enqueue(object : Callback<Any?> {
                override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                }

                override fun onFailure(call: Call<Any?>, t: Throwable) {
                }
            })
        }
        alertDialog.setNegativeButton(resources.getString(R.string.cancel)) { dialog, which ->
            //close dialog
            dialog.dismiss()
        }
        // Kept in the field so onDestroy can dismiss it.
        dialog = alertDialog.create()

        dialog?.show()
    }

    /**
     *  Checking for user response in the Pref Array String
     */
    private fun getUserPayloadFromString() = checkForUserDetails()

    /**
     *  Get user details from pref. for showing on the Profile screen list
     */
    private fun checkForUserDetails(): MutableList<User>? {
        val temp = decryptAndGetUserInfo(requireContext())

        // Lists with more than one user are ordered by id, so the shown order does not depend on
        // the order in storage.
        if (temp != null && temp.size > 1) temp.sortBy { it.id }

        return temp
    }

    /**
     *  Getting the user image based on the email address
     */
    private fun userImageUrl(email: String) = "http://gravatar.com/avatar/" + getEmailMD5Hex(email) + ".jpg?size=200&d=identicon"

    /**
     *  User profile view model init
     */
    private fun initViewModel() {
        // A provider scoped to this fragment returns the same instance on repeated calls, so
        // calling this from both onActivityCreated and onResume creates only one view model.
        userProfileViewModel = ViewModelProvider(this, userProfileViewModelFactory).get(UserProfileViewModel::class.java)
    }

    /**
     * @return common request
     */
    private fun payloadRequest(): PayloadRequest {
        // Builds the request with the English language code and the "unregisterDeviceToken" action
        // around the device payload below.
        return PayloadRequest(LanguagesEnum.ENGLISH.language, "unregisterDeviceToken",
                deviceTokenPayloadRequest()
        )
    }

    /**
     * @return device register request
     */
    private fun deviceTokenPayloadRequest(): DevicePayloadRequest {
        return DevicePayloadRequest(
                appVersion = null,
                device = null,
                deviceToken = null,
                UUID = null,
                os = null,
                osVersion = null)
    }

    override fun onDestroy() {
        // Dismissing here keeps the dialog from staying attached to a window that is going away.
        if (dialog != null) dialog?.dismiss()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        initViewModel()
        // Runs on every resume, so stored changes made while another screen was open appear on
        // return.
        checkForUserLogin()
    }

    /**
     *  Customization theme according to user
     */
    private fun setCustomTheme() {

        val selectedUser = getSelectedUser(requireContext())

        if (selectedUser != null) {

            // A customizationType matching neither value leaves the theme unchanged, but the menu
            // is still invalidated and the activity recreated.
            when {
                selectedUser.customizationType == CustomizationType.MOBILIZE.value -> {
                    activity?.theme?.applyStyle(R.style.MobilizeAppTheme, true)
                }
                selectedUser.customizationType == CustomizationType.LEASEPLAN.value -> {
                    activity?.theme?.applyStyle(R.style.LeaseplanAppTheme, true)
                }
            }
            activity?.invalidateOptionsMenu()
            // Recreating the activity restarts it so the applied style is used when its views are
            // built again.
            activity?.recreate()
        }
    }

}
