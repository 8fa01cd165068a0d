package com.pelnoza.poshost

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONException
import org.json.JSONObject

/**
 * Gathers the live OS network evidence that [NetworkDoctor] needs to reach
 * a verdict, and runs the one bounded self-heal it picks for this SDK level.
 */
class NetworkProbe(private val context: Context) {
    private val app = context.applicationContext
    private val cm get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifi get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** Structured dump of the network evidence and the verdict drawn from it. */
    @Suppress("DEPRECATION")
    @Throws(JSONException::class)
    fun diagnose(base: String): JSONObject {
        val state = WaiterNetwork.state(app)
        val out = JSONObject()

        // Captive portal: a broken NET_CAPABILITY_VALIDATED on the active network.
        val validated: Boolean? = runCatching {
            val active = cm.activeNetwork
            val caps = active?.let(cm::getNetworkCapabilities)
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }.getOrNull()

        // The device's own Wi-Fi address, the Wi-Fi gateway and the AP's SSID
        // (null when the SSID is withheld). Anything not read before a failure stays null.
        var ip: String? = null
        var gateway: String? = null
        var ssid: String? = null
        try {
            ip = NetworkDoctor.ipv4(wifi.connectionInfo?.ipAddress ?: 0)
            gateway = NetworkDoctor.ipv4(wifi.dhcpInfo?.gateway ?: 0)
            ssid = wifi.connectionInfo?.ssid?.trim('"')
                ?.takeIf { it.isNotBlank() && it != "<unknown ssid>" && it != "<unknown ssid>" }
        } catch (e: Throwable) {
        }

        val parsed = NetworkDoctor.parseBase(base)

        // Gateway reachable via a quick probe — only meaningful on Wi-Fi.
        val gatewayReachable = gateway?.takeIf { state.wifi }?.let { reachable(it) }

        // Whether the device can actually open a connection to Till; Wi-Fi up, a
        // gateway and validated internet do not prove this on their own.
        val tillReachable = parsed?.let { (host, port) -> connect(host, port) } ?: false

        val snapshot = NetworkDoctor.Snapshot(
            connected = state.connected, lan = state.wifi, validated = validated,
            gatewayReachable = gatewayReachable, tillReachable = tillReachable,
        )
        val verdict = NetworkDoctor.verdict(snapshot)

        out.put("connected", state.connected)
            .put("wifi", state.wifi)
            .put("validated", validated ?: JSONObject.NULL)
            .put("ssid", ssid ?: JSONObject.NULL)
            .put("", ip ?: JSONObject.NULL)
            .put("gateway", gateway ?: JSONObject.NULL)
            .put("gatewayReachable", gatewayReachable ?: JSONObject.NULL)
            .put("tillHost", parsed?.first ?: JSONObject.NULL)
            .put("tillPort", parsed?.second ?: JSONObject.NULL)
            .put("tillReachable", tillReachable)
            .put("verdict", verdict.name)
            .put("canHeal", NetworkDoctor.shouldHeal(verdict))
            .put("sdk", Build.VERSION.SDK_INT)
        return out
    }

    /** True when something answers on the host (ICMP or a quick TCP probe). */
    private fun reachable(host: String): Boolean = runCatching {
        InetAddress.getByName(host).isReachable(1500) ||
            answers(host, 80) || answers(host, 53)
    }.getOrDefault(false)

    /** True when the port accepts the connection or actively refuses it. */
    private fun answers(host: String, port: Int): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress(host, port), 800) }
        true
    }.getOrElse { e -> e is ConnectException && (e.message?.contains("refused", true) == true) }

    /** True when a socket actually opens to host:port within the timeout. */
    private fun connect(host: String, port: Int, timeoutMs: Int = 2500): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        true
    }.getOrDefault(false)

    /** Runs the self-heal chosen for this SDK level and returns its name. */
    fun heal(): String {
        val action = NetworkDoctor.healAction(Build.VERSION.SDK_INT)
        runCatching {
            when (action) {
                NetworkDoctor.HealAction.REASSOCIATE -> {
                    @Suppress("DEPRECATION")
                    val ok = wifi.reassociate()
                    if (!ok) @Suppress("DEPRECATION") wifi.reconnect()
                }
                NetworkDoctor.HealAction.REEVALUATE -> {
                    // Ask the system to re-evaluate the active network.
                    cm.activeNetwork?.let { cm.reportNetworkConnectivity(it, false) }
                }
            }
        }.onFailure { Log.w(TAG, "heal $action failed: ${it.message}") }
        return action.name
    }

    companion object {
        private const val TAG = "NetworkProbe"
        fun now(): Long = SystemClock.elapsedRealtime()
        val throttle = NetworkDoctor.HealThrottle()
    }
}
