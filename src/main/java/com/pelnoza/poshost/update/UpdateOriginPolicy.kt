package com.pelnoza.poshost.update

import com.pelnoza.poshost.AppFamily
import com.pelnoza.poshost.NetworkDoctor
import java.net.URI

/**
 * Which origins the updater may contact: the origins of the update manifests
 * that [AppFamily] names, plus the origin of a valid override manifest.
 * Only https URLs without user info are allowed.
 */
class UpdateOriginPolicy private constructor(
    /** The override manifest, or null when the override is blank or not a valid https URL. */
    val overrideManifestUrl: String?,
) {
    private val origins: Set<String> =
        (AppFamily.entries.map { it.manifestUrl } + listOfNotNull(overrideManifestUrl))
            .mapNotNull(::originOf)
            .toSet()

    /** True for an https URL without user info whose origin is one of the allowed ones. */
    fun isAllowed(url: String): Boolean {
        val origin = originOf(url) ?: return false
        return origin in origins
    }

    companion object {
        /** The families' own manifest origins and no override. */
        val PRODUCTION = UpdateOriginPolicy(null)

        /**
         * A policy that also allows the origin of [raw]. A blank override, or one
         * that is not an https URL without user info, is dropped.
         */
        fun forOverride(raw: String): UpdateOriginPolicy {
            val url = raw.trim()
            if (url.isEmpty() || originOf(url) == null) return PRODUCTION
            return UpdateOriginPolicy(url)
        }

        /** Private LAN IPv4 ranges: 10/8, 172.16/12, 192.168/16, as a dotted literal only. */
        fun isPrivateLanIpv4(host: String): Boolean = NetworkDoctor.isPrivateV4(host)

        /**
         * "https://host:port" of an https URL with a host and no user info; the
         * default port 443 is written out so both forms compare equal. Null otherwise.
         */
        private fun originOf(url: String): String? {
            val uri = try {
                URI(url)
            } catch (e: Exception) {
                return null
            }
            if (!"https".equals(uri.scheme, ignoreCase = true) || uri.rawUserInfo != null) return null
            val host = uri.host?.lowercase() ?: return null
            val port = if (uri.port == -1) 443 else uri.port
            return "https://$host:$port"
        }
    }
}
