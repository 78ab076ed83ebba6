/*
 * Holds the listener and reporting context shared by native ads, and turns that context into
 * impression data and a one-time destroy report. A context is stored through
 * setReportingContextInternal or setReportingContext, and both write the same field.
 * getImpressionData reads the context and falls back to default native data when none is set.
 * destroy reports the ad once, clears the context, and then calls onDestroy.
 */
package com.fyber.fairbid.ads.nativead.internal

import com.fyber.fairbid.DefaultImpressionDataFactory
import com.fyber.fairbid.ImpressionDataFactory
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.PlacementType
import com.fyber.fairbid.ads.nativead.NativeAdListener
import com.fyber.fairbid.ads.nativead.NativeAdView
import com.fyber.fairbid.internal.ServiceLocator

internal abstract class BaseInternalNativeAd : InternalNativeAd {

    private var adListener: NativeAdListener? = null
    private var reportingContext: NativeAdReportingContext? = null
    /**
     * Guards destroy so that a second call returns without reporting again or calling onDestroy
     * again.
     */
    private var isDestroyed = false

    override fun getAdListener(): NativeAdListener? = adListener

    override fun setAdListener(adListener: NativeAdListener?) {
        this.adListener = adListener
    }

    override fun getImpressionData(): ImpressionData? {
        val ctx = getReportingContext()
            ?: return DefaultImpressionDataFactory.create(PlacementType.NATIVE)
        val winner = ctx.winner
        // Impression data is built from the winning NetworkResult, priced by its own pricingValue.
        return ImpressionDataFactory.fromNetworkResult(
            winner,
            winner.pricingValue,
            ServiceLocator.services.userSessionTracker
        )
    }

    override fun destroy() {
        if (isDestroyed) return
        isDestroyed = true

        getReportingContext()?.let { ctx ->
            ServiceLocator.services.mediationEventReporter
                .reportAdDestroyed(ctx.mediationRequest, null, ctx.networkModel)
            // Cleared after reporting, so later getImpressionData calls return the default data.
            setReportingContextInternal(null)
        }

        // Runs after the report, whether or not a context existed.
        onDestroy()
    }

    /**
     * Forwards to setReportingContext, so both setters update the same field.
     */
    override fun setReportingContextInternal(ctx: NativeAdReportingContext?) {
        setReportingContext(ctx)
    }

    override fun getReportingContext(): NativeAdReportingContext? = reportingContext

    fun setReportingContext(reportingContext: NativeAdReportingContext?) {
        this.reportingContext = reportingContext
    }

    /** No required assets by default. */
    override fun getRequiredNativeAdAssets(): Set<NativeAdAsset>? = null

    /** No missing publisher assets are reported by default. */
    override fun collectMissingPublisherAssets(view: NativeAdView): List<NativeAdAsset>? = null
}
