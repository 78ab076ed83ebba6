/*
 * The kinds of analytics event that the SDK's reporters create and send.
 */
package com.fyber.fairbid

internal enum class AnalyticsEventType {
    NATIVE_AD_BOUND,
    NATIVE_ASSET_MISSING_FROM_NETWORK,
    NATIVE_ASSET_MISSING_FROM_PUBLISHER,
    AD_DESTROYED
}
