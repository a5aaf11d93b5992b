/*
 * Bottom sheet for a place picked on the map: it shows the place name and a distance and offers
 * routing or trip planning to that place. The caller fills mapFragment, carmenFeature and dist
 * directly before showing the sheet, because nothing is read from arguments. Both action buttons
 * first look at the selected user. A user whose showAdvancedFunction() is false is sent to the
 * amenities screen and the action stops there, while a missing user goes on to the map action.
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
import com.mapbox.api.geocoding.v5.models.CarmenFeature
import com.elvotra.route220.R
import com.elvotra.route220.util.getPx
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.viewcontrollers.activities.user.AmenitiesActivity
import com.elvotra.route220.viewcontrollers.fragments.map.MapFragment

class PlaceNameFragment : SuperBottomSheetFragment() {
    var mapFragment: MapFragment? = null
    var carmenFeature: CarmenFeature? = null
    /**
     * Shown as "<dist> km"; null shows as "0 km".
     */
    var dist: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.bottom_sheet_selected_place, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Route to place
        requireView().findViewById<MaterialButton>(R.id.routeBtn).setOnClickListener {
            // Both buttons repeat this gate. FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing
            // amenities activity forward instead of stacking a new one, and a failed launch is
            // only printed.
            val currentUser = getSelectedUser(requireContext())

            // Users without advanced functions are sent to the amenities screen instead of routing
            if (currentUser != null && !currentUser.showAdvancedFunction()){
                try {
                    // Launch amenities menu
                    val intent = Intent(activity, AmenitiesActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

                    startActivity(intent)
                } catch (e: Exception){
                    e.printStackTrace()
                }

                return@setOnClickListener
            }

            // The route always starts at the device position. With no carmenFeature nothing is set
            // or calculated, but the sheet still closes.
            mapFragment?.apply {
                carmenFeature?.let {
                    selectedOrigin = getMyPositionCarmenFeature()
                    selectedDestination = it
                    calculateDirectionRoute()
                }
            }

            dismiss()
        }

        // Plan to that place
        requireView().findViewById<MaterialButton>(R.id.plan).setOnClickListener {
            val currentUser = getSelectedUser(requireContext())

            // Users without advanced functions are sent to the amenities screen instead of planning
            if (currentUser != null && !currentUser.showAdvancedFunction()){
                try {
                    // Launch amenities menu
                    val intent = Intent(activity, AmenitiesActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

                    startActivity(intent)
                } catch (e: Exception){
                    e.printStackTrace()
                }

                return@setOnClickListener
            }

            // Same origin and destination setup as routing, but the planner opens and this sheet
            // stays up.
            mapFragment?.apply {
                carmenFeature?.let {
                    selectedOrigin = getMyPositionCarmenFeature()
                    selectedDestination = it
                    openEvPlanTrip()
                }
            }

        }

        // Close btn
        requireView().findViewById<ImageButton>(R.id.closeBtn).setOnClickListener {
            dismiss()
        }

        // Place name
        requireView().findViewById<TextView>(R.id.placeName).text = carmenFeature?.placeName() ?: "---"

        requireView().findViewById<TextView>(R.id.distance).text = "${dist ?: 0} km"
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Only the loading bar is put away here; nothing else on the map is undone.
        mapFragment?.slideDownLoadingBar()
    }

    /**
     * No dim, the map stays touchable, outside taps are ignored, and the peek height is
     * getPx(200).
     */
    override fun getDim(): Float = 0.0f
    override fun isTouchableBelow(): Boolean = true
    override fun isSheetAlwaysExpanded(): Boolean = false
    override fun getPeekHeight(): Int = getPx(200)
    override fun isSheetCancelableOnTouchOutside(): Boolean = false
    override fun animateStatusBar(): Boolean = false
}
