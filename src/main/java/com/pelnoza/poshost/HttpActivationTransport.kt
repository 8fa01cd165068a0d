/*
 * Sends a JSON body by HTTP POST, with one timeout for both connect and read, and returns the
 * status code together with the response text.
 */
package com.pelnoza.poshost

import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

/** Transport per HttpURLConnection. */
object HttpActivationTransport : ActivationTransport {
    override fun post(url: String, jsonBody: String, timeoutMillis: Int): Pair<Int, String> {
        val c = (URL(url).openConnection() as HttpURLConnection)
        try {
            c.requestMethod = "POST"
            c.connectTimeout = timeoutMillis
            c.readTimeout = timeoutMillis
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // Codes outside 200..299 are read from the error stream; if that stream is null, the
            // body becomes empty.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return code to body
        } finally {
            c.disconnect()
        }
    }
}
