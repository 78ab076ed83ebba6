/*
 * MediationManager removes a listener before answering it, so each listener is answered at most
 * once.
 */
package com.fyber.fairbid.internal

import com.fyber.fairbid.ads.nativead.NativeAdLoadListener

import java.util.concurrent.ConcurrentHashMap

/** The load listeners waiting for an answer, by impression id. */
internal class ListenerRegistry {
    val nativeListeners: MutableMap<Int, NativeAdLoadListener> = ConcurrentHashMap()
}
