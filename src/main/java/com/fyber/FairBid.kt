/*
 * Keeps the SDK's started flag. start stores the application context in the shared services and
 * then asks the consent gate, and only an unblocked start sets the flag that assertStarted reads.
 */
package com.fyber

import android.content.Context

import com.fyber.fairbid.SdkComponent
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.ServiceLocator

/** Starts the SDK. Nothing starts while consent for TCF Purpose 1 is missing. */
object FairBid {
    @Volatile
    private var started = false

    @JvmStatic
    fun start(context: Context) {
        val services = ServiceLocator.services
        // This must come before the check, because the gate reads this context and blocks nothing
        // while it has none.
        services.context = context.applicationContext
        if (services.consentGate.value.isBlocked(SdkComponent.FAIRBID)) {
            Logger.error("FairBid not started: consent for TCF Purpose 1 is missing")
            return
        }
        started = true
    }

    /** Whether the SDK is started; logs an error when it is not. */
    internal fun assertStarted(): Boolean {
        if (!started) Logger.error("FairBid not started: call FairBid.start first")
        return started
    }
}
