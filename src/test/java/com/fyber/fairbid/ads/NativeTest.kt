/*
 * Drives native requests through Native in Robolectric. It checks the started flag, consent
 * gating, fill and no-fill answers, placement id parsing, loss routing and impression depth. Each
 * test begins with cleared preferences and a started SDK, and counts are compared against a
 * baseline taken in the test.
 */
package com.fyber.fairbid.ads

import adnetwork.AdNetwork

import android.preference.PreferenceManager

import com.fyber.FairBid
import com.fyber.fairbid.SdkComponent
import com.fyber.fairbid.ads.nativead.NativeAdView
import com.fyber.fairbid.ads.nativead.internal.InternalNativeAd
import com.fyber.fairbid.internal.ServiceLocator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class NativeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same default store that ConsentGate reads.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun start() {
        // commit writes synchronously, so the start below sees no consent values and is not
        // blocked.
        prefs.edit().clear().commit()
        FairBid.start(app)
    }

    /**
     * Kotlin stores an object's property as a static field, which is why the receiver is null.
     */
    private fun setStarted(started: Boolean) =
        FairBid::class.java.getDeclaredField("started").run { isAccessible = true; setBoolean(null, started) }

    @Test
    fun notStartedNothingAnswersNoLossNoDepth() {
        // Filled and bound while started, so its loss or the depth would show if anything still
        // ran.
        val shown = fill(101)
        NativeAdView(app).setNativeAd(shown)
        setStarted(false)
        AdNetwork.place(102, AdNetwork.Creative())
        assertEquals(0, request("102").calls)
        Native.notifyLoss("101", LossNotificationReason.OTHER)
        assertEquals(emptyList<LossNotificationReason>(), shown.lossReasons)
        // Binding 101 counted an impression, so 0 here reflects the stopped SDK, not an empty
        // session.
        assertEquals(0, Native.impressionDepth)
    }

    @Test
    fun missingConsentFailsTheRequestOnTheCallbackExecutorAndBlocksStart() {
        // gdprApplies 1 with a string starting with "0" denies purpose 1.
        prefs.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "0111").commit()
        AdNetwork.place(111, AdNetwork.Creative())
        val recorder = LoadRecorder()
        Native.request("111", recorder)
        // The failure is posted to the main looper, so nothing has arrived yet.
        assertEquals(0, recorder.calls)
        idle()
        assertEquals(1, recorder.calls)
        assertEquals(RequestFailure.MISSING_CONSENT, recorder.error!!.failure)
        assertNull(recorder.ad)
        setStarted(false)
        // Consent is still blocked, so this start returns before setting the flag.
        FairBid.start(app)
        prefs.edit().clear().commit()
        // Consent no longer blocks, so the silence comes from the unstarted SDK.
        assertEquals(0, request("111").calls)
    }

    @Test
    fun consentIsBlockedOnlyWhereGdprAppliesWithoutPurposeOne() {
        val gate = ServiceLocator.services.consentGate.value
        fun blocked(applies: Int?, consents: String?): Boolean {
            // This apply is Kotlin's scope function on the editor, not Editor.apply; commit then
            // writes both values.
            prefs.edit().clear().apply {
                applies?.let { putInt("IABTCF_gdprApplies", it) }
                consents?.let { putString("IABTCF_PurposeConsents", it) }
            }.commit()
            return gate.isBlocked(SdkComponent.FAIRBID)
        }
        // With no values stored, gdprApplies defaults to 0, so nothing is blocked.
        assertFalse(blocked(null, null))
        assertFalse(blocked(0, "0"))
        assertFalse(blocked(1, "10"))
        assertTrue(blocked(1, "01"))
        // A missing consent string reads as empty, so index 0 is absent and purpose 1 is blocked.
        assertTrue(blocked(1, null))
    }

    @Test
    fun requestFillsWithItsReportingContextOrFailsWithNoFill() {
        AdNetwork.place(121, AdNetwork.Creative(title = "T"))
        // Read before the fill so that the fill timestamp can be bounded.
        val before = System.currentTimeMillis()
        val filled = request("121")
        val ad = filled.ad as InternalNativeAd
        val context = ad.reportingContext!!
        assertEquals(1, filled.calls)
        assertEquals("121", filled.placementId)
        assertEquals(121, context.mediationRequest.placementId)
        assertEquals(AdNetwork.NAME, context.networkName)
        assertEquals(ad.requiredNativeAdAssets, context.requiredAssets)
        assertSame(ad, context.winner.ad)
        assertTrue(context.fillTimestampMs in before..System.currentTimeMillis())

        // Nothing was placed at 122, so the network has no ad for it.
        val empty = request("122")
        assertEquals(1, empty.calls)
        assertEquals(RequestFailure.NO_FILL, empty.error!!.failure)
    }

    @Test
    fun placementIdThatIsNoNumberIsOnlyLogged() {
        assertEquals(0, request("dice").calls)
        // The rejected id is logged under the SDK's tag.
        assertTrue(ShadowLog.getLogsForTag("FairBid").any { "dice" in it.msg })
    }

    @Test
    fun lossReachesOnlyTheNetworkAdThatFilledThatImpression() {
        val lost = fill(131)
        val other = fill(132)
        Native.notifyLoss("131", LossNotificationReason.LOST_ON_PRICE)
        // 139 was never filled, so this loss finds no winner and reaches no ad.
        Native.notifyLoss("139", LossNotificationReason.TIMEOUT)
        assertEquals(listOf(LossNotificationReason.LOST_ON_PRICE), lost.lossReasons)
        assertEquals(emptyList<LossNotificationReason>(), other.lossReasons)
    }

    @Test
    fun impressionDepthCountsTheNativeImpressionsShown() {
        // Baseline, because the session tracker is shared with earlier tests.
        val depth = Native.impressionDepth
        val view = NativeAdView(app)
        view.setNativeAd(fill(141))
        view.setNativeAd(fill(142))
        assertEquals(depth + 2, Native.impressionDepth)
    }
}
