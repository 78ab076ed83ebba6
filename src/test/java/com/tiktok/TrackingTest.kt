/*
 * Checks TTTracking and the process-wide TTNetworkGate together. The hooks here only record their
 * names, so each test can assert which hooks ran and in what order. The gate's open state and
 * listener are global and outlive a test. Starting registers the lifecycle, hold pauses tracking
 * and closes the gate, and a later start releases the hold and reopens it. Stop tears it all down,
 * and the gate tests cover path-only reports and how pathOf trims URLs.
 */
package com.tiktok

import com.tiktok.appevents.TTTracking
import com.tiktok.util.TTNetworkGate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class TrackingTest {
    /**
     * Holds hook names in call order. JUnit makes a new test object for each test, so this list
     * and tracking start fresh each time.
     */
    private val calls = mutableListOf<String>()
    private val tracking = TTTracking(object : TTTracking.Hooks {
        override fun onStarted() { calls += "started" }
        override fun onReleased(resumeOnForeground: Boolean) { calls += "released $resumeOnForeground" }
        override fun stopTimers() { calls += "stopTimers" }
        override fun clearQueues() { calls += "clearQueues" }
        override fun forgetIdentifiers() { calls += "forget" }
        override fun registerLifecycle() { calls += "register" }
        override fun unregisterLifecycle() { calls += "unregister" }
    })
    private val decisions = mutableListOf<String>()

    /**
     * The gate is global, so every test starts from closed with no listener, whatever the previous
     * test left.
     */
    @Before
    fun closeTheGate() {
        TTNetworkGate.close()
        TTNetworkGate.setListener(null)
    }

    /**
     * Returns the calls made since the last take and then clears the list. Each assertion
     * therefore sees only what the steps just before it triggered.
     */
    private fun taken() = calls.toList().also { calls.clear() }

    @Test
    fun startHoldForegroundReleaseAndStop() {
        assertTrue(tracking.start())
        assertEquals(listOf("register", "started"), taken())
        // A second start while tracking answers false and runs no hook, as the next taken() shows.
        assertFalse(tracking.start())
        assertTrue(tracking.foreground())

        assertTrue(tracking.hold())
        // Holding stops timers and forgets identifiers, but it keeps the lifecycle registered and
        // tracking on.
        assertEquals(listOf("stopTimers", "forget"), taken())
        assertTrue(tracking.isHeld && tracking.isTracking && !TTNetworkGate.isOpen())
        assertFalse(tracking.hold())
        assertFalse(tracking.foreground())

        // Starting a held tracker releases it with onReleased(true) instead of registering again,
        // and it reopens the gate.
        assertTrue(tracking.start())
        assertEquals(listOf("released true"), taken())
        assertTrue(TTNetworkGate.isOpen())

        assertTrue(tracking.stop())
        assertEquals(listOf("stopTimers", "unregister", "clearQueues", "forget"), taken())
        assertFalse(tracking.isTracking || tracking.isLifecycleRegistered)
    }

    @Test
    fun offTrackingStillCleansUpButNeverHolds() {
        // Stop answers false when nothing was tracking, yet it still stops timers, clears queues
        // and forgets identifiers. Unregister is skipped because nothing was registered.
        assertFalse(tracking.stop())
        assertEquals(listOf("stopTimers", "clearQueues", "forget"), taken())
        assertFalse(tracking.hold())
        assertFalse(tracking.isHeld)

        tracking.start()
        tracking.hold()
        assertTrue(tracking.stop())
        tracking.start()
        // After a stop from the held state, start is a fresh start again. takeLast(2) skips the
        // earlier hold and stop calls.
        assertEquals(listOf("register", "started"), taken().takeLast(2))
    }

    @Test
    fun gateReportsEdgesAndEachDecision() {
        TTNetworkGate.setListener(object : TTNetworkGate.Listener {
            override fun onAllowed(path: String) { decisions += "allowed $path" }
            override fun onBlocked(path: String) { decisions += "blocked $path" }
        })
        // The listener gets only the path, so the query is dropped from /a?q=1.
        assertFalse(TTNetworkGate.allow("https://h/a?q=1"))
        // isClosedFor reports to the listener just as allow does, as the /b and /d entries show.
        assertTrue(TTNetworkGate.isClosedFor("https://h/b"))
        // open and close answer true only when the state actually changes.
        assertTrue(TTNetworkGate.open())
        assertFalse(TTNetworkGate.open())
        assertTrue(TTNetworkGate.allow("https://h/c"))
        assertFalse(TTNetworkGate.isClosedFor("https://h/d"))
        assertEquals(listOf("blocked /a", "blocked /b", "allowed /c", "allowed /d"), decisions)

        TTNetworkGate.setListener(object : TTNetworkGate.Listener {
            // A listener that throws must not break the decision: allow still answers true.
            override fun onAllowed(path: String) = throw IllegalStateException()
            override fun onBlocked(path: String) = throw IllegalStateException()
        })
        assertTrue(TTNetworkGate.allow("https://h/e"))
        assertTrue(TTNetworkGate.close())
        assertFalse(TTNetworkGate.close())
    }

    @Test
    fun pathOfKeepsOnlyThePath() {
        // A null URL, or one with no path, gives an empty string. Port, query and fragment are
        // cut, spaces stay as they are, and a string with no scheme keeps everything before ? or
        // #.
        assertEquals("", TTNetworkGate.pathOf(null))
        assertEquals("/v1/track", TTNetworkGate.pathOf("https://h:8/v1/track?id=1#top"))
        assertEquals("", TTNetworkGate.pathOf("https://h"))
        assertEquals("/a b", TTNetworkGate.pathOf("https://h/a b?x=1#f"))
        assertEquals("rel path", TTNetworkGate.pathOf("rel path?x#y"))
    }
}
