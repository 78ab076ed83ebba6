/*
 * Logs each analytics event at debug level, then passes it to the collector; with logPayload false
 * the line reads like "sending event AD_DESTROYED".
 */
package com.fyber.fairbid

import analytics.AnalyticsCollector

import com.fyber.fairbid.internal.Logger

internal object EventSubmitter {
    /** Sends [event], logging it as [label]; [logPayload] also logs [payload]. */
    fun submit(sender: AnalyticsCollector, event: AnalyticsEvent, label: String, payload: Any, logPayload: Boolean) {
        Logger.debug("EventSubmitter - sending $label ${event.type}" + if (logPayload) ": $payload" else "")
        sender.send(event)
    }
}
