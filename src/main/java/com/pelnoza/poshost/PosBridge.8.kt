package com.pelnoza.poshost

import android.content.Context
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class PosBridge(
    private val webView: WebView,
    private val printer: ZkcPrinter,
    private val labelPrinter: BluetoothSppLabelPrinter,
    private val scanner: ZkcScanner,
    /** Роль терминала; только "cashier" получает syncQueue и syncNow. */
    private val terminalRole: String,
    /** versionCode установленной копии PosHost. */
    private val installedVersionCode: Long,
    private val installedVersionName: String,
    /** Локальное ядро; null → syncMode "legacy". Источник localStatus/syncMode. */
    private val localCoreRuntime: LocalCoreRuntime?,
    /** Общий persistence слой PosHost для настроечных значений устройства. */
    private val configStore: ConfigStore,
    /** Канал весов. */
    private val scale: ScaleChannel,
    private val customerDisplay: CustomerDisplayHub,
    private val debugTools: Boolean,
    private val main: Handler
) {
    /** LAN-origin сервиса: база для мониторинга сканов и источник lanPort. */
    @Volatile private var lanBaseUrl: String = ""

    /** requestId ожидающих `scanCode`; все резолвятся первым пришедшим кодом. */
    private val pendingScanIds = ArrayList<String>()

    /**
     * Открывает камерный сканер: коды уходят в страницу по мере чтения, а закрытие
     * окна резолвит запрос итоговым кодом и числом сканов либо ошибкой.
     */
    private fun handleScanCameraOnMain(requestId: String, continuous: Boolean, options: HashMap<String, String>) {
        // CameraScanActivity keeps onCode and onClosed in single shared slots, so a second open
        // would take over the first request's callbacks; while a scanner is open, new requests get
        // SCANNER_BUSY instead.
        if (CameraScanActivity.isOpen()) {
            resolve(requestId, fail("SCANNER_BUSY", "scanner.busy", null))
            return
        }
        CameraScanActivity.onCode = { code ->
            runJs("window.__posHostOnScan && window.__posHostOnScan(${JSONObject.quote(code)});")
        }
        // Only CAMERA_DENIED gets its own message key; any other error code is reported as a
        // cancellation. A close without a code sends JSON null together with the scan count.
        CameraScanActivity.onClosed = { code, count, errorCode ->
            if (errorCode != null) {
                resolve(
                    requestId,
                    fail(errorCode, if (errorCode == "CAMERA_DENIED") "scanner.cameraDenied" else "scanner.cancelled", null)
                )
            } else {
                resolve(
                    requestId,
                    ok("scan.ok").put("payload", JSONObject().put("code", code ?: JSONObject.NULL).put("count", count))
                )
            }
        }
        try {
            CameraScanActivity.open(webView.context, continuous, options)
        } catch (e: Throwable) {
            // Clear the callbacks so that a later close cannot resolve a request that has already
            // been answered with SCANNER_UNAVAILABLE.
            CameraScanActivity.onCode = null
            CameraScanActivity.onClosed = null
            Log.w("PosBridge", "scanCamera open failed: ${e.message}")
            resolve(requestId, fail("SCANNER_UNAVAILABLE", "scanner.notBound", null))
        }
    }

    private fun handleShowKeyboard(requestId: String) {
        main.post {
            try {
                // When nothing inside the WebView has focus, the WebView itself takes focus and
                // receives the keyboard.
                val view: View = webView.findFocus() ?: webView
                view.requestFocus()
                val manager = webView.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                manager?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            } catch (e: Throwable) {
                Log.w("PosBridge", "showKeyboard failed: ${e.message}")
            }
        }
        // This resolves right away, before the posted block runs, so ok does not mean the keyboard
        // actually appeared; failures there are only logged.
        resolve(requestId, ok("keyboard.shown"))
    }

    /** Код скана → резолвит все ожидающие `scanCode`-запросы и шлёт событие в страницу. */
    private fun dispatchScan(code: String) {
        Log.i("PosBridge", "dispatchScan code=$code")
        recordScanEvent("success", null, "dispatchScan success")
        // Take a snapshot and clear it under the lock so that each waiter is resolved exactly
        // once. All waiters share one result object, and they are resolved outside the lock.
        val waiters = synchronized(pendingScanIds) { pendingScanIds.toList().also { pendingScanIds.clear() } }
        val result = ok("scan.ok").put("code", code)
        waiters.forEach { requestId -> resolve(requestId, result) }
        // Тот же код — подписчику window.__posHostOnScan, если он есть.
        runJs("window.__posHostOnScan && window.__posHostOnScan(${JSONObject.quote(code)});")
    }

    private fun recordScanEvent(outcome: String, errorCode: String?, rawMessage: String?) {
        // Best-effort monitoring in a background thread; failures are only logged.
        Thread {
            try {
                // A base without a scheme makes URL() throw, and that is caught and logged like
                // any other failure, so scanning never depends on monitoring.
                val base = lanBaseUrl.trimEnd('/')
                val body = JSONObject().apply {
                    put("device_id", "poshost-" + terminalRole)
                    put("source", "PosBridge")
                    put("outcome", outcome)
                    // In org.json, putting a null value removes the key, so a null rawMessage
                    // leaves raw_message out of the body.
                    put("raw_message", rawMessage)
                    if (!errorCode.isNullOrBlank()) put("error_code", errorCode)
                }.toString()
                val conn = (URL("$base/lan/monitoring/scan-events").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    // Short timeouts keep each monitoring thread short-lived, because every scan
                    // starts a new thread.
                    connectTimeout = 1500
                    readTimeout = 1500
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                }
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                if (code !in 200..299) {
                    Log.w("PosBridge", "scan monitor POST failed http=$code")
                }
                conn.disconnect()
            } catch (e: Throwable) {
                Log.w("PosBridge", "scan monitor POST failed: ${e.message}")
            }
        }.start()
    }

    /**
     * Манифест возможностей хоста. Пробы, которые могут бросить, идут через
     * CapabilityProbe с запасным значением, чтобы одна сбойная проба не роняла весь манифест.
     */
    private fun capabilityManifest(): JSONObject {
        val entries = org.json.JSONArray().apply {
            put(cap("receiptPrinter", when {
                // A disabled receipt profile wins over a bound printer; an unbound printer with an
                // enabled profile reports "unknown", not "unavailable".
                !getPrinterProfiles().receiptEnabled() -> "unavailable"
                printer.isBound -> "available"
                else -> "unknown"
            }))
            put(cap("kitchenPrinter", if (printer.isBound) "available" else "unknown"))
            put(cap("labelPrinter", CapabilityProbe.status("unknown") { labelCapabilityStatus() }))
            put(cap("scanner", "available"))
            put(cap("hardScanner", CapabilityProbe.status("unknown") { if (scanner.hasHardwareScanner()) "available" else "unavailable" }))
            put(cap("cameraScanner", CapabilityProbe.status("unknown") {
                if (webView.context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY)) "available" else "unavailable"
            }))
            put(cap("localService", "available"))
            // One probe of the core drives roomDatabase, offlineStartup, kds and the sync check
            // below; if the probe throws, it counts as not ready.
            val offlineReady = CapabilityProbe.flag(false) { localCoreRuntime?.isAvailable() == true }
            put(cap("roomDatabase", if (offlineReady) "available" else "unavailable"))
            put(cap("offlineStartup", if (offlineReady) "available" else "unavailable"))
            // Очередь синхронизации доступна только кассе с работающим ядром и включённым sync.
            val syncReadable = offlineReady && try {
                localCoreRuntime?.isSyncEnabled() == true
            } catch (_: Throwable) { false }
            // A non-cashier terminal, or sync that is off, reports "degraded" rather than
            // "unavailable".
            put(cap("syncQueue", if (syncReadable && terminalRole == "cashier") "available" else "degraded"))
            put(cap("customerDisplay", CapabilityProbe.status("unknown") { customerDisplay.capability() }))
            // Денежный ящик открывается через принтер, поэтому его доступность следует за принтером.
            put(cap("cashDrawer", if (printer.isBound) "available" else "unavailable"))
            put(cap("appUpdate", "available"))
            put(cap("diagnosticsExport", "available"))
            put(cap("lanPairing", if (currentLanIpv4() != null) "available" else "degraded"))
            put(cap("waiterTerminals", "available"))
            put(cap("kds", if (offlineReady) "available" else "degraded"))
        }
        return ok("capability.verified").put(
            "payload", JSONObject()
                .put("version", 1)
                .put("generatedAt", System.currentTimeMillis().toString())
                .put("deviceId", "ZGL-poshost")
                .put("hasBuiltInPrinter", CapabilityProbe.flag(false) { printer.isBound })
                .put(
                    "paperWidthDots",
                    // Если ширину получить не удалось — 384 точки (58-мм лента).
                    runCatching { printer.paperWidthDots }.getOrDefault(384)
                )
                .put("printerRoute", runCatching { printer.receiptRoute.name }.getOrDefault(""))
                .put("entries", entries)
        )
    }

    private fun labelCapabilityStatus(): String {
        val profile = resolveLabelProfile()
        val spp = labelPrinter.isAvailable(profile?.address)
        // This is true only when the profile has an address and the TSPL check succeeds; a null
        // profile or null address gives false.
        val deli = profile?.address?.let(labelPrinter::isTsplAvailable) == true
        if (PrinterCapabilityPolicy.needsUsbPermission(profile, deli, spp)) {
            // Building the manifest can start a USB permission request as a side effect. The grant
            // is only logged, so it shows up only in a later manifest. This relies on
            // needsUsbPermission being true only for a non-null profile.
            labelPrinter.requestAccess(profile!!.address) { granted ->
                Log.i("PosBridge", "Deli USB preflight permission granted=$granted")
            }
        }
        return PrinterCapabilityPolicy.labelStatus(profile) { spp }
    }

    /**
     * syncNow: только касса с доступным локальным ядром; иначе SYNC_UNAVAILABLE.
     * ok значит «триггер взведён», а не «sync уже прошёл».
     */
    private fun handleSyncNow(requestId: String, force: Boolean) {
        val runtime = this.localCoreRuntime
        if (terminalRole != "cashier" || runtime == null || !runtime.isAvailable()) {
            resolve(requestId, fail("SYNC_UNAVAILABLE", "sync.unavailable", null)); return
        }
        // A throw from dispatchSyncWake counts as not woken and is answered with SYNC_OFFLINE_ONLY
        // rather than an error.
        val woke = runCatching { dispatchSyncWake(runtime, force) }.getOrDefault(false)
        resolve(requestId, if (woke) ok("sync.triggered") else fail("SYNC_OFFLINE_ONLY", "sync.offlineOnly", null))
    }

    /**
     * Every entry is marked retryable and owned by the native host, whatever its status.
     */
    private fun cap(name: String, status: String) = JSONObject()
        .put("capability", name)
        .put("status", status)
        .put("owner", "android-native")
        .put("reasonKey", "capability.verifiedByHost")
        .put("verifiedBy", "pos-tablet")
        .put("retryable", true)

    /**
     * Локальные сведения хоста: живой sync_mode (из ядра; без ядра → "legacy"), версия
     * и сборка приложения, LAN-адрес, состояние принтеров и список дисплеев.
     */
    private fun localStatus(): JSONObject {
        val mode = runCatching {
            // A missing or unavailable core and any exception from syncMode() all report "legacy".
            localCoreRuntime?.takeIf { it.isAvailable() }?.syncMode() ?: "legacy"
        }.getOrDefault("legacy")
        return ok("localStatus.ok").put(
            "payload", JSONObject()
                .put("syncVerified", true)
                .put("syncMode", mode)
                .put("appVersion", installedVersionName)
                .put("appFamily", identity.family.wire)
                .put("appLabel", identity.label)
                .put("buildNumber", installedVersionCode)
                .put("commit", identity.commit)
                .put("lanHost", currentLanIpv4())
                .put("lanPort", runCatching { URL(lanBaseUrl).port }.getOrNull()?.takeIf { it > 0 } ?: 9275)
                .put("printerBound", printer.isBound)
                .put("paperWidthDots", printer.paperWidthDots)
                .put("printerStatus", runCatching { printer.status }.getOrNull())
                .put("printerState", runCatching { printer.printerState() }.getOrDefault("unknown"))
                .put("labelPrinterAvailable", CapabilityProbe.flag(false) { labelPrinter.isAvailable(getPrinterProfiles().loadLabel()?.address) })
                .put("labelPrinterModel", runCatching { getPrinterProfiles().loadLabel()?.model ?: if (labelPrinter.isAvailable()) "DL-750W" else JSONObject.NULL }.getOrDefault(JSONObject.NULL))
                .put("debugTools", debugTools)
                // Дисплеи покупателя для пикера; used — выбранный сейчас.
                .put("displays", JSONArray().apply {
                    customerDisplay.displays.forEach { d ->
                        put(JSONObject()
                            .put("id", d.id)
                            .put("name", d.name)
                            .put("width", d.width)
                            .put("height", d.height)
                            .put("kind", CustomerDisplayPicker.kind(d))
                            .put("used", d.id == customerDisplay.usedDisplayId))
                    }
                })
        )
    }

    // ── Весы ─────────────────────────────────────────────────────────────────

    /** Последний залогированный кадр веса и время его записи — одинаковые кадры логируются не чаще раза в 5 с. */
    private var lastWeightLogAt = 0L
    private var lastWeightLog: String? = null

    private fun logWeightFrame(r: ScaleFrameParser.Reading) {
        val fp = "kg=${r.kilogramValue} mg=${r.weightMilligrams} negative=${r.negative} stable=${r.stable} " +
            "unit=${r.unit} valid=${r.valid} overload=${r.overload} zero=${r.zero} tare=${r.tare}"
        val now = android.os.SystemClock.elapsedRealtime()
        // An identical frame is skipped for 5000 ms, but a changed frame is logged at once. For
        // example, the same frame at 0 s, 3 s and 6 s is logged at 0 s and 6 s.
        if (fp == lastWeightLog && now - lastWeightLogAt < 5_000) return
        lastWeightLog = fp
        lastWeightLogAt = now
        Log.i(
            "PosBridge",
            "readWeight frame $fp",
        )
    }

    /**
     * Читает стабильный вес в фоновом потоке: path/baud из запроса, иначе из ConfigStore;
     * таймаут ограничен 200..15000 мс.
     */
    private fun handleReadWeight(requestId: String, p: JSONObject) {
        Thread {
            // optString returns an empty string for a missing key, so both a missing and a blank
            // path fall back to the configured one.
            val path = p.optString("path").ifBlank { configStore.scaleSerialPath() }
            // A zero, negative or missing baud uses the configured value.
            val baud = p.optInt("baud", 0).takeIf { it > 0 } ?: configStore.scaleSerialBaud()
            // For example, 50 becomes 200, 60000 becomes 15000, and a missing value stays at 3000.
            val timeoutMs = p.optLong("timeoutMs", 3000L).coerceIn(200L, 15_000L)
            val reading = scale.readStable(path!!, baud, timeoutMs)
            // A null reading reports scale.lastError when there is one, with the path as detail.
            if (reading == null) {
                resolve(requestId, fail(scale.lastError ?: "scale_read_failed", "scaleNoReading", path)); return@Thread
            }
            logWeightFrame(reading)
            resolve(requestId,
                JSONObject().put("success", true).put(
                    "payload",
                    JSONObject()
                        .put("path", path).put("baud", baud)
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
                ))
        }.start()
    }

    // ── Результаты команд весов ───────────────────────────────────────────────

    private fun scaleConfigResult() =
        JSONObject().put("success", true).put(
            "payload",
            JSONObject().put("path", configStore.scaleSerialPath()).put("baud", configStore.scaleSerialBaud())
        )

    /**
     * A failed command carries its command name as detail, and falls back to a generic error code
     * when none is given.
     */
    private fun scaleCommandResult(name: String, sent: Boolean, error: String?) =
        if (sent) ok("scale.$name.sent") else fail(error ?: "scale_command_failed", "scale.commandFailed", name)

    /**
     * Successful responses are never retryable.
     */
    private fun ok(messageKey: String) = JSONObject()
        .put("success", true)
        .put("messageKey", messageKey)
        .put("retryable", false)
}
