/*
 * Reads stored IAB TCF values to decide whether an SDK component may run; FairBid.start asks it
 * before starting.
 */
package com.fyber.fairbid

import android.content.Context
import android.preference.PreferenceManager

/**
 * Reads the IAB TCF values that the app's consent tool keeps in the default SharedPreferences.
 * Without a context (before start) nothing is known, so nothing is blocked.
 */
internal class ConsentGate(private val context: () -> Context?) {
    /** Blocked where GDPR applies and the component's purpose has no consent. */
    @Suppress("DEPRECATION")
    fun isBlocked(component: SdkComponent): Boolean {
        // The context lambda is evaluated on every call, so a context set after construction is
        // seen.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context() ?: return false)
        if (prefs.getInt("IABTCF_gdprApplies", 0) != 1) return false
        val consents = prefs.getString("IABTCF_PurposeConsents", null) ?: ""
        // Purpose 1 reads index 0: "10" allows it, while "01", or a missing string read as empty,
        // blocks it.
        return consents.getOrNull(component.tcfPurpose - 1) != '1'
    }
}
