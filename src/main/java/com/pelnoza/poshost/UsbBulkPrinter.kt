/*
 * Sends raw bytes to USB printer-class devices and reads their status through Android's
 * UsbManager. devices() lists attached devices that expose a printer interface,
 * requestPermission() asks for access and reports the answer through a one-shot callback, and
 * transmit() opens, claims, writes and releases the device on each call. queryStatus() and
 * transmit() share ioLock and the cached lastState/lastStateAt pair, so a status probe never runs
 * while a print is in progress. The companion holds pure helpers for parsing status bytes, retry
 * decisions and device selection, so they can be called without a device.
 */
package com.pelnoza.poshost

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

class UsbBulkPrinter(private val context: Context) {
    /**
     * One attached printer as listed by devices(); address is derived only from vendor and product
     * ids.
     */
    data class Device(
        val address: String,
        val name: String,
        val vendorId: Int,
        val productId: Int,
        val serialNumber: String?,
        val permissionGranted: Boolean,
    )
    /**
     * Result of a print: bytes is always the full payload size, even on failure, and chunks counts
     * only the writes that succeeded.
     */
    data class Transmission(
        val sent: Boolean,
        val bytes: Int,
        val chunks: Int,
        val error: String?,
        // True when the write failed before any byte was accepted.
        val unwritten: Boolean = false,
    )

    companion object {
        private const val TAG = "UsbBulkPrinter"
        private const val ACTION_USB_PERMISSION = "com.pelnoza.poshost.USB_PRINTER_PERMISSION"
        private const val STATUS_IO_TIMEOUT_MS = 300
        const val STATUS_IDLE_MS = 300_000L
        // Print retry budget: three attempts 600 ms apart.
        private const val OPEN_ATTEMPTS = 3
        private const val OPEN_RETRY_MS = 600L

        /**
         * Returned by transmitLocked when access is missing; isTransientOpenError does not list
         * it, so it is not retried.
         */
        internal const val ERR_PERMISSION = "USB_PERMISSION_REQUIRED"
        private const val WRITE_FAST_FAIL_MS = 1000L

        const val STATE_OK = "ok"
        const val STATE_PAPER_OUT = "paper_out"
        const val STATE_COVER_OPEN = "cover_open"
        const val STATE_ERROR = "error"
        const val STATE_OFFLINE = "offline"
        const val STATE_UNKNOWN = "unknown"

        /**
         * Offline counts as blocking here but not in isHardBlock, which only covers states a
         * preflight refuses to print on.
         */
        fun isBlocking(state: String): Boolean =
            state == STATE_PAPER_OUT || state == STATE_COVER_OPEN || state == STATE_ERROR || state == STATE_OFFLINE

        fun isHardBlock(state: String): Boolean =
            state == STATE_PAPER_OUT || state == STATE_COVER_OPEN

        fun errorCodeFor(state: String): String? = when (state) {
            STATE_PAPER_OUT -> "PAPER_OUT"
            STATE_COVER_OPEN -> "COVER_OPEN"
            STATE_ERROR -> "PRINTER_ERROR"
            STATE_OFFLINE -> "PRINTER_OFFLINE"
            else -> null
        }

        /**
         * Only the low byte is used; 0x00 and 0xFF give unknown. Otherwise bit 0x20 wins over bit
         * 0x08: 0x38 gives paper out, 0x10 (0x08 clear) gives error, 0x18 gives ok.
         */
        fun parsePortStatus(raw: Int): String = when (val b = raw and 0xFF) {
            0x00, 0xFF -> STATE_UNKNOWN
            else -> when {
                (b and 0x20) != 0 -> STATE_PAPER_OUT
                (b and 0x08) == 0 -> STATE_ERROR
                else -> STATE_OK
            }
        }

        /**
         * Accepts a reply only when bits 0x02 and 0x10 are set and bits 0x01 and 0x80 are clear,
         * e.g. 0x12 and 0x72 pass, 0x13 and 0x92 fail.
         */
        private fun validRealtime(b: Int): Boolean = (b and 0x93) == 0x12

        /**
         * Returns null for an invalid reply so combineStatus drops it; e.g. 0x72 is valid and has
         * 0x60 bits set, giving paper out, while 0x12 gives ok.
         */
        fun parsePaperSensor(raw: Int): String? {
            val b = raw and 0xFF
            if (!validRealtime(b)) return null
            return if ((b and 0x60) != 0) STATE_PAPER_OUT else STATE_OK
        }

        /**
         * Checks in a fixed order, so 0x36 (valid, with 0x04 and 0x20 set) reports cover open, not
         * paper out.
         */
        fun parseOfflineCause(raw: Int): String? {
            val b = raw and 0xFF
            if (!validRealtime(b)) return null
            return when {
                (b and 0x04) != 0 -> STATE_COVER_OPEN
                (b and 0x20) != 0 -> STATE_PAPER_OUT
                (b and 0x40) != 0 -> STATE_ERROR
                else -> STATE_OK
            }
        }

        /**
         * Null inputs and invalid replies are left out, then the most severe state wins: cover
         * open, paper out, error, ok, else unknown. E.g. port 0x18 (ok) with cause 0x16 (cover
         * open) gives cover open. Offline is never produced here.
         */
        fun combineStatus(portStatus: Int?, paperSensor: Int?, offlineCause: Int?): String {
            val states = listOfNotNull(
                portStatus?.let(::parsePortStatus),
                paperSensor?.let(::parsePaperSensor),
                offlineCause?.let(::parseOfflineCause),
            )
            return when {
                STATE_COVER_OPEN in states -> STATE_COVER_OPEN
                STATE_PAPER_OUT in states -> STATE_PAPER_OUT
                STATE_ERROR in states -> STATE_ERROR
                STATE_OK in states -> STATE_OK
                else -> STATE_UNKNOWN
            }
        }

        // A failed send is retried on transient open errors or when nothing was written.
        internal fun isRetryable(t: Transmission): Boolean =
            !t.sent && (isTransientOpenError(t.error) || t.unwritten)

        // Runs attempt up to attempts times, pausing between retries; stops
        // early when pause() returns false.
        internal fun transmitWithRetry(
            attempts: Int,
            pause: () -> Boolean,
            log: (String) -> Unit = {},
            attempt: () -> Transmission,
        ): Transmission {
            // The first attempt always runs; with attempts = 3 there are at most two pauses and
            // three attempts, and the loop ends as soon as a result is not retryable.
            var t = attempt()
            var n = 1
            while (isRetryable(t) && n < attempts && pause()) {
                n += 1
                // Logged before the retry, so n is the number of the attempt about to run.
                log("USB printer not ready (${t.error}), attempt $n of $attempts")
                t = attempt()
            }
            return t
        }

        // Writes in 16 KiB chunks. A failure is marked unwritten only if no
        // earlier chunk succeeded and the write failed fast.
        internal fun writeAll(
            bytes: ByteArray,
            now: () -> Long,
            write: (offset: Int, length: Int) -> Int,
        ): Transmission {
            // An empty array skips the loop and reports sent with zero chunks.
            var offset = 0
            var chunks = 0
            while (offset < bytes.size) {
                // A short write only advances offset by n, so the next chunk starts where the
                // device stopped. E.g. 40000 bytes go out as 16384, 16384 and 7232, giving 3
                // chunks.
                val len = minOf(16 * 1024, bytes.size - offset)
                val t0 = now()
                val n = write(offset, len)
                if (n <= 0) {
                    // elapsed time covers only this one write call; the offset is built into the
                    // error code, e.g. USB_WRITE_FAILED_AT_16384.
                    val unwritten = isConfirmedUnwritten(chunks, offset, now() - t0)
                    return Transmission(false, bytes.size, chunks, "USB_WRITE_FAILED_AT_$offset", unwritten)
                }
                offset += n
                chunks += 1
            }
            return Transmission(true, bytes.size, chunks, null)
        }

        /**
         * Only a fast failure on the very first chunk counts: a write that already sent data, or
         * that waited out a long timeout, is not marked, because a retry resends the whole buffer
         * from offset 0.
         */
        internal fun isConfirmedUnwritten(chunks: Int, offset: Int, elapsedMs: Long): Boolean =
            chunks == 0 && offset == 0 && elapsedMs < WRITE_FAST_FAIL_MS

        private const val IMIN_RECEIPT_VENDOR_ID = 1305
        private const val IMIN_RECEIPT_PRODUCT_ID = 8211
        private const val KCEC_RECEIPT_VENDOR_ID = 19267
        private const val KCEC_RECEIPT_PRODUCT_ID = 13624

        /**
         * Vendor/product pairs for the three device kinds also used by selectBuiltIn and
         * selectDeli.
         */
        internal val FILTERED_DEVICE_IDS = setOf(
            IMIN_RECEIPT_VENDOR_ID to IMIN_RECEIPT_PRODUCT_ID,
            KCEC_RECEIPT_VENDOR_ID to KCEC_RECEIPT_PRODUCT_ID,
            DELI_VENDOR_ID to DELI_PRODUCT_ID,
        )

        internal const val IMIN_HEAD_DOTS = 576
        internal const val KCEC_HEAD_DOTS = 384

        /**
         * Codes produced by transmitLocked before any data is sent; USB_BULK_OUT_MISSING is not
         * among them and so is not retried.
         */
        internal fun isTransientOpenError(code: String?): Boolean =
            code == "USB_PRINTER_NOT_FOUND" ||
                code == "USB_OPEN_FAILED" ||
                code == "USB_CLAIM_FAILED" ||
                code == "USB_PRINTER_INTERFACE_MISSING"

        /**
         * Probes when forced, when nothing was cached yet, when the cache is at least maxAgeMs
         * old, or when now is earlier than lastAt. E.g. now 1,000,000 and lastAt 800,000 is
         * 200,000 ms old, under the 300,000 default, so no probe.
         */
        internal fun shouldProbe(
            now: Long,
            lastAt: Long,
            force: Boolean,
            maxAgeMs: Long = STATUS_IDLE_MS
        ): Boolean {
            if (force) return true
            if (lastAt == 0L) return true
            if (now - lastAt >= maxAgeMs) return true
            return now < lastAt
        }

        /**
         * Needs both the id pair and a matching name substring; the first match in list order
         * wins, and devices() sorts that list by address.
         */
        internal fun selectBuiltIn(devices: List<Device>): Device? =
            devices.firstOrNull {
                (it.vendorId == IMIN_RECEIPT_VENDOR_ID && it.productId == IMIN_RECEIPT_PRODUCT_ID &&
                    (it.name.contains("MASUNG", ignoreCase = true) || it.name.contains("IP1000", ignoreCase = true))) ||
                    (it.vendorId == KCEC_RECEIPT_VENDOR_ID && it.productId == KCEC_RECEIPT_PRODUCT_ID &&
                        it.name.contains("KCEC", ignoreCase = true))
            }

        /**
         * Print head width in dots for the two known id pairs, null for any other device.
         */
        internal fun headDots(device: Device): Int? = when {
            device.vendorId == KCEC_RECEIPT_VENDOR_ID && device.productId == KCEC_RECEIPT_PRODUCT_ID -> KCEC_HEAD_DOTS
            device.vendorId == IMIN_RECEIPT_VENDOR_ID && device.productId == IMIN_RECEIPT_PRODUCT_ID -> IMIN_HEAD_DOTS
            else -> null
        }

        /**
         * Same id-plus-name rule as selectBuiltIn, for the pair declared below.
         */
        internal fun selectDeli(devices: List<Device>): Device? =
            devices.firstOrNull {
                it.vendorId == DELI_VENDOR_ID && it.productId == DELI_PRODUCT_ID &&
                    it.name.contains("Deli", ignoreCase = true)
            }

        private const val DELI_VENDOR_ID = 0x09C5
        private const val DELI_PRODUCT_ID = 0x0588

    }

    private val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Pending permission callbacks keyed by address; a new request for the same address replaces
     * the earlier callback.
     */
    private val permissionCallbacks = ConcurrentHashMap<String, (Boolean) -> Unit>()

    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // The registered filter already limits the action; this check also ignores a null
            // intent.
            if (intent?.action != ACTION_USB_PERMISSION) return
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            // The typed getParcelableExtra exists from API 33; older releases use the deprecated
            // untyped form. A missing device drops the broadcast without calling any callback.
            val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            } ?: return
            // remove() makes each callback run at most once.
            permissionCallbacks.remove(addressOf(device))?.invoke(granted)
        }
    }

    /**
     * The receiver stays registered for the object's lifetime; close() undoes it.
     */
    init {
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a flag is required; not exported means only this app's own broadcast can
            // reach it.
            context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(permissionReceiver, filter)
        }
    }

    fun close() {
        // runCatching ignores the exception thrown when the receiver is already unregistered, so
        // close() can be called twice.
        runCatching { context.unregisterReceiver(permissionReceiver) }
        permissionCallbacks.clear()
    }

    /**
     * Devices without a printer-class interface are skipped.
     */
    fun devices(): List<Device> {
        return manager.deviceList.values.mapNotNull { device ->
            findPrinterInterface(device) ?: return@mapNotNull null
            // Devices with the same vendor and product ids get the same address, and every lookup
            // by address takes the first one in deviceList order.
            val address = addressOf(device)
            Device(
                address = address,
                name = listOfNotNull(device.manufacturerName, device.productName)
                    .joinToString(" ")
                    .ifBlank { "USB printer" },
                vendorId = device.vendorId,
                productId = device.productId,
                serialNumber = runCatching { device.serialNumber }.getOrNull(),
                permissionGranted = manager.hasPermission(device),
            )
        }.sortedBy { it.address }
    }

    fun builtInDevice(): Device? = selectBuiltIn(devices())

    fun deliDevice(): Device? = selectDeli(devices())

    fun hasPermission(address: String): Boolean {
        val device = findDevice(address) ?: return false
        return manager.hasPermission(device)
    }

    /**
     * Answers at once when the device is missing or already permitted; otherwise the callback
     * waits for the permissionReceiver broadcast.
     */
    fun requestPermission(address: String, callback: (Boolean) -> Unit) {
        val device = findDevice(address)
        if (device == null) {
            callback(false)
            return
        }
        if (manager.hasPermission(device)) {
            callback(true)
            return
        }
        permissionCallbacks[address] = callback
        // The system adds the grant extras to this intent, so it must be mutable.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        // The request code comes from the address, and FLAG_UPDATE_CURRENT reuses the same
        // PendingIntent for repeated requests; setPackage keeps the broadcast inside this app.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            address.hashCode(),
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
            flags,
        )
        manager.requestPermission(device, pendingIntent)
    }

    /**
     * Written by queryStatus and by the preflight in transmitLocked; lastStateAt 0 means never
     * probed.
     */
    @Volatile private var lastState: String = STATE_UNKNOWN
    @Volatile private var lastStateAt: Long = 0L
    private val ioLock = ReentrantLock()

    fun lastKnownState(): String = lastState

    // Reads the printer status under ioLock, shared with transmit(). Uses
    // tryLock, so a busy printer just answers with the last known state.
    fun queryStatus(address: String, force: Boolean = false): String {
        val now = System.currentTimeMillis()
        // While the cache is fresh the device is not touched at all.
        if (!shouldProbe(now, lastStateAt, force)) return lastState
        if (!ioLock.tryLock()) return lastState
        try {
            val device = findDevice(address)
            if (device == null) {
                lastState = STATE_OFFLINE
                lastStateAt = now
                // A missing device is the only offline case, and it is cached like a probe result.
                return STATE_OFFLINE
            }
            // The early returns below leave lastStateAt unchanged, so the next call tries a probe
            // again; a missing interface answers unknown without caching it.
            if (!manager.hasPermission(device)) return lastState
            val intf = findPrinterInterface(device) ?: return STATE_UNKNOWN
            val connection = manager.openDevice(device) ?: return lastState
            if (!connection.claimInterface(intf, true)) {
                connection.close()
                return lastState
            }
            try {
                val state = probe(connection, intf)
                lastState = state
                lastStateAt = System.currentTimeMillis()
                return state
            } finally {
                connection.releaseInterface(intf)
                connection.close()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "queryStatus failed: ${t.message}")
            return lastState
        } finally {
            ioLock.unlock()
        }
    }

    /**
     * Combines up to three readings: the class status byte and, when bulk endpoints exist, two
     * real-time replies.
     */
    private fun probe(connection: UsbDeviceConnection, intf: UsbInterface): String {
        val port = ByteArray(1)
        // Printer-class GET_PORT_STATUS request.
        val n = connection.controlTransfer(
            0xA1,
            1,
            0,
            intf.id,
            port,
            port.size,
            STATUS_IO_TIMEOUT_MS,
        )
        // A reply of any other length means no port status.
        val portStatus = if (n == 1) port[0].toInt() and 0xFF else null
        val bulkOut = findOutEndpoint(intf)
        val bulkIn = findInEndpoint(intf)
        val paperSensor: Int?
        val offlineCause: Int?
        if (bulkOut == null || bulkIn == null) {
            // Without bulk endpoints only the port status is available.
            paperSensor = null
            offlineCause = null
        } else {
            // Draining first keeps an old reply from being read as the answer to the next request.
            drain(connection, bulkIn)
            // The request parameters 4 and 2 produce the replies parsed by parsePaperSensor and
            // parseOfflineCause.
            paperSensor = realtime(connection, bulkOut, bulkIn, 4)
            offlineCause = realtime(connection, bulkOut, bulkIn, 2)
        }
        val state = combineStatus(portStatus, paperSensor, offlineCause)
        fun hex(v: Int?) = v?.let { "0x%02X".format(it) }
        Log.i(TAG, "printer status port=${hex(portStatus)} paper=${hex(paperSensor)} cause=${hex(offlineCause)} -> $state")
        return state
    }

    // Discards stale bytes left in the IN endpoint.
    private fun drain(connection: UsbDeviceConnection, bulkIn: UsbEndpoint) {
        // At most four 64-byte reads with a 20 ms timeout, stopping at the first empty or failed
        // read.
        val sink = ByteArray(64)
        repeat(4) {
            if (connection.bulkTransfer(bulkIn, sink, sink.size, 20) <= 0) return
        }
    }

    private fun realtime(
        connection: UsbDeviceConnection,
        bulkOut: UsbEndpoint,
        bulkIn: UsbEndpoint,
        n: Int,
    ): Int? {
        val cmd = byteArrayOf(0x10, 0x04, n.toByte())
        // A failed write gives null rather than a state, so combineStatus just ignores this
        // reading.
        if (connection.bulkTransfer(bulkOut, cmd, cmd.size, STATUS_IO_TIMEOUT_MS) < 0) return null
        val buf = ByteArray(8)
        // Up to 8 bytes are accepted; fewer than one byte read means no reply.
        val read = connection.bulkTransfer(bulkIn, buf, buf.size, STATUS_IO_TIMEOUT_MS)
        if (read < 1) return null
        // The last byte read is taken as the status byte.
        return buf[read - 1].toInt() and 0xFF
    }

    /**
     * Blocks until ioLock is free and holds it through every attempt and pause, so status queries
     * return the cached state for the whole print.
     */
    fun transmit(address: String, bytes: ByteArray, preflight: Boolean = false): Transmission {
        // Serialized with queryStatus() via ioLock.
        ioLock.lock()
        try {
            return transmitWithRetry(
                OPEN_ATTEMPTS,
                {
                    // Interruption restores the thread's flag and ends the retries, returning the
                    // last failed result.
                    try {
                        Thread.sleep(OPEN_RETRY_MS)
                        true
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        false
                    }
                },
                { Log.i(TAG, it) },
                { transmitLocked(address, bytes, preflight) },
            )
        } finally {
            ioLock.unlock()
        }
    }

    private fun transmitLocked(address: String, bytes: ByteArray, preflight: Boolean): Transmission {
        // Failures built here have zero chunks and are not marked unwritten, so only the transient
        // open codes are retried.
        fun fail(error: String) = Transmission(false, bytes.size, 0, error)
        val device = findDevice(address)
            ?: return fail("USB_PRINTER_NOT_FOUND")
        // Permission errors are not transient, so they are never retried.
        if (!manager.hasPermission(device)) return fail(ERR_PERMISSION)
        val printerInterface = findPrinterInterface(device)
            ?: return fail("USB_PRINTER_INTERFACE_MISSING")
        val bulkOut = findOutEndpoint(printerInterface)
            ?: return fail("USB_BULK_OUT_MISSING")
        val connection = manager.openDevice(device) ?: return fail("USB_OPEN_FAILED")
        if (!connection.claimInterface(printerInterface, true)) {
            connection.close()
            return fail("USB_CLAIM_FAILED")
        }
        try {
            // Optional preflight on the same connection: only paper out or
            // cover open refuse the print; any other state still prints.
            if (preflight) {
                // The probe result is cached, so lastKnownState() reflects it even when the print
                // goes ahead.
                val state = probe(connection, printerInterface)
                lastState = state
                lastStateAt = System.currentTimeMillis()
                if (isHardBlock(state)) {
                    errorCodeFor(state)?.let { code ->
                        Log.w(TAG, "USB receipt print refused before sending: $code")
                        return fail(code)
                    }
                }
            }
            // Uses the offset overload of bulkTransfer with a 5000 ms timeout per chunk, so only
            // failures under 1000 ms count as unwritten.
            val transmission = writeAll(bytes, System::currentTimeMillis) { offset, length ->
                connection.bulkTransfer(bulkOut, bytes, offset, length, 5000)
            }
            if (transmission.sent) {
                Log.i(TAG, "USB printer transmitted address=$address bytes=${bytes.size} chunks=${transmission.chunks}")
            }
            return transmission
        } finally {
            // Runs on every path after a successful claim, including the preflight refusal.
            connection.releaseInterface(printerInterface)
            connection.close()
        }
    }

    /**
     * Searches the live deviceList on each call, so unplugged devices are not found.
     */
    private fun findDevice(address: String): UsbDevice? =
        manager.deviceList.values.firstOrNull { addressOf(it) == address }

    /**
     * Takes the first printer-class interface; other interfaces on a composite device are ignored.
     */
    private fun findPrinterInterface(device: UsbDevice): UsbInterface? =
        (0 until device.interfaceCount)
            .map(device::getInterface)
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }

    /**
     * First bulk OUT endpoint of the interface, used for both print data and status requests.
     */
    private fun findOutEndpoint(intf: UsbInterface): UsbEndpoint? =
        (0 until intf.endpointCount)
            .map(intf::getEndpoint)
            .firstOrNull {
                it.direction == UsbConstants.USB_DIR_OUT &&
                    it.type == UsbConstants.USB_ENDPOINT_XFER_BULK
            }

    /**
     * First bulk IN endpoint; without it probe() relies on the port status alone.
     */
    private fun findInEndpoint(intf: UsbInterface): UsbEndpoint? =
        (0 until intf.endpointCount)
            .map(intf::getEndpoint)
            .firstOrNull {
                it.direction == UsbConstants.USB_DIR_IN &&
                    it.type == UsbConstants.USB_ENDPOINT_XFER_BULK
            }

    private fun addressOf(device: UsbDevice): String =
        "usb:${device.vendorId}:${device.productId}"

}
