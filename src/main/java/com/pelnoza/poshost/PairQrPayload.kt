package com.pelnoza.poshost

import java.net.URI
import java.net.URLDecoder

/**
 * The OTP enrollment QR payload (`pelnoza://pair?code=NNNN[&host=]…`): `code`
 * exactly four digits, `host` a private LAN IPv4, `port` 1‒65535, `store` at
 * most 64 characters.
 */
data class PairQrPayload(
    val code: String,
    val host: String?,
    val port: Int?,
    val store: String?,
)

/** Private LAN IPv4 ranges: 10/8, 172.16/12, 192.168/16. */
private fun isPrivateLanIpv4(host: String): Boolean {
    val octets = host.split(".").map { o ->
        if (o.isEmpty() || o.length > 3 || !o.all { it in '0'..'9' }) return false
        o.toInt()
    }
    if (octets.size != 4 || octets.any { it !in 0..255 }) return false
    return octets[0] == 10 || (octets[0] == 172 && octets[1] in 16..31) ||
        (octets[0] == 192 && octets[1] == 168)
}

/** A `pelnoza://pair` link's query as decoded pairs; a part without `=` is skipped. */
internal fun pairLinkQuery(uri: URI): Map<String, String> = uri.rawQuery.orEmpty()
    .split("&")
    .mapNotNull { part ->
        val kv = part.split("=", limit = 2)
        if (kv.size != 2) return@mapNotNull null
        URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv[1], "UTF-8")
    }
    .toMap()

fun parsePairQrPayload(raw: String?): PairQrPayload? = runCatching {
    if (raw == null) return@runCatching null
    val uri = URI(raw.trim())
    if (uri.scheme != "pelnoza" || uri.host != "pair" || !uri.path.isNullOrEmpty()) return@runCatching null

    val query = pairLinkQuery(uri)

    val code = query["code"].orEmpty()
    if (!code.matches(Regex("^[0-9]{4}$"))) return@runCatching null

    val host = query["host"]?.takeIf { it.isNotEmpty() }
    if (host != null && !isPrivateLanIpv4(host)) return@runCatching null

    val port = query["port"]?.takeIf { it.isNotEmpty() }?.let {
        val n = it.toIntOrNull() ?: return@runCatching null
        if (n !in 1..65535) return@runCatching null
        n
    }

    val store = query["store"]?.trim()?.takeIf { it.isNotEmpty() }
    if (store != null && store.length > 64) return@runCatching null

    PairQrPayload(code = code, host = host, port = port, store = store)
}.getOrNull()

/** Renders a payload back to its `pelnoza://pair` link; `store` is not included. */
fun pairQrLink(payload: PairQrPayload): String = buildString {
    append("pelnoza://pair?code=${payload.code}")
    payload.host?.let { append("&host=$it") }
    payload.port?.let { append("&port=$it") }
}
