package com.pelnoza.poshost

import android.graphics.Bitmap
import android.os.Handler
import android.util.Log
import com.pelnoza.poshost.update.UpdateEntry
import org.json.JSONArray
import org.json.JSONObject

class PosBridge(
    private val printer: ZkcPrinter,
    private val labelPrinter: BluetoothSppLabelPrinter,
    private val renderer: ReceiptRenderer,
    private val debugTools: Boolean,
    private val main: Handler,
) {
    // The most recently rendered ticket, and an observer for it.
    @Volatile private var lastRendered: Bitmap? = null
    private var onPreview: ((Bitmap) -> Unit)? = null
    @Volatile private var dryRun: Boolean = false

    private fun JSONObject.putEntry(e: UpdateEntry): JSONObject = this
        .put("remoteVersionCode", e.versionCode)
        .put("remoteVersionName", e.versionName)
        .put("size", e.size)
        .put("sha256", e.sha256)
        .put("required", e.required)
        .put(
            "notes",
            JSONObject().put("th", e.notes.th).put("en", e.notes.en).put("zh", e.notes.zh),
        )

    // -- host methods ------------------------------------------------------

    private fun handleOpenCashDrawer(requestId: String) {
        // A dry run never touches the drawer and reports sent=false.
        if (dryRun) {
            resolve(requestId, ok("cashdrawer.dryRun").put("dryRun", true).put("sent", false))
            return
        }
        // The drawer write runs off the calling thread. A failure without its own code falls back
        // to CASH_DRAWER_WRITE_FAILED.
        Thread {
            val open = printer.openCashDrawer()
            val result = if (open.sent) {
                ok("cashdrawer.sent").put("sent", true).put("route", open.route?.name)
            } else {
                fail(
                    open.code ?: "CASH_DRAWER_WRITE_FAILED",
                    "cashdrawer.failed",
                ).put("sent", false)
            }
            resolve(requestId, result)
        }.start()
    }

    private fun handlePrint(requestId: String, payload: JSONObject) {
        // Cup labels go to the label printer; everything else to the receipt printer.
        val receipt = ReceiptJson.parse(payload)
        // Cup labels go to the label printer, everything else to the receipt printer.
        if (receipt.kind == ReceiptRenderer.Kind.CUP_LABEL) {
            renderAndPrintLabel(requestId, receipt, payload)
            return
        }
        renderAndPrint(requestId, receipt, payload)
    }

    private fun handlePrintCupLabel(requestId: String, payload: JSONObject) {
        // The payload is copied through its string form so that setting kind does not change the
        // caller's object.
        val p = JSONObject(payload.toString()).put("kind", "cupLabel")
        renderAndPrintLabel(requestId, ReceiptJson.parse(p), p)
    }

    /**
     * This only renders a preview and never sends to the printer, even when dryRun is off.
     */
    private fun handlePrintTestReceipt(requestId: String, payload: JSONObject) {
        Thread {
            try {
                // A blank or missing store name falls back to "DAMO".
                val storeName = payload.optString("storeName", "").trim().ifEmpty { "DAMO" }
                val printedAt = StoreTime.now()
                val jobId = "test-receipt-${System.currentTimeMillis()}"
                val testPayload = TestReceiptPayload.build(storeName, printedAt)
                val receipt = ReceiptJson.parse(testPayload)
                val bitmap = renderer.render(receipt)
                val width = bitmap.width
                val height = bitmap.height
                lastRendered = bitmap
                main.post { onPreview?.invoke(bitmap) }
                persistLastPrint(
                    target = "usb",
                    result = "preview",
                    jobId = jobId,
                    role = "receipt",
                    messageKey = "print.testPreview",
                )
                // Only the store name's length and the payload size are logged, not their
                // contents.
                Log.i(
                    TAG,
                    "printTestReceipt preview job=$jobId store=${storeName.length} bytes=${testPayload.toString().length}",
                )
                resolve(
                    requestId,
                    ok("print.testPreview")
                        .put("dryRun", true)
                        .put("previewOnly", true)
                        .put("printed", false)
                        .put("width", width)
                        .put("height", height)
                        .put("jobId", jobId)
                        .put("payload", testPayload),
                )
            } catch (e: Throwable) {
                Log.e(TAG, "printTestReceipt failed", e)
                // The failure record has a fixed job id, because the real id may not have been
                // created before the throw.
                persistLastPrint(
                    target = "usb",
                    result = "failed",
                    jobId = "test-receipt-error",
                    role = "receipt",
                    messageKey = "print.testPreviewFailed",
                )
                resolve(
                    requestId,
                    fail("PRINTER_UNAVAILABLE", "print.testPreviewFailed", e.message),
                )
            }
        }.start()
    }

    private fun lastPrintResult(): JSONObject {
        // A missing or unparseable stored record yields a JSON null payload instead of an error.
        val raw = getLastPrintPrefs().getString("last", null)
        val parsed = raw?.let {
            try {
                JSONObject(it)
            } catch (e: Throwable) {
                null
            }
        }
        return ok("print.lastResult").put("payload", parsed ?: JSONObject.NULL)
    }

    private fun persistLastPrint(
        target: String,
        result: String,
        jobId: String,
        role: String,
        messageKey: String,
    ) {
        val record = JSONObject()
            .put("at", StoreTime.now())
            .put("atEpochMs", System.currentTimeMillis())
            .put("target", target)
            .put("result", result)
            .put("jobId", jobId)
            .put("role", role)
            .put("messageKey", messageKey)
        // Only the most recent record is kept, and apply() writes it asynchronously.
        getLastPrintPrefs().edit().putString("last", record.toString()).apply()
    }

    private fun handleInjectScaleOverload(requestId: String) {
        // The debug injection works only when debugTools is enabled.
        if (!debugTools) {
            resolve(requestId, fail("DEBUG_TOOLS_DISABLED", "debug.disabled"))
            return
        }
        Thread {
            // The frame is built and then run through the same parser as live scale data, so the
            // reply shows what the parser makes of it. An empty first argument means no earlier
            // buffered bytes.
            val raw = ScaleFrameParser.frame(
                "00.000",
                "kg",
                'F',
            )
            val parsed = ScaleFrameParser.feed(ByteArray(0), raw)
            val reading = parsed.frames.firstOrNull()
            if (reading == null) {
                resolve(requestId, fail("SCALE_FRAME_INVALID", "scaleNoReading"))
                return@Thread
            }
            Log.i(TAG, "debugInjectScaleOverload raw=${reading.rawHex} overload=${reading.overload}")
            resolve(
                requestId,
                JSONObject()
                    .put("success", true)
                    .put("injected", true)
                    .put(
                        "payload",
                        JSONObject()
                            .put("path", "debug-injection")
                            .put("baud", 0)
                            .put("weightMilligrams", reading.weightMilligrams ?: JSONObject.NULL)
                            .put("kilograms", reading.kilogramValue)
                            .put("stable", reading.stable)
                            .put("valid", reading.valid)
                            .put("unit", reading.unit)
                            .put("raw", reading.rawHex)
                            .put("overload", reading.overload)
                            .put("negative", reading.negative)
                            .put("zero", reading.zero)
                            .put("tare", reading.tare)
                            .put("injected", true),
                    ),
            )
        }.start()
    }

    private fun renderAndPrintLabel(requestId: String, receipt: ReceiptRenderer.Receipt, payload: JSONObject) {
        Thread {
            // Ledger entry to mark uncertain if the send throws midway.
            var ledgerJobKey: String? = null; var ledgerFp = ""; var ledgerMarked = false
            try {
                val profile = resolveLabelProfile()
                // A USB label printer that is visible as TSPL but not yet usable gets a permission
                // prompt before the send. askedUsb records this so the retry step below does not
                // prompt twice.
                val askedUsb = if (profile != null && profile.address.startsWith("usb:") && !labelPrinter.isAvailable(profile.address) && labelPrinter.isTsplAvailable(profile.address)) {
                    val g = UsbPermissionPolicy.awaitGrant { cb -> labelPrinter.requestAccess(profile.address, cb) }
                    Log.i(TAG, "Deli USB label permission asked before printing granted=$g"); true
                } else false
                if (profile != null && labelPrinter.isAvailable(profile.address)) {
                    val (widthMm, heightMm) = labelStockSize(payload, profile)
                    val dpi = profile.dpi
                    val explicitLabelSize = payload.has("labelWidthMm") && payload.has("labelHeightMm")
                    val bitmap = renderer.renderCupLabelForStock(receipt, widthMm, heightMm, dpi, explicitLabelSize)
                    lastRendered = bitmap; ledgerFp = ""; main.post { onPreview?.invoke(bitmap) }
                    val base = ok("print.labelOk").put("dryRun", dryRun).put("printerRole", "qr_label")
                        .put("printerId", profile.printerId).put("printerModel", profile.model)
                        .put("transport", profile.transport).put("protocol", "tspl")
                        .put("paperWidthMm", widthMm).put("paperHeightMm", heightMm).put("dpi", dpi)
                    // A dry run renders and previews but skips the ledger and the printer
                    // entirely.
                    if (dryRun) { base.put("printed", false).put("bytes", 0); ledgerJobKey = null }
                    else {
                        val key = payload.optString("printJobKey").trim().ifEmpty { null }
                        val fp = PhysicalPrintLedger.fingerprint(payload)
                        // The ledger keys on printJobKey plus a payload fingerprint. A key already
                        // sent, blocked, or reused with a different payload resolves at once
                        // without printing. A blank key is Untracked and prints without an entry.
                        when (val begin = getPhysicalPrintLedger().begin(key, fp)) {
                            PhysicalPrintLedger.BeginResult.AlreadySent -> { resolve(requestId, duplicateSuppressed(key)); return@Thread }
                            is PhysicalPrintLedger.BeginResult.Blocked -> { resolve(requestId, uncertainPrint(key, begin.state)); return@Thread }
                            PhysicalPrintLedger.BeginResult.PayloadConflict -> { resolve(requestId, printPayloadConflict(key)); return@Thread }
                            PhysicalPrintLedger.BeginResult.Untracked -> { ledgerJobKey = null; ledgerMarked = false }
                            PhysicalPrintLedger.BeginResult.Started -> { ledgerFp = fp; ledgerJobKey = key; ledgerMarked = true }
                        }
                        var result = sendLabel(bitmap, widthMm, heightMm, dpi, profile)
                        // If the send was refused and permission was not already asked, ask once
                        // and retry the same bitmap a single time.
                        if (UsbPermissionPolicy.stepAfter(result.sentToPrinter, result.error, askedUsb) == UsbPermissionPolicy.PrintStep.ASK_THEN_RETRY) {
                            val g = UsbPermissionPolicy.awaitGrant { cb -> labelPrinter.requestAccess(profile.address, cb) }; Log.i(TAG, "Deli USB label permission asked after a refused send granted=$g"); if (g) result = sendLabel(bitmap, widthMm, heightMm, dpi, profile)
                        }
                        if (result.sentToPrinter) {
                            // The entry is marked sent before the response is built, and
                            // ledgerMarked is cleared so a later throw cannot downgrade it to
                            // uncertain.
                            getPhysicalPrintLedger().markSent(key, fp); ledgerMarked = false
                            // Sent means the bytes were written, not that paper came out, so
                            // printed stays false and the caller must confirm.
                            base.put("messageKey", "print.labelSentAwaitingPaper").put("printed", false)
                                .put("sentToPrinter", true).put("paperConfirmationRequired", true)
                                .put("bytes", result.bytes).put("chunks", result.chunks).put("drainWaitMs", result.drainWaitMs)
                                .put("calibrationPerformed", result.calibrationPerformed).put("maskedAddress", result.maskedAddress).put("printJobKey", key)
                        } else {
                            // A USB send that wrote zero chunks never reached the printer, so the
                            // job is recorded as a safe failure and may be retried. Any other
                            // failure may have printed partly, so it is marked uncertain and
                            // further begin calls for that key are blocked.
                            val retryable = profile.address.startsWith("usb:") && result.chunks == 0
                            if (retryable) getPhysicalPrintLedger().markSafeFailure(key, fp) else getPhysicalPrintLedger().markUncertain(key, fp)
                            ledgerMarked = false
                            resolve(requestId, fail("LABEL_PRINTER_UNAVAILABLE", "printer.labelError", result.error).put("retryable", retryable).put("printJobKey", key))
                            return@Thread
                        }
                    }
                    resolve(requestId, base); return@Thread
                }
                // Direct label printing is not available: a USB label printer that only lacks
                // permission gets a retryable error, anything else a plain failure.
                if (profile != null && profile.address != null && profile.address.startsWith("usb:") && labelPrinter.isTsplAvailable(profile.address)) {
                    val reason = fail("USB_PERMISSION_REQUIRED", "printer.labelError")
                        .put("retryable", true)
                        .put("printerRole", "qr_label")
                        .put("action", "approve_usb_permission_then_retry")
                    resolve(requestId, reason)
                    return@Thread
                }
                resolve(requestId, fail("LABEL_PRINTER_UNAVAILABLE", "printer.labelError"))
            } catch (e: Throwable) {
                if (ledgerMarked) { try { getPhysicalPrintLedger().markUncertain(ledgerJobKey, ledgerFp) } catch (_: Throwable) {} }
                Log.e(TAG, "renderAndPrintLabel failed", e)
                resolve(requestId, fail("LABEL_PRINTER_UNAVAILABLE", "printer.labelError", e.message))
            }
        }.start()
    }

    private fun sendLabel(bitmap: Bitmap, widthMm: Int, heightMm: Int, dpi: Int, profile: LocalPrinterProfileStore.Profile) =
        labelPrinter.print(bitmap, widthMm, heightMm, dpi, profile.address, LabelPrintPolicy.shouldAutoCalibrateForOrderPrint())

    private fun labelStockSize(payload: JSONObject, profile: LocalPrinterProfileStore.Profile): Pair<Int, Int> {
        val w = payload.optInt("labelWidthMm", 0)
        val h = payload.optInt("labelHeightMm", 0)
        // A payload size is used only when both values are in range, e.g. 60x40 mm. A width of 10
        // or a missing height falls back to the profile's stock size.
        return if (w in 20..100 && h in 25..150) w to h else profile.paperWidthMm to profile.paperHeightMm
    }

    /**
     * A stored label profile wins. Otherwise a detected Deli USB device is bound, so later calls
     * load it directly.
     */
    private fun resolveLabelProfile(): LocalPrinterProfileStore.Profile? =
        getPrinterProfiles().loadLabel() ?: labelPrinter.detectedDeliUsb()?.let { device ->
            LocalPrinterProfileStore.Profile.forDetectedDeliUsb(device)?.also { profile ->
                getPrinterProfiles().bindLabel(profile)
                Log.i(TAG, "Auto-bound Deli USB cup-label printer address=${profile.address}")
            }
        }

    private fun handleDiscoverPrinters(requestId: String) {
        val devices = JSONArray()
        labelPrinter.bondedDevices().forEach { device ->
            val protocols = JSONArray()
            // A device whose name is not a TSPL candidate is listed with an empty protocols array.
            if (BluetoothSppLabelPrinter.isTsplCandidate(device.name)) {
                protocols.put("tspl")
            }
            devices.put(
                JSONObject()
                    .put("name", device.name)
                    .put("address", device.address)
                    .put("transport", device.transport)
                    .put("bonded", device.permissionGranted)
                    .put("supportedProtocols", protocols),
            )
        }
        resolve(
            requestId,
            ok("printer.discoveryOk")
                .put("payload", JSONObject().put("devices", devices)),
        )
    }

}
