package com.elvotra.route220.viewcontrollers.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.ResultReceiver
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

/**
 * Opened on the phone by the car app's permission screen: asks for the location permission and
 * answers through the screen's ResultReceiver ("result_receiver") with "granted", then closes.
 */
class PermissionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system dialog shows over this activity; the answer arrives in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            REQUEST_CODE
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CODE) return
        // Granted when either location permission is allowed, so coarse alone counts. An empty
        // result, as from a cancelled request, counts as not granted.
        val granted = grantResults.isNotEmpty() && grantResults.any { it == PackageManager.PERMISSION_GRANTED }
        // Result code 0 is always sent. Without a receiver the answer is dropped, but the activity
        // still closes.
        intent.getParcelableExtra<ResultReceiver>("result_receiver")?.send(0, Bundle().apply { putBoolean("granted", granted) })
        finish()
    }

    private companion object {
        const val REQUEST_CODE = 7
    }
}
