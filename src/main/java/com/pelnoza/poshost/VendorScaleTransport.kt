/*
 * Implements ScaleTransport over the vendor serial-port library: open configures the device and
 * caches its streams, read and write use those streams, and close releases them all. No method
 * throws; failures come back as false or -1.
 */
package com.pelnoza.poshost

import com.valbevan.serialport.SerialPort
import com.valbevan.serialport.SerialPortConfig
import com.valbevan.serialport.SerialPortDevices
import java.io.InputStream
import java.io.OutputStream

class VendorScaleTransport : ScaleTransport {
    private var port: SerialPort? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    override fun open(path: String, baud: Int): Boolean {
        // Closing first releases any port from an earlier open before the new path and baud are
        // configured.
        close()
        return runCatching {
            SerialPortConfig.initSerial(path, baud, 0, 8, 1)
            // A null port returns false from open directly, leaving the fields null.
            val opened = SerialPortDevices.getInstance().serialPort ?: return false
            port = opened
            input = opened.inputStream
            output = opened.outputStream
            true
        }.getOrElse {
            close()
            false
        }
    }

    override fun read(buffer: ByteArray): Int = runCatching {
        // With no open stream, read reports -1, the same value as for any thrown error.
        input?.let { readAvailableScaleBytes(it, buffer) } ?: -1
    }.getOrDefault(-1)

    override fun write(bytes: ByteArray): Boolean = runCatching {
        val out = output ?: return false
        out.write(bytes)
        out.flush()
        true
    }.getOrDefault(false)

    override fun close() {
        runCatching { input?.close() }
        runCatching { output?.close() }
        input = null
        output = null
        port = null
        runCatching { SerialPortDevices.getInstance().closeSerialPort() }
    }
}
