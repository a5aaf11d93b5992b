package com.elvotra.route220.viewcontrollers.fragments.map

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.google.android.material.tabs.TabLayout
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.elvotra.route220.R
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.viewcontrollers.activities.filter.FiltersActivity
import com.elvotra.route220.viewcontrollers.activities.planner.PlannerFormActivity
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import kotlinx.android.synthetic.main.fragment_map.view.*
import org.kodein.di.KodeinAware

@SuppressLint("MissingPermission")
class MapFragment : BaseFragment(),
    KodeinAware {

    private val FILTERS_REQUEST_CODE: Int
    private val PLANNER_REQUEST_CODE: Int

    companion object {
        @JvmStatic
        fun newInstance(param1: String) =
            MapFragment().apply {
                arguments = Bundle().apply {
                    // The tab value is stored under SELECTED_TAB in the fragment arguments so it
                    // is kept when the fragment is recreated.
                    putString(SELECTED_TAB, param1)
                }
            }
    }

    var mapBoxMap: MapboxMap? = null

    private lateinit var categories: MutableList<Int>
    lateinit var stationIds: ArrayList<Int>
    lateinit var mapCoordinatesList: MutableList<Feature>

    private var isFast = false
    private var isGreen = false
    private var isIonity = false
    private var isFastned = false
    private var isF2X = false
    private var isPnc = false
    private var areStationsCompany = false

    private fun initUI() {
        if (context == null) return

        this.view!!.spotViewFilter.visibility = View.GONE
        // The first tab has a null tag and acts as the unfiltered default. Selection logic relies
        // on index 0 being this tab.
        val tab = this.view!!.tabLayout.newTab().setText(requireContext().resources.getString(R.string.all) + " ").setIcon(R.drawable.ic_cat_map).setTag(null)// default mode
        // Selected tabs tint their icon with colorBackground and unselected ones with
        // colorPrimary. The first tab starts in the selected tint.
        tab.icon?.setColorFilter(resources.getColor(R.color.colorBackground),PorterDuff.Mode.SRC_IN)
        this.view!!.tabLayout.addTab(tab)
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText(requireContext().resources.getString(R.string.highway) + " ").setIcon(R.drawable.ic_highway).setTag(8))
        // Negative tags mark special filters, not categories. Each value must match a branch in
        // onTabSelected, or it falls through into categories.
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText("HPC ").setIcon(R.drawable.ic_bolt).setTag(-3))
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText(requireContext().resources.getString(R.string.favourite) + " ").setIcon(R.drawable.ic_blue_heart).setTag(-1))
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText("Ionity ").setIcon(R.drawable.ic_ionity).setTag(-5))
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText("Fastned ").setIcon(R.drawable.ic_fastned).setTag(-6))
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText("FreeToX ").setIcon(R.drawable.ic_f2x).setTag(-7))
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText("PnC ").setIcon(R.drawable.ic_pnc_og).setTag(-8))
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText(requireContext().resources.getString(R.string.green) + " ").setIcon(R.drawable.ic_leaf).setTag(-4))

        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText(requireContext().resources.getString(R.string.hospitality) + " ").setIcon(R.drawable.ic_cat_hospitality).setTag(3))
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText(requireContext().resources.getString(R.string.food) + " ").setIcon(R.drawable.ic_cat_eating).setTag(4))
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText(requireContext().resources.getString(R.string.shop) + " ").setIcon(R.drawable.ic_cat_shop).setTag(5))
        val selectedUser = requireContext().getSelectedUser()
        if (selectedUser!=null) {
            // The -2 tab is added last and only when the selected user's showPillCompany() is
            // true. A null user never gets it.
            if (selectedUser.showPillCompany()) {
                this.view!!.tabLayout.addTab(
                    this.view!!.tabLayout.newTab()
                        .setText(requireContext().resources.getString(R.string.company) + " ")
                        .setIcon(R.drawable.ic_building).setTag(-2)
                )
            }
        }

        this.view!!.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Reselecting the current tab does not refetch. The refresh card is the way to reload.
            override fun onTabReselected(p0: TabLayout.Tab?) {
                // do nothing
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
                p0?.icon?.setColorFilter(resources.getColor(R.color.colorPrimary),PorterDuff.Mode.SRC_IN)
            }

            override fun onTabSelected(p0: TabLayout.Tab?) {
                if (requireContext().getSelectedUser() == null) {
                    MaterialDialog(requireContext()).title(R.string.alert_login_register_title).message(R.string.alert_login_register_desc).apply {
                        negativeButton(R.string.ok)
                        positiveButton(R.string.login_now) {
                            fragmentEventListener?.onClickLoginGlobal()
                        }
                    }.show()
                    // Choosing a tab is blocked when no user is selected: the dialog offers login
                    // and tab 0 is selected again. Tab 0 has a null tag, so its own selection
                    // clears every filter and reloads with no category.
                    this@MapFragment.view!!.tabLayout.selectTab(this@MapFragment.view!!.tabLayout.getTabAt(0)) // select first tab always
                    return
                }

                p0?.icon?.setColorFilter(resources.getColor(R.color.colorBackground),PorterDuff.Mode.SRC_IN)

                // Every filter is reset before the new tab's filter is applied, so only one tab's
                // filter is ever active at a time.
                reloadMarkers()
                categories.clear()
                stationIds.clear()
                mapCoordinatesList.clear()

                setIsFavorite(null)
                setIsBike(null)
                areStationsCompany = false

                isFast = false
                isGreen = false
                isIonity = false
                isF2X = false
                isPnc = false
                isFastned = false

                // Tag mapping: -1 favourites, -2 is passed to setIsBike, -3 HPC, -4 green, -5
                // Ionity, -6 Fastned, -7 FreeToX, -8 PnC. Any other non-null tag is a category id,
                // for example 8, 3, 4 or 5, and goes into categories. A null tag, as on the first
                // tab, leaves every filter cleared.
                if (p0 != null && p0.tag != null) {
                    // The unchecked Int cast throws for a non-Int tag, so every tag set in initUI
                    // must stay an Int or null.
                    if (p0.tag as Int == -1) {
                        setIsFavorite("true")
                    }
                    else if (p0.tag as Int == -2) {
                        setIsBike("true")
                    }
                    else if (p0.tag as Int == -3) {
                        isFast = true
                    }
                    else if (p0.tag as Int == -4) {
                        isGreen = true
                    }
                    else if (p0.tag as Int == -5) {
                        isIonity = true
                    }
                    else if (p0.tag as Int == -6) {
                        isFastned = true
                    }
                    else if (p0.tag as Int == -7) {
                        isF2X = true
                    }
                    else if (p0.tag as Int == -8) {
                        isPnc = true
                    }
                    else {
                        categories.add(p0.tag as Int)
                    }
                }

                // Map filters and the progress bar are set before getViewModelData so the request
                // uses the flags assigned above.
                getMapFilters()
                showHideHorizontalProgressBar(true)
                getViewModelData()
            }
        })

        view!!.filterCard.setOnClickListener {
            if (requireContext().getSelectedUser()==null) {
                MaterialDialog(requireContext()).title(R.string.alert_login_register_title).message(R.string.alert_login_register_desc).apply {
                    negativeButton(R.string.ok)
                    positiveButton(R.string.login_now) {
                        fragmentEventListener?.onClickLoginGlobal()
                    }
                }.show()
                return@setOnClickListener
            }

            // The activity is started only while the fragment is attached. An exception from
            // starting it is printed and swallowed, so the click just does nothing.
            if (context!=null && isAdded) {
                try {
                    val intent = Intent(this.activity, FiltersActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivityForResult(intent, FILTERS_REQUEST_CODE)
                } catch(e : Exception) {
                    e.printStackTrace()
                }
            }
        }

        view!!.searchCard.setOnClickListener {
            if (requireContext().getSelectedUser()==null) {
                MaterialDialog(requireContext()).title(R.string.alert_login_register_title).message(R.string.alert_login_register_desc).apply {
                    negativeButton(R.string.ok)
                    positiveButton(R.string.login_now) {
                        fragmentEventListener?.onClickLoginGlobal()
                    }
                }.show()
                return@setOnClickListener
            }

            if (context!=null && isAdded) {
                // Debounces the view so fast taps do not open the search twice.
                preventDoubleClicks(it)
                launchSearchMapBoxFragment()
            }
        }

        view!!.refreshCard.setOnClickListener {
            if (context!=null && isAdded) {
                preventDoubleClicks(it)
                showHideHorizontalProgressBar(true)
                reloadMarkers()
                getViewModelData()
            }
        }

        view!!.locationCard.setOnClickListener {
            // Passes the current render mode back to setLocationComponent. Nothing happens while
            // the map, its location component or its render mode is null.
            if (context!=null && (isAdded || mapBoxMap!=null)) {
                try {
                    mapBoxMap?.locationComponent?.renderMode?.let { mode -> setLocationComponent(mode) }
                } catch (e : Exception) {
                    e.printStackTrace()
                }
            }
        }

        view!!.zoomIn.setOnClickListener {
            // The zoom buttons do nothing until mapBoxMap is assigned.
            if (mapBoxMap == null) return@setOnClickListener
            mapBoxMap!!.animateCamera(CameraUpdateFactory.zoomIn())
        }
        view!!.zoomOut.setOnClickListener {
            if (mapBoxMap == null) return@setOnClickListener
            mapBoxMap!!.animateCamera(CameraUpdateFactory.zoomOut())
        }

        view!!.emxCard.visibility = View.VISIBLE

        // INVISIBLE keeps the card's layout space, unlike GONE.
        view!!.planTripCard.visibility = View.INVISIBLE

        view!!.btnEmxMode.setOnClickListener {
            try {
                MaterialDialog(requireContext()).show {
                    // The chosen item's text is what selects the style, so entries in
                    // emx_modes_array must match what MapStyleUtil.getPlacesStylePosition expects.
                    listItems(R.array.emx_modes_array) { _, _, text ->
                        mapBoxMap?.setStyle(MapStyleUtil.getPlacesStylePosition(false,text.toString()))
                    }
                }
            } catch(e : Exception) {
                e.printStackTrace()
            }
        }

        view!!.btnEmxPlan.setOnClickListener {
            try {
                val intent = Intent(this.activity, PlannerFormActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                // The coordinates are sent only when a last known location exists. Otherwise the
                // planner opens without the "lat" and "lon" extras.
                if (mapBoxMap!=null) {
                    val location = mapBoxMap?.locationComponent?.lastKnownLocation
                    if (location!=null) {
                        intent.putExtra("lat", location.latitude)
                        intent.putExtra("lon", location.longitude)
                    }
                }
                startActivityForResult(intent, PLANNER_REQUEST_CODE)
            } catch(e : Exception) {
                e.printStackTrace()
            }
        }
    }

    // Opens the trip planner, passing the last known location when available.
    private fun openPlannerForm(view: View) {
        try {
            val intent = Intent(this.activity, PlannerFormActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // The safe-call chain covers a null map, a null component and a missing fix. In any of
            // those cases no coordinates are added.
            val location = mapBoxMap?.locationComponent?.lastKnownLocation
            if (location!=null) {
                intent.putExtra("lat", location.latitude)
                intent.putExtra("lon", location.longitude)
            }
            startActivityForResult(intent, PLANNER_REQUEST_CODE)
        } catch(e : Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The view parameter is unused. The signature matches a click handler taking a View.
     */
    private fun openBarScanner(view: View) {
        showBarScanner()
    }

}
