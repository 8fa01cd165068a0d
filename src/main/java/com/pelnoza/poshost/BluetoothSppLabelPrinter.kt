/*
 * Sends TSPL label jobs to a printer over either a Bluetooth RFCOMM serial socket or a USB bulk
 * link, choosing the transport by whether the address begins with "usb:". Bluetooth targets come
 * from the adapter's bonded set, narrowed by selectAddress; the USB target comes from
 * UsbBulkPrinter.deliDevice. Each job builds its command bytes, optionally sends a calibration
 * command first, and reports the outcome as a PrintResult carrying a masked address. Bluetooth
 * connection and send failures are caught and returned as error text. Sockets are opened and
 * closed per job, while the USB printer lives until close.
 */
package com.pelnoza.poshost

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.io.IOException
import java.util.UUID

class BluetoothSppLabelPrinter(
    context: Context? = null,
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter(),
) {
    /**
     * Without a context this stays null, so every USB path reports USB_UNAVAILABLE, false or no
     * device.
     */
    private val usbPrinter: UsbBulkPrinter? = context?.let(::UsbBulkPrinter)
    data class BondedDevice(
        val name: String,
        val address: String,
        val majorDeviceClass: Int?,
        val transport: String = "bluetooth_spp",
        val permissionGranted: Boolean = true,
    )

    data class PrintResult(
        val sentToPrinter: Boolean,
        val maskedAddress: String?,
        val bytes: Int,
        val chunks: Int,
        val drainWaitMs: Long,
        val calibrationPerformed: Boolean,
        val error: String?,
    )

    @SuppressLint("MissingPermission")
    fun bondedDevices(): List<BondedDevice> {
        // A missing adapter or a failed read gives null, which orEmpty turns into an empty list; a
        // null device name becomes an empty string.
        val bluetooth = safeBonded().orEmpty().map { device ->
            BondedDevice(
                name = device.name.orEmpty(),
                address = device.address,
                majorDeviceClass = device.bluetoothClass?.majorDeviceClass,
            )
        }
        val usb = usbPrinter?.deliDevice()?.let { device ->
            BondedDevice(
                name = device.name,
                address = device.address,
                majorDeviceClass = null,
                transport = "usb",
                permissionGranted = device.permissionGranted,
            )
        }
        // Adding the nullable USB entry yields a list of nullable items, so filterNotNull drops it
        // when no USB device was detected; blank names sort first.
        return (bluetooth + usb)
            .filterNotNull()
            .sortedBy { it.name }
    }

    @SuppressLint("MissingPermission")
    private fun safeBonded(): Set<BluetoothDevice>? {
        // Any exception while reading the bonded set is logged by class name only and becomes
        // null, so callers see no devices rather than a crash.
        return runCatching { adapter?.bondedDevices }
            .onFailure { Log.w(TAG, "bonded devices unavailable: ${it.javaClass.simpleName}") }
            .getOrNull()
    }

    @SuppressLint("MissingPermission")
    private fun safeCancelDiscovery() {
        // Failures are ignored; discovery is cancelled before connecting because an active scan
        // slows RFCOMM connections.
        runCatching { adapter?.cancelDiscovery() }
    }

    @SuppressLint("MissingPermission")
    fun bondedDevice(preferredAddress: String? = null): BluetoothDevice? {
        adapter ?: return null
        val bonded = safeBonded().orEmpty()
        val candidates = bonded.map { it.name to it.address }
        // Selection runs on plain name/address pairs, so the matching rules in selectAddress do
        // not need real BluetoothDevice objects.
        val selectedAddress = selectAddress(candidates, preferredAddress) ?: return null
        // The chosen address was taken from this same set, so the lookup finds it.
        return bonded.firstOrNull { it.address == selectedAddress }
    }

    fun isAvailable(preferredAddress: String? = null): Boolean {
        // A "usb:" address is judged only by USB permission; anything else, including null, goes
        // through bonded-device selection.
        return if (preferredAddress?.startsWith("usb:") == true) {
            usbPrinter?.hasPermission(preferredAddress) == true
        } else {
            bondedDevice(preferredAddress) != null
        }
    }

    fun detectedDeliUsb(): UsbBulkPrinter.Device? {
        return usbPrinter?.deliDevice()
    }

    fun isTsplAvailable(preferredAddress: String): Boolean {
        // When the preferred address is not bonded, bondedDevice can fall back to the first
        // DL-750W_ device, so the name checked may belong to a different printer.
        val device = if (preferredAddress.startsWith("usb:")) null else bondedDevice(preferredAddress)
        if (device != null) {
            return isTsplCandidate(device.name.orEmpty())
        }
        // For USB, only an exact address match with the detected device counts.
        return preferredAddress.startsWith("usb:") && usbPrinter?.deliDevice()?.address == preferredAddress
    }

    fun requestAccess(preferredAddress: String, callback: (Boolean) -> Unit) {
        if (preferredAddress.startsWith("usb:")) {
            // Without a USB printer the callback gets false at once.
            if (usbPrinter != null) usbPrinter.requestPermission(preferredAddress, callback) else callback(false)
            return
        }
        // Bluetooth has no prompt here; the answer is given synchronously from the bonded set.
        callback(isTsplAvailable(preferredAddress))
    }

    fun close() {
        usbPrinter?.close()
    }

    @SuppressLint("MissingPermission")
    fun calibrate(widthMm: Int, heightMm: Int, dpi: Int, preferredAddress: String): PrintResult {
        // Calibration bytes are built before the transport is chosen, so their size is reported
        // even when nothing is sent.
        val calibration = TsplLabelCalibration.command(widthMm, heightMm, dpi)
        if (preferredAddress.startsWith("usb:")) {
            val result = usbPrinter?.transmit(preferredAddress, calibration)
                ?: return PrintResult(false, null, calibration.size, 0, 0L, false, "USB_UNAVAILABLE")
            // The drain constant is only reported for USB, not waited for, and
            // calibrationPerformed mirrors whether the bytes were sent.
            return PrintResult(result.sent, maskUsb(preferredAddress), result.bytes, result.chunks, if (result.sent) BluetoothSppTransmission.CALIBRATION_DRAIN_MS else 0L, result.sent, result.error)
        }
        val device = bondedDevice(preferredAddress) ?: return PrintResult(
            sentToPrinter = false,
            maskedAddress = null,
            bytes = calibration.size,
            chunks = 0,
            drainWaitMs = 0L,
            calibrationPerformed = false,
            error = "BLUETOOTH_SPP_NOT_BONDED",
        )
        safeCancelDiscovery()
        return try {
            // use closes the socket after sending or on any exception; a successful calibration
            // counts as one chunk.
            device.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
                socket.connect()
                val drainWaitMs = BluetoothSppTransmission.sendCalibration(calibration, socket.outputStream)
                PrintResult(true, masked(device.address), calibration.size, 1, drainWaitMs, true, null)
            }
        } catch (throwable: Throwable) {
            // The error is the exception's message, or its class name when the message is null.
            PrintResult(false, masked(device.address), calibration.size, 0, 0L, false, throwable.message ?: throwable.javaClass.simpleName)
        }
    }

    @SuppressLint("MissingPermission")
    @Throws(IOException::class, InterruptedException::class)
    fun print(
        bitmap: Bitmap,
        widthMm: Int,
        heightMm: Int,
        dpi: Int,
        preferredAddress: String? = null,
        calibrateBeforePrint: Boolean = false,
    ): PrintResult {
        if (preferredAddress?.startsWith("usb:") == true) {
            // USB output is always encoded with an inverted raster, whatever the device name.
            val commands = TsplBitmapEncoder.encode(bitmap, widthMm, heightMm, dpi, invertRaster = true)
            // Elvis binds tighter than &&, so calibration is only attempted when requested. A null
            // transmit result then takes the branch below and returns USB_UNAVAILABLE before the
            // label is sent.
            val calibrationPerformed = calibrateBeforePrint && usbPrinter?.transmit(
                preferredAddress,
                TsplLabelCalibration.command(widthMm, heightMm, dpi),
            )?.let { calibration ->
                if (!calibration.sent) {
                    // Returning from inside let leaves print entirely, reporting the calibration's
                    // byte and chunk counts.
                    return PrintResult(false, maskUsb(preferredAddress), calibration.bytes, calibration.chunks, 0L, false, calibration.error)
                }
                // Give the printer time to finish calibrating before the label is sent.
                Thread.sleep(BluetoothSppTransmission.CALIBRATION_DRAIN_MS)
                true
            } ?: if (calibrateBeforePrint) {
                // commands.size is reported even though nothing reached the printer.
                return PrintResult(false, null, commands.size, 0, 0L, false, "USB_UNAVAILABLE")
            } else {
                false
            }
            val result = usbPrinter?.transmit(preferredAddress, commands)
                ?: return PrintResult(false, null, commands.size, 0, 0L, false, "USB_UNAVAILABLE")
            return PrintResult(result.sent, maskUsb(preferredAddress), result.bytes, result.chunks, 0L, calibrationPerformed, result.error)
        }
        // Bytes are zero here because encoding needs the device name and happens afterwards.
        val device = bondedDevice(preferredAddress) ?: return PrintResult(
            sentToPrinter = false,
            maskedAddress = null,
            bytes = 0,
            chunks = 0,
            drainWaitMs = 0L,
            calibrationPerformed = false,
            error = "BLUETOOTH_SPP_NOT_BONDED",
        )
        // Only names starting with DL-750W get an inverted raster, e.g. "DL-750W_01" inverts,
        // "XP-420B" does not.
        val commands = TsplBitmapEncoder.encode(
            bitmap,
            widthMm,
            heightMm,
            dpi,
            invertRaster = requiresInvertedRaster(device.name.orEmpty()),
        )
        safeCancelDiscovery()
        return try {
            device.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
                socket.connect()
                // Calibration and label share one connection, and calibration is sent first.
                val calibrationPerformed = if (calibrateBeforePrint) {
                    val calibrationBytes = TsplLabelCalibration.command(widthMm, heightMm, dpi)
                    val calibrationDrainWaitMs = BluetoothSppTransmission.sendCalibration(calibrationBytes, socket.outputStream)
                    Log.i(TAG, "Deli gap calibration completed address=${masked(device.address)} ${widthMm}x${heightMm}mm@$dpi waitMs=$calibrationDrainWaitMs")
                    true
                } else {
                    false
                }
                val result = BluetoothSppTransmission.send(commands, socket.outputStream)
                Log.i(TAG, "Bluetooth TSPL transmitted model=${device.name.orEmpty()} address=${masked(device.address)} bytes=${result.bytesWritten} chunks=${result.chunks} drainWaitMs=${result.drainWaitMs} ${widthMm}x${heightMm}mm@$dpi")
                // Bytes reported are the encoded command size, not result.bytesWritten.
                PrintResult(true, masked(device.address), commands.size, result.chunks, result.drainWaitMs, calibrationPerformed, null)
            }
        } catch (throwable: Throwable) {
            Log.e(TAG, "Bluetooth TSPL print failed address=${masked(device.address)}", throwable)
            // calibrationPerformed is reported false here even when calibration finished before
            // the failure.
            PrintResult(false, masked(device.address), commands.size, 0, 0L, false, throwable.message ?: throwable.javaClass.simpleName)
        }
    }

    /**
     * Keeps the last two octets: "AA:BB:CC:DD:EE:FF" becomes "••:••:••:••:EE:FF".
     */
    private fun masked(address: String): String =
        "••:••:••:••:" + address.takeLast(5)

    /**
     * Keeps at most four characters of the last colon-separated segment: "usb:ab:123456" becomes
     * "usb:••••:3456".
     */
    private fun maskUsb(address: String): String =
        "usb:••••:" + address.substringAfterLast(':').takeLast(4)

    companion object {
        private const val TAG = "BluetoothSppLabelPrinter"
        // The standard Serial Port Profile UUID, used to open the RFCOMM channel.
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        fun selectAddress(
            devices: Collection<Pair<String?, String>>,
            preferredAddress: String? = null,
        ): String? {
            // The preferred address matches case-insensitively, and the device's own spelling of
            // the address is returned.
            if (!preferredAddress.isNullOrBlank() && devices.any { it.second.equals(preferredAddress, ignoreCase = true) }) {
                return devices.first { it.second.equals(preferredAddress, ignoreCase = true) }.second
            }
            // Fallback is the first DL-750W_ name without an -LE suffix, in the collection's
            // iteration order; e.g. ("DL-750W_9-LE", a) is skipped and ("DL-750W_9", b) gives b.
            // No match gives null.
            return devices.firstOrNull { (name, _) ->
                name != null && name.startsWith("DL-750W_", ignoreCase = true) && !name.endsWith("-LE", ignoreCase = true)
            }?.second
        }

        // Blank names, "InnerPrinter" and -LE names are rejected in any letter case.
        fun isTsplCandidate(name: String): Boolean {
            return name.isNotBlank() &&
                !name.equals("InnerPrinter", ignoreCase = true) &&
                !name.endsWith("-LE", ignoreCase = true)
        }

        fun requiresInvertedRaster(name: String): Boolean {
            // No underscore is required here, unlike the fallback in selectAddress, so "DL-750WX"
            // also inverts.
            return name.startsWith("DL-750W", ignoreCase = true)
        }
    }
}
