/*
 * Test helpers that request as a publisher does and record the single answer a load listener gets.
 */
package com.fyber.fairbid.ads

import adnetwork.AdNetwork

import android.os.Looper

import com.fyber.fairbid.ads.nativead.NativeAd
import com.fyber.fairbid.ads.nativead.NativeAdError
import com.fyber.fairbid.ads.nativead.NativeAdLoadListener

import org.robolectric.Shadows.shadowOf

/**
 * Runs everything posted to the paused main looper, which is where the callback executor delivers
 * answers.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Records what a request's listener is told. */
internal class LoadRecorder : NativeAdLoadListener {
    // Both callbacks count, so a doubled answer would show as 2.
    var calls = 0
    var placementId: String? = null
    var ad: NativeAd? = null
    var error: NativeAdError? = null

    override fun onLoad(placementId: String, nativeAd: NativeAd) {
        calls++; this.placementId = placementId; ad = nativeAd
    }

    override fun onFailure(placementId: String, error: NativeAdError) {
        calls++; this.placementId = placementId; this.error = error
    }
}

/** Requests through [Native] as a publisher does, and lets the main thread answer. */
internal fun request(placementId: String) = LoadRecorder().also { Native.request(placementId, it); idle() }

/** Places [creative] with the ad network and requests it. */
internal fun fill(placementId: Int, creative: AdNetwork.Creative = AdNetwork.Creative(title = "T")): AdNetwork.Ad {
    AdNetwork.place(placementId, creative)
    // An unfilled request leaves ad null, and the cast then throws.
    return request("$placementId").ad as AdNetwork.Ad
}
