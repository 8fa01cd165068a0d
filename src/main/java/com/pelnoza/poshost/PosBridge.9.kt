package com.pelnoza.poshost

import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.pelnoza.poshost.update.UpdateOriginPolicy
import org.json.JSONObject

class PosBridge(
    private val webView: WebView,
) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * The script exits early when window.posHost already exists, so injecting it again keeps the
     * first instance and its pending requests. Each call gets a 'req_N' id that __posHostResolve
     * uses to find its promise. A string payload is parsed as JSON, with an empty string becoming
     * {}. If handle throws, the entry is removed so it never waits forever.
     */
    private val SHIM_JS = """
        (() => {
          if (window.posHost) return;
          const pending = new Map();
          const listeners = new Set();
          let nextId = 1;
          const call = (command, payload = {}) => new Promise((resolve, reject) => {
            const requestId = 'req_' + (nextId++);
            let envelope;
            try {
              envelope = {
                contractVersion: 1,
                requestId,
                command,
                body: typeof payload === 'string' ? JSON.parse(payload || '{}') : (payload || {}),
              };
            } catch (error) {
              reject(error);
              return;
            }
            pending.set(requestId, { resolve, reject });
            try {
              window.PosBridge.handle(JSON.stringify(envelope));
            } catch (error) {
              pending.delete(requestId);
              reject(error);
            }
          });
          window.posHost = {
            contractVersion: 1,
            call,
            onEvent(listener) {
              listeners.add(listener);
              return () => listeners.delete(listener);
            },
            invoke: call,
            addEventListener: (name, listener) => window.addEventListener(name, listener),
            removeEventListener: (name, listener) => window.removeEventListener(name, listener),
          };
          window.__posHostResolve = (requestId, resultJson) => {
            const deferred = pending.get(requestId);
            if (!deferred) return;
            pending.delete(requestId);
            try {
              const payload = JSON.parse(resultJson);
              const result = payload && payload.result !== undefined ? payload.result : payload;
              if (result && result.success === false) {
                const error = new Error(result.messageKey || result.error || result.errorCode || 'Request failed');
                Object.assign(error, result);
                deferred.reject(error);
                return;
              }
              deferred.resolve(result && result.result !== undefined ? result.result : result);
            } catch (error) {
              deferred.reject(error);
            }
          };
          window.__posHostEvent = (payloadJson) => {
            let event;
            try { event = typeof payloadJson === 'string' ? JSON.parse(payloadJson) : payloadJson; }
            catch { return; }
            for (const listener of listeners) {
              try { listener(event); } catch (_) {}
            }
            try { window.dispatchEvent(new CustomEvent('pelnoza:event', { detail: event })); }
            catch (_) {}
            try { window.dispatchEvent(new MessageEvent('message', { data: event })); }
            catch (_) {}
          };
        })();
    """.trimIndent()

    /**
     * Every failure defaults to retryable; callers that must not retry overwrite it with put.
     */
    private fun fail(errorCode: String, messageKey: String, detail: String? = null): JSONObject {
        val response = JSONObject()
            .put("success", false)
            .put("errorCode", errorCode)
            .put("messageKey", messageKey)
            .put("retryable", true)
        if (detail != null) response.put("detail", detail)
        return response
    }

    /**
     * The job was not sent again; printed and sentToPrinter are both false.
     */
    private fun duplicateSuppressed(jobKey: String) = ok("print.duplicateSuppressed")
        .put("duplicateSuppressed", true)
        .put("printed", false)
        .put("sentToPrinter", false)
        .put("printJobKey", jobKey)

    /**
     * This overrides fail's default, so the page is told not to retry.
     */
    private fun uncertainPrint(jobKey: String, state: PhysicalPrintLedger.State) = fail(
        "PRINT_STATE_UNCERTAIN",
        "printer.uncertain",
    )
        .put("retryable", false)
        .put("ledgerState", state.name.lowercase())
        .put("printJobKey", jobKey)

    private fun printPayloadConflict(jobKey: String) = fail(
        "PRINT_PAYLOAD_CONFLICT",
        "printer.payloadConflict",
    )
        .put("retryable", false)
        .put("printJobKey", jobKey)

    /**
     * Both arguments are passed through JSONObject.quote so they arrive as JS string literals. The
     * shim then parses the result text, rejects when success is false, and ignores ids it no
     * longer holds.
     */
    private fun resolve(requestId: String, result: JSONObject) {
        runJs(
            "window.__posHostResolve && window.__posHostResolve(${JSONObject.quote(requestId)}, ${JSONObject.quote(result.toString())});",
        )
    }

    private fun runJs(js: String) {
        // WebView calls must run on the main thread, so posting here lets callers resolve from any
        // thread.
        main.post {
            // A failing evaluateJavascript is logged instead of escaping the main-thread callback.
            try {
                webView.evaluateJavascript(js, null)
            } catch (e: Throwable) {
                android.util.Log.w("PosBridge", "evaluateJavascript failed: ${e.message}")
            }
        }
    }

    fun injectedShim(): String = SHIM_JS

    /**
     * An empty wireCode is left out of the message, so status 404 with "" gives "LAN HTTP 404".
     */
    private class LanHttpException(
        val status: Int,
        val wireCode: String,
    ) : IllegalStateException(
        if (wireCode.isEmpty()) "LAN HTTP $status" else "LAN HTTP $status $wireCode",
    )

    companion object {
        // Commands that physically render to a printer; a hardware dry-run build suppresses them.
        val DRY_RUN_COMMANDS = setOf(
            "printReceipt",
            "printCupLabel",
            "printQr",
            "printTableQr",
            "printQueueTicket",
            "testPrinter",
            "calibrateLabelPrinter",
        )

        // Debug tooling is enabled when the application flags mark the app debuggable.
        fun debugToolsEnabled(applicationFlags: Int): Boolean =
            (applicationFlags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        // Only a package ending in .v6dev runs printing as a dry run.
        fun isHardwareDryRun(packageName: String): Boolean =
            packageName.endsWith(".v6dev")

        val updateOrigins: UpdateOriginPolicy by lazy {
            UpdateOriginPolicy.forOverride("")
        }

        /**
         * Selects the update manifest for the requesting host package.
         * An unrecognized package gets no manifest at all. An override manifest
         * is used only when it belongs to the same app family; otherwise the
         * family's own manifest is returned.
         */
        fun updateManifestUrlFor(
            packageName: String,
            origins: UpdateOriginPolicy = updateOrigins,
        ): String? {
            // An unknown package returns null before any override is considered.
            val family = when (packageName) {
                "com.pelnoza.poshost", "com.pelnoza.waiter" -> AppFamily.V6
                AppFamily.V7.cashierPackage, AppFamily.V7.waiterPackage -> AppFamily.V7
                else -> return null
            }
            // An override is kept only when its "/download/v7/" segment matches the family. A V7
            // package needs the segment, and a V6 package needs it absent.
            origins.overrideManifestUrl
                ?.takeIf { (family == AppFamily.V7) == it.contains("/download/v7/") }
                ?.let { return it }
            return family.manifestUrl
        }

        /**
         * The return value is whatever the chosen sync call returns.
         */
        fun dispatchSyncWake(core: LocalCoreRuntime, force: Boolean): Boolean =
            if (force) core.forceSync() else core.triggerSync()
    }
}
