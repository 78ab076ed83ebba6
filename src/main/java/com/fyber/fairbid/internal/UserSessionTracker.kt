/*
 * merge adds 1 atomically: a first impression stores 1 and a second makes 2, while an untracked
 * type reads 0.
 */
package com.fyber.fairbid.internal

import java.util.concurrent.ConcurrentHashMap

/** Counts the impressions shown in this session, per ad type. */
internal class UserSessionTracker {
    private val impressions = ConcurrentHashMap<Constants.AdType, Int>()

    fun trackImpression(adType: Constants.AdType) {
        impressions.merge(adType, 1, Int::plus)
    }

    fun impressionDepth(adType: Constants.AdType): Int = impressions[adType] ?: 0
}
