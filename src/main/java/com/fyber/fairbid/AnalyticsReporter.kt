/*
 * Holds the analytics event model and its builders. An event is created empty from its type, then
 * addAdInfo and the caller fill it in, and then it goes to the collector.
 */
package com.fyber.fairbid

import analytics.AnalyticsCollector

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.request.MediationRequest

/** One analytics event, filled in by its reporter before it is sent. */
internal class AnalyticsEvent(val type: AnalyticsEventType) {
    var adType: Constants.AdType? = null
    var placementId: Int? = null
    var requestInfo: Map<String, Any>? = null
    var networkInfo: NetworkInfo? = null
    val customParams: MutableMap<String, Any> = mutableMapOf()
}

internal object EventFactory {
    fun createEvent(type: AnalyticsEventType) = AnalyticsEvent(type)
}

/** Builds the SDK's analytics events; [eventSender] takes them to the analytics collector. */
internal class AnalyticsReporter {
    val eventFactory = EventFactory
    val eventSender = AnalyticsCollector

    /**
     * Writes into the same event and returns it, so creation and ad info chain in one expression.
     */
    fun addAdInfo(event: AnalyticsEvent, adType: Constants.AdType, placementId: Int): AnalyticsEvent {
        event.adType = adType
        event.placementId = placementId
        return event
    }

    companion object {
        /**
         * For a native request on placement 201 this gives {ad_type=NATIVE, placement_id=201}.
         */
        fun requestInfoOf(request: MediationRequest): Map<String, Any> =
            mapOf("ad_type" to request.adType.name, "placement_id" to request.placementId)
    }
}
