/*
 * Lets the user switch six plug-type filters on or off and stores the result as a MapFilter
 * through RoomDBViewModel. On creation it observes the stored filters and copies them onto the
 * switches. When the activity is destroyed, it builds a new MapFilter from the switch states plus
 * the stored values for everything else, then writes it on the IO dispatcher. The shared
 * mapFilters field connects these steps: it chooses between insert and update and supplies the
 * values this screen does not edit.
 */
package com.elvotra.route220.viewcontrollers.activities.filter

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.elvotra.route220.R
import com.elvotra.route220.database.RoomDBViewModel
import com.elvotra.route220.database.RoomDBViewModelFactory
import com.elvotra.route220.models.filter.MapFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class OtherPlugsActivity : AppCompatActivity(), KodeinAware {

    private val viewModelFactory: RoomDBViewModelFactory by instance()
    private lateinit var viewModel: RoomDBViewModel
    override val kodein: Kodein by closestKodein()
    var onFiltersBack: ((MapFilter?)->Unit)? = null
    /**
     * Holds the last non-null filters from the database, and stays null until a row is observed.
     */
    private var mapFilters: MapFilter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filters_others)
        initToolbar()
        initViewModel()
    }

    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.other_plugs)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            // Passes the last loaded filters, not the current switch states, because saving only
            // happens later in onDestroy.
            onFiltersBack?.invoke(mapFilters)
            finish()
        }
    }

    private fun bindUI() {
        if (mapFilters!=null){
            findViewById<SwitchCompat>(R.id.teslaSwitch).isChecked = mapFilters?.teslaOn!!
            findViewById<SwitchCompat>(R.id.type3CSwitch).isChecked = mapFilters?.type3On!!
            findViewById<SwitchCompat>(R.id.t23Switch).isChecked = mapFilters?.t23On!!
            findViewById<SwitchCompat>(R.id.type3aSwitch).isChecked = mapFilters?.type3AOn!!
            findViewById<SwitchCompat>(R.id.type1Switch).isChecked = mapFilters?.type1On!!
            findViewById<SwitchCompat>(R.id.schukoSwitch).isChecked = mapFilters?.schukoOn!!
        }
    }

    override fun onDestroy() {
        // Reads the switches before super.onDestroy, while the views are still attached.
        insertOrUpdateFilters(mapFilterObject())
        super.onDestroy()
    }

    /**
     * The scope is created fresh and not tied to the activity, so the write can run after the
     * activity is gone.
     */
    private fun insertOrUpdateFilters(mapFilter: MapFilter) = CoroutineScope(Dispatchers.Main).launch(Dispatchers.IO){
        // If no stored row was ever observed, this is taken as a first save and inserted;
        // otherwise the row is updated.
        if (mapFilters == null) {
            viewModel.insertFilters(mapFilter)
        } else {
            viewModel.updateFilters(mapFilter)
        }
    }

    private fun initViewModel(){
        viewModel = ViewModelProvider(this, viewModelFactory).get(RoomDBViewModel::class.java)
        getMapFiltersAsync()
    }

    private fun getMapFiltersAsync() = CoroutineScope(Dispatchers.Main).launch {
        viewModel.getMapFilters().observe(this@OtherPlugsActivity, Observer {
            // Null emissions are skipped, so the switches keep their layout defaults when nothing
            // is stored.
            if (it == null) return@Observer
            mapFilters = it
            bindUI()
        })
    }

    /**
     * The id is always 0, so a later save targets the same row that the first save created.
     */
    private fun mapFilterObject() : MapFilter{
        // Plug types and filters not shown on this screen keep their stored values
        return MapFilter(
            0,
            comboOn = mapFilters?.comboOn?: false,
            chaDeMoOn = mapFilters?.chaDeMoOn?: false,
            type2On = mapFilters?.type2On?: false,
            teslaOn = findViewById<SwitchCompat>(R.id.teslaSwitch).isChecked,
            type3On = findViewById<SwitchCompat>(R.id.type3CSwitch).isChecked,
            t23On = findViewById<SwitchCompat>(R.id.t23Switch).isChecked,
            type3AOn = findViewById<SwitchCompat>(R.id.type3aSwitch).isChecked,
            type1On = findViewById<SwitchCompat>(R.id.type1Switch).isChecked,
            schukoOn = findViewById<SwitchCompat>(R.id.schukoSwitch).isChecked,
            mapFilters?.activableByAppOn ?: false,
            mapFilters?.activableByKeyFobOn ?: false,
            mapFilters?.ionityStationOn ?: false,
            mapFilters?.freeStationOn ?: false,
            mapFilters?.poiOn ?: false,
            hideFaultStation = mapFilters?.hideFaultStation?: false,
            minKwValue = mapFilters?.minKwValue?: 0
        )
    }
}
