/*
 * Map camera callback that resets the fragment's map data when the animation ends, whether it
 * finishes or is cancelled.
 */
package com.elvotra.route220.viewcontrollers.fragments.map

import com.mapbox.mapboxsdk.maps.MapboxMap

class ResetMapCallback(val fragment: MapFragment): MapboxMap.CancelableCallback {
    override fun onCancel() {
        fragment.showHideHorizontalProgressBar(true)
        // Stations, POIs and coordinates are all emptied before updateStyle is called, so it runs
        // with empty lists.
        fragment.stationIds.clear()
        fragment.poisIds.clear()
        fragment.mapCoordinatesList.clear()
        fragment.updateStyle()
    }

    override fun onFinish() {
        fragment.showHideHorizontalProgressBar(true)
        fragment.stationIds.clear()
        fragment.poisIds.clear()
        fragment.mapCoordinatesList.clear()
        fragment.updateStyle()
    }

}
