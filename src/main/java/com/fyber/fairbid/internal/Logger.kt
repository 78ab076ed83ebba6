/*
 * Logs everything under one tag, which the tests read back through Robolectric's log shadow.
 */
package com.fyber.fairbid.internal

import android.util.Log

internal object Logger {
    private const val TAG = "FairBid"

    fun error(message: String) {
        Log.e(TAG, message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    fun debug(message: String, throwable: Throwable? = null) {
        Log.d(TAG, message, throwable)
    }
}
