/*
 * Binds a native ad's content into child views the publisher assigns, and reports binding
 * analytics. setNativeAd moves to the main thread and rejects ads that are not InternalNativeAd or
 * are already bound. It then destroys the previous ad and fills the text, star-rating, media,
 * ad-choices and icon slots before registering the views for interaction. If the ad has a
 * reporting context, it submits a bound event with the time from fill to bind. It also submits
 * events that list required assets the network left empty or that have no publisher view. The view
 * owns the bound ad until another ad replaces it or destroy is called.
 */
package com.fyber.fairbid.ads.nativead

import android.content.Context
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.fyber.fairbid.AnalyticsEventType
import com.fyber.fairbid.AnalyticsReporter
import com.fyber.fairbid.EventSubmitter
import com.fyber.fairbid.NetworkInfo
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.nativead.internal.InternalNativeAd
import com.fyber.fairbid.ads.nativead.internal.NativeAdAsset
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.ServiceLocator
import com.fyber.fairbid.internal.Utils

open class NativeAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Read during binding to work out the time from the reporting context's fill timestamp to the
     * bind.
     */
    private val clockHelper: Utils.ClockHelper
    /**
     * Publisher-assigned slots, all optional: a null slot is skipped during binding and can be
     * reported as missing from the publisher.
     */
    var titleView: TextView? = null
    var bodyView: TextView? = null
    var callToActionView: TextView? = null
    var iconView: ImageView? = null
    var mediaView: FrameLayout? = null
    var adChoicesView: FrameLayout? = null
    var advertiserView: TextView? = null
    var priceView: TextView? = null
    var storeView: TextView? = null
    /**
     * Used to build a star-rating view only when the ad has a rating; if no factory is set, a
     * required STAR_RATING asset counts as missing from the publisher.
     */
    var starRatingViewFactory: StarRatingViewFactory? = null
    /**
     * Set only by setNativeAd; it is null when the ad has no rating or no factory is set.
     */
    var starRatingView: View? = null
        private set

    /**
     * The ad currently bound; it is destroyed when another ad replaces it or when destroy is
     * called.
     */
    private var nativeAd: InternalNativeAd? = null

    private val eventTracker: AnalyticsReporter

    interface StarRatingViewFactory {
        fun createStarRatingView(rating: Double): View
    }

    fun setNativeAd(nativeAd: NativeAd) {
        // Calls made off the main thread are re-posted to this view's queue, so binding happens
        // later and this call returns at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post { setNativeAd(nativeAd) }
            return
        }
        // Other NativeAd implementations are reported to their own listener, and the ad already
        // bound stays in place.
        val internalNativeAd = nativeAd as? InternalNativeAd
        if (internalNativeAd == null) {
            Logger.error("NativeAdView.setNativeAd: unsupported NativeAd implementation")
            reportUnsupportedNativeAd(nativeAd)
            return
        }
        val currentNativeAd = this.nativeAd
        // The check compares identity, because binding the same instance again would first destroy
        // it on the next step.
        if (internalNativeAd === currentNativeAd) {
            Logger.warn("NativeAdView.setNativeAd: ad already bound, ignoring")
            return
        }

        // The old ad is destroyed before its replacement is stored, so the view never holds two
        // live ads.
        currentNativeAd?.destroy()
        this.nativeAd = internalNativeAd

        // A null field makes TextView.setText clear the text, so a previous ad's text never stays
        // on screen.
        titleView?.setText(nativeAd.title)
        bodyView?.setText(nativeAd.body)
        callToActionView?.setText(nativeAd.callToAction)
        advertiserView?.setText(nativeAd.advertiser)
        storeView?.setText(nativeAd.store)
        priceView?.setText(nativeAd.price)

        // The factory builds a new view on every bind. The old view is only set to GONE and stays
        // in the hierarchy. The new view is made visible here but is not attached here.
        val oldStarRatingView = starRatingView
        val newStarRatingView = nativeAd.starRating?.let {
            starRatingViewFactory?.createStarRatingView(it)
        }
        starRatingView = newStarRatingView
        if (newStarRatingView != oldStarRatingView) {
            oldStarRatingView?.visibility = GONE
        }
        newStarRatingView?.visibility = VISIBLE

        // These can both be null. If so, don't add any, don't complain.
        val mediaView = internalNativeAd.getMediaView(context)
        // The network may supply no media or ad-choices view; each view is fetched once here and
        // reused by the missing-asset check below.
        val adChoicesView = internalNativeAd.getAdChoicesView(context)
        // Each container is emptied before the new child is added, so views from an earlier ad do
        // not pile up; if the publisher set no container, the fetched view is dropped.
        this.mediaView?.apply {
            removeAllViews()
            mediaView?.let { addView(it) }
        }
        this.adChoicesView?.apply {
            removeAllViews()
            adChoicesView?.let { addView(it) }
        }

        iconView?.setImageDrawable(internalNativeAd.iconDrawable)
        // Only title, body, call-to-action, icon and the media container are registered;
        // listOfNotNull leaves out slots that were never set.
        internalNativeAd.registerViewForInteraction(this, listOfNotNull(
            titleView,
            bodyView,
            callToActionView,
            iconView,
            this.mediaView
        ))

        // Without a reporting context no analytics are sent, but the binding above has already
        // finished.
        val rc = internalNativeAd.reportingContext ?: return
        val assets = rc.requiredAssets
        val mr = rc.mediationRequest
        // Example: fill at 1000 ms and bind at 1250 ms give a latency of 250.
        val latencyMS = clockHelper.currentTimeMillis - rc.fillTimestampMs
        val boundEvent = eventTracker.addAdInfo(
            eventTracker.eventFactory.createEvent(AnalyticsEventType.NATIVE_AD_BOUND),
            mr.adType,
            mr.placementId
        )
        boundEvent.requestInfo = AnalyticsReporter.requestInfoOf(mr)
        boundEvent.networkInfo = NetworkInfo(rc.networkName)
        boundEvent.customParams["latency"] = latencyMS
        EventSubmitter.submit(eventTracker.eventSender, boundEvent, "event", boundEvent, false)

        // The network-side check runs only when the reporting context lists required assets.
        if (assets.isNotEmpty()) {
            val missingFromNetwork = collectMissingFromNetwork(
                assets, internalNativeAd, mediaView, adChoicesView)
            if (missingFromNetwork.isNotEmpty()) {
                val networkEvent = eventTracker.addAdInfo(
                    eventTracker.eventFactory.createEvent(AnalyticsEventType.NATIVE_ASSET_MISSING_FROM_NETWORK),
                    mr.adType,
                    mr.placementId
                )
                networkEvent.requestInfo = AnalyticsReporter.requestInfoOf(mr)
                networkEvent.networkInfo = NetworkInfo(rc.networkName)
                networkEvent.customParams["missing_assets"] = missingFromNetwork.map { it.key }
                EventSubmitter.submit(eventTracker.eventSender, networkEvent, "event", networkEvent, false)
            }
        }

        // The ad's own publisher check comes first; if it returns null, the check falls back to
        // the view slots, which gives an empty list when nothing is required.
        val missingFromPublisher = internalNativeAd.collectMissingPublisherAssets(this)
            ?: collectMissingFromPublisher(assets, this)
        if (missingFromPublisher.isNotEmpty()) {
            val publisherEvent = eventTracker.addAdInfo(
                eventTracker.eventFactory.createEvent(AnalyticsEventType.NATIVE_ASSET_MISSING_FROM_PUBLISHER),
                mr.adType,
                mr.placementId
            )
            publisherEvent.requestInfo = AnalyticsReporter.requestInfoOf(mr)
            publisherEvent.networkInfo = NetworkInfo(rc.networkName)
            // Only the asset keys are sent, in the order the collector found them.
            publisherEvent.customParams["missing_assets"] = missingFromPublisher.map { it.key }
            EventSubmitter.submit(eventTracker.eventSender, publisherEvent, "event", publisherEvent, false)
        }
    }

    /**
     * Releases the bound ad; the child views keep whatever content they last showed.
     */
    fun destroy() {
        nativeAd?.destroy()
        nativeAd = null
    }

    private fun reportUnsupportedNativeAd(nativeAd: NativeAd) {
        // If the ad has no listener, the only trace is the log line. Otherwise the error is posted
        // so it arrives on the main thread with an UNKNOWN failure.
        val nativeAdListener = nativeAd.getAdListener() ?: return
        post {
            nativeAdListener.onError(
                nativeAd.getPlacementId(),
                NativeAdError("Unsupported NativeAd implementation", RequestFailure.UNKNOWN)
            )
        }
    }

    /**
     * Fills the two properties that are declared without initializers, using services from the
     * ServiceLocator.
     */
    init {
        this.eventTracker = ServiceLocator.analyticsReporter()
        this.clockHelper = ServiceLocator.clockHelper()
    }

    companion object {
        /**
         * Every NativeAdAsset entry; it is read only by the test accessor below.
         */
        private val ALL_NATIVE_ASSETS: Set<NativeAdAsset> =
            NativeAdAsset.entries.toSet()

        /**
         * Checks each asset in a fixed order, so the result follows this order and not the set's
         * iteration order. A text asset counts as missing when it is null or blank, such as "  ".
         * Icon, star rating, media and ad choices count as missing only when null. Example:
         * required {TITLE, ICON} with title "" and an icon present gives [TITLE].
         */
        internal fun collectMissingFromNetwork(
            requiredAssets: Set<NativeAdAsset>,
            internalAd: InternalNativeAd,
            prefetchedMediaView: View?,
            prefetchedAdChoicesView: View?
        ): List<NativeAdAsset> {
            val assets = mutableListOf<NativeAdAsset>()
            if (requiredAssets.contains(NativeAdAsset.TITLE)) {
                if (internalAd.title.isNullOrBlank()) assets.add(NativeAdAsset.TITLE)
            }
            if (requiredAssets.contains(NativeAdAsset.BODY)) {
                if (internalAd.body.isNullOrBlank()) assets.add(NativeAdAsset.BODY)
            }
            if (requiredAssets.contains(NativeAdAsset.ICON)) {
                if (internalAd.iconDrawable == null) assets.add(NativeAdAsset.ICON)
            }
            if (requiredAssets.contains(NativeAdAsset.MEDIA_VIEW)) {
                if (prefetchedMediaView == null) assets.add(NativeAdAsset.MEDIA_VIEW)
            }
            if (requiredAssets.contains(NativeAdAsset.CALL_TO_ACTION)) {
                if (internalAd.callToAction.isNullOrBlank()) assets.add(NativeAdAsset.CALL_TO_ACTION)
            }
            if (requiredAssets.contains(NativeAdAsset.AD_CHOICES)) {
                if (prefetchedAdChoicesView == null) assets.add(NativeAdAsset.AD_CHOICES)
            }
            if (requiredAssets.contains(NativeAdAsset.ADVERTISER)) {
                if (internalAd.advertiser.isNullOrBlank()) assets.add(NativeAdAsset.ADVERTISER)
            }
            if (requiredAssets.contains(NativeAdAsset.PRICE)) {
                if (internalAd.price.isNullOrBlank()) assets.add(NativeAdAsset.PRICE)
            }
            if (requiredAssets.contains(NativeAdAsset.STORE)) {
                if (internalAd.store.isNullOrBlank()) assets.add(NativeAdAsset.STORE)
            }
            if (requiredAssets.contains(NativeAdAsset.STAR_RATING)) {
                if (internalAd.starRating == null) assets.add(NativeAdAsset.STAR_RATING)
            }
            return assets
        }

        /**
         * An asset counts as missing from the publisher only when its slot property is null. Star
         * rating is judged by the factory, not by starRatingView.
         */
        internal fun collectMissingFromPublisher(
            requiredAssets: Set<NativeAdAsset>,
            nativeAdView: NativeAdView
        ): List<NativeAdAsset> {
            val assets = mutableListOf<NativeAdAsset>()
            if (requiredAssets.contains(NativeAdAsset.TITLE)) {
                if (nativeAdView.titleView == null) assets.add(NativeAdAsset.TITLE)
            }
            if (requiredAssets.contains(NativeAdAsset.BODY)) {
                if (nativeAdView.bodyView == null) assets.add(NativeAdAsset.BODY)
            }
            if (requiredAssets.contains(NativeAdAsset.ICON)) {
                if (nativeAdView.iconView == null) assets.add(NativeAdAsset.ICON)
            }
            if (requiredAssets.contains(NativeAdAsset.MEDIA_VIEW)) {
                if (nativeAdView.mediaView == null) assets.add(NativeAdAsset.MEDIA_VIEW)
            }
            if (requiredAssets.contains(NativeAdAsset.CALL_TO_ACTION)) {
                if (nativeAdView.callToActionView == null) assets.add(NativeAdAsset.CALL_TO_ACTION)
            }
            if (requiredAssets.contains(NativeAdAsset.AD_CHOICES)) {
                if (nativeAdView.adChoicesView == null) assets.add(NativeAdAsset.AD_CHOICES)
            }
            if (requiredAssets.contains(NativeAdAsset.ADVERTISER)) {
                if (nativeAdView.advertiserView == null) assets.add(NativeAdAsset.ADVERTISER)
            }
            if (requiredAssets.contains(NativeAdAsset.PRICE)) {
                if (nativeAdView.priceView == null) assets.add(NativeAdAsset.PRICE)
            }
            if (requiredAssets.contains(NativeAdAsset.STORE)) {
                if (nativeAdView.storeView == null) assets.add(NativeAdAsset.STORE)
            }
            if (requiredAssets.contains(NativeAdAsset.STAR_RATING)) {
                if (nativeAdView.starRatingViewFactory == null) assets.add(NativeAdAsset.STAR_RATING)
            }
            return assets
        }

        /**
         * Returns the full set of NativeAdAsset entries so tests can require every asset.
         */
        internal fun getAllNativeAssetsForTests(): Set<NativeAdAsset> {
            return ALL_NATIVE_ASSETS
        }
    }
}
