package com.pelnoza.poshost

import android.content.Context

/**
 * The in-process POS core a self-host build runs: the host starts it, keeps it alive and wakes
 * its sync. Client builds have none (null).
 */
interface LocalCoreRuntime {
    /** True when the native core is loaded and may be called. */
    fun isAvailable(): Boolean

    /** Why the core could not be loaded, for diagnostics when [isAvailable] is false. */
    fun loadError(): Throwable?

    /** Starts the foreground keep-alive for a core on [port] with this cloud base and token. */
    fun keepAlive(context: Context, port: Int, cloudBase: String, licenseToken: String)

    /** Starts the core's LAN listener on [port]; blank cloud base and token run it offline. */
    fun startCore(
        dbPath: String,
        port: Int,
        cloudBase: String,
        licenseToken: String,
        seedMenuJson: String,
        seedCashierJson: String,
    )

    /** Wakes the sync loop; true when a sync was triggered. */
    fun triggerSync(): Boolean

    /** Forces a full sync; true when it was triggered. */
    fun forceSync(): Boolean

    /** The core's current sync mode. */
    fun syncMode(): String

    /** True when the core syncs with the cloud. */
    fun isSyncEnabled(): Boolean
}
