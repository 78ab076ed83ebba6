package example

import adnetwork.AdNetwork
import analytics.AnalyticsCollector

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.fyber.FairBid
import com.fyber.fairbid.ads.LossNotificationReason
import com.fyber.fairbid.ads.Native
import com.fyber.fairbid.ads.nativead.NativeAd
import com.fyber.fairbid.ads.nativead.NativeAdError
import com.fyber.fairbid.ads.nativead.NativeAdLoadListener
import com.fyber.fairbid.ads.nativead.NativeAdView
import com.tiktok.appevents.TTTracking
import com.tiktok.util.TTNetworkGate
import com.unity3d.player.UnityPlayer

import company.greenergrass.fertilizer.push.FertilizerPush
import company.greenergrass.fertilizer.push.FertilizerPushService

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The start: runs each part as its host would, under Robolectric, and prints what it answers. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * Robolectric's main looper runs posted tasks only when it is idled. Callbacks, token results
     * and the loaded icon therefore show up only after this call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun run() {
        println("== push plug-in, called as the game engine calls it")
        // The launching intent carries kind, so it counts as a tapped push. The first takeTapped
        // prints it and the second prints null.
        val tap = Intent().putExtra("kind", "daily_gift").putExtra("gift", "3 dice").putExtra("google.message_id", "0:17")
        val activity = Robolectric.buildActivity(Activity::class.java, tap).setup().get()
        // This is set before start, because start reads the activity from here.
        UnityPlayer.currentActivity = activity
        println("start() = " + FertilizerPush.start())
        FertilizerPush.requestToken()
        println("takeTapped() = " + FertilizerPush.takeTapped())
        println("takeTapped() again = " + FertilizerPush.takeTapped())
        val service = Robolectric.setupService(FertilizerPushService::class.java)
        // This push is kept, minus from and google.message_id. The next one lacks kind and is
        // dropped, so the second takeReceived prints null.
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("kind", "friend_roll").putExtra("friend", "Ada").putExtra("from", "1000").putExtra("google.message_id", "0:18"))
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("promo", "no kind here").putExtra("google.message_id", "0:19"))
        // The service's new-token intent is what fills token() here.
        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-from-fcm"))
        var tokenError: String? = null
        // Waits up to about five seconds for requestToken's failure. The elvis branch sleeps only
        // while no error has arrived.
        for (i in 1..100) {
            idle()
            tokenError = FertilizerPush.takeTokenError() ?: run { Thread.sleep(50); null }
            if (tokenError != null) break
        }
        println("token() = " + FertilizerPush.token())
        println("takeTokenError() = $tokenError")
        println("takeReceived() = " + FertilizerPush.takeReceived())
        println("takeReceived() again = " + FertilizerPush.takeReceived())

        println("== ads, called as a publisher app calls them")
        // Writes a blank 48 by 32 PNG to disk so the creative's icon URI points at a real image.
        // The file is removed when the JVM exits.
        val icon = File.createTempFile("icon", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(48, 32, BufferedImage.TYPE_INT_ARGB), "png", icon)
        FairBid.start(activity)
        // Only placement 1001 gets a creative, so the network's fetch finds nothing for 1002.
        AdNetwork.place(1001, AdNetwork.Creative(title = "Dice Night", body = "Roll with friends", callToAction = "Install",
            price = "Free", iconUri = Uri.fromFile(icon), pricingValue = 1.75))
        var ad: NativeAd? = null
        Native.request("1001", object : NativeAdLoadListener {
            override fun onLoad(placementId: String, nativeAd: NativeAd) { ad = nativeAd; println("onLoad($placementId)") }
            override fun onFailure(placementId: String, error: NativeAdError) = println("onFailure($placementId, $error)")
        })
        Native.request("1002", object : NativeAdLoadListener {
            override fun onLoad(placementId: String, nativeAd: NativeAd) = println("onLoad($placementId)")
            override fun onFailure(placementId: String, error: NativeAdError) = println("onFailure($placementId, $error)")
        })
        // Lets queued load callbacks run before ad is used.
        idle()
        // Supplies every view for the assets the stub ad lists as required, plus the media view.
        val view = NativeAdView(activity).apply {
            titleView = TextView(activity); bodyView = TextView(activity); callToActionView = TextView(activity)
            iconView = ImageView(activity); mediaView = FrameLayout(activity)
        }
        view.setNativeAd(ad!!)
        // The icon is loaded with the network's single-thread executor and a main-looper handler.
        // The loop polls up to 100 times at 20 ms until the drawable has a size.
        for (i in 1..100) {
            idle()
            if (view.iconView!!.drawable.intrinsicWidth > 0) break
            Thread.sleep(20)
        }
        println("bound: title=${view.titleView!!.text} body=${view.bodyView!!.text} cta=${view.callToActionView!!.text} " +
            "icon=${view.iconView!!.drawable.intrinsicWidth}x${view.iconView!!.drawable.intrinsicHeight}")
        Native.notifyLoss("1001", LossNotificationReason.LOST_ON_PRICE)
        // The cast relies on the loaded ad being the network's own Ad, which records each loss
        // reason it is told.
        println("loss reasons told to the network: " + (ad as AdNetwork.Ad).lossReasons)
        println("impressionDepth = " + Native.impressionDepth)
        println("impressionData = " + ad!!.impressionData)
        // Destroying the ad drops the stub ad's icon.
        ad!!.destroy()
        // Prints the analytics events in the order the collector received them.
        AnalyticsCollector.events.forEach { println("event ${it.type} placement=${it.placementId} network=${it.networkInfo} ${it.customParams}") }

        println("== tracking, called with hooks that print")
        val tracking = TTTracking(object : TTTracking.Hooks {
            override fun onStarted() = println("  hook onStarted")
            override fun onReleased(resumeOnForeground: Boolean) = println("  hook onReleased($resumeOnForeground)")
            override fun stopTimers() = println("  hook stopTimers")
            override fun clearQueues() = println("  hook clearQueues")
            override fun forgetIdentifiers() = println("  hook forgetIdentifiers")
            override fun registerLifecycle() = println("  hook registerLifecycle")
            override fun unregisterLifecycle() = println("  hook unregisterLifecycle")
        })
        TTNetworkGate.setListener(object : TTNetworkGate.Listener {
            override fun onAllowed(path: String) = println("  gate allowed $path")
            override fun onBlocked(path: String) = println("  gate blocked $path")
        })
        println("start() = " + tracking.start())
        println("allow(open) = " + TTNetworkGate.allow("https://events.example/api/v1/track?id=7"))
        // Hold pauses tracking and closes the gate. The next allow answers false, and the listener
        // prints only the path /api/v1/track.
        println("hold() = " + tracking.hold())
        println("allow(closed) = " + TTNetworkGate.allow("https://events.example/api/v1/track?id=8"))
        // While tracking is held, foreground answers false. The start after it releases the hold
        // with onReleased(true).
        println("foreground() = " + tracking.foreground())
        println("start() = " + tracking.start())
        // Stop unregisters the lifecycle and ends tracking, so isTracking prints false.
        println("stop() = " + tracking.stop() + ", isTracking() = " + tracking.isTracking)
    }
}
