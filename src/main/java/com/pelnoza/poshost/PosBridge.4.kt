package com.pelnoza.poshost

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.webkit.WebView
import com.pelnoza.poshost.update.AppUpdateState
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Answers WebView commands by calling resolve with the caller's requestId. Network and till work
 * runs on fresh threads, so resolve is also called off the main thread.
 */
class PosBridge(
    private val webView: WebView,
    private val terminalRole: String,
    private val installedVersionCode: Long,
    private val installedVersionName: String,
    private val configStore: ConfigStore,
    private val pendingPairCode: PendingPairCode?,
    private val waiterJoinEntry: WaiterJoinEntry?,
    private val tillSetup: TillSetupBridge?,
    lanBaseUrl: String,
) {
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var lanBaseUrl: String = lanBaseUrl

    /**
     * Registers with the host from a scanned pairing QR code. When the host or port
     * differs from the current LAN endpoint, the new endpoint is saved and the host
     * activity is recreated.
     */
    private fun pairFromQr(requestId: String, qr: PairQrPayload) {
        try {
            val configured = URL(lanBaseUrl)
            val host = qr.host ?: configured.host
            val port = qr.port ?: configured.port.takeIf { it > 0 } ?: 9275
            val defaultPort = configured.port.takeIf { it > 0 } ?: 9275
            val hostChanged = host != configured.host || port != defaultPort

            // Register first and save only on success: a rejected/expired code
            // must not change the host the app talks to.
            val (status, peerId) = registerWithCode(host, port, qr.code)

            if (hostChanged) {
                // The saved endpoint always gets the waiter role, whatever terminalRole this
                // bridge was built with.
                configStore.save(host, null, port = port, source = "waiter endpoint", terminalRole = "waiter")
            }
            resolve(
                requestId,
                ok("lan.pairingDone").put(
                    "payload",
                    JSONObject()
                        .put("status", status)
                        .put("peerId", peerId)
                        .put("hostChanged", hostChanged)
                        .put("host", host)
                        .put("port", port),
                ),
            )
            // Recreate the host activity once the new endpoint is saved.
            if (hostChanged) {
                // Runs 1.5 s after the result has been resolved. Nothing is recreated when the
                // WebView context is not an Activity.
                main.postDelayed({ (webView.context as? Activity)?.recreate() }, 1500)
            }
        } catch (error: DeviceLoginException) {
            // Logs only the class name and rejection code, never the message.
            Log.w("PosBridge", "scanPairQr rejected: ${error.javaClass.simpleName}: ${error.code}")
            resolve(
                requestId,
                fail(
                    errorCode = error.code,
                    messageKey = "waiterPairingCodeRejected",
                ),
            )
        } catch (error: Throwable) {
            Log.w("PosBridge", "scanPairQr failed: ${error.javaClass.simpleName}: ${error.message}")
            resolve(
                requestId,
                fail(
                    errorCode = WaiterNetwork.pairingFailureCode(error),
                    messageKey = "waiterPairingCodeRejected",
                ),
            )
        }
    }

    /**
     * Registers this device with the host at [host]:[port] using a pairing code and
     * returns the registration status together with the device's peer id.
     */
    private fun registerWithCode(host: String, port: Int, code: String): Pair<String, String> {
        // Falls back to the device model when ANDROID_ID is null or blank.
        val deviceId =
            Settings.Secure.getString(webView.context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotBlank() }
                ?: Build.MODEL
        val credentialStore = DevicePairingCredentialStore(webView.context)
        val client =
            PairedDeviceAuthClient(
                "http://$host:$port",
                terminalRole,
                deviceId,
                credentialStore::getOrCreate,
            )
        // The same getOrCreate is handed to the client, so the credential is keyed by host, port
        // and the client's peer id.
        val credential = credentialStore.getOrCreate(host, port, client.peerId)
        val result =
            client.registerByCode(code, credential, Build.MODEL, currentLanIpv4().orEmpty())
        return result to client.peerId
    }

    private fun handleStartWaiterJoin(requestId: String) {
        val entry = waiterJoinEntry
        // launch() runs only for a waiter with an entry. Otherwise the page gets the
        // unknown-command message.
        if (terminalRole == "waiter" && entry != null && entry.launch()) {
            resolve(requestId, ok(messageKey = "lan.waiterJoinStarted"))
        } else {
            resolve(
                requestId,
                fail(
                    errorCode = "PERMISSION_DENIED",
                    messageKey = "bridge.unknownCommand",
                ),
            )
        }
    }

    private fun handleTillSetup(command: String, requestId: String, payload: JSONObject) {
        val bridge = tillSetup
        if (bridge == null) {
            resolve(requestId, fail("PERMISSION_DENIED", messageKey = "bridge.unknownCommand"))
            return
        }
        Thread {
            try {
                val data =
                    when (command) {
                        "tillSetupInfo" -> bridge.info().put("ok", true)
                        "tillSetupFinish" -> {
                            bridge.finish()
                            JSONObject().put("ok", true)
                        }
                        "tillSetupNative" -> {
                            bridge.openNative()
                            JSONObject().put("ok", true)
                        }
                        "tillUnbind" -> bridge.unbind()
                        else -> bridge.call(payload.optString("op"), payload)
                    }
                resolve(requestId, ok(messageKey = "till.setup").put("payload", data))
            } catch (error: Throwable) {
                resolve(
                    requestId,
                    fail("TILL_SETUP_FAILED", messageKey = "till.setupFailed", detail = error.message),
                )
            }
        }.start()
    }

    private fun handleTakePendingPairCode(requestId: String) {
        if (terminalRole != "waiter") {
            resolve(requestId, fail("PERMISSION_DENIED", messageKey = "bridge.unknownCommand"))
            return
        }
        // With no pending code holder, this reports ready with a null code. Readiness is read
        // before take().
        val ready = pendingPairCode?.isReady() ?: true
        val code = pendingPairCode?.take()
        resolve(
            requestId,
            ok(messageKey = "lan.pendingPairCode").put(
                "payload",
                JSONObject().put("ready", ready).put("code", code ?: JSONObject.NULL),
            ),
        )
    }

    private fun handleStartLanPairing(requestId: String, payload: JSONObject) {
        Thread {
            try {
                val lanHost = currentLanIpv4() ?: run {
                    resolve(requestId, fail(errorCode = "LAN_ADDRESS_UNAVAILABLE", messageKey = "lan.addressUnavailable"))
                    // Leaves the thread lambda once the failure has been resolved.
                    return@Thread
                }
                // Uses 9275 when the base URL is malformed or has no port.
                val port = try {
                    URL(lanBaseUrl).port.takeIf { it > 0 } ?: 9275
                } catch (_: Throwable) {
                    9275
                }
                val response = postLanJson(
                    path = "/lan/pairing/code",
                    body = JSONObject(),
                    sessionToken = payload.optString("sessionToken"),
                )
                // Copies the response and fills host and port only where the server omitted them.
                val result = JSONObject(response.toString())
                    .put("host", response.optString("host", lanHost))
                    .put("port", response.optInt("port", port))
                resolve(requestId, ok(messageKey = "lan.pairingStarted").put("payload", result))
            } catch (error: Throwable) {
                resolve(requestId, fail("LAN_PAIRING_FAILED", messageKey = lanPairingMessageKey(error), detail = error.message))
            }
        }.start()
    }

    private fun handleConfigureLanPeer(requestId: String, payload: JSONObject) {
        Thread {
            try {
                val peerId = payload.optString("peerId")
                // Defaults to approving the peer when the page sends no status.
                val status = payload.optString("status", "approved")
                // An empty peerId yields a path ending in "/peers/".
                val path = "/lan/pairing/peers/${URLEncoder.encode(peerId, "UTF-8")}"
                val response = postLanJson(
                    path = path,
                    body = JSONObject().put("status", status),
                    sessionToken = payload.optString("sessionToken"),
                )
                resolve(requestId, ok(messageKey = "lan.peerConfigured").put("payload", response))
            } catch (error: Throwable) {
                resolve(requestId, fail("LAN_PEER_CONFIG_FAILED", messageKey = lanPairingMessageKey(error), detail = error.message))
            }
        }.start()
    }

    private fun handleListLanPeers(requestId: String, payload: JSONObject) {
        Thread {
            try {
                val response = getLanJson("/lan/pairing/peers", payload.optString("sessionToken"))
                resolve(requestId, ok(messageKey = "lan.peersReady").put("payload", response))
            } catch (error: Throwable) {
                Log.w("PosBridge", "LAN peer list fallback: ${error.message}")
                resolve(requestId, fail("LAN_PEER_LIST_FAILED", messageKey = "lan.peerInvalid", detail = error.message))
            }
        }.start()
    }

    private fun getLanJson(path: String, sessionToken: String): JSONObject =
        requestLanJson("GET", path, null, sessionToken)

    private fun postLanJson(path: String, body: JSONObject, sessionToken: String): JSONObject =
        requestLanJson("POST", path, body, sessionToken)

    private fun lanPairingMessageKey(error: Throwable): String =
        when ((error as? LanHttpException)?.wireCode) {
            "pairing_manager_required", "manager_required" -> "lan.managerRequired"
            "pairing_scope_mismatch" -> "lan.pairingScopeMismatch"
            else -> "lan.pairingInvalid"
        }

    private fun requestLanJson(method: String, path: String, body: JSONObject?, sessionToken: String): JSONObject {
        // A blank token is refused. CR or LF are rejected so the token cannot add extra header
        // lines to the Authorization value.
        require(sessionToken.isNotBlank() && !sessionToken.contains('\r') && !sessionToken.contains('\n')) { "LAN session required" }
        // Trimming avoids a double slash, since every path starts with '/'.
        val url = "${lanBaseUrl.trimEnd('/')}$path"
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connect and read each wait at most 2.5 s.
            connectTimeout = 2500
            readTimeout = 2500
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $sessionToken")
        }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val status = connection.responseCode
        // errorStream can be null, in which case the body text is empty.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        connection.disconnect()
        if (status !in 200..299) {
            // A non-JSON error body gives an empty wire code, so the message is just "LAN HTTP
            // <status>".
            val code = try {
                JSONObject(text).optString("code")
            } catch (_: Throwable) {
                ""
            }
            throw LanHttpException(status, code)
        }
        // An empty or non-JSON 2xx body throws here, and the callers' catch blocks turn that into
        // a failure.
        return JSONObject(text)
    }

    private fun canInstallPackages(): Boolean =
        runCatching {
            // Before Android O there is no per-app install permission to check. Any exception
            // counts as not allowed.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                webView.context.packageManager.canRequestPackageInstalls()
        }.getOrDefault(false)

    private fun updateResult(state: AppUpdateState): JSONObject {
        val data =
            JSONObject()
                .put("installedVersionCode", installedVersionCode)
                .put("installedVersionName", installedVersionName)
                .put("canInstall", canInstallPackages())
                .put("channel", if (terminalRole == "waiter") "waiter" else "cashier")
        when (state) {
            AppUpdateState.Idle -> data.put("state", "idle")
            is AppUpdateState.UpToDate -> data.put("state", "up_to_date").putEntry(state.entry)
            is AppUpdateState.Available -> data.put("state", "available").putEntry(state.entry)
            is AppUpdateState.Downloading ->
                data.put("state", "downloading")
                    .put("downloadedBytes", state.bytes)
                    .putEntry(state.entry)
            is AppUpdateState.Verified -> data.put("state", "verified").putEntry(state.entry)
            is AppUpdateState.Failed ->
                data.put("state", "failed")
                    .put("failure", state.reason.name.lowercase())
                    .put("detail", state.detail)
        }
        // Only Failed reports success false, and only Failed is marked retryable.
        val failed = state is AppUpdateState.Failed
        return JSONObject().apply {
            put("success", !failed)
            put("messageKey", if (failed) "update.failed" else "update.state")
            put("retryable", failed)
            put("payload", data)
        }
    }

    /**
     * The server's code is appended to the message only when present.
     */
    private class LanHttpException(val status: Int, val wireCode: String) :
        IllegalStateException(if (wireCode.isEmpty()) "LAN HTTP $status" else "LAN HTTP $status $wireCode")

}
