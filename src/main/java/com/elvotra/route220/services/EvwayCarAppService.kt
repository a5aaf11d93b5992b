/*
 * Serves the car app: it decides which car hosts may bind, and gives each connection a new
 * EvwayMapSession.
 */
package com.elvotra.route220.services

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/**
 * The car app (Android Auto): each connection of a car host gets an EvwayMapSession.
 */
class EvwayCarAppService : CarAppService() {
    /**
     * A debuggable build accepts any host; any other build accepts only the hosts in the library's
     * allowlist array.
     */
    override fun createHostValidator(): HostValidator =
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }

    override fun onCreateSession(): Session = EvwayMapSession()
}
