/*
 * The placement id arrives as the requested string, e.g. "121".
 */
package com.fyber.fairbid.ads.nativead

/** Answers one native-ad request, on the main thread. */
interface NativeAdLoadListener {
    fun onLoad(placementId: String, nativeAd: NativeAd)

    fun onFailure(placementId: String, error: NativeAdError)
}
