/*
 * Drives a USB printer through the iMin SDK utilities. startInit and reset both call initPrinter.
 * status reads the device code and stores it in lastCode. send writes raw bytes in chunks through
 * IminPrinterPolicy.sendChunks. Every SDK call catches Throwable, so a failure is logged or turned
 * into -1, null or false instead of being thrown.
 */
package com.pelnoza.poshost

import android.content.Context
import android.util.Log
import com.imin.printerlib.IminPrintUtils
import com.imin.printerlib.port.UsbPrinter

/** iMin-Drucker über das iMin-SDK (USB). */
class IminSdkPrinter(context: Context) {

    private val utils: IminPrintUtils = IminPrintUtils.getInstance(context.applicationContext)

    /** Zuletzt gelesener Gerätestatus. */
    @Volatile var lastCode: Int = -1
        private set
    /**
     * Lets only one send run at a time, so chunks from two jobs cannot interleave on the printer.
     */
    private val sendLock = Any()

    fun startInit() {
        try {
            utils.initPrinter(IminPrintUtils.PrintConnectType.USB)
        } catch (t: Throwable) {
            Log.w(TAG, "iMin SDK init failed: ${t.message}")
        }
    }

    /** -1 und 1 zählen als nicht verbunden. */
    fun isConnected(): Boolean {
        // status() also refreshes lastCode, so the log line below shows the code that was just
        // fetched.
        val connected = IminPrinterPolicy.isConnected(status())
        Log.i(TAG, "iMin SDK status=$lastCode connected=$connected")
        return connected
    }

    /** Reset: SDK erneut initialisieren. */
    fun reset() {
        try {
            utils.initPrinter(IminPrintUtils.PrintConnectType.USB)
        } catch (t: Throwable) {
            Log.w(TAG, "iMin SDK reset: ${t.message}")
        }
    }

    /** Gerätestatus vom SDK; -1 bei Fehler. */
    fun status(): Int {
        val code = try {
            utils.getPrinterStatus(IminPrintUtils.PrintConnectType.USB)
        } catch (_: Throwable) {
            -1
        }
        lastCode = code
        return code
    }

    /** Rohbytes teilstückweise an den USB-Drucker des SDK senden. */
    fun send(bytes: ByteArray): IminPrinterPolicy.SendOutcome {
        return synchronized(sendLock) {
            val printer: UsbPrinter? = try {
                utils.usbPrinter
            } catch (_: Throwable) {
                null
            }
            // If the printer is missing or isOpen throws, the printer counts as closed. sendChunks
            // then returns IMIN_NOT_CONNECTED without calling write, so printer!! is never reached
            // with null.
            val open = printer != null && try {
                printer.isOpen
            } catch (_: Throwable) {
                false
            }
            IminPrinterPolicy.sendChunks(bytes, open) { chunk ->
                printer!!.writeBuffer(chunk, chunk.size)
            }
        }
    }

    fun release() {
        try {
            utils.release()
        } catch (t: Throwable) {
            Log.w(TAG, "iMin SDK release: ${t.message}")
        }
    }

    private companion object {
        const val TAG = "IminSdkPrinter"
    }
}
