/*
 * Lets the user pick charging-connector filters and stores them. The screen has switches plus two
 * tab rows, one for connector count and one for minimum power. onCreate applies the theme, sets up
 * the toolbar and the view model, and then observes the stored MapFilter. Each emission keeps a
 * non-null row in mapFilters and calls bindUI, which copies the row into the controls and attaches
 * the listeners. Connector count is saved to preferences as soon as a tab is picked. Switch states
 * and selectedKwValue are gathered by mapFilterObject and saved by insertOrUpdateFilters, which
 * inserts a row if none was ever loaded and updates it otherwise.
 */
package com.elvotra.route220.viewcontrollers.activities.filter

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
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
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.loadNumberOfConnectors
import com.elvotra.route220.util.saveNumberOfConnectors
import com.elvotra.route220.viewcontrollers.activities.WebViewActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

/**
 * Implementing KodeinAware provides the kodein container that the instance delegate below resolves
 * against.
 */
class FiltersActivity : AppCompatActivity(), KodeinAware {

    override val kodein by closestKodein()
    /**
     * The factory is resolved lazily from Kodein, the first time initViewModel reads it.
     */
    private val viewModelFactory by instance<RoomDBViewModelFactory>()

    private lateinit var viewModel: RoomDBViewModel
    /**
     * Stays null until the observer receives a stored row, and that null also decides insert
     * versus update in insertOrUpdateFilters.
     */
    private var mapFilters: MapFilter? = null

    /**
     * Minimum power in kW, normally one of 0, 11, 22, 50, 100 or 150. Reset sets it back to 0.
     */
    private var selectedKwValue = 0
    /**
     * Only the toolbar navigation button invokes it, so leaving the screen any other way skips it.
     */
    var onFiltersBack: ((MapFilter?) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView so the inflated views pick up the overlaid style
        // attributes.
        setCustomTheme()
        setContentView(R.layout.activity_filters)
        initToolbar()
        initViewModel()
    }

    private fun initToolbar() {

        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.filters)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            // The callback gets the filters as loaded, not the current switch states; edits are
            // written in onDestroy, and before Other plugs opens.
            onFiltersBack?.invoke(mapFilters)
            // The result is set before finish so the caller receives RESULT_OK. finish then leads
            // to onDestroy, which saves the edits.
            setResult(RESULT_OK)
            finish()
        }
    }

    private fun bindUI() {
        // With no stored row, the switches keep their layout defaults and selectedKwValue keeps
        // its current value.
        if (mapFilters == null) {
            //do nothing
            //means we have to insert filters after finishing activity
        } else {
            mapFilters?.let {

                findViewById<SwitchCompat>(R.id.comboSwitch).isChecked = it.comboOn
                findViewById<SwitchCompat>(R.id.chaDemoSwitch).isChecked = it.chaDeMoOn
                findViewById<SwitchCompat>(R.id.type2DemoSwitch).isChecked = it.type2On
                findViewById<SwitchCompat>(R.id.teslaSwitch).isChecked = it.teslaOn
                findViewById<SwitchCompat>(R.id.type3CSwitch).isChecked = it.type3On
                findViewById<SwitchCompat>(R.id.t23Switch).isChecked = it.t23On
                findViewById<SwitchCompat>(R.id.type3aSwitch).isChecked = it.type3AOn
                findViewById<SwitchCompat>(R.id.type1Switch).isChecked = it.type1On
                findViewById<SwitchCompat>(R.id.schukoSwitch).isChecked = it.schukoOn
                findViewById<SwitchCompat>(R.id.poiSwitch).isChecked = it.poiOn
                findViewById<SwitchCompat>(R.id.appSwitch).isChecked = it.activableByAppOn
                findViewById<SwitchCompat>(R.id.faultSwitch).isChecked = it.hideFaultStation

                // Read here so that initConnectorPowerFiltersLightMode, called later in this
                // method, can select the matching speed tab.
                selectedKwValue = it.minKwValue
            }
        }

        // Opens the policy page in WebViewActivity, with the given title shown in its toolbar.
        findViewById<ConstraintLayout>(R.id.constraintLayout14).setOnClickListener {
            launchWebActivity("https://policy.example/roamingpolicy/", "Roaming Policy")
        }

        findViewById<ConstraintLayout>(R.id.payableAppRow).setOnClickListener {
        }

        // The clicked view is passed along but not used by the opener.
        findViewById<View>(R.id.otherPlugsRow).setOnClickListener { openOtherPlugsActivity(it) }

        // Reset clears only the switches and the speed choice and writes nothing right away. The
        // connector-count tab and its stored value stay as they were.
        findViewById<CardView>(R.id.cardViewReset).setOnClickListener {

            findViewById<SwitchCompat>(R.id.comboSwitch).isChecked = false
            findViewById<SwitchCompat>(R.id.chaDemoSwitch).isChecked = false
            findViewById<SwitchCompat>(R.id.type2DemoSwitch).isChecked = false
            findViewById<SwitchCompat>(R.id.teslaSwitch).isChecked = false
            findViewById<SwitchCompat>(R.id.type3CSwitch).isChecked = false
            findViewById<SwitchCompat>(R.id.t23Switch).isChecked = false
            findViewById<SwitchCompat>(R.id.type3aSwitch).isChecked = false
            findViewById<SwitchCompat>(R.id.type1Switch).isChecked = false
            findViewById<SwitchCompat>(R.id.schukoSwitch).isChecked = false
            findViewById<SwitchCompat>(R.id.poiSwitch).isChecked = false
            findViewById<SwitchCompat>(R.id.faultSwitch).isChecked = false
            findViewById<SwitchCompat>(R.id.appSwitch).isChecked = false
            findViewById<TabLayout>(R.id.speed_tab_layout).getTabAt(0)?.select()
            // This is set directly because selecting a tab that is already selected calls
            // onTabReselected, which is empty here, so the listener would not reset the value.
            selectedKwValue = 0
        }

        initConnectorNumbers()
        // tab positions map to connector counts 0, 2, 3, 4, 6, 8
        findViewById<TabLayout>(R.id.numbers_tab_layout).addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    override fun onTabReselected(tab: TabLayout.Tab?) {
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                    }

                    // Takes effect right away in preferences, unlike the switches and speed, which
                    // are saved when the activity is destroyed or Other plugs opens. Example: tab 3 stores 4
                    // connectors.
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        // A null tab or a position above 5 stores nothing, which leaves the
                        // previous preference in place.
                        if (tab?.position == 0) {
                            saveNumberOfConnectors(this@FiltersActivity, 0)
                        }
                        if (tab?.position == 1) {
                            saveNumberOfConnectors(this@FiltersActivity, 2)
                        }
                        if (tab?.position == 2) {
                            saveNumberOfConnectors(this@FiltersActivity, 3)
                        }
                        if (tab?.position == 3) {
                            saveNumberOfConnectors(this@FiltersActivity, 4)
                        }
                        if (tab?.position == 4) {
                            saveNumberOfConnectors(this@FiltersActivity, 6)
                        }
                        if (tab?.position == 5) {
                            saveNumberOfConnectors(this@FiltersActivity, 8)
                        }
                    }
                }
        )

        // On the first bind the speed listener below is not yet attached, so this selection does
        // not touch selectedKwValue. On later binds the earlier listener sets it to the same
        // value.
        initConnectorPowerFiltersLightMode()

        // tab positions map to minimum power 0, 11, 22, 50, 100, 150 kW
        findViewById<TabLayout>(R.id.speed_tab_layout).addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    override fun onTabReselected(tab: TabLayout.Tab?) {
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                    }

                    // Only updates the field; it is persisted by mapFilterObject in onDestroy
                    // and before Other plugs opens.
                    // Example: tab 4 sets a minimum of 100 kW.
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        // A null tab or a position above 5 leaves selectedKwValue unchanged.
                        if (tab?.position == 0) {
                            selectedKwValue = 0
                        }
                        if (tab?.position == 1) {
                            selectedKwValue = 11
                        }
                        if (tab?.position == 2) {
                            selectedKwValue = 22
                        }
                        if (tab?.position == 3) {
                            selectedKwValue = 50
                        }
                        if (tab?.position == 4) {
                            selectedKwValue = 100
                        }
                        if (tab?.position == 5) {
                            selectedKwValue = 150
                        }
                    }
                }
        )
    }

    private fun openOtherPlugsActivity(view: View) {
        // Other plugs writes the stored row, which then rebinds this screen: the choices made
        // here are stored first.
        insertOrUpdateFilters(mapFilterObject())
        try {
            val intent = Intent(this, OtherPlugsActivity::class.java)
            // REORDER_TO_FRONT brings an existing Other plugs instance forward instead of stacking
            // a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initConnectorNumbers() {
        // The stored count is read first: on a later bind the listener already attached stores
        // 0 when tab 0 is selected.
        val currentValue = loadNumberOfConnectors(this)
        // Tab 0 is the fallback. Example: a stored value of 5 matches no branch below, so tab 0
        // stays selected, and on a later bind the attached listener stores 0. A stored 6 first
        // selects tab 0, then tab 4, which stores 6 again.
        findViewById<TabLayout>(R.id.numbers_tab_layout).getTabAt(0)?.select()

        when (currentValue) {
            0 -> {
                findViewById<TabLayout>(R.id.numbers_tab_layout).getTabAt(0)?.select()
            }
            2 -> {
                findViewById<TabLayout>(R.id.numbers_tab_layout).getTabAt(1)?.select()
            }
            3 -> {
                findViewById<TabLayout>(R.id.numbers_tab_layout).getTabAt(2)?.select()
            }
            4 -> {
                findViewById<TabLayout>(R.id.numbers_tab_layout).getTabAt(3)?.select()
            }
            6 -> {
                findViewById<TabLayout>(R.id.numbers_tab_layout).getTabAt(4)?.select()

            }
            8 -> {
                findViewById<TabLayout>(R.id.numbers_tab_layout).getTabAt(5)?.select()
            }
        }
    }

    private fun initConnectorPowerFiltersLightMode() {
        // A value outside the table selects nothing new, and that value is still saved unchanged
        // by mapFilterObject.
        when (selectedKwValue) {
            0 -> {
                findViewById<TabLayout>(R.id.speed_tab_layout).getTabAt(0)?.select()
            }
            11 -> {
                findViewById<TabLayout>(R.id.speed_tab_layout).getTabAt(1)?.select()
            }
            22 -> {
                findViewById<TabLayout>(R.id.speed_tab_layout).getTabAt(2)?.select()
            }
            50 -> {
                findViewById<TabLayout>(R.id.speed_tab_layout).getTabAt(3)?.select()
            }
            100 -> {
                findViewById<TabLayout>(R.id.speed_tab_layout).getTabAt(4)?.select()
            }
            150 -> {
                findViewById<TabLayout>(R.id.speed_tab_layout).getTabAt(5)?.select()
            }
        }
    }

    override fun onDestroy() {
        // This runs before super.onDestroy while the switches can still be read. The write
        // continues after the activity is gone, because its scope is not tied to the lifecycle.
        insertOrUpdateFilters(mapFilters = mapFilterObject())
        super.onDestroy()
    }

    private fun insertOrUpdateFilters(mapFilters: MapFilter): Job {
        // The work runs on the IO dispatcher inside a standalone scope, and callers ignore the
        // returned Job.
        return CoroutineScope(Dispatchers.Main).launch(Dispatchers.IO) {
            // This checks the loaded field, not the parameter that shares its name.
            if (this@FiltersActivity.mapFilters == null) viewModel.insertFilters(
                    mapFilters) else viewModel.updateFilters(mapFilters)
        }
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(this, viewModelFactory).get(RoomDBViewModel::class.java)
        getMapFiltersAsync()
    }

    private fun getMapFiltersAsync(): Job {
        // The observer is bound to this activity's lifecycle, so emissions stop once it is
        // destroyed.
        return CoroutineScope(Dispatchers.Main).launch {
            viewModel.getMapFilters().observe(this@FiltersActivity, Observer {
                // A null emission means no filters are stored yet; the defaults stay on screen, the
                // controls still get their listeners, and onDestroy inserts a new row instead of
                // updating.
                if (it != null) this@FiltersActivity.mapFilters = it
                // This runs on every emission, including ones caused by this screen's own writes
                // or by Other plugs. Later binds therefore run with listeners from earlier binds
                // still attached.
                bindUI()
            })
        }
    }

    /**
     * The row is built from the current switch states and selectedKwValue. The connector count is
     * not part of it and lives only in preferences.
     */
    private fun mapFilterObject(): MapFilter {
        // Id 0 is passed for every row.
        return MapFilter(0,
                comboOn = findViewById<SwitchCompat>(R.id.comboSwitch).isChecked,
                chaDeMoOn = findViewById<SwitchCompat>(R.id.chaDemoSwitch).isChecked,
                type2On = findViewById<SwitchCompat>(R.id.type2DemoSwitch).isChecked,
                teslaOn = findViewById<SwitchCompat>(R.id.teslaSwitch).isChecked,
                type3On = findViewById<SwitchCompat>(R.id.type3CSwitch).isChecked,
                t23On = findViewById<SwitchCompat>(R.id.t23Switch).isChecked,
                type3AOn = findViewById<SwitchCompat>(R.id.type3aSwitch).isChecked,
                type1On = findViewById<SwitchCompat>(R.id.type1Switch).isChecked,
                schukoOn = findViewById<SwitchCompat>(R.id.schukoSwitch).isChecked,
                activableByAppOn = findViewById<SwitchCompat>(R.id.appSwitch).isChecked,
                poiOn = findViewById<SwitchCompat>(R.id.poiSwitch).isChecked,
                hideFaultStation = findViewById<SwitchCompat>(R.id.faultSwitch).isChecked,
                minKwValue = selectedKwValue)
    }

    /**
     * Disables the view and re-enables it 300 ms later through a runnable posted on the view
     * itself.
     */
    private fun preventDoubleClicks(view: View) {
        view.isEnabled = false
        view.postDelayed({ view.isEnabled = true }, 300)
    }

    /**
     * WebViewActivity receives the page under the url extra and the title under the toolbar extra.
     */
    protected fun launchWebActivity(url: String, title: String) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("toolbar", title)
        startActivity(intent)
    }

    /**
     * Starts the given activity with only a toolbar title extra.
     */
    protected fun launchActivity(title: String, activity: Class<AppCompatActivity>) {
        val intent = Intent(this, activity)
        intent.putExtra("toolbar", title)
        startActivity(intent)
    }

    private fun setCustomTheme() {
        val user = getSelectedUser(this)
        // With no selected user, a null customization type, or a value matching none of the three
        // branches, the base theme stays. A match overlays its style with force set to true, so
        // the overlay's attributes win.
        if (user?.customizationType != null) {
            if (user.customizationType == CustomizationType.MOBILIZE.value) {
                theme.applyStyle(R.style.MobilizeAppTheme, true)
            } else if (user.customizationType == CustomizationType.LEASEPLAN.value) {
                theme.applyStyle(R.style.LeaseplanAppTheme, true)
            } else if (user.customizationType == CustomizationType.PARKINGPLUS.value) {
                theme.applyStyle(R.style.ParkingAppTheme, true)
            }
        }
    }

    private fun recreateTheme() {
    }
}
