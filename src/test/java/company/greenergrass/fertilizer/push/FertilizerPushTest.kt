/*
 * Drives the push plug-in under Robolectric the way the game engine and Firebase would. A launched
 * activity goes into UnityPlayer.currentActivity, and FCM intents are fed to a
 * FertilizerPushService through handleIntent. Results are read back through FertilizerPush's take
 * methods, which hand out each value once and then null. Queued pushes and taps come back as JSON
 * strings of their string entries. Tests clear FirebaseApp instances wherever they need a known
 * starting state.
 */
package company.greenergrass.fertilizer.push

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.os.Looper

import com.google.firebase.FirebaseApp
import com.unity3d.player.UnityPlayer

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FertilizerPushTest {
    /**
     * Sets currentActivity as the engine would, because FertilizerPush gets its context from
     * there.
     */
    private fun launch(intent: Intent = Intent()) =
        Robolectric.buildActivity(Activity::class.java, intent).setup().get().also { UnityPlayer.currentActivity = it }

    private fun service() = Robolectric.setupService(FertilizerPushService::class.java)

    /**
     * Builds an FCM receive intent. handleIntent turns its extras into a message for the service.
     */
    private fun push(vararg data: Pair<String, String>) =
        Intent("com.google.android.c2dm.intent.RECEIVE").apply { data.forEach { putExtra(it.first, it.second) } }

    /**
     * Parses a JSON object whose values are all strings into a map. Because of the !!, a null
     * answer fails the test here.
     */
    private fun json(text: String?) = JSONObject(text!!).let { o -> o.keys().asSequence().associateWith { o.getString(it) } }

    @Test
    fun startAnswersOkNoConfigOrTheFailure() {
        FirebaseApp.clearInstancesForTest()
        val activity = launch()
        assertEquals("ok", FertilizerPush.start())
        // A second start, after Firebase is already set up, still answers ok.
        assertEquals("ok", FertilizerPush.start())

        FirebaseApp.clearInstancesForTest()
        // Wraps the application context so its resources report no google_app_id. Firebase options
        // then cannot be read, and start answers no_config instead of throwing.
        @Suppress("DEPRECATION")
        val noOptions = object : ContextWrapper(activity.application) {
            override fun getResources() = object : Resources(assets, super.getResources().displayMetrics, super.getResources().configuration) {
                override fun getIdentifier(name: String, type: String?, pkg: String?) =
                    if (name == "google_app_id") 0 else super.getIdentifier(name, type, pkg)
            }
        }
        // start takes its context from the activity's getApplicationContext, so this override is
        // what it sees.
        UnityPlayer.currentActivity = object : Activity() {
            override fun getApplicationContext(): Context = noOptions
        }
        assertEquals("no_config", FertilizerPush.start())

        UnityPlayer.currentActivity = null
        // With no activity, the failure comes back as the exception's text instead of being
        // thrown.
        assertTrue(FertilizerPush.start().startsWith("java.lang.NullPointerException"))
    }

    @Test
    fun tokenFailuresAreKeptUntilReadAndANewTokenReplacesTheToken() {
        FirebaseApp.clearInstancesForTest()
        // Without any FirebaseApp the request fails at once, and the error is kept as text.
        FertilizerPush.requestToken()
        assertTrue(FertilizerPush.takeTokenError()!!.startsWith("java.lang.IllegalStateException"))

        launch()
        FertilizerPush.start()
        // This time the request fails later, off the test thread. The loop idles the main looper
        // and polls up to 100 times at 50 ms, about five seconds in all.
        FertilizerPush.requestToken()
        var error: String? = null
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            error = FertilizerPush.takeTokenError()
            if (error != null) break
            Thread.sleep(50)
        }
        assertEquals("java.io.IOException: FCM Registration failed!", error)
        // Reading an error consumes it.
        assertNull(FertilizerPush.takeTokenError())

        val service = service()
        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "first"))
        // Each NEW_TOKEN intent replaces the stored token, so only the latest is answered.
        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "second"))
        assertEquals("second", FertilizerPush.token())
    }

    @Test
    fun receivedPushesWithKindAreKeptOldestFirstWithoutFirebaseKeys() {
        launch()
        val service = service()
        // The Firebase keys, from and google.message_id, are stripped from what is kept.
        service.handleIntent(push("kind" to "roll", "n" to "1", "from" to "1000", "google.message_id" to "0:301"))
        // This push has no kind, so it is dropped and only two come back, oldest first.
        service.handleIntent(push("n" to "2", "google.message_id" to "0:302"))
        service.handleIntent(push("kind" to "gift", "google.message_id" to "0:303"))
        assertEquals(mapOf("kind" to "roll", "n" to "1"), json(FertilizerPush.takeReceived()))
        assertEquals(mapOf("kind" to "gift"), json(FertilizerPush.takeReceived()))
        assertNull(FertilizerPush.takeReceived())
    }

    @Test
    fun onlyTheHostsEntriesOfAPayloadAreKept() {
        // A null payload adds nothing.
        FertilizerPush.onReceived(null)
        // The google. and gcm. keys shown here are dropped, along with from and collapse_key.
        // fromX stays, so from is matched as a whole key, and an entry with a null value is
        // dropped too.
        FertilizerPush.onReceived(mapOf("kind" to "k", "google.c.a.e" to "1", "gcm.n.title" to "t", "from" to "f",
            "collapse_key" to "c", "fromX" to "x", "none" to null))
        assertEquals(mapOf("kind" to "k", "fromX" to "x"), json(FertilizerPush.takeReceived()))
        assertNull(FertilizerPush.takeReceived())
    }

    @Test
    fun aTappedPushIsReportedOnceAndOnlyWhenItCarriesKind() {
        // Launching with a tap's extras is enough for takeTapped to see it. It gives only the
        // string extras, so the int count and google.message_id are absent.
        val tapped = launch(Intent().putExtra("kind", "gift").putExtra("gift", "dice").putExtra("count", 3)
            .putExtra("google.message_id", "0:9"))
        assertEquals(mapOf("kind" to "gift", "gift" to "dice"), json(FertilizerPush.takeTapped()))
        assertNull(FertilizerPush.takeTapped())
        // Reporting the tap leaves the activity's intent extras in place.
        assertEquals(3, tapped.intent.getIntExtra("count", 0))
        assertEquals("0:9", tapped.intent.getStringExtra("google.message_id"))

        val plain = launch(Intent().putExtra("gift", "dice"))
        // With no kind there is no tap report, and the extras are left untouched.
        assertNull(FertilizerPush.takeTapped())
        assertEquals("dice", plain.intent.getStringExtra("gift"))
    }
}
