/*
 * Fetches manifests as size-capped UTF-8 text and downloads APKs to a file over HttpURLConnection,
 * resuming a partial file with a Range request. Each request goes through open, which checks the
 * origin policy, and then connectChecked, which sets headers, disables redirects and accepts only
 * 200 or 206. useConnection disconnects once the work is done.
 */
package com.pelnoza.poshost.update

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class HttpsUpdateTransport(
    private val origins: UpdateOriginPolicy = UpdateOriginPolicy.PRODUCTION,
) : UpdateTransport {
    /**
     * Fails as soon as the buffered size would pass maxBytes, so an oversized body is never held
     * whole.
     */
    override fun fetchText(url: String, maxBytes: Int): String = open(url).useConnection { connection ->
        connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                require(output.size() + read <= maxBytes) { "response too large" }
                output.write(buffer, 0, read)
            }
            output.toByteArray().toString(Charsets.UTF_8)
        }
    }

    override fun download(url: String, target: File, onProgress: (Long) -> Unit) {
        // A non-empty target counts as a partial download, while a length of 0 requests the whole
        // file.
        val resumeFrom = target.length().takeIf { it > 0L }
        open(url, resumeFrom).useConnection { connection ->
            val resumed = resumeFrom != null && connection.responseCode == HttpURLConnection.HTTP_PARTIAL
            var total = if (resumed) resumeFrom!! else 0L
            if (resumed) {
                val (start, fullLength) = parseContentRange(connection.getHeaderField("Content-Range"))
                // Example: 1000 bytes on disk and "bytes 1000-4999/5000" give start 1000 and
                // fullLength 5000, which passes.
                require(start == resumeFrom && fullLength in 1..MAX_APK_BYTES) { "invalid Content-Range" }
            }
            // A missing length reads as -1 and fails this check. When resumed, it counts only the
            // remaining bytes, which are added to those already on disk.
            val remaining = connection.contentLengthLong
            require(remaining in 1..MAX_APK_BYTES && total + remaining <= MAX_APK_BYTES) {
                "invalid APK content length"
            }
            connection.inputStream.use { input ->
                BufferedOutputStream(FileOutputStream(target, resumed), DOWNLOAD_BUFFER_SIZE).use { output ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // total includes resumed bytes, so onProgress reports the file's whole
                        // size so far.
                        total += read
                        require(total <= MAX_APK_BYTES) { "APK too large" }
                        output.write(buffer, 0, read)
                        onProgress(total)
                    }
                }
            }
        }
    }

    private fun open(raw: String, rangeStart: Long? = null): HttpURLConnection {
        val url = URL(raw)
        require(origins.isAllowed(raw)) { "unsafe update origin" }
        return connectChecked(url.openConnection() as HttpURLConnection, rangeStart)
    }

    internal fun connectChecked(connection: HttpURLConnection, rangeStart: Long? = null): HttpURLConnection = try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 45_000
        // A 3xx reply then fails the status check below instead of reaching an origin the policy
        // never checked.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive")
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("Connection", "keep-alive")
        if (rangeStart != null) connection.setRequestProperty("Range", "bytes=$rangeStart-")
        connection.connect()
        require(
            connection.responseCode == HttpURLConnection.HTTP_OK ||
                connection.responseCode == HttpURLConnection.HTTP_PARTIAL,
        ) { "HTTP ${connection.responseCode}" }
        connection
    } catch (error: Exception) {
        // Closes the connection on any failure, including a rejected status, before rethrowing.
        connection.disconnect()
        throw error
    }

    internal fun parseContentRange(raw: String?): Pair<Long, Long> {
        val match = CONTENT_RANGE.matchEntire(raw?.trim().orEmpty()) ?: throw IllegalArgumentException("missing Content-Range")
        val start = match.groupValues[1].toLong()
        val last = match.groupValues[2].toLong()
        val total = match.groupValues[3].toLong()
        // The last-byte position is validated but not returned.
        require(start <= last && last < total) { "invalid Content-Range" }
        return start to total
    }

    private fun <T> HttpURLConnection.useConnection(block: (HttpURLConnection) -> T): T = try {
        block(this)
    } finally {
        disconnect()
    }

    companion object {
        private const val MAX_APK_BYTES = 256L * 1024L * 1024L
        private const val DOWNLOAD_BUFFER_SIZE = 256 * 1024
        private val CONTENT_RANGE = Regex("""bytes (\d+)-(\d+)/(\d+)""")
    }
}
