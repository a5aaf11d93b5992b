/*
 * Hosts the Mapbox place autocomplete fragment and returns the chosen place to the caller. The
 * access token and optional PlaceOptions come from intent extras under the plugin's own keys. On
 * selection, the CarmenFeature is serialized to JSON and set as a RESULT_OK extra. Cancelling
 * gives RESULT_CANCELED, and both paths finish the activity.
 */
package com.elvotra.route220.viewcontrollers.activities.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.mapbox.api.geocoding.v5.models.CarmenFeature
import com.mapbox.mapboxsdk.plugins.places.autocomplete.model.PlaceOptions
import com.mapbox.mapboxsdk.plugins.places.autocomplete.ui.PlaceAutocompleteFragment
import com.mapbox.mapboxsdk.plugins.places.autocomplete.ui.PlaceSelectionListener
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getSelectedUser

class SearchActivity : AppCompatActivity(), PlaceSelectionListener {

    /** override  */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Applied before inflation so the layout picks up the customized theme attributes.
        setCustomTheme()
        setContentView(R.layout.mapbox_activity_autocomplete)

        // On a fresh start the fragment is created here. After a restore, the fragment manager has
        // already recreated the fragment under its tag, so only the listener needs to be
        // reattached.
        if (savedInstanceState == null) {
            /* Grab the intent extras */
            val accessToken = intent.getStringExtra("com.mapbox.mapboxsdk.plugins.places.accessToken")
            // Options are optional. Without them, the fragment is created from the token alone.
            val options = intent.getParcelableExtra<PlaceOptions>(
                "com.mapbox.mapboxsdk.plugins.places.placeOptions"
            )

            /* Set up the autocomplete fragment  */
            val autocompleteFragment = if (options != null) {
                // The access token extra is required, and a missing one throws a
                // NullPointerException here.
                PlaceAutocompleteFragment.newInstance(accessToken!!, options)
            } else PlaceAutocompleteFragment.newInstance(accessToken!!)

            /* Add the autocomplete fragment to the view */
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, autocompleteFragment, "PlaceAutocompleteFragment")
                .commit()

            // The listener is set here when the fragment is first created; a restored fragment
            // gets it below.
            autocompleteFragment.setOnPlaceSelectedListener(this)
        } else {
            (supportFragmentManager.findFragmentByTag("PlaceAutocompleteFragment") as? PlaceAutocompleteFragment)
                ?.setOnPlaceSelectedListener(this)
        }
    }

    /** interfaces  */

    override fun onPlaceSelected(carmenFeature: CarmenFeature) {
        // The caller reads this JSON back from the same extra key and can rebuild the feature from
        // it.
        val json = carmenFeature.toJson()

        val data = Intent()
        data.putExtra("com.mapbox.mapboxsdk.plugins.places.carmenfeat", json)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Called by the autocomplete fragment when the user backs out without picking a place.
     */
    override fun onCancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * custom theme for the selected user's customization type
     */
    private fun setCustomTheme() {
        // Uses the same mapping as the planner screen: only the three listed customization values
        // change the theme, and any other value leaves the default.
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
