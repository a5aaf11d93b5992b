/*
 * Shows a screen of connector-type switches and minimum-power tabs for filtering a map, and keeps
 * those choices in a stored MapFilter. When the view is created, the toolbar is set up first and
 * then the stored filters are observed. Each non-null stored row is copied into the switches and
 * selectedKwValue by bindUI. The current state is read back by mapFilterObject in two places: the
 * toolbar back button passes it to onFiltersBack, and onDestroyView writes it on the IO
 * dispatcher. The write is an insert when no stored row has been seen and an update otherwise.
 */
package com.elvotra.route220.viewcontrollers.fragments.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.tabs.TabLayout
import com.elvotra.route220.R
import com.elvotra.route220.database.RoomDBViewModel
import com.elvotra.route220.database.RoomDBViewModelFactory
import com.elvotra.route220.models.filter.MapFilter
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import com.elvotra.route220.viewcontrollers.fragments.map.MapViewModel
import com.elvotra.route220.viewcontrollers.fragments.map.MapViewModelFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.x.closestKodein
import org.kodein.di.generic.instance

class FiltersFragment : BaseFragment(), KodeinAware {

    override val kodein by closestKodein()
    private lateinit var viewModel: RoomDBViewModel
    /**
     * Resolved lazily from the Kodein container given by closestKodein, and used only when
     * initViewModel builds the view model.
     */
    private val viewModelFactory: RoomDBViewModelFactory by instance<RoomDBViewModelFactory>()
    /**
     * Set by the caller and called with the current filters just before the fragment removes
     * itself from the toolbar back button.
     */
    var onFiltersBack: ((MapFilter?) -> Unit)? = null
    /**
     * The last non-null row from the observed filters. While it is still null,
     * insertOrUpdateFilters inserts rather than updates.
     */
    private var mapFilters: MapFilter? = null
    private var mapViewModelFactory: MapViewModelFactory? = null
    private var mapViewModel: MapViewModel? = null

    /**
     * Minimum power chosen by the speed tabs, where tab positions 0 to 5 map to 0, 11, 22, 50, 100
     * and 150. It is copied into minKwValue when the filters are built.
     */
    private var selectedKwValue = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_filters, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initToolbar()
        // Must run after the view exists, because the observer registers against
        // viewLifecycleOwner and then writes into the view's switches.
        initViewModel()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    private fun initToolbar() {
        if (context == null) return
        view?.findViewById<Toolbar>(R.id.tabsToolbar)?.title = "Filters"
        view?.findViewById<Toolbar>(R.id.tabsToolbar)?.navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back)
        view?.findViewById<Toolbar>(R.id.tabsToolbar)?.setNavigationOnClickListener {
            // Once the fragment is detached there is nothing to hand back, so the click is
            // ignored.
            context ?: return@setNavigationOnClickListener
            // Hands back the filters as the switches and power tabs now stand. They are saved
            // later, in onDestroyView.
            this.onFiltersBack?.invoke(this.mapFilterObject())
            this.removeFragment(this)
        }
    }

    private fun bindUI() {
        mapFilters?.let {
            view?.findViewById<SwitchCompat>(R.id.comboSwitch)?.isChecked = it.comboOn
            view?.findViewById<SwitchCompat>(R.id.chaDemoSwitch)?.isChecked = it.chaDeMoOn
            view?.findViewById<SwitchCompat>(R.id.type2DemoSwitch)?.isChecked = it.type2On
            view?.findViewById<SwitchCompat>(R.id.teslaSwitch)?.isChecked = it.teslaOn

            view?.findViewById<SwitchCompat>(R.id.type3CSwitch)?.isChecked = it.type3On
            view?.findViewById<SwitchCompat>(R.id.t23Switch)?.isChecked = it.t23On
            view?.findViewById<SwitchCompat>(R.id.type3aSwitch)?.isChecked = it.type3AOn
            view?.findViewById<SwitchCompat>(R.id.type1Switch)?.isChecked = it.type1On
            view?.findViewById<SwitchCompat>(R.id.schukoSwitch)?.isChecked = it.schukoOn
            view?.findViewById<SwitchCompat>(R.id.poiSwitch)?.isChecked = it.poiOn
            view?.findViewById<SwitchCompat>(R.id.faultSwitch)?.isChecked = it.hideFaultStation

            // Set before initConnectorPowerFiltersLightMode below picks the tab, so the selected
            // tab matches the stored value.
            selectedKwValue = it.minKwValue
        }

        view?.findViewById<ConstraintLayout>(R.id.constraintLayout14)?.setOnClickListener {
            this.launchWebActivity("https://charging-network.example/roamingpolicy/", "Roaming Policy")
        }

        // Reset only changes the widgets and selectedKwValue. The cleared state is stored later,
        // in onDestroyView.
        view?.findViewById<CardView>(R.id.cardViewReset)?.setOnClickListener {
            view?.findViewById<SwitchCompat>(R.id.comboSwitch)?.isChecked = false
            view?.findViewById<SwitchCompat>(R.id.chaDemoSwitch)?.isChecked = false
            view?.findViewById<SwitchCompat>(R.id.type2DemoSwitch)?.isChecked = false
            view?.findViewById<SwitchCompat>(R.id.teslaSwitch)?.isChecked = false

            view?.findViewById<SwitchCompat>(R.id.type3CSwitch)?.isChecked = false
            view?.findViewById<SwitchCompat>(R.id.t23Switch)?.isChecked = false
            view?.findViewById<SwitchCompat>(R.id.type3aSwitch)?.isChecked = false
            view?.findViewById<SwitchCompat>(R.id.type1Switch)?.isChecked = false
            view?.findViewById<SwitchCompat>(R.id.schukoSwitch)?.isChecked = false

            view?.findViewById<SwitchCompat>(R.id.poiSwitch)?.isChecked = false
            view?.findViewById<SwitchCompat>(R.id.faultSwitch)?.isChecked = false

            // Tab 0 corresponds to a minimum of 0, the same value set on the next line.
            view?.findViewById<TabLayout>(R.id.speed_tab_layout)?.getTabAt(0)?.select()
            selectedKwValue = 0
        }

        initConnectorPowerFiltersLightMode()

        view?.findViewById<TabLayout>(R.id.speed_tab_layout)?.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
            }

            // Positions outside 0 to 5, or a null tab, leave selectedKwValue as it was.
            override fun onTabSelected(p0: TabLayout.Tab?) {
                if (p0?.position == 0) {
                    selectedKwValue = 0
                }
                if (p0?.position == 1) {
                    selectedKwValue = 11
                }
                if (p0?.position == 2) {
                    selectedKwValue = 22
                }
                if (p0?.position == 3) {
                    selectedKwValue = 50
                }
                if (p0?.position == 4) {
                    selectedKwValue = 100
                }
                if (p0?.position == 5) {
                    selectedKwValue = 150
                }
            }

        })
    }

    /**
     * Reverses the tab mapping to show the stored value. For example, a selectedKwValue of 50
     * selects tab 3. A value not in the list selects no tab.
     */
    private fun initConnectorPowerFiltersLightMode() {

        if (selectedKwValue == 0) view?.findViewById<TabLayout>(R.id.speed_tab_layout)?.getTabAt(0)?.select()
        else if (selectedKwValue == 11) view?.findViewById<TabLayout>(R.id.speed_tab_layout)?.getTabAt(1)?.select()
        else if (selectedKwValue == 22) view?.findViewById<TabLayout>(R.id.speed_tab_layout)?.getTabAt(2)?.select()
        else if (selectedKwValue == 50) view?.findViewById<TabLayout>(R.id.speed_tab_layout)?.getTabAt(3)?.select()
        else if (selectedKwValue == 100) view?.findViewById<TabLayout>(R.id.speed_tab_layout)?.getTabAt(4)?.select()
        else if (selectedKwValue == 150) view?.findViewById<TabLayout>(R.id.speed_tab_layout)?.getTabAt(5)?.select()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroyView() {
        // The state is read here, before super.onDestroyView, while the switches can still be
        // looked up. If there is no context, nothing is saved.
        if (context != null) {
            insertOrUpdateFilters(this.mapFilterObject())
        }
        super.onDestroyView()
    }

    /**
     * NonCancellable lets the database write finish even if the surrounding scope is cancelled as
     * the fragment goes away.
     */
    private fun insertOrUpdateFilters(mF: MapFilter) = launch(Dispatchers.IO + NonCancellable) {
        // No stored filters yet: insert, otherwise update the existing row
        if (this@FiltersFragment.mapFilters == null) viewModel.insertFilters(mF)
        else viewModel.updateFilters(mF)
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(this, viewModelFactory).get(RoomDBViewModel::class.java)
        getMapFiltersAsync()
    }

    /**
     * The filter source is obtained inside a coroutine and then observed with the view lifecycle,
     * so observation stops when the view is destroyed. Null emissions are skipped and do not clear
     * the switches.
     */
    private fun getMapFiltersAsync() = launch {
        val data = viewModel.getMapFilters()

        data.observe(viewLifecycleOwner, Observer { mf ->
            if (mf == null) return@Observer

            this@FiltersFragment.mapFilters = mf
            this@FiltersFragment.bindUI()
        })
    }

    /**
     * Builds a MapFilter from the widgets. A missing view or switch reads as false. The leading 0
     * and the four positional false values are fixed and never come from the screen.
     */
    private fun mapFilterObject() = MapFilter(
        0,
        comboOn = view?.findViewById<SwitchCompat>(R.id.comboSwitch)?.isChecked ?: false,
        chaDeMoOn = view?.findViewById<SwitchCompat>(R.id.chaDemoSwitch)?.isChecked ?: false,
        type2On = view?.findViewById<SwitchCompat>(R.id.type2DemoSwitch)?.isChecked ?: false,
        teslaOn = view?.findViewById<SwitchCompat>(R.id.teslaSwitch)?.isChecked ?: false,
        type3On = view?.findViewById<SwitchCompat>(R.id.type3CSwitch)?.isChecked ?: false,
        t23On = view?.findViewById<SwitchCompat>(R.id.t23Switch)?.isChecked ?: false,
        type3AOn = view?.findViewById<SwitchCompat>(R.id.type3aSwitch)?.isChecked ?: false,
        type1On = view?.findViewById<SwitchCompat>(R.id.type1Switch)?.isChecked ?: false,
        schukoOn = view?.findViewById<SwitchCompat>(R.id.schukoSwitch)?.isChecked ?: false,
        false,
        false,
        false,
        false,
        poiOn = view?.findViewById<SwitchCompat>(R.id.poiSwitch)?.isChecked ?: false,
        hideFaultStation = view?.findViewById<SwitchCompat>(R.id.faultSwitch)?.isChecked ?: false,
        minKwValue = selectedKwValue
    )

}
