/*
 * Hosts one of the "more" screens, chosen by the "code" string extra of the launching intent.
 * onCreate applies a per-user style before inflating the layout, then maps the code to a fragment
 * and sets the toolbar, and finally sets the night mode from the "theme" preference. Only the
 * service-info and credits codes produce a fragment; other codes leave the container empty and the
 * toolbar unset.
 */
package com.elvotra.route220.viewcontrollers.activities

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.enums.EnumCodes
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.getStringFromPref
import com.elvotra.route220.viewcontrollers.fragments.CreditsFragment
import com.elvotra.route220.viewcontrollers.fragments.more.serviceInfo.ServiceInfoFragment
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein

class MoreActivity : AppCompatActivity(), KodeinAware {

    /**
     * Resolved lazily from the nearest Kodein container up the context chain.
     */
    override val kodein by closestKodein()

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before setContentView, since styles applied to the theme after inflation don't
        // reach views that already exist.
        setCustomTheme()
        setContentView(R.layout.activity_more)
        showFragment()
        initTheme()
    }

    // Toolbar
    private fun initToolbar(title: String) {
        // The raw code string becomes the toolbar title.
        findViewById<Toolbar>(R.id.tabsToolbar).setTitle(title)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    // Fragment management
    private fun showFragment() {
        // A missing extra, or a code with no fragment, returns before the toolbar is touched.
        val sentCode = getSentCode() ?: return
        val correctFragment = getCorrectFragment(sentCode) ?: return
        initToolbar(sentCode)
        supportFragmentManager.beginTransaction().replace(R.id.moreContainer, correctFragment).commit()
    }

    private fun initTheme() {
        val usableTheme = getTheme(this) ?: return

        when {
            usableTheme == "dark_theme" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            usableTheme == "light_theme" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        }
    }

    private fun setCustomTheme() {

        // Overlays the style that matches the selected user's customization type, with force set
        // to true so its attributes replace the base theme's. No user, no type or an unknown type
        // keeps the base theme.
        getSelectedUser(this)?.let { selectedUser ->
           selectedUser.customizationType?.let {
               if(it == CustomizationType.MOBILIZE.value) {
                   theme.applyStyle(R.style.MobilizeAppTheme, true)
               } else if (it == CustomizationType.LEASEPLAN.value) {
                   theme.applyStyle(R.style.LeaseplanAppTheme, true)
               } else if (it == CustomizationType.PARKINGPLUS.value) {
                   theme.applyStyle(R.style.ParkingAppTheme, true)
               }
           }
        }

    }

    private fun getTheme(context: Context): String? {
        return getStringFromPref(context, "theme")
    }

    // Obtain correct fragment to display from the given code
    private fun getSentCode(): String? {
        // Any unknown non-null code falls through to the tutorial code; for example, "xyz" maps to
        // EnumCodes.TUTORIAL.code, which getCorrectFragment then turns into null.
        val serviceCode = intent.getStringExtra("code") ?: return null

        return when {
            serviceCode == EnumCodes.SERVICE_INFO.code -> EnumCodes.SERVICE_INFO.code
            serviceCode == EnumCodes.SETTINGS.code -> EnumCodes.SETTINGS.code
            serviceCode == EnumCodes.CREDITS.code -> EnumCodes.CREDITS.code
            else -> EnumCodes.TUTORIAL.code
        }
    }

    private fun getCorrectFragment(code: String): Fragment? {
        val fragment: Fragment?
        when {
            code == EnumCodes.SERVICE_INFO.code -> {
                fragment = ServiceInfoFragment()
            }
            code == EnumCodes.CREDITS.code -> {
                fragment = CreditsFragment()
            }
            else -> {
                return null
            }
        }
        return fragment
    }

    private fun recreateTheme() {
    }
}
