/*
 * Turns an ad's destruction into one AD_DESTROYED analytics event, filled from the request and the
 * filling network, and sends it through EventSubmitter.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest

internal class DefaultMediationEventReporter(private val reporter: AnalyticsReporter) {
    /** Reports that the ad filled for [request] was destroyed, with [customParams] when given. */
    fun reportAdDestroyed(request: MediationRequest, customParams: Map<String, Any>?, networkModel: NetworkModel?) {
        val event = reporter.addAdInfo(
            reporter.eventFactory.createEvent(AnalyticsEventType.AD_DESTROYED),
            request.adType,
            request.placementId
        )
        event.requestInfo = AnalyticsReporter.requestInfoOf(request)
        // Stays null when no network model is given.
        event.networkInfo = networkModel?.let { NetworkInfo(it.name) }
        customParams?.let { event.customParams.putAll(it) }
        // The event is its own payload, and logPayload false keeps it out of the debug log.
        EventSubmitter.submit(reporter.eventSender, event, "event", event, false)
    }
}
