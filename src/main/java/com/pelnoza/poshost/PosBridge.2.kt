package com.pelnoza.poshost

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.pelnoza.poshost.update.AndroidArchiveInspector
import com.pelnoza.poshost.update.AppUpdateManager
import org.json.JSONObject

class PosBridge(
    private val webView: WebView,
    private val scanner: ZkcScanner,
    private val updateManager: AppUpdateManager,
    private val archiveInspector: AndroidArchiveInspector,
    private val terminalRole: String,
    private val installedVersionCode: Long,
    private val configStore: ConfigStore,
    private val scale: ScaleChannel,
    private val hardwareDryRun: Boolean,
    private val customerDisplay: CustomerDisplayHub,
    private val forgotPinEntry: ForgotPinEntry?,
) {

    private val main = Handler(Looper.getMainLooper())

    /**
     * This is volatile because bridge calls arrive on the WebView's JavaScript thread while the
     * network probe threads read it.
     */
    @Volatile
    private var lanBaseUrl: String = ""

    companion object {
        private val DRY_RUN_COMMANDS = setOf(
            "printReceipt",
            "printCupLabel",
            "printQr",
            "printTableQr",
            "printQueueTicket",
            "testPrinter",
            "calibrateLabelPrinter",
        )
    }

    /**
     * The string returned here only acknowledges receipt. Every real result is delivered later
     * through resolve() under the same requestId, often from another thread.
     */
    @JavascriptInterface
    fun invoke(command: String, payloadJson: String, requestId: String): String {
        android.util.Log.i(
            "PosBridge",
            "invoke command=$command reqId=$requestId payloadBytes=${payloadJson.length}",
        )
        val invokeStarted = android.os.SystemClock.elapsedRealtime()
        // Malformed or blank JSON becomes an empty object, so bad input reaches the handlers as
        // "no arguments" rather than as a parse error.
        val rawPayload = runCatching {
            if (payloadJson.isBlank()) JSONObject() else JSONObject(payloadJson)
        }.getOrElse { JSONObject() }
        // An envelope object carries the actual arguments under "payload".
        val payload = rawPayload.optJSONObject("payload") ?: rawPayload
        // Only exceptions thrown on this thread are caught here. Work started in a Thread or
        // posted to main reports its own result through resolve().
        try {
            // Checked before any handler can reach a printer driver; the response
            // keeps the normal shape but nothing is printed.
            if (hardwareDryRun && DRY_RUN_COMMANDS.contains(command)) {
                android.util.Log.i("PosBridge", "dry-run command=$command")
                resolve(requestId, dryRunPrintResult(command, payload))
                // Returning early skips the timing log, so dry-run commands never appear in the
                // perf output.
                return ok("bridge.accepted").toString()
            }
            when (command) {
                "syncNow" -> handleSyncNow(requestId, payload.optBoolean("force", false))
                "checkAppUpdate" -> handleCheckAppUpdate(requestId)
                "getAppUpdateStatus" -> resolve(requestId, updateResult(updateManager.state))
                "downloadAppUpdate" -> handleDownloadAppUpdate(requestId)
                "installAppUpdate" -> handleInstallAppUpdate(requestId)
                "getLocalStatus" -> resolve(requestId, localStatus())
                "getCapabilityManifest" -> resolve(requestId, capabilityManifest())
                "getScaleConfig" -> resolve(requestId, scaleConfigResult())
                "setScaleConfig" -> {
                    configStore.setScaleSerial(
                        payload.optString("path"),
                        payload.optInt("baud").let { if (it > 0) it else null },
                    )
                    resolve(requestId, scaleConfigResult())
                }
                "scaleTare" -> resolve(requestId, scaleCommandResult("tare", scale.tare(), scale.lastError))
                "scaleZero" -> resolve(requestId, scaleCommandResult("zero", scale.zero(), scale.lastError))
                "diagnoseNetwork" -> Thread {
                    // A blank or missing baseUrl falls back to the last LAN base, which is still
                    // "" if none was ever set.
                    resolve(requestId, ok("network.diagnosed")
                        .put("payload", NetworkProbe(webView.context).diagnose(payload.optString("baseUrl").ifBlank { lanBaseUrl })))
                }.start()
                "healWifi" -> Thread { handleHealWifi(requestId, payload) }.start()
                "getNetworkStatus" -> {
                    val status = WaiterNetwork.state(webView.context)
                    resolve(requestId, ok("network.status").put("payload", org.json.JSONObject()
                        .put("connected", status.connected).put("wifi", status.wifi)))
                }
                "openWifiSettings" -> main.post {
                    val opened = WaiterNetwork.openWifiSettings(webView.context)
                    resolve(requestId, if (opened) ok("network.wifiSettingsOpened")
                        else fail("WIFI_SETTINGS_UNAVAILABLE", "network.wifiSettingsUnavailable"))
                }
                "discoverTill" -> Thread {
                    // A discovery failure is reported as zero tills found, not as an error.
                    val cores = runCatching { StoreCoreDiscovery.discover(webView.context, null) }
                        .getOrDefault(emptyList())
                    resolve(requestId, ok("network.tillsFound").put("payload", org.json.JSONObject()
                        .put("cores", org.json.JSONArray().apply {
                            cores.forEach { core ->
                                put(org.json.JSONObject().put("host", core.host).put("port", core.port)
                                    .put("storeName", core.storeName ?: org.json.JSONObject.NULL))
                            }
                        })))
                }.start()
                "customerDisplayUpdate" -> resolve(requestId, handleCustomerDisplayUpdate(payload))
                "startWaiterJoin" -> handleStartWaiterJoin(requestId)
                "takePendingPairCode" -> handleTakePendingPairCode(requestId)
                "setLanBase" -> handleSetLanBase(requestId, payload)
                "pairByCode" -> handlePairByCode(requestId, payload)
                "startLanPairing" -> handleStartLanPairing(requestId, payload)
                "configureLanPeer" -> handleConfigureLanPeer(requestId, payload)
                "listLanPeers" -> handleListLanPeers(requestId, payload)
                "exportDiagnostics" -> handleExportDiagnostics(requestId, payload)
                "scanPairQr" -> handleScanPairQr(requestId)
                "loginPairedDevice" -> handlePairedDeviceLogin(requestId, payload)
                "listStaffRoster" -> handleStaffRoster(requestId, payload)
                "requestUsbPermission" -> handleRequestUsbPermission(requestId, payload)
                "printReceipt" -> handlePrint(requestId, payload)
                "printCupLabel" -> handlePrintCupLabel(requestId, payload)
                "printTestReceipt" -> handlePrintTestReceipt(requestId, payload)
                "getLastPrintResult" -> resolve(requestId, lastPrintResult())
                "debugInjectScaleOverload" -> handleInjectScaleOverload(requestId)
                "readWeight" -> handleReadWeight(requestId, payload)
                "startScan", "scanCode" -> handleScan(requestId)
                "scanCamera" -> handleScanCamera(requestId, payload)
                "showKeyboard" -> handleShowKeyboard(requestId)
                "stopScan" -> {
                    scanner.stopScan()
                    resolve(requestId, ok("scanner.stopped"))
                }
                "scanFeedback" -> {
                    CameraScanActivity.feedback(
                        text = payload.optString("text"),
                        tone = payload.optString("tone", "ok"),
                        close = payload.optBoolean("close", false),
                    )
                    resolve(requestId, ok("scanner.feedback"))
                }
                "bindPrinter" -> handleBindPrinter(requestId, payload)
                "testPrinter" -> handleTestPrinter(requestId, payload)
                "calibrateLabelPrinter" -> handleCalibrateLabelPrinter(requestId)
                "setPrinterEnabled" -> handleSetPrinterEnabled(requestId, payload)
                "unbindPrinter" -> handleUnbindPrinter(requestId, payload)
                "openCashDrawer" -> handleOpenCashDrawer(requestId)
                "discoverPrinters" -> handleDiscoverPrinters(requestId)
                "listPrinterRoutes" -> handleListPrinterRoutes(requestId)
                "printQr" -> handlePrintQr(requestId, payload)
                "printTableQr" -> handlePrintTableQr(requestId, payload)
                "printQueueTicket" -> handlePrintQueueTicket(requestId, payload)
                "tillSetup", "tillSetupInfo", "tillSetupNative", "tillSetupFinish", "tillUnbind" ->
                    handleTillSetup(command, requestId, payload)
                else -> resolve(requestId, fail("UNKNOWN_COMMAND", "bridge.unknownCommand"))
            }
        } catch (error: Throwable) {
            android.util.Log.e("PosBridge", "invoke $command failed", error)
            // A failing command still returns "bridge.accepted" below. The page learns of the
            // failure only through the resolved UNKNOWN_ERROR.
            resolve(requestId, fail("UNKNOWN_ERROR", "bridge.error", error.message))
        }
        android.util.Log.i(
            "PosBridge",
            "[pelnoza-perf] bridge sync command=$command inline=${android.os.SystemClock.elapsedRealtime() - invokeStarted}ms",
        )
        // This measures only the inline part of the command. Threaded or posted work finishes
        // after the measurement.
        return ok("bridge.accepted").toString()
    }

    /**
     * This mirrors the success codes the real print handlers would produce, keyed by command and
     * by role or kind. For example, testPrinter with role "qr_label" gives print.labelOk.
     */
    private fun dryRunPrintResult(command: String, payload: JSONObject): JSONObject {
        val base = when (command) {
            "calibrateLabelPrinter" -> ok("printer.calibrated")
                .put("printerRole", "qr_label")
                .put("calibrationPerformed", false)
            "testPrinter" -> if (payload.optString("role", "receipt") == "qr_label")
                ok("print.labelOk") else ok("printer.testReady").put("role", "receipt")
            "printReceipt" -> if (payload.optString("kind") == "cupLabel")
                ok("print.labelOk") else ok("print.ok")
            "printCupLabel" -> ok("print.labelOk")
            else -> ok("print.ok")
        }
        // These flags let the page tell a simulated success from a real print and stop it from
        // retrying.
        return base.put("dryRun", true).put("printed", false)
            .put("sentToPrinter", false).put("retryable", false)
    }

    private fun handleCustomerDisplayUpdate(payload: JSONObject): JSONObject {
        // A missing "state", or one that is not a JSON object, is rejected before the display hub
        // is called.
        val state = payload.optJSONObject("state") ?: return fail("INVALID_STATE", "customerDisplay.invalidState")
        val delivered = customerDisplayUpdate(state.toString())
        // When nothing receives the update, the result is still ok and only the code and
        // "delivered" change.
        return ok(if (delivered) "customerDisplay.delivered" else "customerDisplay.absent")
            .put("delivered", delivered)
    }

    fun customerDisplayUpdate(json: String): Boolean = customerDisplay.update(json)

    // Persists the page's language choice.
    fun setUiLanguage(code: String) {
        UiLanguage.save(webView.context, code)
    }

    fun canOpenForgotPin(): Boolean = forgotPinEntry?.available() == true

    // Launches the forgot-PIN flow only when the entry reports itself available.
    fun openForgotPin(): Boolean = forgotPinEntry?.takeIf { it.available() }?.launch() == true

    // Without a valid employee id this falls back to the generic forgot-PIN flow.
    fun openForgotPinFor(employeeId: Long): Boolean {
        // Zero and negative ids fall back to the generic flow instead of launching for an id.
        if (employeeId <= 0L) return openForgotPin()
        return forgotPinEntry?.takeIf { it.available() }?.launch(employeeId) == true
    }

    /**
     * Checks the update manifest for this package on a background thread.
     * Packages without an update channel resolve as disabled.
     */
    private fun handleCheckAppUpdate(requestId: String) {
        val manifestUrl = updateManifestUrlFor(webView.context.packageName)
        if (manifestUrl == null) {
            com.pelnoza.poshost.update.UpdateLog.w("check refused: no update channel for this package")
            resolve(
                requestId,
                updateResult(
                    com.pelnoza.poshost.update.AppUpdateState.Failed(
                        com.pelnoza.poshost.update.UpdateFailure.DISABLED,
                        "update checking is disabled in test builds",
                    ),
                ),
            )
            return
        }
        Thread {
            // Any throwable, whatever its cause, is reported to the page as a NETWORK failure.
            val state = try {
                updateManager.fetchAndCheck(manifestUrl, terminalRole, installedVersionCode)
            } catch (error: Throwable) {
                com.pelnoza.poshost.update.AppUpdateState.Failed(
                    com.pelnoza.poshost.update.UpdateFailure.NETWORK,
                    error.message.orEmpty(),
                )
            }
            resolve(requestId, updateResult(state))
        }.start()
    }

    /**
     * Re-reads the manifest to rebuild the offer; without an update channel the
     * manager's current state is returned unchanged.
     */
    private fun refreshUpdateState(): com.pelnoza.poshost.update.AppUpdateState {
        // With no update channel this makes no network request and returns whatever state the
        // manager already holds.
        val manifestUrl = updateManifestUrlFor(webView.context.packageName)
            ?: return updateManager.state
        return updateManager.fetchAndCheck(manifestUrl, terminalRole, installedVersionCode)
    }

    /**
     * Download + stage, allowed only against an offer the manager itself holds —
     * the page never supplies a URL.
     */
    private fun handleDownloadAppUpdate(requestId: String) {
        Thread {
            val state = try {
                var current = updateManager.state
                // Verified and Downloading are kept as they are. Any other state, including Failed
                // or idle ones, triggers a fresh manifest read before deciding.
                if (current !is com.pelnoza.poshost.update.AppUpdateState.Available &&
                    current !is com.pelnoza.poshost.update.AppUpdateState.Verified &&
                    current !is com.pelnoza.poshost.update.AppUpdateState.Downloading
                ) {
                    com.pelnoza.poshost.update.UpdateLog.i(
                        "download asked with no offer in memory (${current.javaClass.simpleName}): reading the manifest first",
                    )
                    current = refreshUpdateState()
                }
                // Only an Available offer starts staging. Verified and Downloading are returned
                // unchanged, so repeated taps do not start a second download.
                if (current is com.pelnoza.poshost.update.AppUpdateState.Available) {
                    updateManager.stage(current.entry, archiveInspector.installedSignerSha256())
                } else {
                    current
                }
            } catch (error: Exception) {
                com.pelnoza.poshost.update.UpdateLog.w(
                    "download threw: ${error.javaClass.simpleName} ${error.message.orEmpty().take(120)}",
                )
                com.pelnoza.poshost.update.AppUpdateState.Failed(
                    com.pelnoza.poshost.update.UpdateFailure.SIGNER_MISMATCH,
                    error.message.orEmpty(),
                )
            }
            resolve(requestId, updateResult(state))
        }.start()
    }

}
