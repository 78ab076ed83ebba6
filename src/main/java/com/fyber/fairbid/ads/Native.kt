package com.fyber.fairbid.ads

import com.fyber.FairBid
import com.fyber.fairbid.MissingConsentHandler
import com.fyber.fairbid.SdkComponent
import com.fyber.fairbid.ads.nativead.NativeAdLoadListener
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.ServiceLocator
import com.fyber.fairbid.mediation.request.MediationRequest

/**
 * Native-ad entry point. Every public call does nothing, or returns 0, until FairBid is started.
 */
object Native : AdHandler() {
    private val adType = Constants.AdType.NATIVE

    /**
     * Returns the current impression depth for native on the session
     *
     * @return the impression depth
     *
     * **Note that if FairBid has not been started, this method will return 0**
     */
    @JvmStatic
    val impressionDepth: Int
        get() {
            if (!FairBid.assertStarted()) return 0
            return ServiceLocator.mediationController().getImpressionDepth(adType)
        }

    /**
     * Notifies the SDK that this native ad was lost in an auction
     *
     * **Note that if FairBid has not been started, this method will have no effect**
     * @param placementId the placement ID to notify for
     * @param reason the reason for losing (see [LossNotificationReason])
     */
    @JvmStatic
    fun notifyLoss(placementId: String, reason: LossNotificationReason) {
        if (!FairBid.assertStarted()) return
        // The loss is reported against the impression id passed to this callback, not against the
        // placement id directly.
        requestImp(placementId) { impressionId ->
            sendLossNotification(reason, impressionId)
        }
    }

    private fun sendLossNotification(reason: LossNotificationReason, impressionId: Int) =
        ServiceLocator.mediationController().sendLossNotification(adType, impressionId, reason)

    /**
     * Requests a native ad for a given [placementId] in the background and returns in [loadListener] whether it was successful or not.
     *
     * **Note that [loadListener] is expected to be non-null and no call will be made if FairBid has not been started**
     * @param placementId the offer that will support the ad
     * @param loadListener the callback that provides the status for the ad request
     * @param options the options for the ad request
     */
    @JvmStatic
    @JvmOverloads
    fun request(
        placementId: String,
        loadListener: NativeAdLoadListener,
        options: RequestOptions? = null
    ) {
        // Consent is checked before the started check. A blocked request still answers
        // loadListener through MissingConsentHandler instead of returning silently.
        if (ServiceLocator.services.consentGate.value.isBlocked(SdkComponent.FAIRBID)) {
            Logger.error(
                "FairBid not started! Consent for TCF Purpose 1 (store and/or access information on a " +
                        "device) is required. FairBid will not run for this app session - grant the consent " +
                        "and restart the app."
            )

            MissingConsentHandler(ServiceLocator.listenerRegistry(), ServiceLocator.callbackExecutor())
                .handleRequest(adType, placementId, loadListener)

            return
        }

        // If FairBid is not started, loadListener is never called.
        if (!FairBid.assertStarted()) return
        requestImp(placementId) { imp ->
            loadNativeAd(loadListener, options, imp)
        }
    }

    private fun loadNativeAd(loadListener: NativeAdLoadListener, options: RequestOptions?, impId: Int) {
        // The listener is stored under the impression id before load is issued, so it is already
        // in place when load reports for that id.
        ServiceLocator.listenerRegistry().nativeListeners[impId] = loadListener
        val request = MediationRequest(adType, impId, options)
        ServiceLocator.mediationController().load(request, null)
    }
}
