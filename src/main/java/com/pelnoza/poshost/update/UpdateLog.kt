package com.pelnoza.poshost.update

import android.util.Log

/**
 * Logging helper for app updates.
 * Every call is best-effort; failures while logging are ignored.
 */
object UpdateLog {
    const val TAG = "AppUpdate"
    /**
     * runCatching swallows any exception from Log, so logging never breaks an update.
     */
    fun i(message: String) {
        runCatching { Log.i(TAG, message) }
    }

    fun w(message: String) {
        runCatching { Log.w(TAG, message) }
    }
}
