package com.pelnoza.poshost

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import com.google.zxing.integration.android.IntentIntegrator

/**
 * Barcode input for the host: the device's scan engine, spoken to through its broadcasts (a
 * trigger out, each read code back), zxing's capture screen as the camera fallback, and the
 * waiter's pairing QR scan. Camera results come back through [handleActivityResult].
 */
class ZkcScanner(private val activity: Activity) {

    /** Receives every code read by the scan engine or the camera fallback. */
    @Volatile
    var onScan: ((String) -> Unit)? = null

    @Volatile
    private var registered = false

    /** The pending pairing scan; taken once when its result arrives. */
    private var pairCallback: ((String?) -> Unit)? = null

    private val resultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Engines end a code with a line break; a blank read is dropped.
            val code = intent?.getStringExtra(EXTRA_SCAN_DATA)?.trim()
            if (!code.isNullOrEmpty()) onScan?.invoke(code)
        }
    }

    /** Starts listening for the engine's codes; a second call does nothing. */
    fun register() {
        if (registered) return
        val filter = IntentFilter(ACTION_SCAN_RESULT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The engine is another app, so on API 33 and later the receiver is exported.
            activity.registerReceiver(resultReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            activity.registerReceiver(resultReceiver, filter)
        }
        registered = true
    }

    /** Stops listening; a pending pairing scan is dropped unanswered with the activity. */
    fun detach() {
        if (!registered) return
        registered = false
        pairCallback = null
        runCatching { activity.unregisterReceiver(resultReceiver) }
    }

    /**
     * Triggers the engine. False only when the scanner is not registered or the trigger cannot be
     * sent; on a device without an engine nothing answers and the caller's camera fallback and
     * timeout take over.
     */
    fun startScan(): Boolean {
        if (!registered) return false
        return runCatching { activity.sendBroadcast(Intent(ACTION_START_SCAN)) }
            .onFailure { Log.w(TAG, "start trigger failed: ${it.message}") }
            .isSuccess
    }

    fun stopScan() {
        runCatching { activity.sendBroadcast(Intent(ACTION_STOP_SCAN)) }
    }

    /** True when some installed receiver takes the engine's trigger. */
    fun hasHardwareScanner(): Boolean =
        activity.packageManager.queryBroadcastReceivers(Intent(ACTION_START_SCAN), 0).isNotEmpty()

    /** Opens zxing's capture screen for the codes the camera scanner reads; main thread. */
    fun startCameraFallback(): Boolean =
        launchCapture(REQ_CAMERA_FALLBACK, CameraScanActivity.FORMATS.map { it.name })

    /**
     * Opens zxing's capture screen for a QR code; [callback] gets the text, or null when the scan
     * is cancelled. A scan still pending is answered as cancelled first.
     */
    fun startPairQrScan(callback: (String?) -> Unit): Boolean {
        pairCallback?.invoke(null)
        pairCallback = callback
        val started = launchCapture(REQ_PAIR_QR, listOf(IntentIntegrator.QR_CODE))
        if (!started) pairCallback = null
        return started
    }

    /** Takes the results of the two capture screens; false for any other request code. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            REQ_CAMERA_FALLBACK -> scannedText(resultCode, data)?.let { code -> onScan?.invoke(code) }
            REQ_PAIR_QR -> {
                val callback = pairCallback
                pairCallback = null
                callback?.invoke(scannedText(resultCode, data))
            }
            else -> return false
        }
        return true
    }

    private fun launchCapture(requestCode: Int, formats: List<String>): Boolean = try {
        IntentIntegrator(activity).apply {
            setDesiredBarcodeFormats(formats)
            setRequestCode(requestCode)
            setBeepEnabled(false)
            setOrientationLocked(false)
        }.initiateScan()
        true
    } catch (e: Throwable) {
        Log.w(TAG, "capture screen failed: ${e.message}")
        false
    }

    /** The scanned text, or null for a cancelled or empty scan. */
    private fun scannedText(resultCode: Int, data: Intent?): String? =
        IntentIntegrator.parseActivityResult(resultCode, data)?.contents?.trim()?.takeIf { it.isNotEmpty() }

    companion object {
        private const val TAG = "ZkcScanner"

        /** Broadcast that triggers the scan engine. */
        const val ACTION_START_SCAN = "com.zkc.scan.START"

        /** Broadcast that stops the scan engine. */
        const val ACTION_STOP_SCAN = "com.zkc.scan.STOP"

        /** Broadcast the scan engine sends with each read code in [EXTRA_SCAN_DATA]. */
        const val ACTION_SCAN_RESULT = "com.zkc.scan.RESULT"
        const val EXTRA_SCAN_DATA = "data"

        // Apart from the host's REQ_CONFIG (3087) and zxing's own REQUEST_CODE.
        private const val REQ_CAMERA_FALLBACK = 3090
        private const val REQ_PAIR_QR = 3091
    }
}
