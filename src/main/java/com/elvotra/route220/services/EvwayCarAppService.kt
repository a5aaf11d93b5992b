package com.elvotra.route220.services

import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/**
 * The car app (Android Auto): each connection of a car host gets an EvwayMapSession.
 */
class EvwayCarAppService : CarAppService() {
    override fun createHostValidator(): HostValidator = HostValidator.ALLOW_ALL_HOSTS_VALIDATOR

    override fun onCreateSession(): Session = EvwayMapSession()
}
