package com.pelnoza.poshost

import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.webkit.WebView
import com.pelnoza.poshost.update.ApkInstaller
import com.pelnoza.poshost.update.AppUpdateManager
import com.pelnoza.poshost.update.AppUpdateState
import com.pelnoza.poshost.update.InstallLaunchResult
import com.pelnoza.poshost.update.UpdateLog
import java.io.File
import java.net.URL
import org.json.JSONObject

class PosBridge(
    private val webView: WebView,
    private val printer: ZkcPrinter,
    private val scanner: ZkcScanner,
    private val updateManager: AppUpdateManager,
    private val apkInstaller: ApkInstaller,
    private val terminalRole: String,
    private val installedVersionCode: Long,
    private val installedVersionName: String,
    private val configStore: ConfigStore,
    private val main: Handler,
    @Volatile private var lanBaseUrl: String
) {
    private fun handleInstallAppUpdate(requestId: String) {
        Thread {
            // If the in-memory state is not Verified, ask the manager to re-check
            // the manifest and the staged file before launching.
            runCatching {
                if (updateManager.state !is AppUpdateState.Verified) {
                    UpdateLog.i("install asked with no verified package in memory: checking the manifest and the staged file")
                    refreshUpdateState()
                }
            }.onFailure { UpdateLog.w("install refresh threw: ${it.javaClass.simpleName}") }
            main.post {
                runCatching {
                    when (apkInstaller.launch(updateManager.state)) {
                        InstallLaunchResult.InstallerLaunched ->
                            resolve(requestId, updateResult(updateManager.state)
                                .put("installState", "installer_launched"))
                        InstallLaunchResult.PermissionRequired ->
                            resolve(requestId, updateResult(updateManager.state)
                                .put("installState", "permission_required"))
                        InstallLaunchResult.Rejected ->
                            resolve(requestId, fail("UPDATE_NOT_VERIFIED", "update.notVerified", null))
                    }
                }.onFailure {
                    UpdateLog.w("install launch threw: ${it.javaClass.simpleName} ${it.message.orEmpty().take(120)}")
                    resolve(requestId, fail("INSTALL_LAUNCH_FAILED", "update.installLaunchFailed", it.message))
                }
            }
        }.start()
    }

    /**
     * Build the diagnostics bundle off the UI thread and resolve with its path
     * and size. The optional scene/locale come from the page.
     */
    private fun handleExportDiagnostics(requestId: String, payload: JSONObject) {
        Thread {
            try {
                val context = webView.context
                val dir = context.getExternalFilesDir("diagnostics")
                    ?: File(context.cacheDir, "diagnostics")
                val result = DiagnosticsExporter().export(
                    outDir = dir,
                    terminalRole = terminalRole,
                    installedVersionCode = installedVersionCode,
                    installedVersionName = installedVersionName,
                    lanBaseUrl = lanBaseUrl,
                    bridgeBound = printer.isBound,
                    printerStatus = runCatching { printer.status }.getOrNull(),
                    appUpdateAvailable = true,
                    scene = payload.optString("scene").ifBlank { null },
                    locale = payload.optString("locale").ifBlank { null },
                )
                resolve(requestId, ok("diagnostics.exported").put(
                    "payload", JSONObject().put("path", result.file.absolutePath).put("size", result.size)
                ))
            } catch (t: Throwable) {
                Log.e("PosBridge", "diagnostics export failed", t)
                resolve(requestId, fail("DIAGNOSTICS_EXPORT_FAILED", "diagnostics.exportFailed", t.message))
            }
        }.start()
    }

    /**
     * Wi-Fi recovery. Automatic calls only attempt a repair when the diagnosis
     * says it can heal; manual calls skip the diagnosis. Both pass the heal
     * throttle, which tracks manual calls separately.
     */
    private fun handleHealWifi(requestId: String, payload: JSONObject) {
        val manual = payload.optBoolean("manual", false)
        val probe = NetworkProbe(webView.context)
        try {
            if (!manual) {
                val baseUrl = payload.optString("baseUrl").ifBlank { lanBaseUrl }
                val diagnosis = probe.diagnose(baseUrl)
                if (!diagnosis.optBoolean("canHeal")) {
                    resolve(requestId, ok("network.healSkipped")
                        .put("payload", JSONObject()
                            .put("healed", false)
                            .put("reason", diagnosis.optString("verdict"))))
                    return
                }
            }
            val now = NetworkProbe.now()
            if (!NetworkProbe.throttle.tryAcquire(now, manual)) {
                resolve(requestId, ok("network.healThrottled")
                    .put("payload", JSONObject()
                        .put("healed", false)
                        .put("reason", "THROTTLED")
                        .put("waitMs", NetworkProbe.throttle.waitMs(now, manual))))
                return
            }
            val action = probe.heal()
            Log.i("PosBridge", "healWifi manual=$manual action=$action")
            resolve(requestId, ok("network.healed").put("payload",
                JSONObject().put("healed", true).put("action", action)))
        } catch (t: Throwable) {
            resolve(requestId, fail("HEAL_FAILED", "network.healFailed", t.message))
        }
    }

    /**
     * Adopt a LAN base address sent by the page. The shell parses and stores it
     * through NetworkDoctor before using it.
     */
    private fun handleSetLanBase(requestId: String, payload: JSONObject) {
        if (terminalRole != "waiter" && terminalRole != "cashier-terminal") {
            resolve(requestId, fail("PERMISSION_DENIED", "bridge.unknownCommand", null))
            return
        }
        val requested = payload.optString("baseUrl").trim().trimEnd(*charArrayOf())
        val parsed = NetworkDoctor.parseBase(requested)
            ?: run {
                resolve(requestId, fail("INVALID_BASE", "network.invalidBase", null))
                return
            }
        val next = NetworkDoctor.baseToStore(requested, configStore.host(), configStore.lanPort())
        if (next == null) {
            val sameEndpoint = parsed.first == configStore.host() &&
                parsed.second == configStore.lanPort()
            resolve(
                requestId,
                if (sameEndpoint) ok("network.baseSame").put("payload", JSONObject().put("changed", false))
                else fail("INVALID_BASE", "network.invalidBase", null),
            )
            if (sameEndpoint && lanBaseUrl.trimEnd(*charArrayOf()) != requested) lanBaseUrl = requested
            return
        }
        val (host, port) = next
        val saved = configStore.save(
            host = host,
            uiPort = configStore.uiPort(),
            lanPort = port,
            storeNote = configStore.storeNote(),
            cloudBase = configStore.cloudBase(),
            licenseToken = configStore.licenseToken(),
            terminalRole = terminalRole,
        )
        if (!saved) {
            resolve(requestId, fail("SAVE_FAILED", "network.baseSaveFailed", null))
            return
        }
        // Follow the saved endpoint at once and sync it into the page.
        val previous = lanBaseUrl
        lanBaseUrl = "http://$host:$port"
        Log.i("PosBridge", "lan base follows the page's pairing: $previous -> $lanBaseUrl")
        main.post {
            webView.evaluateJavascript(RuntimeConfigInjection.baseSyncScript(lanBaseUrl), null)
        }
        resolve(requestId, ok("network.baseSaved").put("payload",
            JSONObject().put("changed", true).put("previous", previous).put("current", lanBaseUrl)))
    }

    /**
     * Verify a staff login against the paired local PC on a background thread.
     * Role and device ID come from the native side, never from JavaScript.
     */
    private fun handlePairedDeviceLogin(requestId: String, payload: JSONObject) {
        Thread {
            try {
                require(terminalRole == "waiter" || terminalRole == "cashier-terminal")
                require(payload.optString("baseUrl").trimEnd(*charArrayOf()) == lanBaseUrl.trimEnd(*charArrayOf()))
                // ANDROID_ID, or the device model when it is missing or blank.
                val androidId = Settings.Secure.getString(
                    webView.context.contentResolver, Settings.Secure.ANDROID_ID
                )?.takeIf { it.isNotBlank() } ?: Build.MODEL
                val credentials = DevicePairingCredentialStore(webView.context)
                val auth = PairedDeviceAuthClient(
                    lanBaseUrl,
                    terminalRole,
                    androidId,
                    credentials::post,
                )
                val authorized = if (payload.optString("cashierId").isNotBlank()) {
                    auth.loginByPin(
                        payload.optString("cashierId"),
                        payload.optString("pin"),
                    )
                } else {
                    auth.login(
                        payload.optString("username"),
                        payload.optString("password"),
                        payload.optBoolean("account", false),
                    )
                }
                resolve(requestId, ok("device.loginVerified").put("payload", authorized))
            } catch (e: DeviceLoginException) {
                resolve(requestId, fail(e.code, "device.loginUnverified", null))
            } catch (t: Throwable) {
                resolve(requestId, fail("DEVICE_LOGIN_UNVERIFIED", "device.loginUnverified", null))
            }
        }.start()
    }

    /**
     * Load the staff roster from the paired local PC on a background thread.
     */
    private fun handleStaffRoster(requestId: String, payload: JSONObject) {
        Thread {
            try {
                require(terminalRole == "waiter" || terminalRole == "cashier-terminal")
                require(payload.optString("baseUrl").trimEnd(*charArrayOf()) == lanBaseUrl.trimEnd(*charArrayOf()))
                val androidId = Settings.Secure.getString(
                    webView.context.contentResolver, Settings.Secure.ANDROID_ID
                )?.takeIf { it.isNotBlank() } ?: Build.MODEL
                val credentials = DevicePairingCredentialStore(webView.context)
                val auth = PairedDeviceAuthClient(
                    lanBaseUrl,
                    terminalRole,
                    androidId,
                    credentials::post,
                )
                resolve(requestId, ok("device.rosterLoaded").put("payload", auth.roster()))
            } catch (e: DeviceLoginException) {
                resolve(requestId, fail(e.code, "device.loginUnverified", null))
            } catch (t: Throwable) {
                resolve(requestId, fail("DEVICE_LOGIN_UNVERIFIED", "device.loginUnverified", null))
            }
        }.start()
    }

    /**
     * Pair with a four-digit code: through the current LAN base, or, for
     * waiters, through another till address turned into a pairing QR payload.
     */
    private fun handlePairByCode(requestId: String, payload: JSONObject) {
        Thread {
            try {
                require(terminalRole == "waiter" || terminalRole == "cashier-terminal")
                val requested = payload.optString("baseUrl").trimEnd(*charArrayOf())
                val code = payload.optString("code")
                if (!Regex("^[0-9]{4}$").matches(code)) {
                    resolve(requestId, fail("PAIRING_CODE_INVALID", "waiterPairingCodeInvalid", null))
                    return@Thread
                }
                if (requested == lanBaseUrl.trimEnd(*charArrayOf())) {
                    // An unparsable base falls back to an empty host and port 9275.
                    val host = runCatching { URL(lanBaseUrl).host }.getOrDefault("")
                    val port = runCatching { URL(lanBaseUrl).port.takeIf { it > 0 } }.getOrNull() ?: 9275
                    val (status, peerId) = registerWithCode(host, port, code)
                    resolve(
                        requestId,
                        ok("lan.pairingDone").put(
                            "payload",
                            JSONObject().put("status", status).put("peerId", peerId),
                        ),
                    )
                    return@Thread
                }
                require(terminalRole == "waiter")
                val target = URL(requested)
                val port = target.port.takeIf { it > 0 } ?: 9275
                val qr = parsePairQrPayload(
                    pairQrLink(PairQrPayload(code, target.host, port, null)),
                ) ?: throw IllegalArgumentException("till address is not a private LAN address")
                pairFromQr(requestId, qr)
            } catch (e: DeviceLoginException) {
                Log.w(
                    "PosBridge",
                    "pairByCode rejected: ${e.javaClass.simpleName}: ${e.code}",
                )
                resolve(requestId, fail(e.code, "waiterPairingCodeRejected", null))
            } catch (t: Throwable) {
                Log.w(
                    "PosBridge",
                    "pairByCode failed: ${t.javaClass.simpleName}: ${t.message}",
                )
                resolve(requestId, fail(
                    WaiterNetwork.pairingFailureCode(t),
                    "waiterPairingCodeRejected",
                    null,
                ))
            }
        }.start()
    }

    /**
     * Start the scanner on the main thread for a pairing QR link. Every outcome
     * resolves once: cancel → PAIR_QR_CANCELLED, a non-link → PAIR_QR_INVALID,
     * a scanner that does not start → SCANNER_UNAVAILABLE. The pairing network
     * call runs on its own thread.
     */
    private fun handleScanPairQr(requestId: String) {
        if (terminalRole != "waiter") {
            resolve(requestId, fail("PERMISSION_DENIED", "bridge.unknownCommand", null))
            return
        }
        main.post {
            val started = scanner.startPairQrScan { raw ->
                val qr = parsePairQrPayload(raw)
                when {
                    raw == null ->
                        resolve(requestId, fail("PAIR_QR_CANCELLED", "waiterPairQrCancelled", null))
                    qr == null ->
                        resolve(requestId, fail("PAIR_QR_INVALID", "waiterPairQrInvalid", null))
                    else -> Thread { pairFromQr(requestId, qr) }.start()
                }
            }
            if (!started) {
                resolve(requestId, fail("SCANNER_UNAVAILABLE", "scanner.notBound", null))
            }
        }
    }

}
