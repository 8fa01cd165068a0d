package com.pelnoza.poshost

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Discovers a running StoreCore on the local network.
 *
 * Every other host of the local subnet is probed over HTTP on each
 * port in [PORTS] (`/lan/health`), using a bounded thread pool.
 * Hosts on other ports still need to be entered manually.
 */
object StoreCoreDiscovery {
    val PORTS = listOf(9275, 9191)

    const val CONNECT_TIMEOUT_MS = 400
    const val MAX_THREADS = 48
    const val TOTAL_TIMEOUT_MS = 6_000L

    /**
     * Scan the local subnet for a listening StoreCore. Returns one
     * `{host, port, storeName?}` match per reachable host. If [lastKnown]
     * still answers, only that match is returned. The subnet is taken
     * from the active Wi-Fi or Ethernet network.
     */
    @Throws(InterruptedException::class)
    fun discover(context: Context, lastKnown: FoundCore?): List<FoundCore> {
        // Try the last known host first so a stable LAN doesn't cost
        // the full sweep.
        if (lastKnown != null) {
            val hit = probe(lastKnown.host, lastKnown.port)
            if (hit != null) return listOf(hit)
        }
        val local = localNetwork(context) ?: return emptyList()
        val candidates = candidateHosts(local.first, local.second)
        if (candidates.isEmpty()) return emptyList()

        val pool = Executors.newFixedThreadPool(MAX_THREADS)
        return try {
            val tasks = candidates.flatMap { host ->
                PORTS.map { port -> Callable { probe(host, port) } }
            }
            val results = pool.invokeAll(tasks, TOTAL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            results
                .mapNotNull { future ->
                    if (future.isCancelled) null
                    else runCatching { future.get() }.getOrNull()
                }
                .let(::mergeResults)
        } finally {
            pool.shutdownNow()
        }
    }

    /**
     * Puts a non-blank [lastKnown] host first, followed by [hosts],
     * without duplicates.
     */
    fun orderCandidates(lastKnown: String?, hosts: List<String>): List<String> =
        (listOfNotNull(if (lastKnown == null || lastKnown.isBlank()) null else lastKnown) + hosts).distinct()

    /**
     * Keeps one row per host, preferring the port listed first in
     * [PORTS], ordered by numeric IPv4 address and then by host.
     */
    fun mergeResults(found: List<FoundCore>): List<FoundCore> =
        found
            .groupBy { it.host }
            .map { entry ->
                entry.value.minByOrNull { core ->
                    val rank = PORTS.indexOf(core.port)
                    if (rank < 0) Int.MAX_VALUE else rank
                }!!
            }
            .sortedWith(compareBy<FoundCore>({ ipSortKey(it.host) }, { it.host }))

    // Numeric value of a dotted IPv4 address; non-IPv4 hosts sort last.
    private fun ipSortKey(host: String): Long {
        val parts = host.split('.').mapNotNull { it.toLongOrNull() }
        if (parts.size != 4) return Long.MAX_VALUE
        return parts.fold(0L) { acc, part -> acc * 256 + part }
    }

    fun probe(host: String, port: Int): FoundCore? {
        return try {
            val url = URL("http://$host:$port/lan/health")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = CONNECT_TIMEOUT_MS
            }
            try {
                if (conn.responseCode != 200) return null
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val parsed = parseHealth(body) ?: return null
                FoundCore(host = host, port = port, storeName = parsed.storeName)
            } finally {
                conn.disconnect()
            }
        } catch (_: Throwable) {
            null
        }
    }

    data class ParsedHealth(val storeName: String?)

    /**
     * Minimal string-grep parser. Returns null if the body doesn't
     * mention `pelnoza-pos`, so other listeners on the same subnet that
     * happen to use these ports are rejected.
     */
    fun parseHealth(body: String): ParsedHealth? {
        if (!body.contains("pelnoza-pos")) return null
        val storeName = NAME_KEYS
            .firstNotNullOfOrNull { key ->
                Regex("\"$key\":\"([^\"]*)\"").find(body)?.groupValues?.get(1)
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            }
        return ParsedHealth(storeName = storeName)
    }

    private val NAME_KEYS = listOf("store_name", "storeName", "store")

    /**
     * Returns (localIpv4, prefixLength) of the active Wi-Fi or Ethernet
     * network, or null if there is none or it has no non-loopback
     * IPv4 address.
     */
    fun localNetwork(context: Context): Pair<String, Int>? {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.activeNetwork
            val caps = active?.let { cm.getNetworkCapabilities(it) }
            if (caps == null || !(
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    )
            ) return null
            val link = active?.let { cm.getLinkProperties(it) } ?: return null
            val inet = link.linkAddresses
                ?.firstOrNull { it.address is Inet4Address && !it.address.isLoopbackAddress }
                ?: return null
            val host = inet.address.hostAddress ?: return null
            Pair(host, inet.prefixLength)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Enumerate the other host addresses in the subnet block containing
     * `ip`, excluding the local host, the block's network and broadcast
     * addresses, and any .0 or .255 address.
     */
    fun candidateHosts(ip: String, prefix: Int): List<String> {
        val octets = ip.split('.').mapNotNull { it.toIntOrNull() }
        if (octets.size != 4 || octets.any { it !in 0..255 }) return emptyList()

        // Clamp the prefix to /24 minimum and /30 maximum so the sweep
        // stays within the last octet.
        val effPrefix = prefix.coerceIn(24, 30)
        val last = octets[3]
        val blockSize = 1 shl (32 - effPrefix)
        val blockStart = (blockSize - 1).inv() and last
        val base = octets.take(3).joinToString(".")

        return (blockStart + 1 until blockStart + blockSize - 1)
            .filter { it != last && it in 1..254 }
            .map { "$base.$it" }
    }
}
