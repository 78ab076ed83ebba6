/*
 * MediationManager sends NO_FILL and MissingConsentHandler sends MISSING_CONSENT.
 */
package com.fyber.fairbid.ads

/** Why a request or an ad failed. */
enum class RequestFailure {
    UNKNOWN,
    NO_FILL,
    MISSING_CONSENT
}
