package com.pelnoza.poshost

import java.io.IOException
import java.io.OutputStream

/**
 * Writes TSPL jobs to an open RFCOMM stream. A Bluetooth socket closed right after the last
 * write can drop bytes still buffered in the stack, so every send waits for the link to drain
 * before it returns and the caller closes the socket.
 */
object BluetoothSppTransmission {
    /** Bytes per write() call. */
    const val CHUNK_BYTES = 512

    /** Throughput assumed for the SPP link when estimating the drain time. */
    const val LINK_BYTES_PER_SECOND = 8_000

    /** Shortest drain wait, even for a tiny job. */
    const val MIN_DRAIN_MS = 300L

    /**
     * Wait after a calibration: the printer feeds labels while it measures the gap. The USB path
     * pauses just as long.
     */
    const val CALIBRATION_DRAIN_MS = 6_000L

    data class Result(val bytesWritten: Int, val chunks: Int, val drainWaitMs: Long)

    /**
     * Writes [bytes] in [CHUNK_BYTES] pieces, flushes, then waits [MIN_DRAIN_MS] plus the time
     * the link needs for the job: a 9,600-byte label waits 300 + 1,200 ms.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun send(bytes: ByteArray, out: OutputStream): Result {
        var offset = 0
        var chunks = 0
        while (offset < bytes.size) {
            val length = minOf(CHUNK_BYTES, bytes.size - offset)
            out.write(bytes, offset, length)
            offset += length
            chunks++
        }
        out.flush()
        val drainWaitMs = MIN_DRAIN_MS + bytes.size * 1000L / LINK_BYTES_PER_SECOND
        Thread.sleep(drainWaitMs)
        return Result(offset, chunks, drainWaitMs)
    }

    /** Writes a calibration command and returns after [CALIBRATION_DRAIN_MS], which it reports. */
    @Throws(IOException::class, InterruptedException::class)
    fun sendCalibration(bytes: ByteArray, out: OutputStream): Long {
        out.write(bytes)
        out.flush()
        Thread.sleep(CALIBRATION_DRAIN_MS)
        return CALIBRATION_DRAIN_MS
    }
}
