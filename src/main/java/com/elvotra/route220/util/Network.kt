package com.elvotra.route220.util

import android.content.Context
import android.net.ConnectivityManager
import androidx.fragment.app.Fragment

/** Tells [onResult], on the main thread, whether the device has a connected network. */
@Suppress("DEPRECATION")
fun Fragment.hasNetworkConnection(onResult: (Boolean) -> Unit) {
    val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    // No context, no manager or no active network all count as not connected.
    val connected = manager?.activeNetworkInfo?.isConnected == true
    // Without an activity, the result is given at once on the calling thread.
    activity?.runOnUiThread { onResult(connected) } ?: onResult(connected)
}
