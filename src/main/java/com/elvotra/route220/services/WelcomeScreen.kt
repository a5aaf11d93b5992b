/*
 * Two fields drive what the screen draws: stations, null while the first fetch is pending, and
 * selected, non-null while a station's connectors are shown. Network callbacks set these fields
 * and call invalidate, which makes the host ask onGetTemplate again. Back clears selected before
 * it leaves the screen. The fetched station list is kept while a station is open, so going back
 * shows it again without a new request.
 */
package com.elvotra.route220.services

import androidx.activity.OnBackPressedCallback
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import com.elvotra.route220.R
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.markers.MarkerRequestArea
import com.elvotra.route220.models.requests.markers.MarkersRequestPayload
import com.elvotra.route220.models.requests.station.StationDetailsRequest
import com.elvotra.route220.models.responses.markers.MarkersResponse
import com.elvotra.route220.models.responses.markers.Station
import com.elvotra.route220.models.responses.station.StationDetails
import com.elvotra.route220.models.responses.station.StationDetailsResponse
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.util.getSelectedUser
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The car app's first screen: the stations around the car (getMarkers), asked for once the session
 * knows where the car is; a station opens its connectors (getStationDetail), and a connector the ways
 * to pay for it (PayScreen), or the login message (MessageScreen) while no driver is signed in.
 */
class WelcomeScreen(ctx: CarContext, val session: EvwayMapSession) : Screen(ctx) {
    /**
     * Null until the first answer or failure; onGetTemplate shows a loading list while it stays
     * null.
     */
    private var stations: List<Station>? = null
    private var selected: StationDetails? = null

    init {
        // Registered before the position is known. The session may call this again when its first
        // live position arrives, which asks for the markers a second time.
        session.whenLocated { loadStations() }
        carContext.onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back from a station's connectors returns to the station list instead of leaving
                // the screen.
                if (selected != null) {
                    selected = null
                    invalidate()
                } else {
                    screenManager.pop()
                }
            }
        })
    }

    private fun loadStations() {
        val here = session.lastLocation
        // The area is a box 0.2 degrees on a side, centred on the car: at 45.0, 9.0 the arguments
        // are 45.1, 8.9, 44.9, 9.1. With no position, the request is sent with no area.
        val area = here?.let { MarkerRequestArea(it.latitude + SPAN, it.longitude - SPAN, it.latitude - SPAN, it.longitude + SPAN) }
        val request = PayloadRequest(LanguagesEnum.ENGLISH.language, "getMarkers", MarkersRequestPayload(null, null, area))
        ApiService(carContext).getMarkers(request).enqueue(object : Callback<MarkersResponse> {
            override fun onResponse(call: Call<MarkersResponse>, response: Response<MarkersResponse>) {
                // An error answer has no body, so it also gives an empty list, which ends the
                // loading state just as a failure does.
                stations = response.body()?.markerPayload?.stations ?: emptyList()
                invalidate()
            }

            override fun onFailure(call: Call<MarkersResponse>, t: Throwable) {
                stations = emptyList()
                invalidate()
            }
        })
    }

    private fun openStation(station: Station) {
        val request = PayloadRequest(LanguagesEnum.ENGLISH.language, "getStationDetail", StationDetailsRequest(station.id))
        ApiService(carContext).getStationDetails(request).enqueue(object : Callback<StationDetailsResponse> {
            override fun onResponse(call: Call<StationDetailsResponse>, response: Response<StationDetailsResponse>) {
                selected = response.body()?.payload
                invalidate()
            }

            // On failure selected stays as it was, so the list stays shown and the row can be
            // tapped again.
            override fun onFailure(call: Call<StationDetailsResponse>, t: Throwable) {}
        })
    }

    override fun onGetTemplate(): Template {
        val station = selected
        val items = ItemList.Builder()
        if (station != null) {
            // A station without connectors gives an empty list under its name.
            station.connectors?.forEach { connector ->
                items.addItem(Row.Builder()
                    .setTitle("${carContext.getString(R.string.connector)}: ${connector.evseId ?: ""}")
                    .addText("${connector.status ?: ""} | ${connector.type ?: ""} - ${connector.power ?: 0} kW")
                    .setOnClickListener {
                        // paying needs a driver: with none signed in on the phone, the car asks to log in or register
                        screenManager.push(if (getSelectedUser(carContext) == null) MessageScreen(carContext) else PayScreen(carContext, connector, station))
                    }
                    .build())
            }
            return ListTemplate.Builder().setTitle(station.name ?: carContext.getString(R.string.station))
                .setHeaderAction(Action.BACK)
                .setSingleList(items.build()).build()
        }
        // Still loading: the title is shown with a spinner and no rows.
        val list = stations ?: return ListTemplate.Builder().setTitle(carContext.getString(R.string.app_name))
            .setHeaderAction(Action.APP_ICON).setLoading(true).build()
        list.forEach { s ->
            items.addItem(Row.Builder().setTitle(s.name).addText(s.status).setOnClickListener { openStation(s) }.build())
        }
        return ListTemplate.Builder().setTitle(carContext.getString(R.string.app_name))
            .setHeaderAction(Action.APP_ICON)
            .setSingleList(items.build()).build()
    }

    private companion object {
        /** Half the side of the area searched around the car, in degrees. */
        const val SPAN = 0.1
    }
}
