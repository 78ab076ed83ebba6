/*
 * A single Services instance is built when ServiceLocator is first touched, and the accessors hand
 * out its members. So every part shares one listener registry, session tracker, executor and
 * mediation manager.
 */
package com.fyber.fairbid.internal

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.fyber.fairbid.AnalyticsReporter
import com.fyber.fairbid.ConsentGate
import com.fyber.fairbid.DefaultMediationEventReporter
import com.fyber.fairbid.mediation.MediationManager

import java.util.concurrent.Executor

/** The SDK's one set of services. They exist before start; start hands them the app context. */
internal class Services {
    /**
     * Volatile, so a context written by start is visible to reads on other threads.
     */
    @Volatile
    var context: Context? = null

    val consentGate: Lazy<ConsentGate> = lazy { ConsentGate { context } }
    val clockHelper = Utils.ClockHelper()
    /**
     * Builds a Handler for each task and posts the task, so callbacks run later on the main
     * thread, even when execute is called from there.
     */
    val callbackExecutor = Executor { Handler(Looper.getMainLooper()).post(it) }
    val listenerRegistry = ListenerRegistry()
    val userSessionTracker = UserSessionTracker()
    val analyticsReporter = AnalyticsReporter()
    val mediationEventReporter = DefaultMediationEventReporter(analyticsReporter)
    /**
     * Declared last because it receives this Services while it is still being built; every field
     * above is already set by then.
     */
    val mediationManager = MediationManager(this)
}

internal object ServiceLocator {
    val services = Services()

    fun mediationController() = services.mediationManager

    fun listenerRegistry() = services.listenerRegistry

    fun callbackExecutor() = services.callbackExecutor

    fun analyticsReporter() = services.analyticsReporter

    fun clockHelper() = services.clockHelper
}
