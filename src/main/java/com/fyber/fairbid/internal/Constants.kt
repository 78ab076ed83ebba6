/*
 * AdType is the key for per-type session counts and mediation winners.
 */
package com.fyber.fairbid.internal

internal object Constants {
    enum class AdType {
        NATIVE
    }
}
