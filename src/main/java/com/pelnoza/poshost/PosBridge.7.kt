package com.pelnoza.poshost

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.util.HashMap
import java.util.Locale

/**
 * Connects JS requests to the printer, scanner and renderer. Every request is answered through
 * resolve() with its requestId.
 */
class PosBridge(
    private val dispatcher: JsDispatcher,
    private val printer: ZkcPrinter,
    private val scanner: ZkcScanner,
    private val renderer: ReceiptRenderer
) {

    // Id запросов сканирования, на которые ещё не ответили.
    private val pendingScanIds = ArrayList<String>()

    /**
     * Posts to the main looper, for preview callbacks, camera start and scan timers.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Сухой запуск печати: каждый чек рендерится как обычно (в т.ч. QR), но
     * на принтер НЕ отправляется.
     */
    @Volatile
    var dryRun: Boolean = false

    /** Последний отрендеренный чек. */
    @Volatile
    private var lastRendered: Bitmap? = null
    private var onPreview: ((Bitmap) -> Unit)? = null

    private fun renderAndPrint(requestId: String, receipt: ReceiptRenderer.Receipt, payload: JSONObject?) {
        Thread {
            var printAttempted = false
            var physicalId: String? = null
            var physicalFingerprint = ""
            // Checked before rendering, so a disabled printer produces no preview and no
            // lastRendered.
            if (!printerProfiles.receiptEnabled()) {
                resolve(requestId, fail("PRINTER_DISABLED", "printer.disabled"))
                return@Thread
            }
            val explicitPrintJobKey = payload?.optString("printJobKey")?.trim()
                ?.takeIf { it.isNotBlank() }
            // The generated key only labels the persisted last-print record. The ledger and the
            // response get only the caller's explicit key, which may be null.
            val printJobKey = explicitPrintJobKey
                ?: "usb-${System.currentTimeMillis()}"
            try {
                val bmp = renderer.render(receipt)
                lastRendered = bmp
                // Rendering runs on this worker thread, and the preview is handed to the main
                // thread. This also happens in dry run.
                main.post { onPreview?.invoke(bmp) }
                var printed = false

                val response = ok("print.ok")
                    .put("dryRun", dryRun)
                    .put("width", bmp.width)
                    .put("height", bmp.height)

                if (!dryRun) {
                    printer.ensureUsbReady()
                    val printerAvailable = printer.checkAvailable()
                    // checkAvailable() runs before the bind check, and its result is reused below
                    // and in the log.
                    if (!printer.isBound) {
                        persistLastPrint("usb", "unavailable", printJobKey, receipt.kind.name.lowercase(Locale.ROOT), "printer.notBound")
                        resolve(requestId, fail("PRINTER_UNAVAILABLE", "printer.notBound"))
                        return@Thread
                    }
                    if (!printerAvailable) {
                        persistLastPrint("usb", "unavailable", printJobKey, receipt.kind.name.lowercase(Locale.ROOT), "printer.unavailable")
                        // Причина блокировки USB, иначе — текущий статус принтера.
                        val detail = printer.usbBlockingCode()
                            ?: "status=${runCatching { printer.status }.getOrNull()}"
                        resolve(requestId, fail("PRINTER_UNAVAILABLE", "printer.unavailable", detail))
                        return@Thread
                    }
                    val fingerprint = payload?.let { PhysicalPrintLedger.fingerprint(it) }.orEmpty()
                    physicalId = explicitPrintJobKey
                    physicalFingerprint = fingerprint
                    // AlreadySent, Blocked and PayloadConflict answer without sending paper. Only
                    // Started arms printAttempted, so a throw from here to markSent marks the job
                    // uncertain.
                    when (val begin = physicalPrintLedger.begin(explicitPrintJobKey, fingerprint)) {
                        PhysicalPrintLedger.BeginResult.AlreadySent -> {
                            persistLastPrint("usb", "duplicate_suppressed", printJobKey, receipt.kind.name.lowercase(Locale.ROOT), "printer.duplicate")
                            resolve(requestId, duplicateSuppressed(explicitPrintJobKey))
                            return@Thread
                        }
                        is PhysicalPrintLedger.BeginResult.Blocked -> {
                            persistLastPrint("usb", "uncertain", printJobKey, receipt.kind.name.lowercase(Locale.ROOT), "printer.uncertain")
                            resolve(requestId, uncertainPrint(explicitPrintJobKey, begin.state))
                            return@Thread
                        }
                        PhysicalPrintLedger.BeginResult.PayloadConflict -> {
                            persistLastPrint("usb", "payload_conflict", printJobKey, receipt.kind.name.lowercase(Locale.ROOT), "printer.payloadConflict")
                            resolve(requestId, printPayloadConflict(explicitPrintJobKey))
                            return@Thread
                        }
                        PhysicalPrintLedger.BeginResult.Untracked -> Unit
                        PhysicalPrintLedger.BeginResult.Started -> printAttempted = true
                    }
                    Log.i("PosBridge", "printer status before=${printer.status} available=$printerAvailable kind=${receipt.kind}")
                    printer.printerInit()
                    val transmission = printer.printReceiptBitmapDetailed(bmp)
                    printed = transmission.sent
                    val fullCut = receipt.kind == ReceiptRenderer.Kind.TABLE_QR ||
                        receipt.kind == ReceiptRenderer.Kind.CUP_LABEL
                    // TABLE_QR and CUP_LABEL always feed 8 lines. Other kinds feed 4, or 8 when
                    // handTear is set.
                    printer.feed(if (fullCut || printer.handTear) 8 else 4, !fullCut)
                    Log.i("PosBridge", "printer status after=${printer.status} printed=$printed kind=${receipt.kind}")
                    if (printed) {
                        physicalPrintLedger.markSent(explicitPrintJobKey, fingerprint)
                        // The ledger outcome is recorded, so the catch block must not overwrite it
                        // with uncertain.
                        printAttempted = false
                        response.put("printed", true)
                            .put("printerAvailable", printerAvailable)
                            .put("printJobKey", explicitPrintJobKey)
                        persistLastPrint("usb", "printed", printJobKey, receipt.kind.name.lowercase(Locale.ROOT), "print.ok")
                    } else {
                        // Без отправленных чанков бумага точно не вышла — повтор безопасен.
                        if (transmission.chunks == 0) {
                            physicalPrintLedger.markSafeFailure(explicitPrintJobKey, fingerprint)
                        } else {
                            physicalPrintLedger.markUncertain(explicitPrintJobKey, fingerprint)
                        }
                        // As in the success branch, this keeps the catch block from re-marking an
                        // outcome that is already stored.
                        printAttempted = false
                        persistLastPrint("usb", "failed", printJobKey, receipt.kind.name.lowercase(Locale.ROOT), "printer.error")
                        resolve(requestId, fail("PRINTER_UNAVAILABLE", "printer.error", transmission.error)
                            .put("retryable", transmission.chunks == 0)
                            .put("printJobKey", explicitPrintJobKey))
                        return@Thread
                    }
                } else {
                    response.put("printed", false)
                    persistLastPrint("usb", "dry_run", printJobKey, receipt.kind.name.lowercase(Locale.ROOT), "print.ok")
                    Log.i("PosBridge", "print dryRun: rendered ${bmp.width}x${bmp.height}, NOT sending paper")
                }
                resolve(requestId, response)
            } catch (e: Throwable) {
                // Прерванная отслеживаемая печать: исход на бумаге неизвестен.
                if (printAttempted) {
                    // Wrapped so a ledger error cannot stop the failure reply below.
                    runCatching { physicalPrintLedger.markUncertain(physicalId, physicalFingerprint) }
                }
                Log.e("PosBridge", "renderAndPrint failed", e)
                persistLastPrint("usb", "error", printJobKey, receipt.kind.name.lowercase(Locale.ROOT), "printer.error")
                resolve(requestId, fail("PRINTER_UNAVAILABLE", "printer.error", e.message))
            }
        }.start()
    }

    private fun handleScan(requestId: String) {
        val count: Int
        synchronized(pendingScanIds) {
            pendingScanIds.add(requestId)
            count = pendingScanIds.size
        }
        // startScan() is called outside the lock, so the lock is not held during scanner I/O.
        val started = scanner.startScan()
        Log.i("PosBridge", "scanCode started reqId=$requestId started=$started pending=$count")
        if (!started) {
            // Removed before replying. No timers were posted yet, so this request gets no second
            // answer.
            synchronized(pendingScanIds) { pendingScanIds.remove(requestId) }
            recordScanEvent("failed", "SCANNER_UNAVAILABLE", "SCANNER_UNAVAILABLE")
            resolve(requestId, fail("SCANNER_UNAVAILABLE", "scanner.notBound"))
            return
        }
        // Если через 800 мс запрос всё ещё ждёт, запускаем камеру как запасной вариант.
        main.postDelayed({
            // The fallback fires only while this request is still unanswered after 800 ms.
            val stillPending = synchronized(pendingScanIds) { pendingScanIds.contains(requestId) }
            if (stillPending) {
                val fallbackStarted = scanner.startCameraFallback()
                Log.i("PosBridge", "camera fallback requested reqId=$requestId launched=$fallbackStarted")
            }
        }, 800L)
        main.postDelayed({
            val timedOut: Boolean
            val beforeCount: Int
            synchronized(pendingScanIds) {
                beforeCount = pendingScanIds.size
                // remove() returns true only if no result arrived first. After 45 s, only the
                // first path to remove the id answers the request.
                timedOut = pendingScanIds.remove(requestId)
            }
            if (timedOut) {
                Log.w("PosBridge", "SCAN_TIMEOUT reqId=$requestId pendingBeforeRemove=$beforeCount")
                recordScanEvent("failed", "SCAN_TIMEOUT", "SCAN_TIMEOUT")
                resolve(requestId, fail("SCAN_TIMEOUT", "scanner.timeout"))
            }
        }, 45_000L)
    }

    private fun handleScanCamera(requestId: String, inner: JSONObject) {
        val continuous = inner.optBoolean("continuous", false)
        // Every label value is read with optString, so non-string JSON values are stored as their
        // string form.
        val labels = HashMap<String, String>()
        inner.optJSONObject("labels")?.let { obj ->
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                labels[k] = obj.optString(k)
            }
        }
        // Запуск камеры выполняется в главном потоке.
        main.post {
            startCameraScanOnMain(requestId, continuous, labels)
        }
    }
}
