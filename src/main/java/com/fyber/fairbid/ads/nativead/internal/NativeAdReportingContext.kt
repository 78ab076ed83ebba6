package com.fyber.fairbid.ads.nativead.internal

import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest

/**
 * Data captured when a native ad is filled, kept for reporting.
 * [networkModel] is taken from the [winner].
 */
internal data class NativeAdReportingContext(
    val mediationRequest: MediationRequest,
    val networkName: String,
    val fillTimestampMs: Long,
    val requiredAssets: Set<NativeAdAsset>,
    val winner: NetworkResult
) {
    /**
     * Read from the winner on each access, so it always matches it and takes no part in the data
     * class equals or hashCode.
     */
    val networkModel: NetworkModel? get() = winner.networkModel
}
