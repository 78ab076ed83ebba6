/*
 * Gives ad-type entry points one way to turn a publisher's string placement id into the integer
 * used across mediation.
 */
package com.fyber.fairbid.ads

import com.fyber.fairbid.internal.Logger

/**
 * Base of the ad-type entry points. A placement id is a number, which is also the impression id.
 */
abstract class AdHandler {
    /** Runs [block] with the placement's impression id; a placement id that is no number is only logged. */
    protected fun requestImp(placementId: String, block: (Int) -> Unit) {
        // "121" becomes 121, and "dice" gives null.
        val impressionId = placementId.toIntOrNull()
        if (impressionId == null) {
            Logger.error("Invalid placement id: $placementId")
            return
        }
        block(impressionId)
    }
}
