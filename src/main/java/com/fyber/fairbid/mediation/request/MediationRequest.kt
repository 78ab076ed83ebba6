/*
 * One ad request: its type, its integer placement id and the publisher's options.
 */
package com.fyber.fairbid.mediation.request

import com.fyber.fairbid.ads.RequestOptions
import com.fyber.fairbid.internal.Constants

internal class MediationRequest(
    val adType: Constants.AdType,
    val placementId: Int,
    val options: RequestOptions?
)
