package com.fyber.fairbid.internal

/** Another name for [ServiceLocator]'s services, handing on to them. */
internal object Dependencies {
    val serviceContainer: Services
        get() = ServiceLocator.services

    fun mediationEventReporter() = ServiceLocator.services.mediationEventReporter
}
