/*
 * Errors after load, each with the ad's string placement id.
 */
package com.fyber.fairbid.ads.nativead

/** Events of one native ad after it has loaded. */
interface NativeAdListener {
    fun onError(placementId: String, error: NativeAdError)
}
