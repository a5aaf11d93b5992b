/*
 * Builds the car-screen pane that confirms a charge at one connector of a station. It shows a
 * payment row and a tariff row, plus two actions. The navigate action hands a geo URI for the
 * station to the host's navigation app. The start action shows a toast and then sends a
 * startSession request through a view model. The request carries the connector id, plus the
 * payment token only when a payment method with a token was supplied. The network result arrives
 * asynchronously and is reported only through car toasts.
 */
package com.elvotra.route220.services

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import com.elvotra.route220.R
import com.elvotra.route220.models.requests.sessions.PayloadStartSession
import com.elvotra.route220.models.requests.sessions.PayloadStartSessionRequest
import com.elvotra.route220.models.requests.sessions.SelectedPaymentMethod
import com.elvotra.route220.models.responses.station.Connector
import com.elvotra.route220.models.responses.station.StationDetails
import com.elvotra.route220.models.responses.user.PaymentMethod
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.sessions.SessionsRepositoryImpl
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.parseErrorBodyTitle
import com.elvotra.route220.viewcontrollers.fragments.sessions.SessionsViewModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

/**
 * The constructor values are copied into mutable properties. The rows read payMethod directly,
 * while the payload reads paymentMethod, so reassigning paymentMethod changes the request but not
 * what is displayed.
 */
class StartCheckDetailsScreen(ctx: CarContext, val cp: Connector, val station: StationDetails, val payMethod: PaymentMethod? = null) : Screen(ctx) {

    var connector = cp
    var paymentMethod = payMethod
    var charger = station

    /**
     * Assigned on every onGetTemplate call. startSession is reached only from the start action
     * built there, so it is initialised before use.
     */
    private lateinit var sessionsViewModel: SessionsViewModel

    @Suppress("DEPRECATION")
    override fun onGetTemplate(): Template {
        val pane = Pane.Builder()
        val apiService = ApiService(carContext)
        val repository = SessionsRepositoryImpl(apiService)
        sessionsViewModel = SessionsViewModel(repository)
        // When no user is selected and no payment method is given, the payment row gets a title
        // and no text.
        val user = getSelectedUser(carContext)

        val r = Row.Builder()
        r.setTitle(carContext.getString(R.string.pay_method))
        // Precedence with no method: corporate credit first, then end of month, else balance. For
        // example, a non-corporate user with eomPaymentEnabled false gets two texts: the label and
        // the credit value.
        if (payMethod == null) {
            if (user != null) {
                // Exact, case-sensitive match; any other user type falls through to the
                // end-of-month check.
                if (user.userType == "Corporate")
                    r.addText(carContext.getString(R.string.corporate_credit))
                else {
                    // Comparing to true treats a null flag as disabled.
                    if (user.eomPaymentEnabled == true)
                        r.addText(carContext.getString(R.string.end_of_month))
                    else {
                        r.addText(carContext.getString(R.string.ladybugs))
                        r.addText("${user.credit}")
                    }
                }
            }
        } else {
            // Null parts become empty, so subtype null and name "Card" render as " |  Card".
            r.addText("${payMethod.subtype ?: ""} |  ${payMethod.name ?: ""}")
        }
        pane.addRow(r.build())

        val rt = Row.Builder().setTitle(carContext.getString(R.string.start_tariff_title))
        // The first tariff entry is used without a payment method and the second with one. A null
        // list or description yields empty text.
        if (payMethod == null) {
            // The description may contain HTML, so it is flattened to plain text before display.
            rt.addText(getFromHtml(connector.tariffs?.get(0)?.description ?: ""))
        } else {
            rt.addText(getFromHtml(connector.tariffs?.get(1)?.description ?: ""))
        }
        pane.addRow(rt.build())


        val go = Action.Builder()
            .setIcon(
                CarIcon.Builder(
                    IconCompat.createWithResource(
                        carContext, R.drawable.ic_nav_2
                    )
                ).build()
            )
            .setBackgroundColor(CarColor.BLUE)
            .setTitle(carContext.getString(R.string.navigation))
            .setOnClickListener { navigateToCharger(charger) }
            .build()
        pane.addAction(go)

        val start = Action.Builder()
            .setIcon(
                CarIcon.Builder(
                    IconCompat.createWithResource(
                        carContext, R.drawable.ic_bolt
                    )
                ).build()
            )
            .setBackgroundColor(CarColor.GREEN)
            .setTitle(carContext.getString(R.string.start))
            .setOnClickListener {
                // The toast appears before the request is sent, giving feedback while the call is
                // in flight.
                val toast = CarToast.makeText(carContext, R.string.auto_loading, CarToast.LENGTH_LONG)
                toast.show()
                startSession()
            }
            .build()
        pane.addAction(start)

        val panePlate = pane.build()

        return PaneTemplate.Builder(panePlate)
            .setTitle(carContext.getString(R.string.start_desc))
            .setHeaderAction(Action.BACK)
            .build()
    }

    /**
     * Strips HTML markup to plain text, using the mode-flag overload on API 24 and later and the
     * single-argument form before that.
     */
    private fun getFromHtml(value: String): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(
                value,
                Html.FROM_HTML_MODE_LEGACY
            ).toString()
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(value).toString()
        }
    }

    private fun navigateToCharger(charger: StationDetails) {
        carContext.let {
            val la = charger.coordinates?.latitude
            val lo = charger.coordinates?.longitude
            val name = charger.name
            // The map centre is 0,0 and the query carries the coordinates and a label. For
            // example, lat 45.1, lon 26.3 and name "A" give geo:0,0?q=45.1,26.3(A).
            val uri = Uri.parse("geo:0,0?q=$la,$lo($name)")
            val intent = Intent(CarContext.ACTION_NAVIGATE, uri)
            // The navigate intent is passed to the host, which opens its navigation app rather
            // than an app chosen here.
            carContext.startCarApp(intent)
        }
    }

    private fun payloadRequest(): PayloadStartSessionRequest {
        // The two-letter language code of the device locale, such as "en", tells the server which
        // language to use.
        val lang = Locale.getDefault().language
        val payload = payloadSartSessionRequest()
        // "startSession" names the action the server should perform with this payload.
        return PayloadStartSessionRequest(lang, "startSession", payload)
    }

    private fun payloadSartSessionRequest(): PayloadStartSession {
        // A method without a token takes the else branch and starts with no selected method, the
        // same as having no method at all.
        if (paymentMethod != null && paymentMethod?.token != null) {
            val id = connector.id
            // The token is paired with a fixed provider string; the !! holds because the token was
            // checked non-null just above.
            val method = SelectedPaymentMethod(
                "BRAINTREE",
                paymentMethod?.token!!
            )
            return PayloadStartSession(id, method)
        } else {
            val id = connector.id
            return PayloadStartSession(id, null)
        }
    }

    private fun startSession() {
        // enqueue returns immediately, and exactly one of the two callbacks below runs later.
        sessionsViewModel.startSession(payloadRequest()).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (response.isSuccessful) {
                    val toast = CarToast.makeText(
                        carContext,
                        R.string.auto_start,
                        CarToast.LENGTH_LONG
                    )
                    toast.show()
                } else {
                    // Only the error body title is shown; a failed response with no body gives
                    // the driver no feedback.
                    response.errorBody()?.let {
                        // string() consumes the body stream, so it is read once into a local
                        // before parsing.
                        val errorBody = it.string()
                        // If no title can be parsed, the toast is shown with empty text.
                        val t = parseErrorBodyTitle(errorBody)
                        val toast = CarToast.makeText(
                            carContext,
                            t ?: "",
                            CarToast.LENGTH_LONG
                        )
                        toast.show()
                    }
                }
            }

            // Reached on transport errors such as no connectivity. When there is no localized
            // message, toString supplies the text.
            override fun onFailure(call: Call<Any>, t: Throwable) {
                val toast = CarToast.makeText(
                    carContext,
                    t.localizedMessage ?: t.toString(),
                    CarToast.LENGTH_LONG
                )
                toast.show()
            }
        })
    }
}
