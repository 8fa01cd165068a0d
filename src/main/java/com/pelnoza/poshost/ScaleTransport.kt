package com.pelnoza.poshost

/**
 * Seam isolating serial transport from app logic.
 */
interface ScaleTransport {
    /**
     * Opening by path and baud rate keeps serial specifics behind this interface.
     */
    fun open(path: String, baud: Int): Boolean
    fun read(buffer: ByteArray): Int
    fun write(bytes: ByteArray): Boolean
    fun close()
}
