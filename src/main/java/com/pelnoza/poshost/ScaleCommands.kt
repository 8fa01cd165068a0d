package com.pelnoza.poshost

/**
 * Scale command bytes, written verbatim to the port.
 */
interface ScaleCommands {
    /** The weight request. */
    fun requestWeight(): ByteArray

    /**
     * Tare and zero bytes are sent only while a port is open; ScaleChannel never opens one for
     * them.
     */
    fun tare(): ByteArray

    fun zero(): ByteArray
}
