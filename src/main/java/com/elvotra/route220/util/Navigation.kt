package com.elvotra.route220.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.elvotra.route220.R

/** The tab the navigation host shows now, or null before it shows one. */
fun getCurrentNavigationFragment(fragmentManager: FragmentManager): Fragment? =
    fragmentManager.findFragmentById(R.id.navHostFragment)?.childFragmentManager?.primaryNavigationFragment
        ?: fragmentManager.findFragmentById(R.id.navHostFragment)?.childFragmentManager?.fragments?.firstOrNull()
