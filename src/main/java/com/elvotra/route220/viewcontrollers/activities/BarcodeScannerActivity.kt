/*
 * Scans a barcode with the camera and hands its text back to the rest of the app as a broadcast.
 * The camera runs between onResume and onPause, and this activity is registered as the result
 * handler before the camera starts. The camera permission is requested once in onCreate, and
 * granting it resumes the preview. A decoded result is sent as a broadcast with action "code" and
 * extra "coupon", and then the screen closes.
 */
package com.elvotra.route220.viewcontrollers.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.util.getStringFromPref
import com.tbruyelle.rxpermissions3.RxPermissions
import me.dm7.barcodescanner.zbar.Result
import me.dm7.barcodescanner.zbar.ZBarScannerView

class BarcodeScannerActivity: AppCompatActivity(), ZBarScannerView.ResultHandler {

    override fun attachBaseContext(newBase: Context?) {
        // Routes resources through the Lokalise wrapper; the !! throws if the system passes a null
        // context.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_scanner)

        askForPermission()
        initTheme()

        findViewById<TextView>(R.id.cancel).setOnClickListener {
            onBackPressed()
        }
    }

    private fun initTheme() {
        // A missing "theme" preference returns early and leaves the night mode as it was, while
        // any value other than the two known ones follows the system setting.
        val usableTheme = getTheme(this) ?: return

        when {
            usableTheme == "dark_theme" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            usableTheme == "light_theme" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        }
    }

    private fun getTheme(context: Context): String? {
        return getStringFromPref(context, "theme")
    }

    private fun askForPermission() {
        RxPermissions(this)
            .request(Manifest.permission.CAMERA)
            .subscribe { granted: Boolean ->
                if (granted) {
                    findViewById<ZBarScannerView>(R.id.scanner).resumeCameraPreview(this)
                }
            }
    }

    override fun handleResult(rawResult: Result?) {
        // A null result resumes the preview so scanning continues instead of stalling.
        if (rawResult == null) {
            findViewById<ZBarScannerView>(R.id.scanner).resumeCameraPreview(this)
            return
        }
        val intent = Intent("code")
        intent.putExtra("coupon", rawResult.contents)
        sendBroadcast(intent)
        onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        findViewById<ZBarScannerView>(R.id.scanner).stopCamera()
    }

    override fun onResume() {
        super.onResume()
        findViewById<ZBarScannerView>(R.id.scanner).setResultHandler(this)
        findViewById<ZBarScannerView>(R.id.scanner).startCamera()
    }
}
