package com.pelnoza.poshost

import com.pelnoza.poshost.update.UpdateOriginPolicy
import java.net.URI
import org.json.JSONObject

/**
 * First-time activation: redeem the short code from the cloud, parse the result.
 *
 * The response is parsed strictly, so a malformed or partial body is treated
 * as a bad response rather than best-effort used.
 */
class ActivationClient(
    private val transport: ActivationTransport = HttpActivationTransport,
) {
    fun redeem(cloudBaseUrl: String, code: String, deviceCode: String): ActivationOutcome {
        val normalized = ActivationCode.normalize(code)
        if (!ActivationCode.isComplete(normalized)) return ActivationOutcome.InvalidCode

        val base = cloudBaseUrl.trim().trimEnd(*charArrayOf())
        if (!isAllowedBase(base)) return ActivationOutcome.Unreachable("cloud address must be https (or http to a LAN IP)")

        val body = JSONObject()
            .put("code", normalized)
            .put("device_code", deviceCode)
            .toString()

        val (status, responseBody) = try {
            transport.post("$base/api/store-sync/activate", body, TIMEOUT_MILLIS)
        } catch (e: Exception) {
            // Connection-level failure: DNS, TLS, refused, timeout. The local
            // exception detail becomes the reason.
            return ActivationOutcome.Unreachable(e.message ?: "")
        }

        return when (status) {
            200 -> try {
                ActivationOutcome.Success(parse(responseBody))
            } catch (e: Exception) {
                ActivationOutcome.Unexpected(status)
            }
            401 -> ActivationOutcome.InvalidCode
            409 -> ActivationOutcome.StoreNotReady
            // 401: wrong/expired code; 409: connection not ready; 429: too many
            // wrong attempts. Anything else is unexpected.
            429 -> ActivationOutcome.TooManyAttempts
            else -> ActivationOutcome.Unexpected(status)
        }
    }

    companion object {
        const val TIMEOUT_MILLIS = 10_000

        fun parse(raw: String): ActivationResult {
            val data = JSONObject(raw).getJSONObject("data")
            val token = data.getString("license_token").trim()
            val baseUrl = data.getString("cloud_base_url").trim().trimEnd(*charArrayOf())
            require(token.isNotEmpty() && baseUrl.startsWith("https://")) { "bad activation response" }
            return ActivationResult(
                licenseToken = token,
                cloudBaseUrl = baseUrl,
                storeName = data.optString("store_name"),
                storeId = data.getLong("store_id"),
            )
        }

        /**
         * The cloud base must be https, or plain http to a private LAN IPv4
         * address. Never a URI with embedded credentials.
         */
        fun isAllowedBase(base: String): Boolean {
            val uri = try {
                URI(base)
            } catch (e: Exception) {
                return false
            }
            val host = uri.host ?: return false
            if (uri.userInfo != null) return false
            return uri.scheme == "https" ||
                (uri.scheme == "http" && UpdateOriginPolicy.isPrivateLanIpv4(host))
        }
    }
}
