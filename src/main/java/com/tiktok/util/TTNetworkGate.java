package com.tiktok.util;

import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app-wide network gate, consulted through {@link #allow}.
 *
 * Default CLOSED — callers must open explicitly. Open/close is edge-triggered: only the
 * call that actually changes the state reports {@code true}.
 */
public final class TTNetworkGate {
    /** Observes the gate's decisions. */
    public interface Listener {
        void onAllowed(String path);

        void onBlocked(String path);
    }

    /**
     * One gate for the whole process, closed until someone opens it.
     */
    private static final AtomicBoolean open = new AtomicBoolean(false);
    private static volatile Listener listener;

    private TTNetworkGate() {
    }

    public static boolean isOpen() {
        return open.get();
    }

    /** @return {@code true} only on the closed-to-open edge. */
    public static boolean open() {
        // compareAndSet makes concurrent calls see exactly one closed-to-open change, so only one
        // caller gets true.
        return open.compareAndSet(false, true);
    }

    /** @return {@code true} only on the open-to-closed edge. */
    public static boolean close() {
        return open.compareAndSet(true, false);
    }

    /** Installs the listener that receives every decision; null removes it. */
    public static void setListener(Listener l) {
        listener = l;
    }

    /**
     * The single consultation path. Reads the gate exactly once and reports the decision to
     * the listener, which only observes and can never change the result.
     */
    public static boolean allow(String url) {
        // A single read keeps the listener's report and the return value in agreement even if
        // another thread flips the gate meanwhile.
        boolean isOpen = open.get();
        // Local copy, so a concurrent setListener(null) cannot null it between the check and the
        // call.
        Listener l = listener;
        if (l != null) {
            try {
                String path = pathOf(url);
                if (isOpen) l.onAllowed(path);
                else l.onBlocked(path);
            } catch (Throwable ignored) {
                // the listener must never influence whether traffic goes out
            }
        }
        return isOpen;
    }

    /** Consults the gate and reports {@code true} when traffic must be skipped. */
    public static boolean isClosedFor(String url) {
        return !allow(url);
    }

    /** The path alone, without scheme, host, query or fragment; empty for null. */
    public static String pathOf(String url) {
        if (url == null) return "";
        try {
            String raw = new URI(url).getRawPath();
            if (raw != null) return raw;
        } catch (Throwable ignored) {
            // fall back to manual parsing below
        }
        int scheme = url.indexOf("://");
        if (scheme >= 0) {
            String rest = url.substring(scheme + 3);
            int slash = rest.indexOf('/');
            url = slash >= 0 ? rest.substring(slash) : "";
        }
        // Without "://" the whole string is treated as the path, minus query and fragment.
        int q = url.indexOf('?');
        if (q >= 0) url = url.substring(0, q);
        int f = url.indexOf('#');
        return f >= 0 ? url.substring(0, f) : url;
    }
}
