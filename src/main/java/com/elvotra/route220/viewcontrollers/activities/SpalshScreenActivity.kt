/*
 * Shows a splash image for four seconds and then closes itself, ignoring back presses in the
 * meantime.
 */
package com.elvotra.route220.viewcontrollers.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.elvotra.route220.R
import com.elvotra.route220.util.getSelectedUser

class SpalshScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash_screen)

        // The bundled image is set first and is replaced only when the selected user's
        // customization yields a splash bitmap.
        findViewById<ImageView>(R.id.splash_image).setImageResource(R.drawable.launcher_screen)

        getSelectedUser(this)?.userAppCustomization?.getSplashScreen()?.let {
            findViewById<ImageView>(R.id.splash_image).setImageBitmap(it)
        }

        Handler(Looper.getMainLooper()).postDelayed({
            finish()
        }, 4000)
    }


    /**
     * Overriding without calling super swallows back presses, so the splash can't be dismissed
     * early.
     */
    override fun onBackPressed() {
        Log.d("TAG", "No Back")
    }

}
