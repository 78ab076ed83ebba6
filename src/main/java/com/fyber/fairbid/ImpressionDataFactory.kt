/*
 * Builds the ImpressionData a native ad reports. It comes from the winning fill when there is one,
 * and otherwise is a default with no network, no payout and depth 0.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.PlacementType
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.UserSessionTracker
import com.fyber.fairbid.mediation.NetworkResult

/**
 * The depth is read from the tracker on each call, so it is the session count at that moment, not
 * at fill time.
 */
internal object ImpressionDataFactory {
    /** The impression data of a native fill: its network, what it pays and the session's depth. */
    fun fromNetworkResult(winner: NetworkResult, pricingValue: Double, tracker: UserSessionTracker) =
        ImpressionData(
            PlacementType.NATIVE,
            winner.networkModel.name,
            pricingValue,
            tracker.impressionDepth(Constants.AdType.NATIVE)
        )
}

internal object DefaultImpressionDataFactory {
    /** The data of an impression that no network has filled. */
    fun create(placementType: PlacementType) = ImpressionData(placementType, null, null, 0)
}
