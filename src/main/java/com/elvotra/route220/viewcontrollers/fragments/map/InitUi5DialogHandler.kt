/*
 * Hides the dialog it is given and selects the profiles tab of MainActivity's bottom navigation.
 */
package com.elvotra.route220.viewcontrollers.fragments.map

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.elvotra.route220.R
import com.elvotra.route220.viewcontrollers.activities.MainActivity

class InitUi5DialogHandler(val fragment: MapFragment) : (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {
        it.hide()
        // The fragment must be attached to a MainActivity, or the cast throws.
        val navView = (fragment.context as MainActivity).findViewById(R.id.bottomNavView) as BottomNavigationView
        navView.selectedItemId = R.id.profilesFragment
    }

}
