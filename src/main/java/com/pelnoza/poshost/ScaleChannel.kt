package com.pelnoza.poshost

import java.io.InputStream

/**
 * One serial-scale session: open the port, write the weight request and read until a stable
 * reading arrives (or timeout), and tare/zero it. Only stable readings are returned as such.
 */
class ScaleChannel(
    private val transport: ScaleTransport = VendorScaleTransport(),
    private val commands: ScaleCommands = VendorScaleCommands(),
) {
    var isOpen: Boolean = false
        private set

    @Volatile
    var lastError: String? = null
        private set

    private var activePath: String? = null
    private var activeBaud: Int? = null

    private var buffer: ByteArray = ByteArray(0)
    private var last: ScaleFrameParser.Reading? = null

    /** Idempotent open (closes first). */
    @Synchronized
    fun open(path: String, baud: Int): Boolean {
        // Closing first drops the buffer and last reading, so bytes from an earlier port are never
        // parsed together with new ones.
        close()
        lastError = null
        isOpen = runCatching { transport.open(path, baud) }
            .getOrElse {
                lastError = "scale_open_failed: ${it.message}"
                false
            }
        activePath = path.takeIf { isOpen }
        activeBaud = baud.takeIf { isOpen }
        buffer = ByteArray(0)
        last = null
        // Keeps the exception message when open threw; otherwise sets the generic code.
        if (!isOpen) lastError = lastError ?: "scale_open_failed"
        return isOpen
    }

    @Synchronized
    fun close() {
        if (isOpen || buffer.isNotEmpty()) {
            runCatching { transport.close() }
        }
        isOpen = false
        activePath = null
        activeBaud = null
        buffer = ByteArray(0)
        last = null
    }

    /**
     * Opens the requested port if it isn't already open, requests the weight and reads until a
     * stable reading arrives. Returns the stable reading; on timeout the last unstable reading
     * (or null with [lastError] set when none arrived); null on open, write or read failure.
     */
    @Synchronized
    fun readStable(path: String, baud: Int, timeoutMs: Long = DEFAULT_READ_TIMEOUT_MS): ScaleFrameParser.Reading? {
        // Reopens whenever the path or baud differs from the active session; on failure open has
        // already set lastError.
        if (!isOpen || activePath != path || activeBaud != baud) {
            if (!open(path, baud)) return null
        }
        lastError = null
        last = null
        // Leftovers are cleared so frames from an earlier request aren't taken as the answer to
        // this one.
        buffer = ByteArray(0)

        if (!transport.write(commands.requestWeight())) {
            lastError = "scale_write_failed"
            return null
        }

        val deadline = System.currentTimeMillis() + timeoutMs
        val readBuf = ByteArray(256)
        while (System.currentTimeMillis() < deadline) {
            val count = transport.read(readBuf)
            if (count < 0) {
                lastError = "scale_read_failed"
                // A negative count means the port is broken; closing makes the next call reopen
                // it.
                close()
                return null
            }
            if (count == 0) {
                // No data yet; the short sleep avoids a busy spin until the deadline.
                sleepQuietly(30)
                continue
            }
            val parsed = ScaleFrameParser.feed(buffer, readBuf.copyOf(count))
            buffer = parsed.buffer
            for (reading in parsed.frames) {
                last = reading
                if (reading.stable) {
                    lastError = null
                    return reading
                }
            }
        }
        // A non-null unstable reading returns with lastError null, so callers must check stable.
        lastError = if (last == null) "scale_read_timeout" else null
        return last
    }

    @Synchronized
    fun tare(): Boolean = send(commands.tare(), "scale_tare_failed")

    @Synchronized
    fun zero(): Boolean = send(commands.zero(), "scale_zero_failed")

    /**
     * Never opens the port; tare and zero need an earlier open or readStable.
     */
    private fun send(bytes: ByteArray, errorCode: String): Boolean =
        if (!isOpen) {
            lastError = "scale_not_open"
            false
        } else {
            transport.write(bytes).also { ok -> lastError = if (ok) null else errorCode }
        }

    private fun sleepQuietly(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    companion object {
        const val DEFAULT_READ_TIMEOUT_MS = 3_000L
    }
}

/**
 * Reads only the bytes already available, so the call doesn't block; returns 0 when none are.
 */
fun readAvailableScaleBytes(stream: InputStream, buffer: ByteArray): Int {
    val avail = stream.available()
    return if (avail <= 0) 0 else stream.read(buffer, 0, minOf(buffer.size, avail))
}
