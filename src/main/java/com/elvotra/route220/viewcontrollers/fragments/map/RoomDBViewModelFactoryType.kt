/*
 * Kodein type token that keeps the full RoomDBViewModelFactory type for lookups.
 */
package com.elvotra.route220.viewcontrollers.fragments.map

import com.elvotra.route220.database.RoomDBViewModelFactory
import org.kodein.di.TypeReference

class RoomDBViewModelFactoryType: TypeReference<RoomDBViewModelFactory>()
