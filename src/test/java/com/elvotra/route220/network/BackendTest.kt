/*
 * Exercises the app's networking against the server that standIn() starts in this JVM. One test
 * follows the markers path through repository, data source and ApiService. The other sends a raw
 * userLogin POST built the way LoginActivity builds it. Both tests assert on the exact data that
 * server returns, so a change to the stations, points of interest or error text it serves changes
 * these expectations.
 */
package com.elvotra.route220.network

import com.elvotra.route220.awaitValue
import com.elvotra.route220.idleUntil
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.markers.MarkerRequestArea
import com.elvotra.route220.models.requests.markers.MarkerRequestFilter
import com.elvotra.route220.models.requests.markers.MarkersRequestPayload
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.user.UserResponse
import com.elvotra.route220.network.markers.MarkersDataSourceImpl
import com.elvotra.route220.repository.markers.MarkersRepositoryImpl
import com.elvotra.route220.standIn
import com.elvotra.route220.util.key
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with a freshly emptied server
     * and database.
     */
    private val server = standIn()

    @Test
    fun markersOfAnAreaComeThroughTheRepository() {
        // The same chain the app uses, so a change in any of the three layers shows up in this
        // result.
        val repository = MarkersRepositoryImpl(MarkersDataSourceImpl(ApiService(RuntimeEnvironment.getApplication())))
        val milan = MarkerRequestArea(north = 45.50, west = 9.15, south = 45.44, east = 9.22)
        val filter = MarkerRequestFilter(null, null, null, null, null, null, null, "true", null, listOf(), listOf(), listOf(102), listOf(), 0.0, null, null, 0, null)
        val request = PayloadRequest("en", "getMarkers", MarkersRequestPayload(null, filter, milan))

        // awaitValue waits for the first non-null LiveData value and runs the main looper
        // meanwhile.
        val response = runBlocking { repository.getMarkers(request) }.awaitValue()!!

        // Order matters: the ids must arrive exactly as listed for this area and filter.
        assertEquals(listOf(101, 103), response.markerPayload!!.stations!!.map { it.id })
        assertEquals(listOf(201, 202, 204), response.markerPayload!!.pois!!.map { it.id })
        // The first station's latitude must match to within 1e-9 degrees.
        assertEquals(45.4642, response.markerPayload!!.stations!![0].coordinates.latitude, 1e-9)
    }

    /** The userLogin request as LoginActivity sends it. */
    private fun login(email: String, password: String): okhttp3.Response {
        // The same body fields as the login screen sends: language, apiMethod, and a payload with
        // email, password and loginType.
        val body = JSONObject().put("language", "IT").put("apiMethod", "userLogin")
            .put("payload", JSONObject().put("email", email).put("password", password).put("loginType", "email"))
        val request = Request.Builder().method("POST", body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .addHeader("App-Token", key).addHeader("Content-Type", "application/json").addHeader("Accept", "application/json")
            .url("https://platform.evcharge.example/api/v3/rest").build()
        var response: okhttp3.Response? = null
        // The call runs synchronously on its own thread, and join blocks until that thread ends,
        // so response is set before it is read.
        Thread { response = OkHttpClient().newCall(request).execute() }.apply { start() }.join()
        return response!!
    }

    @Test
    fun loginAnswersTheUserForTheRightPasswordOnly() {
        server.backend.register("anna@mail.example", "Secret123")

        val right = login("anna@mail.example", "Secret123")
        assertEquals(200, right.code)
        assertEquals("anna@mail.example", Gson().fromJson(right.body!!.string(), UserResponse::class.java).user.email)

        // Only the case of the first letter differs, so the server must compare passwords
        // case-sensitively and answer 401 with a message marked to show.
        val wrong = login("anna@mail.example", "secret123")
        assertEquals(401, wrong.code)
        val error = Gson().fromJson(wrong.body!!.string(), MessageResponse::class.java)
        assertTrue(error.message.show)
        assertEquals("Login failed", error.message.title)
    }
}
