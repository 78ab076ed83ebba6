package com.tiktok.appevents;

import com.tiktok.util.TTNetworkGate;

/**
 * Owns tracking on/off on top of the app-wide {@link TTNetworkGate}. {@link #isTracking}
 * reports whether the gate is open or traffic is held.
 *
 * Hold is distinct from stop: {@link #hold} flips {@link #isHeld} and closes the gate while
 * the lifecycle registration stays in place; {@link #stop} also unregisters the lifecycle and
 * clears the queues.
 */
public final class TTTracking {

    /** Side effects, injected so this stays a state machine. */
    public interface Hooks {
        void onStarted();                       // tracking was started from the stopped state
        void onReleased(boolean resumeOnForeground); // a hold was released
        void stopTimers();
        void clearQueues();
        void forgetIdentifiers();
        void registerLifecycle();
        void unregisterLifecycle();
    }

    private final Hooks hooks;

    private boolean lifecycleRegistered = false;
    /** Traffic held app-wide with the gate closed. */
    private boolean held = false;
    /** Set when a foreground arrived while held; handed over on release. */
    private boolean foregroundWhileHeld = false;

    public TTTracking(Hooks hooks) {
        this.hooks = hooks;
    }

    /**
     * Releases a hold (re-opening the gate and reporting whether a foreground arrived while
     * held), or otherwise opens the gate and registers the lifecycle once. Returns false when
     * not held and the gate was already open.
     */
    public synchronized boolean start() {
        if (held) {
            held = false;
            // Read the latch before clearing it, or onReleased would always get false.
            final boolean flush = foregroundWhileHeld;
            foregroundWhileHeld = false;
            // The result of open() is ignored because a hold is released either way. hold() left
            // the lifecycle registered, so release skips registerLifecycle and onStarted.
            TTNetworkGate.open();
            hooks.onReleased(flush);
            return true;
        }
        // Only the closed-to-open edge proceeds.
        if (!TTNetworkGate.open()) {
            return false;
        }
        // Registers once across start/hold cycles. stop() clears the flag, so the next start
        // registers again.
        if (!lifecycleRegistered) {
            lifecycleRegistered = true;
            hooks.registerLifecycle();
        }
        hooks.onStarted();
        return true;
    }

    /** False when already off, true when a real tracked state was cut down. */
    public synchronized boolean stop() {
        // A held tracker counts as tracked even though its gate is already closed, so stop() after
        // hold() returns true.
        boolean was = held;
        held = false;
        foregroundWhileHeld = false;
        was |= TTNetworkGate.close();

        // These hooks run on every call, even when already off, so each must cope with being
        // called while stopped.
        hooks.stopTimers();
        if (lifecycleRegistered) {
            lifecycleRegistered = false;
            hooks.unregisterLifecycle();
        }
        hooks.clearQueues();
        hooks.forgetIdentifiers();
        return was;
    }

    /**
     * Hold traffic app-wide (gate closed, timers stopped, identifiers forgotten, lifecycle left
     * registered). Resets the foreground latch so only a foreground that lands AFTER this counts.
     * Returns false (and changes nothing) if the gate was already closed.
     */
    public synchronized boolean hold() {
        // A second hold, or a hold while stopped, returns false without setting held, so a stopped
        // tracker never becomes held.
        if (!TTNetworkGate.close()) return false;
        held = true;
        foregroundWhileHeld = false;
        hooks.stopTimers();
        hooks.forgetIdentifiers();
        return true;
    }

    /**
     * A host foreground landed. While held, records it so that {@link #start} can pass it on
     * when the hold is released, and returns false; otherwise returns whether the gate is open.
     */
    public boolean foreground() {
        synchronized (this) {
            if (held) {
                // The latch stays set through further foregrounds and is cleared only by start,
                // stop or a new hold.
                foregroundWhileHeld = true;
                return false;
            }
            return TTNetworkGate.isOpen();
        }
    }

    public synchronized boolean isHeld() {
        return held;
    }

    public synchronized boolean isTracking() {
        // "On" = traffic sends (gate open) OR is deliberately held; the gate is closed while held.
        return held || TTNetworkGate.isOpen();
    }

    public synchronized boolean isLifecycleRegistered() {
        return lifecycleRegistered;
    }
}
