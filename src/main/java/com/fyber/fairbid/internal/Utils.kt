/*
 * Wall-clock reads, used as the fill timestamp of a reporting context.
 */
package com.fyber.fairbid.internal

internal object Utils {
    class ClockHelper {
        val currentTimeMillis: Long
            get() = System.currentTimeMillis()
    }
}
