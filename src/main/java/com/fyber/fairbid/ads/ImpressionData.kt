package com.fyber.fairbid.ads

/**
 * What an impression is worth and where it came from. [networkName] and [netPayout] are null
 * when no network has filled it.
 */
data class ImpressionData(
    val placementType: PlacementType,
    val networkName: String?,
    val netPayout: Double?,
    val impressionDepth: Int
)
