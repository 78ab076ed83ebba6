/*
 * Turns a request that consent refuses into a MISSING_CONSENT failure on that request's load
 * listener.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.nativead.NativeAdError
import com.fyber.fairbid.ads.nativead.NativeAdLoadListener
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ListenerRegistry

import java.util.concurrent.Executor

/** Answers a request that consent blocks with a failure, on the callback executor. */
internal class MissingConsentHandler(
    private val listenerRegistry: ListenerRegistry,
    private val callbackExecutor: Executor
) {
    fun handleRequest(adType: Constants.AdType, placementId: String, loadListener: NativeAdLoadListener) {
        // The answer goes through the executor rather than being called inline, so it arrives
        // wherever the executor runs its tasks, like the SDK's other answers.
        callbackExecutor.execute {
            loadListener.onFailure(
                placementId,
                NativeAdError("No consent for TCF Purpose 1: $adType not requested", RequestFailure.MISSING_CONSENT)
            )
        }
    }
}
