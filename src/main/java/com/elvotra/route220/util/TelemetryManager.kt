/*
 * Sends one POST per call to the platform REST endpoint with apiMethod "telemetry" and a payload
 * of the event name, the user's id and the app version. The request carries the App-Token and
 * Accept headers, and adds Auth-Key only when the user has one. Nothing is returned and no result
 * reaches the caller.
 */
package com.elvotra.route220.util

import com.elvotra.route220.BuildConfig
import com.elvotra.route220.models.responses.user.User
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
 * Tells the backend that a user used a feature (its name, the user, the app version), as the other
 * backend calls do; the answer is not waited for.
 */
class TelemetryManager {
    fun send(user: User, feature: String) {
        // "language" holds the country of the default locale, not its language, so fr_FR sends
        // "FR".
        val body = json {
            "language" to Locale.getDefault().country
            "apiMethod" to "telemetry"
            "payload" to json {
                "event" to feature
                "userId" to user.id
                "appVersion" to BuildConfig.VERSION_NAME
            }
        }
        val request = Request.Builder()
            .method("POST", body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .addHeader("App-Token", key)
            .addHeader("Accept", "application/json")
            .url("https://platform.chargingapp.example/api/v3/rest")
            .apply { user.userAuthEncoded?.let { addHeader("Auth-Key", it) } }
            .build()
        // A new client is built on every call. enqueue runs the request on OkHttp's own threads,
        // so send returns at once.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            // A failed send is only logged and is never retried.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is never read. Closing the response releases its connection.
                response.close()
            }
        })
    }
}
