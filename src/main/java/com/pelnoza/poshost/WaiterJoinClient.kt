/*
 * Wraps three POST calls to the cloud's public waiter endpoints: listing the stores a ticket
 * offers, submitting a join request, and polling that request's status. Each public method builds
 * a JSON body holding the ticket and passes it to call along with a parser from the companion
 * object. call checks the base, posts through the transport and turns the HTTP code into a
 * PhoneOutcome, and only a 200 body is parsed. The request id that join returns is the value
 * status expects as requestId.
 */
package com.pelnoza.poshost

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the waiter join flow, authenticated only by the ticket.
 * Reuses [ActivationTransport] and the same https-only base check.
 */
class WaiterJoinClient(private val transport: ActivationTransport = HttpActivationTransport) {

    fun stores(cloudBaseUrl: String, ticket: String): PhoneOutcome<List<WaiterStore>> = call(
        cloudBaseUrl, "stores", JSONObject().put("ticket", ticket), WaiterJoinClient::parseStores,
    )

    /**
     * The device name is trimmed and cut to 60 characters, so "  Bar tablet  " is sent as "Bar
     * tablet".
     */
    fun join(cloudBaseUrl: String, ticket: String, storeId: Long, deviceName: String): PhoneOutcome<String> =
        call(
            cloudBaseUrl, "join",
            JSONObject().put("ticket", ticket).put("store_id", storeId).put("device_name", deviceName.trim().take(60)),
            WaiterJoinClient::parseJoin,
        )

    fun status(cloudBaseUrl: String, ticket: String, requestId: String): PhoneOutcome<WaiterJoinStatus> = call(
        cloudBaseUrl, "join/status", JSONObject().put("ticket", ticket).put("request_id", requestId),
        WaiterJoinClient::parseStatus,
    )

    private fun <T> call(cloudBaseUrl: String, path: String, body: JSONObject, parse: (String) -> T): PhoneOutcome<T> {
        val base = cloudBaseUrl.trim().trimEnd('/')
        // https-only toward the cloud.
        if (!ActivationClient.isAllowedBase(base)) return PhoneOutcome.Fail(TillError.Unreachable("cloud address must be https"))
        val response = try {
            transport.post("$base/api/public/waiter/$path", body.toString(), 10_000)
        } catch (e: Exception) {
            // Any exception from the transport counts as unreachable, with an empty message when
            // it has none.
            return PhoneOutcome.Fail(TillError.Unreachable(e.message.orEmpty()))
        }
        val (code, raw) = response
        return when (code) {
            200 -> try {
                PhoneOutcome.Ok(parse(raw))
            } catch (e: Exception) {
                // A 200 response whose body the parser rejects is reported as Unexpected(200)
                // rather than thrown.
                PhoneOutcome.Fail(TillError.Unexpected(code))
            }
            403 -> PhoneOutcome.Fail(TillError.NotAllowed)
            else -> PhoneOutcome.Fail(PhoneOnboardingClient.mapStatus(code))
        }
    }

    companion object {
        private fun payload(raw: String): JSONObject {
            val root = JSONObject(raw)
            // Accepts both a body wrapped in "data" and a bare object.
            return root.optJSONObject("data") ?: root
        }

        fun parseStores(raw: String): List<WaiterStore> {
            val arr = payload(raw).optJSONArray("stores")
            // A missing "stores" array gives an empty list, and the !! below runs only when arr is
            // non-null.
            val stores = (0 until (arr?.length() ?: 0)).map { i ->
                val store = arr!!.getJSONObject(i)
                WaiterStore(
                    storeId = store.getLong("store_id"),
                    storeName = store.optString("store_name"),
                    brandName = store.optString("brand_name"),
                    nearby = store.optBoolean("nearby", false),
                )
            }
            // Nearby stores come first, then stores by name, so [Cafe far, Bar near, Deli near]
            // becomes Bar, Deli, Cafe.
            return stores.sortedWith(compareByDescending<WaiterStore> { it.nearby }.thenBy { it.storeName })
        }

        fun parseJoin(raw: String): String =
            payload(raw).getString("request_id").trim().also { require(it.isNotEmpty()) { "empty request id" } }

        fun parseStatus(raw: String): WaiterJoinStatus {
            val data = payload(raw)
            return when (data.getString("status")) {
                "pending" -> WaiterJoinStatus.Pending
                "rejected" -> WaiterJoinStatus.Rejected
                "expired" -> WaiterJoinStatus.Expired
                "approved" -> {
                    val host = data.getString("host").trim()
                    val port = data.getInt("port")
                    val code = data.getString("code").trim()
                    // The code must be exactly four digits and the port 1 to 65535. "0420" passes,
                    // while "420" or port 0 throws, which call reports as Unexpected.
                    require(host.isNotEmpty() && port in 1..65535 && Regex("^[0-9]{4}$").matches(code)) { "bad approval" }
                    WaiterJoinStatus.Approved(host, port, code)
                }
                else -> throw IllegalArgumentException("unknown status")
            }
        }
    }
}
