package com.fyber.fairbid.mediation

import com.fyber.fairbid.ads.nativead.internal.InternalNativeAd
import com.fyber.fairbid.mediation.display.NetworkModel

/** A network's fill: who filled, what it pays, and its ad. */
internal class NetworkResult(
    val networkModel: NetworkModel,
    val pricingValue: Double,
    val ad: InternalNativeAd
)
