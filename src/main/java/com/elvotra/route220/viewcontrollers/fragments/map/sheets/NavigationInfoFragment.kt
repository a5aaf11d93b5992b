/*
 * Bottom sheet that sums up a calculated driving route and lets the driver start navigation, plan
 * a trip, change either end or swap them. The route does not come from the arguments: onCreate
 * reads it from StaticMarkers.directionsRoute, while the origin and destination labels come from
 * the bundle built by newInstance. bindUI fills the texts and wires every button only when the
 * route and both labels are present. The host map is reached through mapFragment. onDismiss clears
 * the shared route and walks the map back to its marker view, so any button that calls dismiss
 * also sets off that reset.
 */
package com.elvotra.route220.viewcontrollers.fragments.map.sheets

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.andrefrsousa.superbottomsheet.SuperBottomSheetFragment
import com.google.android.material.button.MaterialButton
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.elvotra.route220.R
import com.elvotra.route220.util.StaticMarkers
import com.elvotra.route220.util.getPx
import com.elvotra.route220.viewcontrollers.fragments.map.MapFragment

private const val FROM_PARAM = "from_param"
private const val TO_PARAM = "to_param"


class NavigationInfoFragment : SuperBottomSheetFragment() {
    private var route: DirectionsRoute? = null
    private var fromAddress: String? = null
    private var toAddress: String? = null
    /**
     * Set by the caller after newInstance and not saved in the arguments. When it is null, every
     * map call made through ?. in this sheet is skipped.
     */
    var mapFragment: MapFragment? = null

    companion object {
        @JvmStatic
        fun newInstance(from: String?, to: String?) =
            NavigationInfoFragment().apply {
                arguments = Bundle().apply {
                    putString(FROM_PARAM, from)
                    putString(TO_PARAM, to)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no bundle both labels stay null, and bindUI then binds nothing, not even the close
        // button.
        arguments?.let {
            fromAddress = it.getString(FROM_PARAM)
            toAddress = it.getString(TO_PARAM)
        }
        // Read once here. Assigning a new route to StaticMarkers later does not reach a sheet that
        // already exists.
        route = StaticMarkers.directionsRoute
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.bottom_sheet_route_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindUI()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Discard the calculated route
        StaticMarkers.directionsRoute = null

        // Reset the map fragment
        mapFragment?.apply {
            // Clear polyline from the map
            clearLine()

            // Hide loading bar
            slideDownLoadingBar()

            // Hide the left card
            slideDownLeftCard()

            // Reload the markers on the map
            reloadMarkers()

            initViewModel()
        }
    }
    private fun bindUI() {
        route?.let { route ->
            if (fromAddress != null && toAddress != null) {
                // Distance is divided by 1000 for kilometres, and duration is split into hours,
                // minutes and seconds, each cut by toInt. For example, 12345.6 shows as "12km",
                // and 5025 shows as "1h 23m 45s": 5025/3600 gives 1, 5025 % 3600 = 1425 and
                // 1425/60 gives 23, and 5025 % 60 = 45.
                val traveledDistance = route.distance() / 1000
                val travelledTimeRaw = route.duration() / 60.0 / 60.0
                val travelledTime1 = route.duration() % 3600.0
                val travelledTime2 = route.duration() % 60.0
                requireView().findViewById<TextView>(R.id.travelLength).text = "${traveledDistance.toInt()}km"
                requireView().findViewById<TextView>(R.id.travelTime).text = "${travelledTimeRaw.toInt()}h ${(travelledTime1 / 60.0).toInt()}m ${travelledTime2.toInt()}s"
                requireView().findViewById<TextView>(R.id.from).text = fromAddress
                requireView().findViewById<TextView>(R.id.to).text = toAddress

                // Once the sheet has lost its context, the click does nothing.
                requireView().findViewById<ImageButton>(R.id.closeBtn).setOnClickListener {
                    context ?: return@setOnClickListener
                    dismiss()
                }

                // Sends an implicit broadcast with action "route" and the extra launchRoute =
                // "launch" instead of calling the map, then closes the sheet, which also runs the
                // map reset in onDismiss.
                requireView().findViewById<MaterialButton>(R.id.navigation).setOnClickListener {
                    context ?: return@setOnClickListener
                    val intent = Intent("route")
                    intent.putExtra("launchRoute", "launch")
                    requireContext().sendBroadcast(intent)
                    dismiss()
                }

                // Unlike the other buttons, planning leaves the sheet open.
                requireView().findViewById<MaterialButton>(R.id.plan).setOnClickListener { mapFragment?.openEvPlanTrip() }

                // Change origin
                requireView().findViewById<TextView>(R.id.from).setOnClickListener { mapFragment?.launchSearchMapBoxFragment(MapFragment.SearchPlaceModeType.From) }

                // Change destination
                requireView().findViewById<TextView>(R.id.to).setOnClickListener { mapFragment?.launchSearchMapBoxFragment(MapFragment.SearchPlaceModeType.To) }

                // Swap origin and destination
                requireView().findViewById<ImageButton>(R.id.change).setOnClickListener {
                    // The swap and the recalculation are requested before dismiss. dismiss then
                    // runs onDismiss, which sets StaticMarkers.directionsRoute to null and clears
                    // the drawn line.
                    mapFragment?.apply {
                        switchOriginAndDestination()
                        calculateDirectionRoute()
                    }
                    dismiss()
                }
            }
        }
    }

    /**
     * No dimming, touches reach the map below, the sheet is not forced open, so it can rest at the
     * peek height, and a tap outside does not close it.
     */
    override fun getDim(): Float = 0.0f
    override fun isTouchableBelow(): Boolean = true
    override fun isSheetAlwaysExpanded(): Boolean = false
    override fun getPeekHeight(): Int = getPx(285)
    override fun isSheetCancelableOnTouchOutside(): Boolean = false
    override fun animateStatusBar(): Boolean = false
}
