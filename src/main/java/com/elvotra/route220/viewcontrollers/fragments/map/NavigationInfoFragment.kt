/*
 * Shows the distance, travel time and destination of a route, and lets the user close it or launch
 * navigation. In onCreate it reads a station JSON and an address from its arguments and takes the
 * route from the shared StaticMarkers.directionsRoute, so that route must be set before the
 * fragment is created. bindUI then fills the view from that state. Both buttons send a "route"
 * broadcast and then go back. onDestroy clears the shared route and broadcasts a clear request.
 */
package com.elvotra.route220.viewcontrollers.fragments.map

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.station.StationDetails
import com.elvotra.route220.util.StaticMarkers
import com.elvotra.route220.viewcontrollers.activities.MainActivity

private const val ADDRESS_PARAM = "address_param"
private const val STATION_PARAM = "station_param"

class NavigationInfoFragment : Fragment() {
    private var stationString: String? = null
    private var address: String? = null
    private var station: StationDetails? = null
    private var route: DirectionsRoute? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            stationString = it.getString(STATION_PARAM)
            address = it.getString(ADDRESS_PARAM)
        }
        // The route is read only once here. If it is null at this point, bindUI leaves the view
        // unfilled.
        route = StaticMarkers.directionsRoute
        if (stationString != null)
            station = Gson().fromJson(stationString, StationDetails::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_navigation_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindUI()
    }

    private fun bindUI() {
        if (route == null) return
        // A station's own address replaces the address argument. It is formatted as "city, street
        // postalCode", and the `!!` throws if the station has no address.
        station?.let {
            val city = it.address!!.city
            val street = it.address!!.street
            val postum =  station!!.address!!.postalCode

            address = "$city, $street $postum"
        }
        if (address == null) return

        // The distance is in metres, so 12500 becomes 12.5 and then shows as "12km", because toInt
        // truncates.
        val distance = route!!.distance()!!.div(1000)
        val hours = route!!.duration()!!.div(3600)
        // For a duration of 3725 s, hours is 1, minutes is (3725 % 3600) / 60 = 2.08, which shows
        // as 2, and seconds is 3725 % 60 = 5. The result is "1h 2m 5s".
        val minutes = route!!.duration()!!.rem(3600).div(60)

        val min = route!!.duration()!!.rem(60)
        getView()?.findViewById<TextView>(R.id.travelLength)!!.setText("${distance.toInt()}km")
        getView()?.findViewById<TextView>(R.id.travelTime)!!.setText("${hours.toInt()}h ${minutes.toInt()}m ${min.toInt()}s")
        getView()?.findViewById<TextView>(R.id.to)!!.setText(address)

        getView()?.findViewById<ImageButton>(R.id.closeBtn)!!.setOnClickListener {
            // The context is checked before the MainActivity cast so that taps after detaching do
            // nothing.
            if (context == null) return@setOnClickListener
            clearLine()
            (context as MainActivity).onBackPressed()
        }

        getView()?.findViewById<TextView>(R.id.navigation)!!.setOnClickListener {
            if (context == null) return@setOnClickListener

            // The broadcast uses the same "route" action as clearLine and is told apart only by
            // its extra key.
            val i = Intent("route")
            i.putExtra("launchRoute", "launch")
            requireContext().sendBroadcast(i)
            (context as MainActivity).onBackPressed()
        }
    }

    private fun clearLine() {
        val i = Intent("route")
        i.putExtra("clearLine", "clear")
        requireContext().sendBroadcast(i)
    }

    /**
     * The shared route is reset so that a later instance does not reuse it. The clear broadcast is
     * sent here even if the close button already sent one.
     */
    override fun onDestroy() {
        StaticMarkers.directionsRoute = null
        clearLine()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String?, address: String?) =
            NavigationInfoFragment().apply {
                arguments = Bundle().apply {
                    putString(STATION_PARAM, param1)
                    putString(ADDRESS_PARAM, address)
                }
            }
    }
}
