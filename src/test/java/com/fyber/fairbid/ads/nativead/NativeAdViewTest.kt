/*
 * Exercises NativeAdView and the native ad lifecycle in a Robolectric activity. It covers binding
 * into slots, bind and missing-asset analytics, replace and destroy rules, reposting from other
 * threads, foreign ads, impression data and icon loading. A loopback HTTP server serves a small
 * PNG for icons. AnalyticsCollector's shared event list is cleared after each start, so every test
 * sees only its own events.
 */
package com.fyber.fairbid.ads.nativead

import adnetwork.AdNetwork
import analytics.AnalyticsCollector

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.fyber.FairBid
import com.fyber.fairbid.AnalyticsEventType
import com.fyber.fairbid.NetworkInfo
import com.fyber.fairbid.PlaceholderDrawable
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Native
import com.fyber.fairbid.ads.PlacementType
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.fill
import com.fyber.fairbid.ads.idle
import com.fyber.fairbid.ads.nativead.internal.NativeAdAsset
import com.fyber.fairbid.internal.DrawableLoader
import com.sun.net.httpserver.HttpServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class NativeAdViewTest {
    /**
     * setup drives the activity to resumed, so views can be attached with setContentView.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * A blank 3x2 PNG; the icon tests expect these dimensions back.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
    /**
     * Port 0 lets the system pick a free loopback port, and only /icon.png has a handler.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/icon.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
        start()
    }
    /**
     * Built from the port the server actually bound.
     */
    private val icon = Uri.parse("http://127.0.0.1:${server.address.port}/icon.png")
    private val events get() = AnalyticsCollector.events

    @Before
    fun start() {
        FairBid.start(activity)
        events.clear()
    }

    @After
    fun stopServer() = server.stop(0)

    /** A view with every slot set, shown in the activity. */
    private fun fullView() = NativeAdView(activity).apply {
        titleView = TextView(activity); bodyView = TextView(activity); callToActionView = TextView(activity)
        advertiserView = TextView(activity); priceView = TextView(activity); storeView = TextView(activity)
        iconView = ImageView(activity); mediaView = FrameLayout(activity); adChoicesView = FrameLayout(activity)
        // Renders the rating as text, so the bound rating can be read back as "4.5".
        starRatingViewFactory = object : NativeAdView.StarRatingViewFactory {
            override fun createStarRatingView(rating: Double) = TextView(activity).apply { text = "$rating" }
        }
        // Puts the view into the activity's window, as a publisher's layout would be.
        activity.setContentView(this)
    }

    private fun types() = events.map { it.type }

    @Test
    fun bindsTheFilledAdIntoItsSlotsAndReportsBoundWithLatency() {
        // Clock readings taken around the fill and the bind bound the reported latency.
        val before = System.currentTimeMillis()
        val ad = fill(201, AdNetwork.Creative("T", "B", "Go", "Adv", "Store", "Free", 4.5, icon))
        val view = fullView()
        // Publisher children placed here beforehand, to show that binding clears the slot.
        view.mediaView!!.addView(View(activity))
        view.adChoicesView!!.addView(View(activity))
        view.setNativeAd(ad)
        val after = System.currentTimeMillis()

        val texts = listOf(view.titleView, view.bodyView, view.callToActionView, view.advertiserView, view.storeView, view.priceView)
        assertEquals(listOf("T", "B", "Go", "Adv", "Store", "Free"), texts.map { it!!.text.toString() })
        assertEquals("4.5", (view.starRatingView as TextView).text.toString())
        assertEquals(View.VISIBLE, view.starRatingView!!.visibility)
        assertSame(ad.iconDrawable, view.iconView!!.drawable)
        // The children added above are gone after binding, and nothing took their place.
        assertEquals(0, view.mediaView!!.childCount)
        assertEquals(0, view.adChoicesView!!.childCount)

        // A single event, because every slot is set and every asset is present, so no
        // missing-asset event is sent.
        val bound = events.single()
        assertEquals(AnalyticsEventType.NATIVE_AD_BOUND, bound.type)
        assertEquals(201, bound.placementId)
        assertEquals(mapOf("ad_type" to "NATIVE", "placement_id" to 201), bound.requestInfo)
        assertEquals(NetworkInfo(AdNetwork.NAME), bound.networkInfo)
        // The latency lies between the fill and the bind, so it fits within the span measured
        // around both.
        assertTrue(bound.customParams["latency"] as Long in 0..after - before)
    }

    @Test
    fun reportsAssetsMissingFromTheNetworkAndThePublisherByKey() {
        // No body slot, so body is missing on the publisher side.
        val view = fullView().apply { bodyView = null }
        // A body of one space counts as missing from the network, like the absent icon and call to
        // action.
        view.setNativeAd(fill(211, AdNetwork.Creative(title = "T", body = " ")))
        assertEquals(
            listOf(AnalyticsEventType.NATIVE_AD_BOUND, AnalyticsEventType.NATIVE_ASSET_MISSING_FROM_NETWORK,
                AnalyticsEventType.NATIVE_ASSET_MISSING_FROM_PUBLISHER),
            types()
        )
        // Listed in the fixed asset order; title was given, so it is not listed.
        assertEquals(listOf("body", "icon", "call_to_action"), events[1].customParams["missing_assets"])
        assertEquals(listOf("body"), events[2].customParams["missing_assets"])
    }

    @Test
    fun missingAssetChecksFollowTheFixedOrder() {
        // Every asset, so each check below runs over all ten keys.
        val all = NativeAdView.getAllNativeAssetsForTests()
        val order = listOf("title", "body", "icon", "media_view", "call_to_action", "ad_choices", "advertiser", "price", "store", "star_rating")
        val emptyAd = fill(212, AdNetwork.Creative())
        // An empty creative leaves all ten missing from the network, in this order.
        assertEquals(order, NativeAdView.collectMissingFromNetwork(all, emptyAd, null, null).map { it.key })
        // A bare view has no slots, so all ten are missing on the publisher side as well.
        assertEquals(order, NativeAdView.collectMissingFromPublisher(all, NativeAdView(activity)).map { it.key })
        assertEquals(emptyList<NativeAdAsset>(), NativeAdView.collectMissingFromPublisher(all, fullView()))
    }

    @Test
    fun rebindIsIgnoredAReplacedAdIsDestroyedAndDestroyAllowsRebinding() {
        val first = fill(221, AdNetwork.Creative(title = "A", starRating = 4.0))
        val second = fill(222, AdNetwork.Creative(title = "B"))
        val view = fullView()
        // Baseline depth, because the shared tracker may already hold counts from other tests.
        val depth = Native.impressionDepth
        view.setNativeAd(first)
        // Kept to check that a replacing ad without a rating hides it.
        val stars = view.starRatingView!!
        // Binding the same ad again is ignored and counts no second impression.
        view.setNativeAd(first)
        assertEquals(depth + 1, Native.impressionDepth)

        // Replacing destroys the first ad, which reports AD_DESTROYED for 221.
        view.setNativeAd(second)
        assertEquals("B", view.titleView!!.text.toString())
        // The second ad has no rating, so the old star view is hidden and the slot is emptied.
        assertEquals(View.GONE, stars.visibility)
        assertNull(view.starRatingView)
        // Destroys the bound ad, 222, and frees the view for another bind.
        view.destroy()
        view.setNativeAd(second)
        // Binding the destroyed second ad again counts a third impression.
        assertEquals(depth + 3, Native.impressionDepth)
        assertEquals(listOf(221, 222), events.filter { it.type == AnalyticsEventType.AD_DESTROYED }.map { it.placementId })
    }

    @Test
    fun offMainThreadCallsAreRepostedAndAForeignAdGetsUnknownOnItsListener() {
        val view = fullView()
        val ad = fill(241)
        // Bound from a background thread; the work is reposted to the main looper, so the title
        // stays empty until idle.
        thread { view.setNativeAd(ad) }.join()
        assertEquals("", view.titleView!!.text.toString())
        idle()
        assertEquals("T", view.titleView!!.text.toString())

        var told: Pair<String, NativeAdError>? = null
        val listener = object : NativeAdListener {
            override fun onError(placementId: String, error: NativeAdError) { told = placementId to error }
        }
        // A NativeAd that is not an InternalNativeAd; every method except these two returns null.
        val foreign = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NativeAd::class.java)) { _, method, _ ->
            when (method.name) { "getAdListener" -> listener; "getPlacementId" -> "242"; else -> null }
        } as NativeAd
        view.setNativeAd(foreign)
        // The error is posted, not delivered during setNativeAd.
        assertNull(told)
        idle()
        assertEquals("242", told!!.first)
        assertEquals(RequestFailure.UNKNOWN, told.second.failure)
        // Only the earlier real ad was reported bound; the foreign ad made no bind event.
        assertEquals(1, types().count { it == AnalyticsEventType.NATIVE_AD_BOUND })
    }

    @Test
    fun impressionDataComesFromTheWinnerAndDestroyIsReportedOnce() {
        val ad = fill(231, AdNetwork.Creative(title = "T", iconUri = icon, pricingValue = 2.5))
        // The depth matches the tracker's current count, since nothing was shown between the fill
        // and this read.
        assertEquals(ImpressionData(PlacementType.NATIVE, AdNetwork.NAME, 2.5, Native.impressionDepth), ad.impressionData)
        ad.destroy()
        // The second destroy reports nothing more, as events.single below proves.
        ad.destroy()
        val destroyed = events.single()
        assertEquals(AnalyticsEventType.AD_DESTROYED, destroyed.type)
        assertEquals(NetworkInfo(AdNetwork.NAME), destroyed.networkInfo)
        assertNull(ad.reportingContext)
        // After destroy, the data falls back to no network, no payout and depth 0.
        assertEquals(ImpressionData(PlacementType.NATIVE, null, null, 0), ad.impressionData)
        assertNull(ad.iconDrawable)

        val unreported = fill(232, AdNetwork.Creative(iconUri = icon))
        // Without a reporting context, destroy sends no event but still drops the icon.
        unreported.setReportingContextInternal(null)
        unreported.destroy()
        assertEquals(1, events.size)
        assertNull(unreported.iconDrawable)
    }

    @Test
    fun boundIconShowsTheDownloadedBitmap() {
        val view = fullView()
        view.setNativeAd(fill(251, AdNetwork.Creative(title = "T", iconUri = icon)))
        // Taken right after binding; this same drawable later takes on the bitmap's size.
        val drawable = view.iconView!!.drawable
        // Up to 100 rounds of 20 ms: idle runs main-thread posts while the download finishes on
        // another thread.
        for (i in 1..100) {
            idle()
            if (drawable.intrinsicWidth > 0) break
            Thread.sleep(20)
        }
        // With no preset size, the drawable reports the PNG's own 3x2.
        assertEquals(3 to 2, drawable.intrinsicWidth to drawable.intrinsicHeight)
    }

    @Test
    fun iconLoadsFromFilesKeepsAPresetSizeAndStaysEmptyWhenTheDownloadFails() {
        // A single background thread for downloads, shut down at the end.
        val executor = Executors.newSingleThreadExecutor()
        val main = Handler(Looper.getMainLooper())
        val file = File.createTempFile("icon", ".png").apply { deleteOnExit(); writeBytes(png) }
        val loaded = CompletableFuture<Bitmap?>()
        // Pre-sized at 40x30, and the callback receives the decoded bitmap.
        val sized = DrawableLoader.loadPreSized(activity, Uri.fromFile(file), 40, 30, executor, main) { loaded.complete(it) }
        assertTrue(sized is PlaceholderDrawable)
        // Waits up to five seconds before the main looper is idled, so the callback is reached
        // without idling.
        assertEquals(3, loaded.get(5, TimeUnit.SECONDS)!!.width)
        idle()
        // The preset size wins over the bitmap's 3x2.
        assertEquals(40 to 30, sized.intrinsicWidth to sized.intrinsicHeight)

        val failed = CompletableFuture<Bitmap?>()
        // No handler serves /missing.png, so the download fails.
        val missing = DrawableLoader.load(activity, Uri.parse("http://127.0.0.1:${server.address.port}/missing.png"), executor, main) { failed.complete(it) }
        // A failed download reports a null bitmap.
        assertNull(failed.get(5, TimeUnit.SECONDS))
        idle()
        // No preset and no bitmap, so the width stays -1.
        assertEquals(-1, missing.intrinsicWidth)
        executor.shutdown()
    }
}
