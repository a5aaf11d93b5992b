/*
 * Room entity holding one row of map filter switches, with every toggle off by default and a
 * minimum kW threshold starting at zero.
 */
package com.elvotra.route220.models.filter

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Two properties are stored under other column names, greenStationOn and lastMileMobilityOn, so
 * raw queries must use those names.
 */
@Entity
data class MapFilter(
    @PrimaryKey val id: Int,
    val comboOn: Boolean = false,
    val chaDeMoOn: Boolean = false,
    val type2On: Boolean = false,
    val teslaOn: Boolean = false,
    val type3On: Boolean = false,
    val t23On: Boolean = false,
    val type3AOn: Boolean = false,
    val type1On: Boolean = false,
    val schukoOn: Boolean = false,
    val activableByAppOn: Boolean = false,
    val activableByKeyFobOn: Boolean = false,
    @ColumnInfo(name = "greenStationOn") val ionityStationOn: Boolean = false,
    val freeStationOn: Boolean = false,
    val poiOn: Boolean = false,
    @ColumnInfo(name = "lastMileMobilityOn") val hideFaultStation: Boolean = false,
    val minKwValue: Int = 0

)
