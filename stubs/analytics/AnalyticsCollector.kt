/*
 * Stand-in for the ads analytics collector, an ad service's server that is not rebuilt here. It
 * keeps, in order, the events it receives.
 */
package analytics

import com.fyber.fairbid.AnalyticsEvent

import java.util.concurrent.CopyOnWriteArrayList

internal object AnalyticsCollector {
    val events = CopyOnWriteArrayList<AnalyticsEvent>()

    fun send(event: AnalyticsEvent) {
        events += event
    }
}
