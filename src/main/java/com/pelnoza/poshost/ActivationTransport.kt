package com.pelnoza.poshost

import java.io.IOException

/**
 * The HTTP seam for activation. Production posts via [HttpActivationTransport].
 */
fun interface ActivationTransport {
    /** POSTs [jsonBody] and returns (status, responseBody). Throws on
     * connection-level failure (unresolved host, TLS, timeout). */
    @Throws(IOException::class)
    fun post(url: String, jsonBody: String, timeoutMillis: Int): Pair<Int, String>
}
