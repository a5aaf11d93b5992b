/*
 * Shows the saved planner trips in a list and returns the one the user taps to the calling
 * activity as a JSON result extra. onCreate applies the user's theme, inflates the layout and then
 * calls updateAdapter. updateAdapter loads the trips, binds them to a PlannerTripAdapter, wires up
 * item clicks and swipe-to-delete, and switches between the list and the empty-state group. After
 * a confirmed deletion, the code saves the trips and calls updateAdapter again, so the list is
 * always rebuilt from a fresh load.
 */
package com.elvotra.route220.viewcontrollers.activities.planner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.adapters.PlannerTripAdapter
import com.elvotra.route220.models.responses.planner.Trips
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.SwipeToDeleteCallback
import com.elvotra.route220.util.getSelectedUser

class PlannerTripsActivity : AppCompatActivity() {

    /**
     * Kept between calls so the helper from the previous updateAdapter pass can be detached before
     * a new one is attached.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    /** overrides  */

    override fun attachBaseContext(newBase: Context?) {
        newBase?.let {
            // Wraps the base context so that string resources resolve through the Lokalise SDK,
            // such as the toolbar title and the dialog texts.
            super.attachBaseContext(LokaliseContextWrapper.wrap(newBase))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before setContentView, because views take theme attributes when they are
        // inflated.
        setCustomTheme()
        setContentView(R.layout.activity_planner_trips)
        initToolbar()
        updateAdapter()
    }

    /** private  */

    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.trip_list_title)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener { onBackPressed() }
    }

    private fun updateAdapter() {
        // Trips are loaded synchronously below, so the spinner is hidden right away.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        // load trips
        val trips = Trips()
        val items = trips.load(this)
        // apply
        val adapter = PlannerTripAdapter(this, items)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Sends the tapped trip back serialized with Gson. If serialization throws, the result is
        // RESULT_CANCELED with an empty intent, and the activity finishes in either case.
        adapter.onItemClick = {
            val data = Intent()

            val gson = Gson()
            try {
                data.putExtra("BenomadResponse", gson.toJson(it))
                setResult(Activity.RESULT_OK, data)
            } catch (e: Exception) {
                setResult(Activity.RESULT_CANCELED, data)
            }

            finish()
        }
        // handle swipe for delete
        attachKeyFobSwipeHandler(findViewById(R.id.recyclerView), items)
        // handle empty view
        if (items.items.size > 0) {
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            findViewById<Group>(R.id.noItemsGroup).visibility = View.GONE
        } else {
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            findViewById<Group>(R.id.noItemsGroup).visibility = View.VISIBLE
        }
    }

    /** Swipe App Trips */

    private fun attachKeyFobSwipeHandler(recyclerView: RecyclerView, items: Trips) {
        val swipeHandler = object : SwipeToDeleteCallback(this) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                MaterialDialog(this@PlannerTripsActivity).show {
                    title(R.string.trip_remove_tit)
                    message(R.string.trip_remove_desc)
                    negativeButton(R.string.cancel) {
                        // The swipe has already slid the row away, so redrawing it at the same
                        // position puts it back when the user cancels.
                        recyclerView.adapter?.notifyItemChanged(viewHolder.adapterPosition)
                    }
                    positiveButton(R.string.trip_remove_now) {
                        // Removes by the row's current adapter position. For example, swiping the
                        // third of five rows removes index 2 and leaves four trips. The list is
                        // then saved and the whole adapter is rebuilt.
                        items.items.removeAt(viewHolder.adapterPosition)
                        items.save(this@PlannerTripsActivity)
                        updateAdapter()
                    }
                }
            }
        }
        // Detaches any earlier helper so that the rebuilt list never has two swipe handlers
        // attached to it.
        itemTouchHelper?.attachToRecyclerView(null)
        itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper?.attachToRecyclerView(recyclerView)
    }
    /**
     * custom theme for the selected user's customization type
     */
    private fun setCustomTheme() {
        // Without a selected user, or with a customization type that matches none of the three
        // values, the default theme stays. applyStyle with force=true overrides attributes already
        // set by the manifest theme.
        var user: User? = getSelectedUser(this)
        user?.let {
            user.customizationType?.let {
                if (it == CustomizationType.MOBILIZE.value) {
                    theme.applyStyle(R.style.MobilizeAppTheme, true)
                }else if (it == CustomizationType.LEASEPLAN.value) {
                    theme.applyStyle(R.style.LeaseplanAppTheme, true)
                }else if (it == CustomizationType.PARKINGPLUS.value) {
                    theme.applyStyle(R.style.ParkingAppTheme, true)
                }
            }
        }
    }
    private fun recreateTheme(){
    }
}
