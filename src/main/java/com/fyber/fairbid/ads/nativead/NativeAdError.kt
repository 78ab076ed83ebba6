/*
 * Pairs an optional error message with an optional RequestFailure category for a failed native ad.
 */
package com.fyber.fairbid.ads.nativead

import com.fyber.fairbid.ads.RequestFailure

data class NativeAdError(
    val errorMessage: String?,
    val failure: RequestFailure?
)
