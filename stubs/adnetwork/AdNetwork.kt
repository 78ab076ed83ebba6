/*
 * Stand-in for an ad network's SDK, an ad service that is not rebuilt here. It serves the native
 * ad that its caller placed with it for a placement, and no fill when none was placed.
 */
package adnetwork

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View

import com.fyber.fairbid.ads.LossNotificationReason
import com.fyber.fairbid.ads.nativead.NativeAdView
import com.fyber.fairbid.ads.nativead.internal.BaseInternalNativeAd
import com.fyber.fairbid.ads.nativead.internal.NativeAdAsset
import com.fyber.fairbid.internal.DrawableLoader

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

internal object AdNetwork {
    const val NAME = "AdNetwork"

    private val placed = ConcurrentHashMap<Int, Creative>()
    private val iconExecutor = Executors.newSingleThreadExecutor()

    /** What a placed ad shows, and [pricingValue], what the network pays for it. */
    data class Creative(
        val title: String? = null,
        val body: String? = null,
        val callToAction: String? = null,
        val advertiser: String? = null,
        val store: String? = null,
        val price: String? = null,
        val starRating: Double? = null,
        val iconUri: Uri? = null,
        val pricingValue: Double = 0.0
    )

    fun place(placementId: Int, creative: Creative) {
        placed[placementId] = creative
    }

    /** A new ad of what was placed for [placementId], or null (no fill); [onImpression] runs at each impression. */
    fun fetch(context: Context, placementId: Int, onImpression: () -> Unit): Ad? =
        placed[placementId]?.let { Ad(context, placementId, it, onImpression) }

    class Ad(
        context: Context,
        private val placementId: Int,
        private val creative: Creative,
        private val onImpression: () -> Unit
    ) : BaseInternalNativeAd() {
        val lossReasons = mutableListOf<LossNotificationReason>()
        val pricingValue get() = creative.pricingValue
        private var icon: Drawable? = creative.iconUri?.let {
            DrawableLoader.load(context, it, iconExecutor, Handler(Looper.getMainLooper()))
        }

        fun notifyLoss(reason: LossNotificationReason) {
            lossReasons += reason
        }

        override fun getTitle() = creative.title
        override fun getBody() = creative.body
        override fun getCallToAction() = creative.callToAction
        override fun getAdvertiser() = creative.advertiser
        override fun getStore() = creative.store
        override fun getPrice() = creative.price
        override fun getStarRating() = creative.starRating
        override fun getPlacementId() = placementId.toString()
        override fun getIconDrawable() = icon
        override fun getMediaView(context: Context): View? = null
        override fun getAdChoicesView(context: Context): View? = null

        /** Being registered for interaction is being shown: the impression counts. */
        override fun registerViewForInteraction(nativeAdView: NativeAdView, clickableViews: List<View>) {
            onImpression()
        }

        override fun getRequiredNativeAdAssets() =
            setOf(NativeAdAsset.TITLE, NativeAdAsset.BODY, NativeAdAsset.ICON, NativeAdAsset.CALL_TO_ACTION)

        /** Lets go of the icon. */
        override fun onDestroy() {
            icon = null
        }
    }
}
