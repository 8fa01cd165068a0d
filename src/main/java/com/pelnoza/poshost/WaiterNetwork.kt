package com.pelnoza.poshost

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings

import java.io.IOException

/**
 * Network utilities for the join flow: connectivity state, the Wi-Fi
 * settings shortcut and the pairing failure codes.
 */
object WaiterNetwork {

    /** `connected`: any active network;
     * `wifi`: the active network is Wi-Fi or ethernet. */
    data class State(val connected: Boolean, val wifi: Boolean)

    /**
     * Any exception reports no connection and no Wi-Fi instead of throwing.
     */
    fun state(context: Context): State = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        /**
         * No active network, or no capabilities for it, counts as not connected.
         */
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        State(
            connected = caps != null,
            wifi = caps != null && (
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                ),
        )
    }.getOrDefault(State(false, false))

    /** Opens the Wi-Fi settings; false when that fails. */
    fun openWifiSettings(context: Context): Boolean = runCatching {
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
        context.startActivity(
            Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        // Reached only when startActivity did not throw, for example when no settings screen
        // handles the intent.
        true
    }.getOrDefault(false)

    /** A transport-level failure means the till host isn't reachable;
     * anything else counts as a rejected pairing. */
    fun pairingFailureCode(error: Throwable): String =
        if (error is IOException) TILL_UNREACHABLE else PAIRING_REJECTED

    const val TILL_UNREACHABLE = "TILL_UNREACHABLE"
    const val PAIRING_REJECTED = "DEVICE_PAIRING_REJECTED"
}
