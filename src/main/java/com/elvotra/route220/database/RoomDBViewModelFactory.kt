package com.elvotra.route220.database

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Makes the RoomDBViewModel of a screen over the shared DatabaseHelper.
 */
class RoomDBViewModelFactory(private val databaseHelper: DatabaseHelper) : ViewModelProvider.NewInstanceFactory() {
    /**
     * modelClass is ignored: every request gets a RoomDBViewModel, cast to T without a check.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = RoomDBViewModel(databaseHelper) as T
}
