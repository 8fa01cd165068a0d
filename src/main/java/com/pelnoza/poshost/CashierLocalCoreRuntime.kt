/*
 * Adapts PosCore to LocalCoreRuntime, passing availability, load error, core start and sync calls
 * straight through. keepAlive first reads the stored config and starts LocalCoreService only when
 * that config matches the request.
 */
package com.pelnoza.poshost

import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Cashier-specific [LocalCoreRuntime] backed by [PosCore]; keepalive starts
 * [LocalCoreService] only when the stored cashier config matches the request.
 */
object CashierLocalCoreRuntime : LocalCoreRuntime {
    override fun isAvailable(): Boolean = PosCore.isAvailable()

    override fun loadError(): Throwable? = PosCore.loadError()

    override fun keepAlive(context: Context, port: Int, cloudBase: String, licenseToken: String) {
        val cfg = ConfigStore(context)
        // Any mismatch returns silently, so a keepalive for a port, cloud base or license token
        // other than the stored cashier settings never starts the service; a missing stored value
        // is compared as an empty string.
        if (!cfg.isConfiguredFor(TerminalAppProfile.CASHIER) ||
            cfg.lanPort() != port ||
            (cfg.cloudBase() ?: "") != cloudBase ||
            (cfg.licenseToken() ?: "") != licenseToken
        ) return

        val intent = Intent(context, LocalCoreService::class.java)
        // From Android O on, background apps may not call startService, so the foreground variant
        // is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
        else context.startService(intent)
    }

    override fun startCore(
        dbPath: String,
        port: Int,
        cloudBase: String,
        licenseToken: String,
        seedMenuJson: String,
        seedCashierJson: String,
    ) = PosCore.startCore(dbPath, port, cloudBase, licenseToken, seedMenuJson, seedCashierJson)

    override fun triggerSync(): Boolean = PosCore.triggerSync()

    override fun forceSync(): Boolean = PosCore.forceSync()

    override fun syncMode(): String = PosCore.syncMode()

    override fun isSyncEnabled(): Boolean = PosCore.isSyncEnabled()
}
