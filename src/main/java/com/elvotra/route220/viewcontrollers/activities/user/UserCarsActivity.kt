/*
 * Lists the user's vehicles, lets the user pick a notification state of charge for each, and
 * connects a vehicle through a web page. The user comes from the "user" intent extra as JSON, or
 * else from the selected stored user. A change of charge tab is written into the row's vehicle and
 * posted to the backend with the user's Auth-Key. A successful return from the connect page calls
 * refreshStoredUser, which stores the backend's current user and binds its vehicles again.
 */
package com.elvotra.route220.viewcontrollers.activities.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R
import com.elvotra.route220.adapters.UserCarAdapter
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.models.responses.user.UserVehicle
import com.elvotra.route220.util.refreshStoredUser
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.key
import com.google.gson.Gson
import com.hitanshudhawan.jsondsl.json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.Locale

/**
 * The user's vehicles (UserCarAdapter): battery, odometer, range, the state of charge to be told
 * about, and the connection of a vehicle through its maker's web page (UserCarsConnectWebActivity).
 */
class UserCarsActivity : AppCompatActivity() {
    /**
     * Null when there is neither an extra nor a selected user. The list is then empty and
     * refreshUser does nothing.
     */
    private var user: User? = null
    private lateinit var adapter: UserCarAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_cars)
        // The extra wins over the stored selection, even when a user is selected.
        user = intent.getStringExtra("user")?.let { Gson().fromJson(it, User::class.java) } ?: getSelectedUser(this)

        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.vehicles_list_title)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener { finish() }

        adapter = UserCarAdapter(this)
        // index is the tab position, mapped through SOC_BY_TAB: 0 gives null, 1 gives 80, 2 gives
        // 100.
        adapter.onNotificationSocSegmentChanged = { vehicle, index ->
            // The row's vehicle keeps the tapped value, so a row bound again selects that tab.
            vehicle.notificationSoc = SOC_BY_TAB[index]
            setNotificationSoc(vehicle, SOC_BY_TAB[index])
        }
        // The page opened is CONNECT_URL with the vehicle id appended, so vehicle 42 opens the
        // connect page ending in "/42".
        adapter.onConnectClick = { vehicle ->
            val intent = Intent(this, UserCarsConnectWebActivity::class.java)
            intent.putExtra("url", "$CONNECT_URL${vehicle.id}")
            startActivityForResult(intent, CONNECT_CODE)
        }
        findViewById<RecyclerView>(R.id.carsRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.carsRecyclerView).adapter = adapter
        // A user without vehicles shows an empty list.
        adapter.setVehicleList(user?.vehicles ?: emptyList())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK from the connect page triggers a refresh. Backing out leaves the list as
        // it is.
        if (requestCode == CONNECT_CODE && resultCode == Activity.RESULT_OK) refreshUser()
    }

    /** The user as the backend has it now, with the vehicle just connected. */
    private fun refreshUser() {
        // The lambda runs only when the backend answers with a user. On a failure, or a body
        // without a user, the old list stays.
        refreshStoredUser(this, user ?: return) { fresh ->
            user = fresh
            adapter.setVehicleList(fresh.vehicles ?: emptyList())
        }
    }

    /** The state of charge the backend tells the user about for [vehicle]; null: none. */
    private fun setNotificationSoc(vehicle: UserVehicle, soc: Int?) {
        // The payload carries the vehicle id and the chosen value, and "language" again holds the
        // locale's country.
        val body = json {
            "language" to Locale.getDefault().country
            "apiMethod" to "setVehicleNotificationSoc"
            "payload" to json {
                "vehicleId" to vehicle.id
                "notificationSoc" to soc
            }
        }
        val request = Request.Builder()
            .method("POST", body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .addHeader("App-Token", key)
            .addHeader("Auth-Key", user?.userAuthEncoded ?: "")
            .addHeader("Accept", "application/json")
            .url("https://platform.chargingapp.example/api/v3/rest")
            .build()
        // The request is not waited for. The tab and the row's vehicle keep the new value even
        // when the request fails.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }

    private companion object {
        /**
         * Matched against requestCode in onActivityResult to recognise the connect page's result.
         */
        const val CONNECT_CODE = 31
        const val CONNECT_URL = "https://platform.chargingapp.example/app/vehicle/connect/"
        /** The tabs of the notification segment: none, 80 %, 100 %. */
        val SOC_BY_TAB = listOf(null, 80, 100)
    }
}
