/*
 * Handles a native request from start to finish. It takes the stored load listener, fetches from
 * AdNetwork, and records a fill as the winner of its impression along with a reporting context. It
 * then posts onLoad, or a NO_FILL onFailure, through the callback executor. The winners map later
 * routes loss notices to the right ad.
 */
package com.fyber.fairbid.mediation

import android.app.Activity

import adnetwork.AdNetwork

import com.fyber.fairbid.ads.LossNotificationReason
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.nativead.NativeAdError
import com.fyber.fairbid.ads.nativead.internal.NativeAdReportingContext
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Services
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest

import java.util.concurrent.ConcurrentHashMap

/** Asks the ad network for each request and answers the load listener stored for it. */
internal class MediationManager(private val services: Services) {
    /** The fill of each impression, so its loss reaches the network that filled it. */
    private val winners = ConcurrentHashMap<Pair<Constants.AdType, Int>, NetworkResult>()

    /** [activity] is for networks that need one to load; the network here needs none. */
    fun load(request: MediationRequest, activity: Activity?) {
        val placementId = request.placementId
        // Removing the listener first means a second load for the same id finds none and does
        // nothing.
        val listener = services.listenerRegistry.nativeListeners.remove(placementId) ?: return
        // Needs the context that FairBid.start set, and !! throws if none was set. Whenever the
        // network runs the lambda, one impression of the request's type is counted.
        val ad = AdNetwork.fetch(services.context!!, placementId) {
            services.userSessionTracker.trackImpression(request.adType)
        }
        if (ad == null) {
            services.callbackExecutor.execute {
                listener.onFailure(placementId.toString(), NativeAdError("No fill", RequestFailure.NO_FILL))
            }
            return
        }
        val winner = NetworkResult(NetworkModel(AdNetwork.NAME), ad.pricingValue, ad)
        // A later fill for the same type and placement replaces this entry.
        winners[request.adType to placementId] = winner
        // Set before onLoad is posted, so the listener already sees the context.
        ad.setReportingContextInternal(
            NativeAdReportingContext(
                request,
                winner.networkModel.name,
                services.clockHelper.currentTimeMillis,
                winner.ad.requiredNativeAdAssets ?: emptySet(),
                winner
            )
        )
        services.callbackExecutor.execute { listener.onLoad(placementId.toString(), ad) }
    }

    /**
     * Looks up the winner by type and impression id. An id that was never filled, or an ad that is
     * not an AdNetwork.Ad, makes this a silent no-op.
     */
    fun sendLossNotification(adType: Constants.AdType, impressionId: Int, reason: LossNotificationReason) {
        (winners[adType to impressionId]?.ad as? AdNetwork.Ad)?.notifyLoss(reason)
    }

    fun getImpressionDepth(adType: Constants.AdType): Int = services.userSessionTracker.impressionDepth(adType)
}
