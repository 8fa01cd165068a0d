package com.pelnoza.poshost

import java.net.URI
import org.json.JSONObject

/**
 * A manager's waiter pairing link
 * (`pelnoza://pair/waiter?host=H&port=P&pin=NNNN&token=T`): the till to register with, its
 * four-digit pairing PIN and the token issued with it.
 */
data class WaiterPairingLink(
    val host: String,
    val port: Int,
    val pin: String,
    val token: String,
)

/**
 * Parses a waiter pairing link; null for anything else, or when a part the register request
 * needs is missing or malformed (host as [ConfigStore.isValidHost], port 1‒65535, a four-digit
 * pin, a token).
 */
fun parseWaiterPairingLink(raw: String?): WaiterPairingLink? = runCatching {
    if (raw == null) return@runCatching null
    val uri = URI(raw.trim())
    if (uri.scheme != "pelnoza" || uri.host != "pair" || uri.path != "/waiter") return@runCatching null

    val query = pairLinkQuery(uri)

    val host = query["host"]?.trim().orEmpty()
    if (!ConfigStore.isValidHost(host)) return@runCatching null
    val port = query["port"]?.trim()?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return@runCatching null
    val pin = query["pin"].orEmpty()
    if (!pin.matches(Regex("^[0-9]{4}$"))) return@runCatching null
    val token = query["token"]?.trim().orEmpty()
    if (token.isEmpty()) return@runCatching null

    WaiterPairingLink(host = host, port = port, pin = pin, token = token)
}.getOrNull()

/**
 * The status of the till's answer to `/lan/pairing/register`: `pending_approval` or `approved`,
 * and only when the answer names this [peerId] (and, where it names them, this till's [host] and
 * [port]). Any other answer is [DeviceLoginException] DEVICE_PAIRING_REJECTED.
 */
fun verifiedWaiterPairingStatus(raw: String, peerId: String, host: String, port: Int): String {
    val answer = runCatching { JSONObject(raw) }.getOrNull()
        ?: throw DeviceLoginException(WaiterNetwork.PAIRING_REJECTED)
    val status = answer.optString("status")
    val named = answer.optString("peer_id") == peerId &&
        (!answer.has("host") || answer.optString("host") == host) &&
        (!answer.has("port") || answer.optInt("port") == port)
    if (!named || (status != "pending_approval" && status != "approved")) {
        throw DeviceLoginException(WaiterNetwork.PAIRING_REJECTED)
    }
    return status
}
