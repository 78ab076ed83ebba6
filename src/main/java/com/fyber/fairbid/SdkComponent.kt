/*
 * Maps each SDK part to the consent purpose that ConsentGate checks.
 */
package com.fyber.fairbid

/** A part of the SDK, with the IAB TCF purpose (numbered from 1) that it needs consent for. */
internal enum class SdkComponent(val tcfPurpose: Int) {
    FAIRBID(1)
}
