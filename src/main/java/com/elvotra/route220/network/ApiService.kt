/*
 * Declares every backend call as a POST to one REST path and builds the Retrofit client that sends
 * them. The methods differ only in the request body and in the type the JSON answer is parsed
 * into; the Call<Any> methods leave the parsed body untyped. create attaches App-Token and Accept
 * to each request, and Auth-Key when a user key is known. It logs at BASIC level with both keys
 * masked and waits up to 40 seconds to read or write. The invoke operators take that key from the
 * given user or else from the selected one.
 */
package com.elvotra.route220.network

import android.content.Context
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.ServiceInfoRequest
import com.elvotra.route220.models.requests.sessions.PayloadStartSessionRequest
import com.elvotra.route220.models.requests.transactions.PayloadTransactionsRequest
import com.elvotra.route220.models.requests.user.UserRequest
import com.elvotra.route220.models.responses.adv.AdvResponse
import com.elvotra.route220.models.responses.braintree.BrainTreeResponse
import com.elvotra.route220.models.responses.keyfobs.BuyKeyFobsResponse
import com.elvotra.route220.models.responses.markers.MarkersResponse
import com.elvotra.route220.models.responses.poi.PoiDetailsResponse
import com.elvotra.route220.models.responses.satispay.SatisPayResponse
import com.elvotra.route220.models.responses.serviceInfo.ServiceInfoResponse
import com.elvotra.route220.models.responses.sessions.SessionStopResponse
import com.elvotra.route220.models.responses.sessions.SessionsResponse
import com.elvotra.route220.models.responses.station.StationDetailsResponse
import com.elvotra.route220.models.responses.subscriptions.UserSubscriptionsResponse
import com.elvotra.route220.models.responses.transactions.TransactionsResponse
import com.elvotra.route220.models.responses.user.Payload
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.models.responses.user.UserResponse
import com.elvotra.route220.models.responses.user.invoices.InvoicesResponse
import com.elvotra.route220.models.responses.user.products.ProductsPayloadResponse
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.key
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import kotlinx.coroutines.Deferred
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import java.util.concurrent.TimeUnit

/**
 * The backend's REST endpoint: every call POSTs {language, apiMethod, payload} to api/v3/rest with
 * the App-Token header and, for a logged-in user, the Auth-Key header.
 */
interface ApiService {

    /**
     * Because every method posts to REST_PATH, only the body picks the operation; the method
     * chosen here decides only the type the answer is parsed into.
     */
    @POST(REST_PATH)
    fun getAdv(@Body request: PayloadRequest): Call<AdvResponse>

    @POST(REST_PATH)
    fun getBrainTreeTokenWithoutVault(@Body request: PayloadRequest): Call<BrainTreeResponse>

    @POST(REST_PATH)
    fun createPaymentMethod(@Body request: PayloadRequest): Call<Any>

    @POST(REST_PATH)
    fun selectDefaultPaymentMethod(@Body request: PayloadRequest): Call<Any>

    @POST(REST_PATH)
    fun deletePaymentMethod(@Body request: PayloadRequest): Call<Any>

    @POST(REST_PATH)
    fun addCredit(@Body request: PayloadRequest): Call<Any>

    @POST(REST_PATH)
    fun buySubscription(@Body request: PayloadRequest): Call<Any>

    @POST(REST_PATH)
    fun buyKeyFob(@Body request: PayloadRequest): Call<Any>

    @POST(REST_PATH)
    fun sendDeviceToken(@Body request: PayloadRequest): Call<Any>

    @POST(REST_PATH)
    fun removeDeviceToken(@Body request: PayloadRequest): Call<Any>

    @POST(REST_PATH)
    fun getMarkers(@Body request: PayloadRequest): Call<MarkersResponse>

    @POST(REST_PATH)
    fun getPoiDetails(@Body request: PayloadRequest): Call<PoiDetailsResponse>

    @POST(REST_PATH)
    fun getStationDetails(@Body request: PayloadRequest): Call<StationDetailsResponse>

    @POST(REST_PATH)
    fun favoriteStation(@Body request: PayloadRequest): Call<Any>

    @POST(REST_PATH)
    fun stationReminder(@Body request: PayloadRequest): Call<Any>

    @POST(REST_PATH)
    fun getSessionsAsync(@Body request: PayloadRequest): Call<SessionsResponse>

    @POST(REST_PATH)
    fun startSession(@Body request: PayloadStartSessionRequest): Call<Any>

    @POST(REST_PATH)
    fun stopSession(@Body request: PayloadRequest): Call<SessionStopResponse>

    @POST(REST_PATH)
    fun getTransactions(@Body request: PayloadTransactionsRequest): Call<TransactionsResponse>

    @POST(REST_PATH)
    fun getInvoices(@Body request: PayloadRequest): Call<InvoicesResponse>

    @POST(REST_PATH)
    fun getInvoiceLink(@Body request: PayloadRequest): Call<InvoicesResponse>

    @POST(REST_PATH)
    fun getKeyFobs(@Body request: PayloadRequest): Call<BuyKeyFobsResponse>

    @POST(REST_PATH)
    fun addKeyFob(@Body request: PayloadRequest): Call<Any>

    @POST(REST_PATH)
    fun blockKeyFob(@Body request: PayloadRequest): Call<Any>

    @POST(REST_PATH)
    fun getProducts(@Body request: PayloadRequest): Call<ProductsPayloadResponse>

    @POST(REST_PATH)
    fun getSubscriptions(@Body request: PayloadRequest): Call<UserSubscriptionsResponse>

    @POST(REST_PATH)
    fun getSatisPayUrl(@Body request: PayloadRequest): Call<SatisPayResponse>

    @POST(REST_PATH)
    fun rechargeUser(@Body request: PayloadRequest): Call<Any>

    @POST(REST_PATH)
    fun toggleBilling(@Body request: PayloadRequest): Call<Any>
    /**
     * An Auth-Key passed here wins, because the interceptor adds the client's key only when the
     * request has none. This call can therefore act for a user other than the one the client was
     * built for.
     */
    @POST(REST_PATH)
    fun getUserDetailsAsync(@Header("Auth-Key") token: String, @Body request: UserRequest): Call<UserResponse>

    /**
     * Returns a Deferred instead of a Call, which the CoroutineCallAdapterFactory added in create
     * makes possible. Awaiting it gives the parsed body, or throws on an HTTP error.
     */
    @POST(REST_PATH)
    fun getServiceInfoAsync(@Body request: ServiceInfoRequest): Deferred<ServiceInfoResponse>

    companion object {
        // Retrofit rejects a base URL whose path does not end in a slash, and REST_PATH is
        // resolved against it.
        const val BASE_URL = "https://platform.chargingapp.example/"
        const val REST_PATH = "api/v3/rest"

        /** The service for [user], or for the selected user when none is given. */
        operator fun invoke(context: Context, user: User? = null): ApiService =
            create((user ?: getSelectedUser(context))?.userAuthEncoded)

        /** The service for a user kept in the earlier user model. */
        operator fun invoke(context: Context, user: Payload?): ApiService =
            create(user?.userAuthEncoded ?: getSelectedUser(context)?.userAuthEncoded)

        // A new OkHttp client and Retrofit instance is built on each call, so each ApiService
        // carries exactly the authKey it was made with. With a null key, requests go without
        // Auth-Key unless the method sets one.
        private fun create(authKey: String?): ApiService {
            val logging = HttpLoggingInterceptor().apply {
                setLevel(HttpLoggingInterceptor.Level.BASIC)
                // Masks both keys in the log output. BASIC level does not log headers anyway, but
                // the masking still holds if the level is raised.
                redactHeader("App-Token")
                redactHeader("Auth-Key")
            }
            // This interceptor is added before the logging one, so the logged request already
            // carries the added headers.
            val client = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val request = chain.request().newBuilder()
                        .header("App-Token", key)
                        .header("Accept", "application/json")
                    // header replaces any existing value, so App-Token and Accept always carry the
                    // client's own values. Auth-Key is checked first so that a value set on the
                    // call is kept.
                    if (authKey != null && chain.request().header("Auth-Key") == null) request.header("Auth-Key", authKey)
                    chain.proceed(request.build())
                }
                .addInterceptor(logging)
                .readTimeout(40000L, TimeUnit.MILLISECONDS)
                .writeTimeout(40000L, TimeUnit.MILLISECONDS)
                .build()
            // The coroutine adapter serves the Deferred method, and Gson parses each JSON body
            // into the declared response type.
            return Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }
    }
}
