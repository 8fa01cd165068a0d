/*
 * Bridges a WebView page to the till's native hardware and services: receipt and label printers,
 * the scanner and camera scanner, the scale, app updates, LAN pairing and staff login, network
 * repair and status reports. The page loads the script from injectedShim, whose facades call
 * invoke with a command name, a JSON envelope and a requestId. invoke answers at once with a bare
 * acceptance and dispatches on the command; most handlers then finish on a new thread or on the
 * main looper. The real result always comes back through resolve, which evaluates __posHostResolve
 * in the page. The handlers share lanBaseUrl, dryRun, pendingScanIds, lastRendered, the print
 * ledger and the printer profile store.
 */
package com.pelnoza.poshost

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.pelnoza.poshost.update.AndroidArchiveInspector
import com.pelnoza.poshost.update.ApkInstaller
import com.pelnoza.poshost.update.AppUpdateManager
import com.pelnoza.poshost.update.AppUpdateState
import com.pelnoza.poshost.update.InstallLaunchResult
import com.pelnoza.poshost.update.UpdateEntry
import com.pelnoza.poshost.update.UpdateLog
import com.pelnoza.poshost.update.UpdateOriginPolicy
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.HashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * poshost JS↔Native 桥:把本地收银内核接入 pos-ui。
 *
 * 两路门面:
 *  - 轨A(pos-ui):`window.DamoAndroidBridge.invoke(command, envelope)`
 *  - 轨B(便捷门面):`window.NativePrinter.*` / `window.NativeScanner.*`
 * 两路都经 JS 侧同一个 `send` 调 `native.invoke(command, envelopeJson, requestId)`,
 * 原生完成后经 `__posHostResolve(requestId, resultJson)` 兑现 pending Promise。
 *
 * Connects JS requests to the printer, scanner and renderer. Every request is answered through
 * resolve() with its requestId.
 *
 * Answers WebView commands by calling resolve with the caller's requestId. Network and till work
 * runs on fresh threads, so resolve is also called off the main thread.
 */
class PosBridge(
    private val webView: WebView,
    private val printer: ZkcPrinter,
    private val labelPrinter: BluetoothSppLabelPrinter,
    private val renderer: ReceiptRenderer,
    private val scanner: ZkcScanner,
    private val updateManager: AppUpdateManager,
    private val archiveInspector: AndroidArchiveInspector,
    private val apkInstaller: ApkInstaller,
    /** Роль терминала; только "cashier" получает syncQueue и syncNow. */
    private val terminalRole: String,
    /** versionCode установленной копии PosHost. */
    private val installedVersionCode: Long,
    private val installedVersionName: String,
    /** 启动时的 LAN 基址 */
    lanBaseUrlAtStart: String,
    /** Локальное ядро; null → syncMode "legacy". Источник localStatus/syncMode. */
    private val localCoreRuntime: LocalCoreRuntime?,
    /** Общий persistence слой PosHost для настроечных значений устройства. */
    private val configStore: ConfigStore,
    /** Канал весов. */
    private val scale: ScaleChannel = ScaleChannel(),
    private val hardwareDryRun: Boolean = false,
    private val customerDisplay: CustomerDisplayHub = CustomerDisplayHub(),
    private val forgotPinEntry: ForgotPinEntry? = null,
    private val debugTools: Boolean = false,
    private val pendingPairCode: PendingPairCode? = null,
    private val waiterJoinEntry: WaiterJoinEntry? = null,
    private val tillSetup: TillSetupBridge? = null,
    ) {
    // The most recently rendered ticket, and an observer for it.
    /** 渲染出票据位图后的预览回调 */
    var onPreview: ((Bitmap) -> Unit)? = null

    // Последний отрендеренный чек.
    /** 最近一次渲染出的票据位图 */
    @Volatile
    var lastRendered: Bitmap? = null

    /**
     * Time of the last weight log line, from SystemClock.elapsedRealtime in milliseconds.
     * logWeightFrame compares it with lastWeightLog so an unchanged frame is written at most once
     * per 5000 ms.
     */
    private var lastWeightLogAt: Long = 0L

    /**
     * Lazy, so it is built the first time localStatus reads it, from the package name and the
     * installed version. The same instance supplies appFamily, appLabel and commit for every later
     * status call.
     */
    private val identity: AppIdentity by lazy {
        AppIdentity.of(webView.context.packageName, installedVersionName, installedVersionCode)
    }

    /** 主线程投递 */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Lazy, because webView.context is only needed when the pairing registry first touches
     * storage. Kept in its own private preferences file, apart from the last-print record.
     */
    private val pairingPrefs: SharedPreferences by lazy {
        webView.context.getSharedPreferences("pelnoza_lan_pairing", Context.MODE_PRIVATE)
    }

    /** LAN 配对登记表,持久化在 [pairingPrefs] 的 "registry" 键 */
    private val pairingRegistry: LanPairingRegistry by lazy {
        // The registry gets a reader and a writer for one string under "registry". A missing key
        // reads as an empty string. Writes go through apply, so they reach disk asynchronously and
        // the caller does not wait.
        LanPairingRegistry(
            { pairingPrefs.getString("registry", "") ?: "" },
            { pairingPrefs.edit().putString("registry", it).apply() },
        )
    }

    /**
     * Starts as lanBaseUrlAtStart and can be replaced later; volatile so a write on one thread is
     * seen by readers on another.
     *
     * This is volatile because bridge calls arrive on the WebView's JavaScript thread while the
     * network probe threads read it.
     *
     * LAN-origin сервиса: база для мониторинга сканов и источник lanPort.
     */
    @Volatile
    private var lanBaseUrl: String = lanBaseUrlAtStart

    /**
     * Holds the bound label-printer profile and the receipt-enabled flag. Printing, route listing,
     * binding, unbinding and the capability manifest all read and change this one lazily created
     * store.
     */
    private val printerProfiles: LocalPrinterProfileStore by lazy {
        LocalPrinterProfileStore(webView.context)
    }

    /**
     * Tracks physical print jobs by job key and payload fingerprint. Both print paths call begin
     * before sending, then exactly one of markSent, markSafeFailure or markUncertain, so a
     * repeated request for the same job can be suppressed or blocked instead of printing twice.
     */
    private val physicalPrintLedger: PhysicalPrintLedger by lazy {
        PhysicalPrintLedger(webView.context)
    }

    /**
     * Holds a single JSON record under the key "last". persistLastPrint overwrites it after every
     * print outcome, and lastPrintResult reads it back.
     */
    private val lastPrintPrefs: SharedPreferences by lazy {
        webView.context.getSharedPreferences("pelnoza_last_print_result", Context.MODE_PRIVATE)
    }

    /**
     * Separate from the constructor's hardwareDryRun flag, and true from construction.
     *
     * Сухой запуск печати: каждый чек рендерится как обычно (в т.ч. QR), но
     * на принтер НЕ отправляется.
     */
    @Volatile
    var dryRun: Boolean = true

    // Id запросов сканирования, на которые ещё не ответили.
    /** requestId ожидающих `scanCode`; все резолвятся первым пришедшим кодом. */
    private val pendingScanIds = ArrayList<String>()

    /**
     * Every hardware scan is routed into dispatchScan. Kotlin runs property initializers and init
     * blocks in textual order, and pendingScanIds is declared above this block, so the list
     * already exists when the callback is installed.
     */
    init {
        scanner.onScan = { code -> dispatchScan(code) }
    }

    /**
     * Remembers which USB device addresses were asked for permission, and when.
     * UsbPermissionPolicy.due reads a snapshot of it. Both the automatic request path and the
     * page-driven request mark it, so an explicit ask also counts for the automatic path.
     */
    private val usbAskLog = UsbPermissionPolicy.AskLog()

    /** Последний залогированный кадр веса и время его записи — одинаковые кадры логируются не чаще раза в 5 с. */
    private var lastWeightLog: String = ""

    /**
     * The JavaScript the page must run to get its facades. The native object name is put in by the
     * string template, and ${'$'} yields a literal dollar so the regex anchors at the end of the
     * command name. Client-side timeouts per command: downloadAppUpdate gets 1,200,000 ms; names
     * starting with "print" get 45,000 ms; names ending in "AppUpdate" get 180,000 ms; the rest
     * get 20,000 ms. For example, checkAppUpdate waits 180 s. scanCode and startScan take a
     * separate path that also reads keyboard-wedge input and gives up after 50,000 ms.
     */
    private val SHIM_JS =
        ("""
(function(){
  // Seen on a real device (2026-10-26): the host re-runs this script on EVERY document load
  // (onPageFinished). The previous version returned early on a one-shot installed flag, which could
  // latch a document in which the native object was not attached yet; after a refresh/navigation
  // the whole page then lived on without window.DamoAndroidBridge (pairing page stuck on the
  // waiting text until poshost restarted). Idempotency is now keyed on the facades themselves.
  var native = window.${NATIVE_OBJECT};
  if (!native) {
    console.warn('[poshost] native bridge object missing; facades not installed');
    return;
  }
  if (window.__posHostInstalled && window.DamoAndroidBridge && window.NativePrinter && window.NativeScanner) {
    console.log('[poshost] bridge facades already installed in this document');
    return;
  }
  window.__posHostInstalled = true;
  var pending = {};       // requestId -> {resolve}
  var seq = 0;
  function nextId(){ return 'r' + (++seq) + '_' + Date.now(); }
  function timeoutFor(command){
    if (command === 'downloadAppUpdate') return 1200000;
    return /^print/.test(command) ? 45000 : (/AppUpdate${'$'}/.test(command) ? 180000 : 20000);
  }

  // 原生完成异步操作后回调:兑现对应 Promise
  window.__posHostResolve = function(requestId, resultJson){
    var p = pending[requestId];
    if (!p) return;
    delete pending[requestId];
    var res;
    try { res = JSON.parse(resultJson); } catch(e){ res = { success:false, messageKey:'bridge.parseError', retryable:true }; }
    p(res);
  };

  function dispatchNativeScan(code){
    if (!code) return;
    if (typeof window.__posHostOnScan === 'function') window.__posHostOnScan(code);
  }

  // 底层:发一条带 requestId 的命令,返回 Promise<BridgeResult>
  function send(command, payload){
    if (command === 'scanCode' || command === 'startScan') return sendScan(command, payload);
    return new Promise(function(resolve){
      var id = nextId();
      pending[id] = resolve;
      var envelope = { version:1, command:command, timeoutMs:15000, payload: payload || {} };
      try {
        native.invoke(command, JSON.stringify(envelope), id);
      } catch(e){
        delete pending[id];
        resolve({ success:false, errorCode:'BRIDGE_UNAVAILABLE', messageKey:'bridge.invokeThrew', retryable:true });
      }
      // 超时兜底
      setTimeout(function(){
        if (pending[id]){ delete pending[id]; resolve({ success:false, errorCode:'COMMAND_TIMEOUT', messageKey:'bridge.timeout', retryable:true }); }
      }, timeoutFor(command));
    });
  }

  function sendScan(command, payload){
    return new Promise(function(resolve){
      var id = nextId();
      var done = false;
      var buffer = '';
      var idleTimer = null;
      var lastKeyEvent = null;
      function cleanup(){
        window.removeEventListener('keydown', onKey, true);
        document.removeEventListener('keydown', onKey, true);
        if (idleTimer) clearTimeout(idleTimer);
        delete pending[id];
      }
      function finish(result){
        if (done) return;
        done = true;
        cleanup();
        resolve(result);
      }
      function finishCode(code){
        code = String(code || '').trim();
        if (code.length < 4) return;
        dispatchNativeScan(code);
        finish({ success:true, messageKey:'scan.ok', retryable:false, code:code, payload:{ code:code }, source:'keyboard_wedge' });
      }
      function scheduleIdle(){
        if (idleTimer) clearTimeout(idleTimer);
        idleTimer = setTimeout(function(){ finishCode(buffer); }, 350);
      }
      function onKey(ev){
        // Both capture listeners see the same keydown; it is taken once.
        if (done || ev === lastKeyEvent) return;
        lastKeyEvent = ev;
        var key = ev && ev.key ? String(ev.key) : '';
        if (key === 'Enter' || key === 'Tab'){
          if (buffer.length >= 4){
            try { ev.preventDefault(); } catch(_){}
            finishCode(buffer);
          }
          return;
        }
        if (key === 'Backspace'){
          buffer = buffer.slice(0, -1);
          scheduleIdle();
          return;
        }
        if (key.length === 1){
          buffer += key;
          scheduleIdle();
        }
      }
      window.addEventListener('keydown', onKey, true);
      document.addEventListener('keydown', onKey, true);
      pending[id] = function(res){
        finish(res || { success:false, errorCode:'SCAN_FAILED', messageKey:'scanner.failed', retryable:true });
      };
      var envelope = { version:1, command:command, timeoutMs:45000, payload: payload || {} };
      try {
        if (document && document.body && document.body.focus) document.body.focus();
        native.invoke(command, JSON.stringify(envelope), id);
      } catch(e){
        finish({ success:false, errorCode:'BRIDGE_UNAVAILABLE', messageKey:'bridge.invokeThrew', retryable:true });
        return;
      }
      setTimeout(function(){
        finish({ success:false, errorCode:'COMMAND_TIMEOUT', messageKey:'bridge.timeout', retryable:true, wedgeBuffer: buffer });
      }, 50000);
    });
  }

  // 1) pos-ui 真实契约
  window.DamoAndroidBridge = {
    invoke: function(command, envelope){
      var payload = (envelope && envelope.payload) ? envelope.payload : (envelope || {});
      return send(command, payload);
    },
    postMessage: function(message){
      try { var e = JSON.parse(message); send(e.command, e.payload); } catch(_){}
    }
  };

  // 2) 便捷打印门面
  window.NativePrinter = {
    printReceipt: function(receipt){ return send('printReceipt', receipt || {}); },
    printCupLabel: function(label){ return send('printCupLabel', label || {}); },
    printQr: function(data){ return send('printQr', { data: data }); },
    printTableQr: function(data, label){ return send('printTableQr', { data: data, label: label }); },
    printQueueTicket: function(number, info, qr){ return send('printQueueTicket', { number: String(number), info: info, qr: qr }); },
    discover: function(){ return send('discoverPrinters', {}); },
    listRoutes: function(){ return send('listPrinterRoutes', {}); },
    bind: function(profile){ return send('bindPrinter', profile || {}); },
    test: function(role){ return send('testPrinter', { role: role || 'receipt' }); }
  };

  // 3) 扫码门面:startScan 返回 Promise<扫到的码>;同时派发全局事件
  var scanListeners = [];
  window.__posHostOnScan = function(code){
    var ev;
    try { ev = new CustomEvent('nativescan', { detail: { code: code } }); }
    catch(e){ ev = document.createEvent('CustomEvent'); ev.initCustomEvent('nativescan', false, false, { code: code }); }
    window.dispatchEvent(ev);
    scanListeners.forEach(function(fn){ try { fn(code); } catch(_){} });
  };
  window.NativeScanner = {
    startScan: function(){
      return send('scanCode', {}).then(function(r){
        var code = (r && r.payload && r.payload.code) || (r && r.code);
        if (r && r.success && code) return code;
        return Promise.reject(r || { success:false, errorCode:'SCAN_FAILED', messageKey:'scanner.failed', retryable:true });
      });
    },
    stopScan: function(){ return send('stopScan', {}); },
    onScan: function(fn){ if (typeof fn === 'function') scanListeners.push(fn); },
    offScan: function(fn){ scanListeners = scanListeners.filter(function(f){ return f !== fn; }); }
  };

  console.log('[poshost] bridges injected: DamoAndroidBridge / NativePrinter / NativeScanner');
})();
""".trimIndent()).replace("\$NATIVE_OBJECT", NATIVE_OBJECT)

    /**
     * Called by the page through the JavaScript interface, so it runs on the WebView's binder
     * thread and not on the main thread. The returned string is only an acknowledgement: every
     * path, including the dry-run and error paths, returns ok("bridge.accepted"). The page
     * receives the real outcome only through resolve and the requestId.
     */
    @JavascriptInterface
    fun invoke(command: String, payloadJson: String, requestId: String): String {
        android.util.Log.i(
            "PosBridge",
            "invoke command=$command reqId=$requestId payloadBytes=${payloadJson.length}",
        )
        // Measures only the synchronous part of the call. Work that a handler hands to a new
        // thread or to main.post is not included in the logged inline time.
        val invokeStarted = android.os.SystemClock.elapsedRealtime()
        // A blank or unparsable payloadJson becomes an empty object, so handlers read their
        // defaults instead of throwing. For example, "not json" yields {}, and
        // payload.optBoolean("force", false) then gives false.
        val rawPayload = runCatching {
            if (payloadJson.isBlank()) JSONObject() else JSONObject(payloadJson)
        }.getOrElse { JSONObject() }
        // An envelope object carries the actual arguments under "payload".
        val payload = rawPayload.optJSONObject("payload") ?: rawPayload
        // This try only covers code that runs inline. Exceptions inside Thread bodies or main.post
        // blocks never reach this catch, which is why those handlers catch and resolve on their
        // own.
        try {
            // Checked before any handler can reach a printer driver; the response
            // keeps the normal shape but nothing is printed.
            if (hardwareDryRun && DRY_RUN_COMMANDS.contains(command)) {
                // Only builds with hardwareDryRun set take this branch, and only for commands in
                // DRY_RUN_COMMANDS. The page gets a success shaped like a real print, with dryRun
                // true, and no driver is called.
                android.util.Log.i("PosBridge", "dry-run command=$command")
                resolve(requestId, dryRunPrintResult(command, payload))
                return ok("bridge.accepted").toString()
            }
            // Each branch either resolves inline or starts its own asynchronous work. Role checks
            // such as waiter-only or cashier-only live inside the individual handlers, not here.
            // An unrecognised command resolves with UNKNOWN_COMMAND.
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
                    // A missing path is stored as the empty string that optString returns. A baud
                    // of zero, a negative baud or no baud is stored as null. For example,
                    // {"path":"/dev/ttyS1","baud":0} saves the path with a null baud.
                    configStore.setScaleSerial(
                        payload.optString("path"),
                        payload.optInt("baud").let { if (it > 0) it else null },
                    )
                    // Answers with the stored values read back from configStore, so the page sees
                    // what was actually kept, not what it sent.
                    resolve(requestId, scaleConfigResult())
                }
                "scaleTare" -> resolve(requestId, scaleCommandResult("tare", scale.tare(), scale.lastError))
                "scaleZero" -> resolve(requestId, scaleCommandResult("zero", scale.zero(), scale.lastError))
                "diagnoseNetwork" -> Thread {
                    // A blank or missing baseUrl falls back to the last LAN base, which is still
                    // lanBaseUrlAtStart if none was ever set.
                    resolve(requestId, ok("network.diagnosed")
                        .put("payload", NetworkProbe(webView.context).diagnose(payload.optString("baseUrl").ifBlank { lanBaseUrl })))
                }.start()
                "healWifi" -> Thread { handleHealWifi(requestId, payload) }.start()
                "getNetworkStatus" -> {
                    // Answered inline on the binder thread, with connectivity and Wi-Fi flags
                    // taken from WaiterNetwork.state.
                    val status = WaiterNetwork.state(webView.context)
                    resolve(requestId, ok("network.status").put("payload", org.json.JSONObject()
                        .put("connected", status.connected).put("wifi", status.wifi)))
                }
                "openWifiSettings" -> main.post {
                    // Runs inside main.post, and resolves with WIFI_SETTINGS_UNAVAILABLE when the
                    // settings screen could not be opened.
                    val opened = WaiterNetwork.openWifiSettings(webView.context)
                    resolve(requestId, if (opened) ok("network.wifiSettingsOpened")
                        else fail("WIFI_SETTINGS_UNAVAILABLE", "network.wifiSettingsUnavailable"))
                }
                "discoverTill" -> Thread {
                    // Any discovery failure becomes an empty list, so the page still gets success,
                    // with an empty cores array. A core without a store name gets JSON null for
                    // storeName.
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
                    // Only stops the scanner. Requests still waiting in pendingScanIds are left
                    // there and end later, through a scanned code or through their own 45 s
                    // timeout.
                    scanner.stopScan()
                    resolve(requestId, ok("scanner.stopped"))
                }
                "scanFeedback" -> {
                    // Forwards the page's text, tone and close flag to the camera scanner screen.
                    // Tone defaults to "ok" and close to false.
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
            // Logs the whole throwable but returns only its message, as detail. The
            // acknowledgement below is still returned to the caller.
            android.util.Log.e("PosBridge", "invoke $command failed", error)
            resolve(requestId, fail("UNKNOWN_ERROR", "bridge.error", error.message))
        }
        // Logged for every command that did not take the dry-run return, including commands that
        // failed inline.
        android.util.Log.i(
            "PosBridge",
            "[pelnoza-perf] bridge sync command=$command inline=${android.os.SystemClock.elapsedRealtime() - invokeStarted}ms",
        )
        // Returned even after an inline failure. That failure has already been resolved to the
        // page through its requestId.
        return ok("bridge.accepted").toString()
    }

    /**
     * Matches the message keys of the real print paths, so the page cannot tell which branch it
     * got except by the flags. For example, testPrinter with role "qr_label" gives print.labelOk,
     * and printReceipt with kind "cupLabel" also gives print.labelOk.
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
        // Every dry-run answer reports dryRun true, printed false, sentToPrinter false and
        // retryable false, so the page never retries a print that was suppressed on purpose.
        return base.put("dryRun", true).put("printed", false)
            .put("sentToPrinter", false).put("retryable", false)
    }

    /**
     * A missing or non-object "state" gives INVALID_STATE. When no customer display takes the
     * update, the answer is still a success, with messageKey customerDisplay.absent and delivered
     * false.
     */
    private fun handleCustomerDisplayUpdate(payload: JSONObject): JSONObject {
        val state = payload.optJSONObject("state") ?: return fail("INVALID_STATE", "customerDisplay.invalidState")
        val delivered = customerDisplayUpdate(state.toString())
        return ok(if (delivered) "customerDisplay.delivered" else "customerDisplay.absent")
            .put("delivered", delivered)
    }

    /**
     * Public, so native callers can push display state directly. It returns whatever the hub
     * reports as delivered.
     */
    fun customerDisplayUpdate(json: String): Boolean = customerDisplay.update(json)

    // Persists the page's language choice.
    fun setUiLanguage(code: String) {
        // Stores the language code through UiLanguage with the WebView's context.
        UiLanguage.save(webView.context, code)
    }

    /**
     * False when no forgot-PIN entry was supplied to the bridge.
     */
    fun canOpenForgotPin(): Boolean = forgotPinEntry?.available() == true

    // Launches the forgot-PIN flow only when the entry reports itself available.
    fun openForgotPin(): Boolean = forgotPinEntry?.takeIf { it.available() }?.launch() == true

    // Without a valid employee id this falls back to the generic forgot-PIN flow.
    fun openForgotPinFor(employeeId: Long): Boolean {
        // An id of zero or less uses the generic flow. A positive id is passed to launch only when
        // the entry exists and reports itself available.
        if (employeeId <= 0L) return openForgotPin()
        return forgotPinEntry?.takeIf { it.available() }?.launch(employeeId) == true
    }

    /**
     * Checks the update manifest for this package on a background thread.
     * Packages without an update channel resolve as disabled.
     */
    private fun handleCheckAppUpdate(requestId: String) {
        // Resolves at once, with a Failed state of reason DISABLED, when this package has no
        // manifest. Otherwise the network check runs on a new thread, and any throwable there
        // becomes a Failed state with reason NETWORK and the throwable's message.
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
            val state = try {
                // Passes the terminal role and installed versionCode to the manager along with the
                // manifest URL.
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
        // Performs a network fetch on the calling thread. The download and install handlers call
        // it only from their background threads.
        val manifestUrl = updateManifestUrlFor(webView.context.packageName)
            ?: return updateManager.state
        return updateManager.fetchAndCheck(manifestUrl, terminalRole, installedVersionCode)
    }

    /**
     * Download + stage, allowed only against an offer the manager itself holds —
     * the page never supplies a URL.
     */
    private fun handleDownloadAppUpdate(requestId: String) {
        // Uses the state held in memory when it is Available, Verified or Downloading; for any
        // other state it reads the manifest first. Only an Available offer is staged. A Verified
        // or Downloading state is returned as it is, so a repeated tap does not start a second
        // download. Any Exception becomes a Failed state with reason SIGNER_MISMATCH and the
        // exception's message.
        Thread {
            val state = try {
                var current = updateManager.state
                if (current !is com.pelnoza.poshost.update.AppUpdateState.Available &&
                    current !is com.pelnoza.poshost.update.AppUpdateState.Verified &&
                    current !is com.pelnoza.poshost.update.AppUpdateState.Downloading
                ) {
                    com.pelnoza.poshost.update.UpdateLog.i(
                        "download asked with no offer in memory (${current.javaClass.simpleName}): reading the manifest first",
                    )
                    current = refreshUpdateState()
                }
                if (current is com.pelnoza.poshost.update.AppUpdateState.Available) {
                    // The installed app's signer hash goes to stage along with the entry, so the
                    // manager can compare the staged package with it.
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

    private fun handleInstallAppUpdate(requestId: String) {
        // The refresh runs on the background thread, and the installer is launched in a later
        // main.post. A failed refresh is only logged, and the launch then goes ahead with whatever
        // state the manager holds.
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
                    // The installer decides from the manager's current state. Rejected maps to
                    // UPDATE_NOT_VERIFIED. The two launch outcomes resolve with the full update
                    // result plus an installState string.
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
        // Files go to the app's external diagnostics directory. When getExternalFilesDir returns
        // null, a "diagnostics" folder under the cache directory is used instead.
        Thread {
            try {
                val context = webView.context
                val dir = context.getExternalFilesDir("diagnostics")
                    ?: File(context.cacheDir, "diagnostics")
                // Reading printer.status is wrapped in runCatching, so a failing read exports as
                // null instead of aborting the bundle. Blank scene and locale values are passed as
                // null.
                val result = DiagnosticsExporter().export(
                    outDir = dir,
                    terminalRole = terminalRole,
                    installedVersionCode = installedVersionCode,
                    installedVersionName = installedVersionName,
                    lanBaseUrl = lanBaseUrl,
                    bridgeBound = printer.isBound(),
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
        // Runs on the thread started in invoke. "manual" defaults to false, so a request without
        // the flag is treated as automatic and is diagnosed first.
        val manual = payload.optBoolean("manual", false)
        val probe = NetworkProbe(webView.context)
        try {
            // An automatic request that the diagnosis says cannot heal is answered as a success
            // with healed false and the verdict as the reason, so the page is not shown an error.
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
            // tryAcquire and waitMs are given the same timestamp and manual flag. The reported
            // wait therefore matches the decision that refused this request.
            if (!NetworkProbe.throttle.tryAcquire(now, manual)) {
                resolve(requestId, ok("network.healThrottled")
                    .put("payload", JSONObject()
                        .put("healed", false)
                        .put("reason", "THROTTLED")
                        .put("waitMs", NetworkProbe.throttle.waitMs(now, manual))))
                return
            }
            // Reached only after the throttle allows the repair. Any throwable from diagnosis or
            // repair gives HEAL_FAILED with its message.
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
        // Only the waiter and cashier-terminal roles may change the LAN base. Any other role gets
        // PERMISSION_DENIED with the unknown-command message key.
        if (terminalRole != "waiter" && terminalRole != "cashier-terminal") {
            resolve(requestId, fail("PERMISSION_DENIED", "bridge.unknownCommand", null))
            return
        }
        val requested = payload.optString("baseUrl").trim().trimEnd(*charArrayOf())
        // Text that NetworkDoctor cannot parse gives INVALID_BASE before any stored value is
        // looked at.
        val parsed = NetworkDoctor.parseBase(requested)
            ?: run {
                resolve(requestId, fail("INVALID_BASE", "network.invalidBase", null))
                return
            }
        // A null result from baseToStore means nothing new should be stored. The request then
        // counts as a success only if the parsed host and port equal the stored ones; otherwise it
        // gives INVALID_BASE.
        val next = NetworkDoctor.baseToStore(requested, configStore.host(), configStore.lanPort())
        if (next == null) {
            val sameEndpoint = parsed.first == configStore.host() &&
                parsed.second == configStore.lanPort()
            resolve(
                requestId,
                if (sameEndpoint) ok("network.baseSame").put("payload", JSONObject().put("changed", false))
                else fail("INVALID_BASE", "network.invalidBase", null),
            )
            // When the endpoint is unchanged but the text form differs, only the in-memory
            // lanBaseUrl takes the page's text. configStore is not written.
            if (sameEndpoint && lanBaseUrl.trimEnd(*charArrayOf()) != requested) lanBaseUrl = requested
            return
        }
        val (host, port) = next
        // Every setting except host and lanPort is read back from configStore and saved unchanged,
        // together with this terminal's role.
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
        // Rebuilt as plain http from the saved host and port, not from the page's text. Other
        // threads see the new value at once because the field is volatile.
        lanBaseUrl = "http://$host:$port"
        Log.i("PosBridge", "lan base follows the page's pairing: $previous -> $lanBaseUrl")
        // The page is told the new base through a script that runs on the main thread, after the
        // value has been saved.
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
        // A role outside waiter and cashier-terminal, or a baseUrl that differs from the current
        // lanBaseUrl, fails a require. The resulting IllegalArgumentException lands in the
        // Throwable catch, so the page only sees DEVICE_LOGIN_UNVERIFIED.
        Thread {
            try {
                require(terminalRole == "waiter" || terminalRole == "cashier-terminal")
                require(payload.optString("baseUrl").trimEnd(*charArrayOf()) == lanBaseUrl.trimEnd(*charArrayOf()))
                // ANDROID_ID, or the device model when it is missing or blank.
                val androidId = Settings.Secure.getString(
                    webView.context.contentResolver, Settings.Secure.ANDROID_ID
                )?.takeIf { it.isNotBlank() } ?: Build.MODEL
                val credentials = DevicePairingCredentialStore(webView.context)
                // The client is pointed at lanBaseUrl and reads stored pairing credentials through
                // credentials::read. Unlike registration, it does not create credentials.
                val auth = PairedDeviceAuthClient(
                    lanBaseUrl,
                    terminalRole,
                    androidId,
                    credentials::read,
                )
                // A non-blank cashierId selects PIN login. Without one, username and password are
                // used, with the "account" flag defaulting to false.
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
                // A DeviceLoginException passes its own code through to the page. Any other
                // failure is reported with the generic code below.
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
        // Applies the same role and base-URL checks and the same device identity as the login
        // handler, then returns the server's roster as the payload.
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
                    credentials::read,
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
        // The code must be exactly four ASCII digits: "0427" passes, while "427" and "04270" get
        // PAIRING_CODE_INVALID before any network call.
        Thread {
            try {
                require(terminalRole == "waiter" || terminalRole == "cashier-terminal")
                val requested = payload.optString("baseUrl").trimEnd(*charArrayOf())
                val code = payload.optString("code")
                if (!Regex("^[0-9]{4}$").matches(code)) {
                    resolve(requestId, fail("PAIRING_CODE_INVALID", "waiterPairingCodeInvalid", null))
                    return@Thread
                }
                // When the page's base matches the current one, the device registers with that
                // host directly. It does not go through the QR path, and no stored setting
                // changes.
                if (requested == lanBaseUrl.trimEnd(*charArrayOf())) {
                    // An unparsable base falls back to an empty host and port 9275.
                    val host = runCatching { URL(lanBaseUrl).host }.getOrDefault("")
                    // URL.port is -1 when the base has no explicit port, so takeIf turns it into
                    // null and the default LAN port is used.
                    val port = runCatching { URL(lanBaseUrl).port.takeIf { it > 0 } }.getOrNull() ?: ConfigStore.DEFAULT_LAN_PORT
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
                // Pairing against a different till address is waiter-only. For other roles this
                // require throws, and the failure is mapped by WaiterNetwork.pairingFailureCode.
                require(terminalRole == "waiter")
                val target = URL(requested)
                val port = target.port.takeIf { it > 0 } ?: ConfigStore.DEFAULT_LAN_PORT
                // The address is encoded as a pairing link and parsed back, so it passes the same
                // checks as a scanned QR. A null parse becomes an exception with the private-LAN
                // message.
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
        // Only waiter terminals may scan a pairing QR. Other roles get PERMISSION_DENIED with the
        // unknown-command message key.
        if (terminalRole != "waiter") {
            resolve(requestId, fail("PERMISSION_DENIED", "bridge.unknownCommand", null))
            return
        }
        main.post {
            // raw is tested before qr, so a cancelled scan, with raw null, is never reported as
            // invalid. Registration is moved to a new thread because this callback runs on the
            // scanner's side.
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
            // When the scanner does not start, the callback above is never expected, and this is
            // the only resolve for the request.
            if (!started) {
                resolve(requestId, fail("SCANNER_UNAVAILABLE", "scanner.notBound", null))
            }
        }
    }

    /**
     * Registers with the host from a scanned pairing QR code. When the host or port
     * differs from the current LAN endpoint, the new endpoint is saved and the host
     * activity is recreated.
     */
    private fun pairFromQr(requestId: String, qr: PairQrPayload) {
        // Runs on the caller's background thread. A URL that cannot be parsed, or a failed
        // registration, lands in the catches below with nothing saved.
        try {
            val configured = URL(lanBaseUrl)
            val host = qr.host ?: configured.host
            val port = qr.port ?: configured.port.takeIf { it > 0 } ?: ConfigStore.DEFAULT_LAN_PORT
            val configuredPort = configured.port.takeIf { it > 0 } ?: ConfigStore.DEFAULT_LAN_PORT
            // Both sides use the same default-port rule, so a base without a port and a QR
            // carrying the default port do not count as a change.
            val hostChanged = host != configured.host || port != configuredPort

            // Register first and save only on success: a rejected/expired code
            // must not change the host the app talks to.
            val (status, peerId) = registerWithCode(host, port, qr.code)

            if (hostChanged) {
                // Saves the new endpoint as a waiter terminal, with a null UI port and a fixed
                // store note. Settings not passed here are left to configStore.save's defaults.
                configStore.save(host, null, lanPort = port, storeNote = "waiter endpoint", terminalRole = "waiter")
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
                // The 1500 ms delay lets the posted resolve reach the page first. When the context
                // is not an Activity, nothing is recreated.
                main.postDelayed({ (webView.context as? Activity)?.recreate() }, 1500)
            }
        } catch (error: DeviceLoginException) {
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
        // Falls back to the device model when ANDROID_ID is null or blank, the same rule the login
        // handlers use.
        val deviceId =
            Settings.Secure.getString(webView.context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotBlank() }
                ?: Build.MODEL
        val credentialStore = DevicePairingCredentialStore(webView.context)
        // Unlike login, the client gets getOrCreate, so registration can mint a credential for a
        // host it has not paired with before.
        val client =
            PairedDeviceAuthClient(
                "http://$host:$port",
                terminalRole,
                deviceId,
                credentialStore::getOrCreate,
            )
        // The credential is keyed by host, port and peerId, so pairing with another till or port
        // uses a separate credential.
        val credential = credentialStore.getOrCreate(host, port, client.peerId)
        // Sends the code with the device model and this device's LAN IPv4, or an empty string when
        // none is found. The server's status string is returned as it comes.
        val result =
            client.registerByCode(code, credential, Build.MODEL, currentLanIpv4().orEmpty())
        return result to client.peerId
    }

    /**
     * launch is called only when the role is waiter and an entry exists. Any other case, including
     * a launch that returns false, gets PERMISSION_DENIED.
     */
    private fun handleStartWaiterJoin(requestId: String) {
        val entry = waiterJoinEntry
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

    /**
     * Without a till-setup bridge every till command gets PERMISSION_DENIED. Otherwise the work
     * runs on a new thread.
     */
    private fun handleTillSetup(command: String, requestId: String, payload: JSONObject) {
        val bridge = tillSetup
        if (bridge == null) {
            resolve(requestId, fail("PERMISSION_DENIED", messageKey = "bridge.unknownCommand"))
            return
        }
        Thread {
            try {
                // "tillSetup" has no branch of its own and falls into else, which passes
                // payload.op and the whole payload to bridge.call. "tillUnbind" returns the
                // bridge's own object as the payload.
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
                // Every successful till command shares the messageKey till.setup. Failures become
                // TILL_SETUP_FAILED with the throwable's message.
                resolve(requestId, ok(messageKey = "till.setup").put("payload", data))
            } catch (error: Throwable) {
                resolve(
                    requestId,
                    fail("TILL_SETUP_FAILED", messageKey = "till.setupFailed", detail = error.message),
                )
            }
        }.start()
    }

    /**
     * Waiter-only. isReady is read before take, so "ready" describes the moment before the code
     * was taken.
     */
    private fun handleTakePendingPairCode(requestId: String) {
        if (terminalRole != "waiter") {
            resolve(requestId, fail("PERMISSION_DENIED", messageKey = "bridge.unknownCommand"))
            return
        }
        // With no pendingPairCode source, the answer is ready true with a null code, so the page
        // is not left waiting for a code that cannot come.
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
                // Without a LAN IPv4 the request fails before any network call. The address is
                // otherwise used only as the fallback host in the reply.
                val lanHost = currentLanIpv4() ?: run {
                    resolve(requestId, fail(errorCode = "LAN_ADDRESS_UNAVAILABLE", messageKey = "lan.addressUnavailable"))
                    return@Thread
                }
                // A lanBaseUrl that cannot be parsed, or one without a port, gives the default LAN
                // port.
                val port = try {
                    URL(lanBaseUrl).port.takeIf { it > 0 } ?: ConfigStore.DEFAULT_LAN_PORT
                } catch (_: Throwable) {
                    ConfigStore.DEFAULT_LAN_PORT
                }
                val response = postLanJson(
                    path = "/lan/pairing/code",
                    body = JSONObject(),
                    sessionToken = payload.optString("sessionToken"),
                )
                // The server's object is copied through its text, and its host and port are kept
                // when present. For example, a reply without "host" gets this device's LAN IPv4.
                val result = JSONObject(response.toString())
                    .put("host", response.optString("host", lanHost))
                    .put("port", response.optInt("port", port))
                resolve(requestId, ok(messageKey = "lan.pairingStarted").put("payload", result))
            } catch (error: Throwable) {
                resolve(requestId, fail("LAN_PAIRING_FAILED", messageKey = lanPairingMessageKey(error), detail = error.message))
            }
        }.start()
    }

    /**
     * The peerId is URL-encoded, so characters such as "/" stay inside one path segment. The
     * status defaults to "approved" when the page sends none.
     */
    private fun handleConfigureLanPeer(requestId: String, payload: JSONObject) {
        Thread {
            try {
                val peerId = payload.optString("peerId")
                val status = payload.optString("status", "approved")
                // An empty peerId still builds a path, ending in "/peers/", and the request is
                // sent with it.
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

    /**
     * Any failure, HTTP or network, becomes LAN_PEER_LIST_FAILED with the message key
     * lan.peerInvalid and the error text as detail.
     */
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

    /**
     * GET without a body. The session token rules in requestLanJson still apply.
     */
    private fun getLanJson(path: String, sessionToken: String): JSONObject =
        requestLanJson("GET", path, null, sessionToken)

    /**
     * POST with a JSON body and the same bearer session.
     */
    private fun postLanJson(path: String, body: JSONObject, sessionToken: String): JSONObject =
        requestLanJson("POST", path, body, sessionToken)

    /**
     * Only a LanHttpException carries a wireCode. Network errors and JSON errors fall through to
     * lan.pairingInvalid.
     */
    private fun lanPairingMessageKey(error: Throwable): String =
        when ((error as? LanHttpException)?.wireCode) {
            "pairing_manager_required", "manager_required" -> "lan.managerRequired"
            "pairing_scope_mismatch" -> "lan.pairingScopeMismatch"
            else -> "lan.pairingInvalid"
        }

    /**
     * The token must be non-blank and free of CR and LF, so it stays on the single Authorization
     * header line; otherwise require throws before any connection is made. Both timeouts are 2500
     * ms. Non-2xx answers throw LanHttpException with the body's "code". For example, a 403 with
     * {"code":"manager_required"} becomes lan.managerRequired through lanPairingMessageKey.
     */
    private fun requestLanJson(method: String, path: String, body: JSONObject?, sessionToken: String): JSONObject {
        require(sessionToken.isNotBlank() && !sessionToken.contains('\r') && !sessionToken.contains('\n')) { "LAN session required" }
        // Trailing slashes are trimmed from the base before the path, which already starts with
        // "/", is appended.
        val url = "${lanBaseUrl.trimEnd('/')}$path"
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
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
        // errorStream can be null. The safe call below then yields an empty string, which becomes
        // an empty wireCode.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // Called only after the whole body has been read, and before the status is checked.
        connection.disconnect()
        if (status !in 200..299) {
            val code = try {
                JSONObject(text).optString("code")
            } catch (_: Throwable) {
                ""
            }
            // A body that is not JSON, or has no "code", gives an empty wireCode, so the exception
            // message is just "LAN HTTP <status>".
            throw LanHttpException(status, code)
        }
        // A 2xx reply whose body is not a JSON object throws here, and the calling handler reports
        // it as a failure.
        return JSONObject(text)
    }

    /**
     * Before Android O there is no per-app install-sources permission, so the answer is true. A
     * throwing package manager gives false.
     */
    private fun canInstallPackages(): Boolean =
        runCatching {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                webView.context.packageManager.canRequestPackageInstalls()
        }.getOrDefault(false)

    /**
     * success is false only for Failed, and retryable equals that same flag. The channel is
     * "waiter" for the waiter role and "cashier" for every other role.
     */
    private fun updateResult(state: AppUpdateState): JSONObject {
        val data =
            JSONObject()
                .put("installedVersionCode", installedVersionCode)
                .put("installedVersionName", installedVersionName)
                .put("canInstall", canInstallPackages())
                .put("channel", if (terminalRole == "waiter") "waiter" else "cashier")
        // The when is exhaustive over AppUpdateState. Idle and Failed carry no entry fields, and
        // Downloading also reports the bytes fetched so far.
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
        val failed = state is AppUpdateState.Failed
        return JSONObject().apply {
            put("success", !failed)
            put("messageKey", if (failed) "update.failed" else "update.state")
            put("retryable", failed)
            put("payload", data)
        }
    }

    /**
     * Release notes are always sent in three languages, th, en and zh, as separate keys in one
     * object.
     */
    private fun JSONObject.putEntry(entry: UpdateEntry): JSONObject = this
        .put("remoteVersionCode", entry.versionCode)
        .put("remoteVersionName", entry.versionName)
        .put("size", entry.size)
        .put("sha256", entry.sha256)
        .put("required", entry.required)
        .put(
            "notes",
            JSONObject().put("th", entry.notes.th).put("en", entry.notes.en).put("zh", entry.notes.zh),
        )

    // -- host methods ------------------------------------------------------

    private fun handleOpenCashDrawer(requestId: String) {
        // dryRun starts true, so the drawer is not driven until something sets dryRun to false.
        if (dryRun) {
            resolve(requestId, ok("cashdrawer.dryRun").put("dryRun", true).put("sent", false))
            return
        }
        Thread {
            val open = printer.openCashDrawer()
            // The route name is included only on success. A failure without a driver code falls
            // back to CASH_DRAWER_WRITE_FAILED.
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

    /**
     * The receipt kind chooses the printer. A cup label goes to the label printer path, and
     * everything else to the receipt printer.
     */
    private fun handlePrint(requestId: String, payload: JSONObject) {
        val receipt = ReceiptJson.parse(payload)
        if (receipt.kind == ReceiptRenderer.Kind.CUP_LABEL) {
            renderAndPrintLabel(requestId, receipt, payload)
            return
        }
        renderAndPrint(requestId, receipt, payload)
    }

    private fun handlePrintCupLabel(requestId: String, payload: JSONObject) {
        // Copies the payload before forcing kind to cupLabel, so the caller's object stays as it
        // was and the ledger fingerprint is taken over the forced kind.
        val labelPayload = JSONObject(payload.toString()).put("kind", "cupLabel")
        renderAndPrintLabel(requestId, ReceiptJson.parse(labelPayload), labelPayload)
    }

    /**
     * Only renders a preview. This handler never calls a printer driver, and the answer always
     * says printed false.
     */
    private fun handlePrintTestReceipt(requestId: String, payload: JSONObject) {
        Thread {
            try {
                // A blank or missing storeName becomes a fixed default name. The job id embeds the
                // current millisecond count.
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
                // The last-print record says "preview", so getLastPrintResult can tell a preview
                // from a real print.
                persistLastPrint(
                    target = "usb",
                    result = "preview",
                    jobId = jobId,
                    role = "receipt",
                    messageKey = "print.testPreview",
                )
                // The log holds the store name's length and the payload size, not the store name
                // itself.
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
                // A failed preview overwrites the last-print record with a fixed error job id.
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

    /**
     * A missing record or unparsable JSON gives a success whose payload is JSON null.
     */
    private fun lastPrintResult(): JSONObject {
        val raw = lastPrintPrefs.getString("last", null)
        val parsed = raw?.let {
            try {
                JSONObject(it)
            } catch (e: Throwable) {
                null
            }
        }
        return ok("print.lastResult").put("payload", parsed ?: JSONObject.NULL)
    }

    /**
     * Only one record is kept, and each call replaces it. apply writes in the background, so a
     * read straight after usually sees the in-memory value.
     */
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
        lastPrintPrefs.edit().putString("last", record.toString()).apply()
    }

    /**
     * Refused unless the bridge was built with debugTools. The fake frame is fed through
     * ScaleFrameParser, so the reading is produced by the same parsing that real scale bytes go
     * through.
     */
    private fun handleInjectScaleOverload(requestId: String) {
        if (!debugTools) {
            resolve(requestId, fail("DEBUG_TOOLS_DISABLED", "debug.disabled"))
            return
        }
        Thread {
            val raw = ScaleFrameParser.frame(
                "00.000",
                "kg",
                'F',
            )
            // The parser starts from an empty carry-over buffer. If the built frame yields no
            // reading, the request fails with SCALE_FRAME_INVALID.
            val parsed = ScaleFrameParser.feed(ByteArray(0), raw)
            val reading = parsed.frames.firstOrNull()
            if (reading == null) {
                resolve(requestId, fail("SCALE_FRAME_INVALID", "scaleNoReading"))
                return@Thread
            }
            Log.i(TAG, "debugInjectScaleOverload raw=${reading.rawHex} overload=${reading.overload}")
            // Unlike ok(), this answer is built by hand, so it has no messageKey or retryable
            // fields. The fixed path and baud mark it as injected.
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

    /**
     * The label path: find or auto-bind a profile, ask USB permission up front when needed, render
     * for the label stock, then send through the ledger unless dryRun is on. A successful send
     * reports sentToPrinter true but printed false, because paper output is not confirmed. A
     * failed send on USB with zero chunks is marked retryable; any other failure is marked
     * uncertain.
     */
    private fun renderAndPrintLabel(requestId: String, receipt: ReceiptRenderer.Receipt, payload: JSONObject) {
        Thread {
            // Ledger entry to mark uncertain if the send throws midway.
            var ledgerJobKey: String? = null; var ledgerFp = ""; var ledgerMarked = false
            try {
                val profile = resolveLabelProfile()
                // The up-front ask only happens for a USB address that the TSPL check can see but
                // that is not yet usable. askedUsb then keeps a later retry from asking again in
                // the way UsbPermissionPolicy.stepAfter decides.
                val askedUsb = if (profile != null && profile.address.startsWith("usb:") && !labelPrinter.isAvailable(profile.address) && labelPrinter.isTsplAvailable(profile.address)) {
                    val granted = UsbPermissionPolicy.awaitGrant { cb -> labelPrinter.requestAccess(profile.address, cb) }
                    Log.i(TAG, "Deli USB label permission asked before printing granted=$granted"); true
                } else false
                if (profile != null && labelPrinter.isAvailable(profile.address)) {
                    // explicitLabelSize is true only when both size keys were sent. The renderer
                    // is told this separately from the size that was chosen.
                    val (widthMm, heightMm) = labelStockSize(payload, profile)
                    val dpi = profile.dpi
                    val explicitLabelSize = payload.has("labelWidthMm") && payload.has("labelHeightMm")
                    val bitmap = renderer.renderCupLabelForStock(receipt, widthMm, heightMm, dpi, explicitLabelSize)
                    // The bitmap is kept as lastRendered and shown as a preview before any send,
                    // so a failed send still shows what would have printed.
                    lastRendered = bitmap; ledgerFp = ""; main.post { onPreview?.invoke(bitmap) }
                    val base = ok("print.labelOk").put("dryRun", dryRun).put("printerRole", "qr_label")
                        .put("printerId", profile.printerId).put("printerModel", profile.model)
                        .put("transport", profile.transport).put("protocol", "tspl")
                        .put("paperWidthMm", widthMm).put("paperHeightMm", heightMm).put("dpi", dpi)
                    // In dry-run the ledger is never touched, so a later real print of the same
                    // job is not reported as a duplicate.
                    if (dryRun) { base.put("printed", false).put("bytes", 0); ledgerJobKey = null }
                    else {
                        // A blank printJobKey becomes null. The fingerprint is taken over the
                        // whole payload, so the same key with a different payload can be reported
                        // as a conflict.
                        val key = payload.optString("printJobKey").trim().ifEmpty { null }
                        val fp = PhysicalPrintLedger.fingerprint(payload)
                        // AlreadySent, Blocked and PayloadConflict each answer without sending.
                        // Untracked sends without ledger protection, and Started arms the catch
                        // block's cleanup.
                        when (val begin = physicalPrintLedger.begin(key, fp)) {
                            PhysicalPrintLedger.BeginResult.AlreadySent -> { resolve(requestId, duplicateSuppressed(key)); return@Thread }
                            is PhysicalPrintLedger.BeginResult.Blocked -> { resolve(requestId, uncertainPrint(key, begin.state)); return@Thread }
                            PhysicalPrintLedger.BeginResult.PayloadConflict -> { resolve(requestId, printPayloadConflict(key)); return@Thread }
                            PhysicalPrintLedger.BeginResult.Untracked -> { ledgerJobKey = null; ledgerMarked = false }
                            PhysicalPrintLedger.BeginResult.Started -> { ledgerFp = fp; ledgerJobKey = key; ledgerMarked = true }
                        }
                        var result = sendLabel(bitmap, widthMm, heightMm, dpi, profile)
                        // At most one permission ask and one resend follow a refused send, and
                        // only when the policy returns ASK_THEN_RETRY for this result.
                        if (UsbPermissionPolicy.stepAfter(result.sentToPrinter, result.error, askedUsb) == UsbPermissionPolicy.PrintStep.ASK_THEN_RETRY) {
                            val granted = UsbPermissionPolicy.awaitGrant { cb -> labelPrinter.requestAccess(profile.address, cb) }; Log.i(TAG, "Deli USB label permission asked after a refused send granted=$granted"); if (granted) result = sendLabel(bitmap, widthMm, heightMm, dpi, profile)
                        }
                        // markSent comes before the reply is built and clears ledgerMarked, so the
                        // catch block cannot later mark this job uncertain.
                        if (result.sentToPrinter) {
                            physicalPrintLedger.markSent(key, fp); ledgerMarked = false
                            base.put("messageKey", "print.labelSentAwaitingPaper").put("printed", false)
                                .put("sentToPrinter", true).put("paperConfirmationRequired", true)
                                .put("bytes", result.bytes).put("chunks", result.chunks).put("drainWaitMs", result.drainWaitMs)
                                .put("calibrationPerformed", result.calibrationPerformed).put("maskedAddress", result.maskedAddress).put("printJobKey", key)
                        } else {
                            // Only a USB send that wrote zero chunks counts as nothing having
                            // reached the printer. For example, "usb:..." with 0 chunks is
                            // retryable, while any non-USB failure is marked uncertain and not
                            // retryable.
                            val retryable = profile.address.startsWith("usb:") && result.chunks == 0
                            if (retryable) physicalPrintLedger.markSafeFailure(key, fp) else physicalPrintLedger.markUncertain(key, fp)
                            ledgerMarked = false
                            resolve(requestId, fail("LABEL_PRINTER_UNAVAILABLE", "printer.labelError", result.error).put("retryable", retryable).put("printJobKey", key))
                            return@Thread
                        }
                    }
                    resolve(requestId, base); return@Thread
                }
                // Direct label printing is not available: a USB label printer that only lacks
                // permission gets a retryable error, anything else a plain failure.
                if (profile != null && profile.address.startsWith("usb:") && labelPrinter.isTsplAvailable(profile.address)) {
                    // The printer is visible over USB but still lacks access. The answer is
                    // retryable and names the action, so the page can ask the operator to approve
                    // and try again.
                    val reason = fail("USB_PERMISSION_REQUIRED", "printer.labelError")
                        .put("retryable", true)
                        .put("printerRole", "qr_label")
                        .put("action", "approve_usb_permission_then_retry")
                    resolve(requestId, reason)
                    return@Thread
                }
                // No profile at all, or a profile whose printer cannot be reached.
                resolve(requestId, fail("LABEL_PRINTER_UNAVAILABLE", "printer.labelError"))
            } catch (e: Throwable) {
                // Only a job that reached Started and has not been marked since is set to
                // uncertain. A failure while marking is swallowed, so the error reply below still
                // goes out.
                if (ledgerMarked) { try { physicalPrintLedger.markUncertain(ledgerJobKey, ledgerFp) } catch (_: Throwable) {} }
                Log.e(TAG, "renderAndPrintLabel failed", e)
                resolve(requestId, fail("LABEL_PRINTER_UNAVAILABLE", "printer.labelError", e.message))
            }
        }.start()
    }

    /**
     * Whether to calibrate before an order print is left to LabelPrintPolicy, not to the caller.
     */
    private fun sendLabel(bitmap: Bitmap, widthMm: Int, heightMm: Int, dpi: Int, profile: LocalPrinterProfileStore.Profile) =
        labelPrinter.print(bitmap, widthMm, heightMm, dpi, profile.address, LabelPrintPolicy.shouldAutoCalibrateForOrderPrint())

    /**
     * The payload's size is used only when both values are in range: width 20..100 mm and height
     * 25..150 mm. For example, 40x30 is used, while 120x30 or a missing key, read as 0, falls back
     * to the profile's paper size.
     */
    private fun labelStockSize(payload: JSONObject, profile: LocalPrinterProfileStore.Profile): Pair<Int, Int> {
        val w = payload.optInt("labelWidthMm", 0)
        val h = payload.optInt("labelHeightMm", 0)
        return if (w in 20..100 && h in 25..150) w to h else profile.paperWidthMm to profile.paperHeightMm
    }

    /**
     * The stored profile comes first. Otherwise a detected USB label printer is turned into a
     * profile and bound permanently, which also happens when the capability manifest is built.
     */
    private fun resolveLabelProfile(): LocalPrinterProfileStore.Profile? =
        printerProfiles.loadLabel() ?: labelPrinter.detectedDeliUsb()?.let { device ->
            LocalPrinterProfileStore.Profile.forDetectedDeliUsb(device)?.also { profile ->
                printerProfiles.bindLabel(profile)
                Log.i(TAG, "Auto-bound Deli USB cup-label printer address=${profile.address}")
            }
        }

    /**
     * Runs inline on the binder thread. "bonded" carries the device's permissionGranted flag, and
     * "tspl" is listed only when the device name passes isTsplCandidate.
     */
    private fun handleDiscoverPrinters(requestId: String) {
        val devices = JSONArray()
        labelPrinter.bondedDevices().forEach { device ->
            val protocols = JSONArray()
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

    // -- Printer routing / binding -----------------------------------------

    /** The Connected Peripherals list: built-in receipt printer + any bound
     *  label printer (Bluetooth SPP or USB). */
    private fun handleListPrinterRoutes(requestId: String) {
        // The receipt route is always listed, even when unbound, and its paper width is reported
        // as a fixed 80. USB permission, model and vendor/product ids are added only when known.
        val routes = org.json.JSONArray()
        val route = printer.receiptRoute
        routes.put(JSONObject()
            .put("name", route.name)
            .put("deviceCategory", "receipt_printer")
            .put("role", "receipt")
            .put("transport", route.transport)
            .put("protocol", route.protocol)
            .put("paperWidthMm", 80)
            .put("available", printer.isBound())
            .put("enabled", printerProfiles.receiptEnabled())
            .also { entry ->
                UsbPermissionPolicy.stateOf(printer.usbBuiltInDevice())?.let { entry.put("usbPermission", it) }
                route.model?.let { entry.put("model", it) }
                route.vendorId?.let { entry.put("usbVendorId", it.toInt()) }
                route.productId?.let { entry.put("usbProductId", it.toInt()) }
            })
        // The label entry's address is masked before listing. Its availability is probed live with
        // the stored address.
        printerProfiles.loadLabel()?.let { profile ->
            // The listing carries only a masked form of the address.
            val safe = removeSensitiveAddress(profile.toJson()).put("deviceCategory", "label_printer")
            if (profile.address.startsWith("usb:")) {
                UsbPermissionPolicy.stateOf(labelPrinter.detectedDeliUsb())?.let { safe.put("usbPermission", it) }
            }
            routes.put(safe.put("available", labelPrinter.isAvailable(profile.address)))
        }
        resolve(requestId, ok("printer.routesOk").put("payload", JSONObject().put("routes", routes)))
    }

    /** Ask for USB permission for every printer that [UsbPermissionPolicy]
     *  reports as due. Each ask is recorded in the ask log and logged. */
    fun requestMissingUsbPermissions(reason: String) {
        // The built-in printer is always first in the candidate list, so an address match with the
        // first candidate picks the built-in request and anything else goes to the label printer.
        // Either entry may be null.
        try {
            val candidates = listOf(printer.usbBuiltInDevice(), labelPrinter.detectedDeliUsb())
            for (device in UsbPermissionPolicy.due(candidates, usbAskLog.snapshot(), usbAskLog.now())) {
                usbAskLog.mark(device.address)
                Log.i("PosBridge", "USB permission missing for ${device.name} ($reason): asking now")
                if (device.address == candidates[0]?.address) {
                    printer.requestUsbPermission()
                } else {
                    labelPrinter.requestAccess(device.address) { granted ->
                        Log.i("PosBridge", "USB permission for ${device.name} granted=$granted")
                    }
                }
            }
        } catch (err: Throwable) {
            Log.w("PosBridge", "usb permission check ($reason): ${err.message}")
        }
    }

    /** Request USB permission for one printer and report the outcome to the
     *  POS. The blocking wait runs off the main thread. */
    private fun handleRequestUsbPermission(requestId: String, payload: JSONObject) {
        // The role defaults to "receipt", so any role other than "qr_label" targets the built-in
        // printer. The ask is marked in the log even when permission is already granted.
        Thread {
            val role = payload.optString("role", "receipt")
            val device = if (role == "qr_label") {
                labelPrinter.detectedDeliUsb()
            } else {
                printer.usbBuiltInDevice()
            }
            if (device == null) {
                resolve(requestId, fail("USB_PRINTER_NOT_FOUND", "printer.notBound"))
                return@Thread
            }
            usbAskLog.mark(device.address)
            // A device that already has permission returns true without prompting. When the
            // built-in request cannot be issued, the callback gets false directly, so the wait
            // still receives an answer.
            val granted = if (device.permissionGranted) true else {
                UsbPermissionPolicy.awaitGrant { cb ->
                    if (role == "qr_label") labelPrinter.requestAccess(device.address, cb)
                    else if (!printer.requestUsbPermission(cb)) cb(false)
                }
            }
            val out = ok("printer.usbPermission")
                .put("payload", JSONObject()
                    .put("role", role)
                    .put("granted", granted)
                    .put("usbPermission", if (granted) "granted" else "missing"))
            resolve(requestId, out)
        }.start()
    }

    /** Replaces the address with a masked form that keeps only its last five
     *  characters, so the operator can still tell which printer it is. */
    private fun removeSensitiveAddress(profile: JSONObject): JSONObject {
        // Keeps only the last five characters. For example, "AA:BB:CC:DD:EE:FF" becomes four
        // masked groups followed by "EE:FF"; anything shorter than five characters becomes four
        // bullets. The given object is changed in place.
        val address = profile.optString("address")
        profile.remove("address")
        val masked = if (address.length >= 5) {
            "\u2022\u2022:\u2022\u2022:\u2022\u2022:\u2022\u2022:" + address.takeLast(5)
        } else {
            "\u2022\u2022\u2022\u2022"
        }
        return profile.put("maskedAddress", masked)
    }

    private fun handleBindPrinter(requestId: String, payload: JSONObject) {
        try {
            // getString throws when "address" is missing, and that lands in the catch as BAD_ARGS.
            val address = payload.getString("address")
            if (!labelPrinter.isTsplAvailable(address)) {
                resolve(requestId, fail("PRINTER_UNAVAILABLE", "printer.notBonded"))
                return
            }
            // The profile is built before any permission prompt, so a bad field fails before the
            // user is asked anything.
            val profile = labelProfileFrom(payload, address)
            // Without access yet, ask for it first and bind only once granted.
            if (!labelPrinter.isAvailable(address)) {
                // The request resolves later, inside the permission callback. The profile is bound
                // only when permission is granted.
                labelPrinter.requestAccess(address) { granted ->
                    val out = if (granted) {
                        printerProfiles.bindLabel(profile)
                        ok("printer.bound").put("payload", JSONObject().put("profile", removeSensitiveAddress(profile.toJson())))
                    } else {
                        fail("USB_PERMISSION_REQUIRED", "printer.permissionRequired")
                    }
                    resolve(requestId, out)
                }
                return
            }
            printerProfiles.bindLabel(profile)
            resolve(requestId, ok("printer.bound").put("payload", JSONObject().put("profile", removeSensitiveAddress(profile.toJson()))))
        } catch (err: Throwable) {
            resolve(requestId, fail("BAD_ARGS", "printer.bindingInvalid", err.message))
        }
    }

    /**
     * Missing fields take defaults and numbers are clamped. For example, dpi 150 becomes 180, and
     * a paper width of 120 becomes 108. A printerId of zero or below becomes null, and the
     * transport follows the "usb:" prefix when none is given.
     */
    private fun labelProfileFrom(payload: JSONObject, address: String): LocalPrinterProfileStore.Profile {
        val transport = payload.optString("transport", if (address.startsWith("usb:")) "usb" else "bluetooth_spp")
        return LocalPrinterProfileStore.Profile(
            printerId = payload.optLong("printerId").takeIf { it > 0 },
            name = payload.optString("name", "Deli label printer"),
            model = payload.optString("model", "DL-750W"),
            role = payload.optString("role", "qr_label"),
            transport = transport,
            protocol = payload.optString("protocol", "tspl"),
            address = address,
            paperWidthMm = payload.optInt("paperWidthMm", 40).coerceIn(20, 108),
            paperHeightMm = payload.optInt("paperHeightMm", 30).coerceIn(15, 150),
            dpi = payload.optInt("dpi", 203).coerceIn(180, 600),
        )
    }

    // -- Test prints / receipt & label print ---------------------------------

    private fun handleTestPrinter(requestId: String, payload: JSONObject) {
        // A label test builds a fixed sample label with a fixed QR text and runs it through the
        // normal cup-label path, so ledger and permission handling apply. Label size keys are
        // copied only when the page sent them.
        if (payload.optString("role", "receipt") == "qr_label") {
            val testLabel = JSONObject()
                .put("kind", "cupLabel")
                .put("orderNo", "TEST")
                .put("productName", "TEA HOUSE / \u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e14\u0e37\u0e48\u0e21 / \u996e\u54c1")
                .put("specText", "Sugar 50% · Ice normal")
                .put("qr", "=S37-C01,B02,A02")
            if (payload.has("labelWidthMm")) testLabel.put("labelWidthMm", payload.optInt("labelWidthMm"))
            if (payload.has("labelHeightMm")) testLabel.put("labelHeightMm", payload.optInt("labelHeightMm"))
            handlePrintCupLabel(requestId, testLabel)
            return
        }
        // Waiting for USB readiness blocks, so the receipt test runs off the
        // main thread.
        Thread {
            // The USB wait runs first. An unbound printer gets a success with available false and
            // printed false, not an error, so the test screen can show the state.
            val granted = printer.ensureUsbReady()
            if (!printer.isBound()) {
                val out = ok("printer.testReady")
                    .put("role", "receipt")
                    .put("available", false)
                    .put("permissionGranted", granted)
                    .put("printed", false)
                resolve(requestId, out)
                return@Thread
            }
            val generatedAt = StoreTime.now()
            val model = Build.MODEL ?: ""
            // The backend name is derived from the receipt route name, and the paper width comes
            // from the driver.
            val backend = TestPrintSlip.backendName(printer.receiptRoute.name)
            // v7 test prints use the slip supplied in the payload.
            val slip = if (payload.optString("product") == "v7") {
                // For the v7 product, the page's "slip" object is passed on. Every other product
                // gets the standard generated slip.
                TestPrintSlip.buildV7(model, backend, printer.paperWidthDots, generatedAt, payload.optJSONObject("slip"))
            } else {
                TestPrintSlip.build(
                    model = model,
                    backend = backend,
                    widthDots = printer.paperWidthDots,
                    timestamp = generatedAt,
                )
            }
            // The slip is also passed as the payload. With no printJobKey in it, the ledger
            // receives a null key.
            renderAndPrint(requestId, ReceiptJson.parse(slip), payload = slip)
        }.start()
    }

    /**
     * Needs a bound label profile and uses that profile's stored paper size and dpi. The page
     * supplies no size here.
     */
    private fun handleCalibrateLabelPrinter(requestId: String) {
        Thread {
            try {
                val profile = printerProfiles.loadLabel()
                if (profile == null) {
                    resolve(requestId, fail("LABEL_PRINTER_UNBOUND", "printer.labelError"))
                    return@Thread
                }
                val result = labelPrinter.calibrate(profile.paperWidthMm, profile.paperHeightMm, profile.dpi, profile.address)
                // A send that did not reach the printer gives LABEL_CALIBRATION_FAILED with the
                // driver's error text.
                if (!result.sentToPrinter) {
                    resolve(requestId, fail("LABEL_CALIBRATION_FAILED", "printer.labelError", result.error))
                    return@Thread
                }
                resolve(requestId, ok("printer.calibrated")
                    .put("printerRole", "qr_label")
                    .put("paperWidthMm", profile.paperWidthMm)
                    .put("paperHeightMm", profile.paperHeightMm)
                    .put("dpi", profile.dpi)
                    .put("bytes", result.bytes)
                    .put("chunks", result.chunks)
                    .put("calibrationPerformed", result.calibrationPerformed)
                    .put("maskedAddress", result.maskedAddress))
            } catch (err: Throwable) {
                resolve(requestId, fail("LABEL_CALIBRATION_FAILED", "printer.labelError", err.message))
            }
        }.start()
    }

    /**
     * Only the receipt role can be toggled, and only when "enabled" is present. The stored value
     * is read back into the answer.
     */
    private fun handleSetPrinterEnabled(requestId: String, payload: JSONObject) {
        if (payload.optString("role") != "receipt" || !payload.has("enabled")) {
            resolve(requestId, fail("BAD_ARGS", "printer.roleProtected"))
            return
        }
        printerProfiles.setReceiptEnabled(payload.optBoolean("enabled", true))
        resolve(requestId, ok("printer.enabledSet").put("payload", JSONObject().put("enabled", printerProfiles.receiptEnabled())))
    }

    /**
     * Only the label role can be unbound. The built-in receipt printer is refused as protected.
     */
    private fun handleUnbindPrinter(requestId: String, payload: JSONObject) {
        if (payload.optString("role") != "qr_label") {
            resolve(requestId, fail("BAD_ARGS", "printer.roleProtected"))
            return
        }
        printerProfiles.unbindLabel()
        resolve(requestId, ok("printer.unbound"))
    }

    // -- Print requests (Printer.print) ------------------------------------
    // Every request goes through the one renderAndPrint path.

    private fun handlePrintQr(requestId: String, payload: JSONObject) {
        // The QR text comes from "data", or else from "qr". The optional label becomes the order
        // number.
        val data = payload.optString("data", payload.optString("qr", ""))
        if (data.isEmpty()) {
            resolve(requestId, fail("BAD_ARGS", "print.qrEmpty"))
            return
        }
        val orderNo = payload.optString("label", "").ifEmpty { null }
        renderAndPrint(requestId, ReceiptJson.tableQr(data, orderNo), payload)
    }

    private fun handlePrintTableQr(requestId: String, payload: JSONObject) {
        // Same lookup as printQr. An empty text is refused before anything is rendered.
        val data = payload.optString("data", payload.optString("qr", ""))
        if (data.isEmpty()) {
            resolve(requestId, fail("BAD_ARGS", "print.qrEmpty"))
            return
        }
        // label (or else table) becomes the heading title.
        val receipt = ReceiptJson.tableQr(
            data = data,
            label = payload.optString("label", payload.optString("table", "")).ifEmpty { null },
            storeName = payload.optJSONObject("store")?.optString("name", ""),
            subtitle = payload.optString("subtitle", ""),
        )
        // Goes through the receipt printer path, with the page's payload available for the job key
        // and fingerprint.
        renderAndPrint(requestId, receipt, payload)
    }

    private fun handlePrintQueueTicket(requestId: String, payload: JSONObject) {
        // The number comes from "number", or else from "no". The optional fields are trimmed, and
        // blank ones become null before they reach the renderer.
        val number = payload.optString("number", payload.optString("no", ""))
        if (number.isEmpty()) {
            resolve(requestId, fail("BAD_ARGS", "print.queueEmpty"))
            return
        }
        val info = payload.optString("info", "").ifEmpty { null }
        val qr = payload.optString("qr", "").ifEmpty { null }
        // A store object without a name, or with a blank name, gives a null store name.
        val storeName = payload.optJSONObject("store")?.optString("name", "")?.trim()
            ?.ifEmpty { null }
        // Blank display fields are passed as null.
        val receipt = ReceiptJson.queueTicket(
            number = number,
            info = info,
            qr = qr,
            storeName = storeName,
            heading = payload.optString("heading", "").trim().ifEmpty { null },
            ahead = payload.optString("ahead", "").trim().ifEmpty { null },
            estimated = payload.optString("estimated", "").trim().ifEmpty { null },
            time = payload.optString("time", "").trim().ifEmpty { null },
            footer = payload.optString("footer", "").trim().ifEmpty { null },
        )
        renderAndPrint(requestId, receipt, payload)
    }

    /**
     * The receipt path: check that the receipt printer is enabled, render and preview, then,
     * unless dryRun is on, check the USB state, ask the ledger, send, feed and record. Every exit
     * writes a last-print record except the disabled check. Paper is attempted only when dryRun is
     * false, and dryRun starts true.
     */
    private fun renderAndPrint(requestId: String, receipt: ReceiptRenderer.Receipt, payload: JSONObject?) {
        Thread {
            var printAttempted = false
            var ledgerJobKey: String? = null
            var ledgerFingerprint = ""
            if (!printerProfiles.receiptEnabled()) {
                resolve(requestId, fail("PRINTER_DISABLED", "printer.disabled"))
                return@Thread
            }
            // Only a key supplied by the page reaches the ledger. The generated "usb-<millis>" key
            // just labels the last-print record.
            val explicitPrintJobKey = payload?.optString("printJobKey")?.trim()
                ?.takeIf { it.isNotBlank() }
            val printJobKey = explicitPrintJobKey
                ?: "usb-${System.currentTimeMillis()}"
            try {
                // Rendering happens before the dryRun check, so a dry run still updates
                // lastRendered and the preview.
                val bmp = renderer.render(receipt)
                lastRendered = bmp
                main.post { onPreview?.invoke(bmp) }
                var printed = false

                val response = ok("print.ok")
                    .put("dryRun", dryRun)
                    .put("width", bmp.width)
                    .put("height", bmp.height)

                // ensureUsbReady runs before the availability and binding checks, so they see the
                // printer after any USB preparation.
                if (!dryRun) {
                    printer.ensureUsbReady()
                    val printerAvailable = printer.checkAvailable()
                    if (!printer.isBound()) {
                        persistLastPrint("usb", "unavailable", printJobKey, receipt.kind.name.lowercase(Locale.ROOT), "printer.notBound")
                        resolve(requestId, fail("PRINTER_UNAVAILABLE", "printer.notBound"))
                        return@Thread
                    }
                    if (!printerAvailable) {
                        persistLastPrint("usb", "unavailable", printJobKey, receipt.kind.name.lowercase(Locale.ROOT), "printer.unavailable")
                        // Причина блокировки USB, иначе — текущий статус принтера.
                        val detail = printer.usbBlockingCode()
                            ?: "status=${runCatching { printer.status }.getOrNull()}"
                        // The detail is the USB blocking code when there is one, otherwise the
                        // printer status text, which can be "status=null" when the status read
                        // throws.
                        resolve(requestId, fail("PRINTER_UNAVAILABLE", "printer.unavailable", detail))
                        return@Thread
                    }
                    // A null payload gives an empty fingerprint.
                    val fingerprint = payload?.let { PhysicalPrintLedger.fingerprint(it) }.orEmpty()
                    ledgerJobKey = explicitPrintJobKey
                    ledgerFingerprint = fingerprint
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
                        // Only a Started job sets printAttempted, so the catch block marks
                        // uncertain only jobs the ledger is tracking.
                        PhysicalPrintLedger.BeginResult.Started -> printAttempted = true
                    }
                    Log.i("PosBridge", "printer status before=${printer.status} available=$printerAvailable kind=${receipt.kind}")
                    printer.printerInit()
                    val transmission = printer.printReceiptBitmapDetailed(bmp)
                    printed = transmission.sent
                    // Table QR and cup-label jobs feed 8 lines and pass false as the second
                    // argument. Other kinds feed 8 lines on a hand-tear printer and 4 otherwise,
                    // passing true. For example, a plain receipt on a printer without hand tear
                    // gets feed(4, true).
                    val fullCut = receipt.kind == ReceiptRenderer.Kind.TABLE_QR ||
                        receipt.kind == ReceiptRenderer.Kind.CUP_LABEL
                    printer.feed(if (fullCut || printer.handTear) 8 else 4, !fullCut)
                    Log.i("PosBridge", "printer status after=${printer.status} printed=$printed kind=${receipt.kind}")
                    // Ledger marking, response fields and the last-print record all follow the
                    // driver's sent flag, not the printer status.
                    if (printed) {
                        physicalPrintLedger.markSent(explicitPrintJobKey, fingerprint)
                        printAttempted = false
                        response.put("printed", true)
                            .put("printerAvailable", printerAvailable)
                            .put("printJobKey", explicitPrintJobKey)
                        persistLastPrint("usb", "printed", printJobKey, receipt.kind.name.lowercase(Locale.ROOT), "print.ok")
                    } else {
                        // Без отправленных чанков бумага точно не вышла — повтор безопасен.
                        if (transmission.chunks == 0) {
                            // Zero chunks sent means the ledger allows a retry. The answer below
                            // uses the same test for retryable.
                            physicalPrintLedger.markSafeFailure(explicitPrintJobKey, fingerprint)
                        } else {
                            physicalPrintLedger.markUncertain(explicitPrintJobKey, fingerprint)
                        }
                        printAttempted = false
                        persistLastPrint("usb", "failed", printJobKey, receipt.kind.name.lowercase(Locale.ROOT), "printer.error")
                        // The same chunk test sets retryable. For example, a failure after 3
                        // chunks gives retryable false.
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
                // Reached on a successful send and in dry-run. Every other outcome returned
                // earlier with its own resolve.
                resolve(requestId, response)
            } catch (e: Throwable) {
                // Прерванная отслеживаемая печать: исход на бумаге неизвестен.
                if (printAttempted) {
                    runCatching { physicalPrintLedger.markUncertain(ledgerJobKey, ledgerFingerprint) }
                }
                Log.e("PosBridge", "renderAndPrint failed", e)
                persistLastPrint("usb", "error", printJobKey, receipt.kind.name.lowercase(Locale.ROOT), "printer.error")
                resolve(requestId, fail("PRINTER_UNAVAILABLE", "printer.error", e.message))
            }
        }.start()
    }

    /**
     * Every waiting scanCode shares one list. Any hardware scan resolves them all through
     * dispatchScan. After CAMERA_FALLBACK_DELAY_MS a still-waiting request starts the camera;
     * after SCAN_TIMEOUT_MS it fails. The list is locked because it is touched from the binder
     * thread, the main looper and the scanner callback.
     */
    private fun handleScan(requestId: String) {
        val count: Int
        synchronized(pendingScanIds) {
            pendingScanIds.add(requestId)
            count = pendingScanIds.size
        }
        // Called after the id is added, so a code that arrives at once still finds its requester
        // in the list.
        val started = scanner.startScan()
        Log.i("PosBridge", "scanCode started reqId=$requestId started=$started pending=$count")
        if (!started) {
            // Removes only this request's id. Other scans already waiting stay pending.
            synchronized(pendingScanIds) { pendingScanIds.remove(requestId) }
            recordScanEvent("failed", "SCANNER_UNAVAILABLE", "SCANNER_UNAVAILABLE")
            resolve(requestId, fail("SCANNER_UNAVAILABLE", "scanner.notBound"))
            return
        }
        // Если через 800 мс запрос всё ещё ждёт, запускаем камеру как запасной вариант.
        main.postDelayed({
            // Checks under the lock. A request already answered by a code or by a timeout does not
            // start the camera.
            val stillPending = synchronized(pendingScanIds) { pendingScanIds.contains(requestId) }
            if (stillPending) {
                val fallbackStarted = scanner.startCameraFallback()
                Log.i("PosBridge", "camera fallback requested reqId=$requestId launched=$fallbackStarted")
            }
        }, CAMERA_FALLBACK_DELAY_MS)
        main.postDelayed({
            val timedOut: Boolean
            val beforeCount: Int
            synchronized(pendingScanIds) {
                beforeCount = pendingScanIds.size
                // remove returns true only when the id is still there, so a request that a scan
                // already answered is never failed afterwards.
                timedOut = pendingScanIds.remove(requestId)
            }
            if (timedOut) {
                Log.w("PosBridge", "SCAN_TIMEOUT reqId=$requestId pendingBeforeRemove=$beforeCount")
                recordScanEvent("failed", "SCAN_TIMEOUT", "SCAN_TIMEOUT")
                resolve(requestId, fail("SCAN_TIMEOUT", "scanner.timeout"))
            }
        }, SCAN_TIMEOUT_MS)
    }

    private fun handleScanCamera(requestId: String, payload: JSONObject) {
        // "continuous" defaults to false. Labels are copied into a plain string map, and
        // non-string values are converted by optString.
        val continuous = payload.optBoolean("continuous", false)
        val labels = HashMap<String, String>()
        payload.optJSONObject("labels")?.let { labelsJson ->
            val keys = labelsJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                labels[key] = labelsJson.optString(key)
            }
        }
        // Запуск камеры выполняется в главном потоке.
        main.post {
            handleScanCameraOnMain(requestId, continuous, labels)
        }
    }

    /**
     * Открывает камерный сканер: коды уходят в страницу по мере чтения, а закрытие
     * окна резолвит запрос итоговым кодом и числом сканов либо ошибкой.
     */
    private fun handleScanCameraOnMain(requestId: String, continuous: Boolean, labels: HashMap<String, String>) {
        // onCode and onClosed are single shared slots on the activity. Without this check, a
        // second open would overwrite the first request's callbacks.
        if (CameraScanActivity.isOpen) {
            resolve(requestId, fail("SCANNER_BUSY", "scanner.busy", null))
            return
        }
        // Each code is sent to the page's scan hook as soon as it is read, quoted as a JS string,
        // before the window closes.
        CameraScanActivity.onCode = { code ->
            runJs("window.__posHostOnScan && window.__posHostOnScan(${JSONObject.quote(code)});")
        }
        // CAMERA_DENIED gets its own message key, and any other error code is reported as
        // cancelled. A clean close resolves with the last code, or null, and the scan count.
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
        // If the activity cannot be opened, both callbacks are cleared, so a later open does not
        // fire them for this failed request.
        try {
            CameraScanActivity.open(webView.context, continuous, labels)
        } catch (e: Throwable) {
            CameraScanActivity.onCode = null
            CameraScanActivity.onClosed = null
            Log.w("PosBridge", "scanCamera open failed: ${e.message}")
            resolve(requestId, fail("SCANNER_UNAVAILABLE", "scanner.notBound", null))
        }
    }

    /**
     * Resolves at once, before the posted focus and keyboard request have run. Success means the
     * request was queued, not that a keyboard appeared.
     */
    private fun handleShowKeyboard(requestId: String) {
        main.post {
            try {
                // Uses the focused child when there is one, otherwise the WebView itself.
                val view: View = webView.findFocus() ?: webView
                view.requestFocus()
                val manager = webView.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                manager?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            } catch (e: Throwable) {
                Log.w("PosBridge", "showKeyboard failed: ${e.message}")
            }
        }
        resolve(requestId, ok("keyboard.shown"))
    }

    /** Код скана → резолвит все ожидающие `scanCode`-запросы и шлёт событие в страницу. */
    private fun dispatchScan(code: String) {
        // Logs the code and posts a success monitoring event for every scan, whether or not any
        // request was waiting.
        Log.i("PosBridge", "dispatchScan code=$code")
        recordScanEvent("success", null, "dispatchScan success")
        // The list is copied and cleared under the lock, and resolving happens outside it. For
        // example, two waiting scanCode requests both get this one code, and a scan arriving later
        // starts with an empty list.
        val waiters = synchronized(pendingScanIds) { pendingScanIds.toList().also { pendingScanIds.clear() } }
        val result = ok("scan.ok").put("code", code)
        waiters.forEach { requestId -> resolve(requestId, result) }
        // Тот же код — подписчику window.__posHostOnScan, если он есть.
        runJs("window.__posHostOnScan && window.__posHostOnScan(${JSONObject.quote(code)});")
    }

    /**
     * Sends the event on a new thread to the monitoring path under the current lanBaseUrl. A
     * non-2xx status or a thrown error is only logged, and nothing is retried.
     */
    private fun recordScanEvent(outcome: String, errorCode: String?, rawMessage: String?) {
        // Best-effort monitoring in a background thread; failures are only logged.
        Thread {
            try {
                val base = lanBaseUrl.trimEnd('/')
                val body = JSONObject().apply {
                    // The device id is the fixed prefix plus the terminal role, so every terminal
                    // of the same role reports the same id.
                    put("device_id", "poshost-" + terminalRole)
                    put("source", "PosBridge")
                    put("outcome", outcome)
                    // org.json removes the key when put receives null, so a null rawMessage leaves
                    // raw_message out of the body.
                    put("raw_message", rawMessage)
                    if (!errorCode.isNullOrBlank()) put("error_code", errorCode)
                }.toString()
                val conn = (URL("$base/lan/monitoring/scan-events").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 1500
                    readTimeout = 1500
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                }
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val status = conn.responseCode
                if (status !in 200..299) {
                    Log.w("PosBridge", "scan monitor POST failed http=$status")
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
        // Every entry has the same shape from cap. Probes that can throw go through
        // CapabilityProbe with the fallback value given in each call.
        val entries = org.json.JSONArray().apply {
            // A disabled receipt printer reads as unavailable even when it is bound. An enabled
            // but unbound one reads as unknown, not unavailable.
            put(cap("receiptPrinter", when {
                !printerProfiles.receiptEnabled() -> "unavailable"
                printer.isBound() -> "available"
                else -> "unknown"
            }))
            put(cap("kitchenPrinter", if (printer.isBound()) "available" else "unknown"))
            // labelCapabilityStatus can bind a detected USB label printer and ask for USB
            // permission, so building the manifest can change the printer setup.
            put(cap("labelPrinter", CapabilityProbe.status("unknown") { labelCapabilityStatus() }))
            put(cap("scanner", "available"))
            put(cap("hardScanner", CapabilityProbe.status("unknown") { if (scanner.hasHardwareScanner()) "available" else "unavailable" }))
            put(cap("cameraScanner", CapabilityProbe.status("unknown") {
                if (webView.context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY)) "available" else "unavailable"
            }))
            put(cap("localService", "available"))
            // A missing local core or a throwing probe reads as not ready, and that one flag
            // drives roomDatabase, offlineStartup, syncQueue and kds.
            val offlineReady = CapabilityProbe.flag(false) { localCoreRuntime?.isAvailable() == true }
            put(cap("roomDatabase", if (offlineReady) "available" else "unavailable"))
            put(cap("offlineStartup", if (offlineReady) "available" else "unavailable"))
            // Очередь синхронизации доступна только кассе с работающим ядром и включённым sync.
            val syncReadable = offlineReady && try {
                localCoreRuntime?.isSyncEnabled() == true
            } catch (_: Throwable) { false }
            // Any role other than "cashier" gets degraded, even when sync is enabled.
            put(cap("syncQueue", if (syncReadable && terminalRole == "cashier") "available" else "degraded"))
            put(cap("customerDisplay", CapabilityProbe.status("unknown") { customerDisplay.capability() }))
            // Денежный ящик открывается через принтер, поэтому его доступность следует за принтером.
            put(cap("cashDrawer", if (printer.isBound()) "available" else "unavailable"))
            put(cap("appUpdate", "available"))
            put(cap("diagnosticsExport", "available"))
            // Depends only on whether this device has a LAN IPv4, not on any pairing state.
            put(cap("lanPairing", if (currentLanIpv4() != null) "available" else "degraded"))
            put(cap("waiterTerminals", "available"))
            put(cap("kds", if (offlineReady) "available" else "degraded"))
        }
        // paperWidthDots and printerRoute have fallbacks of their own, so a driver that throws
        // still produces a manifest.
        return ok("capability.verified").put(
            "payload", JSONObject()
                .put("version", 1)
                .put("generatedAt", System.currentTimeMillis().toString())
                .put("deviceId", "ZGL-poshost")
                .put("hasBuiltInPrinter", CapabilityProbe.flag(false) { printer.isBound() })
                .put(
                    "paperWidthDots",
                    // Если ширину получить не удалось — 384 точки (58-мм лента).
                    runCatching { printer.paperWidthDots }.getOrDefault(384)
                )
                .put("printerRoute", runCatching { printer.receiptRoute.name }.getOrDefault(""))
                .put("entries", entries)
        )
    }

    /**
     * The profile lookup may auto-bind a detected USB printer. availability is probed once and the
     * lambda passes that same value into labelStatus.
     */
    private fun labelCapabilityStatus(): String {
        val profile = resolveLabelProfile()
        val available = labelPrinter.isAvailable(profile?.address)
        val tsplDetected = profile?.address?.let(labelPrinter::isTsplAvailable) == true
        if (PrinterCapabilityPolicy.needsUsbPermission(profile, tsplDetected, available)) {
            // The permission prompt runs whenever the policy says so, and its result is only
            // logged. The status below is computed from availability before any grant.
            labelPrinter.requestAccess(profile!!.address) { granted ->
                Log.i("PosBridge", "Deli USB preflight permission granted=$granted")
            }
        }
        return PrinterCapabilityPolicy.labelStatus(profile) { available }
    }

    /**
     * syncNow: только касса с доступным локальным ядром; иначе SYNC_UNAVAILABLE.
     * ok значит «триггер взведён», а не «sync уже прошёл».
     */
    private fun handleSyncNow(requestId: String, force: Boolean) {
        // Needs the cashier role and an available local core. Any other case gets SYNC_UNAVAILABLE
        // without touching the core.
        val runtime = this.localCoreRuntime
        if (terminalRole != "cashier" || runtime == null || !runtime.isAvailable()) {
            resolve(requestId, fail("SYNC_UNAVAILABLE", "sync.unavailable", null)); return
        }
        // A throwing wake counts as false and is reported as SYNC_OFFLINE_ONLY, the same as a wake
        // the core declined.
        val woke = runCatching { dispatchSyncWake(runtime, force) }.getOrDefault(false)
        resolve(requestId, if (woke) ok("sync.triggered") else fail("SYNC_OFFLINE_ONLY", "sync.offlineOnly", null))
    }

    /**
     * owner, reasonKey, verifiedBy and retryable are the same fixed values on every entry. Only
     * the name and status vary.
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
        // Without a core, with an unavailable core, or when syncMode throws, the mode reads
        // "legacy".
        val mode = runCatching {
            localCoreRuntime?.takeIf { it.isAvailable() }?.syncMode() ?: "legacy"
        }.getOrDefault("legacy")
        // lanHost is null when there is no LAN IPv4, and org.json then drops the key. The same
        // happens to printerStatus when the status read throws.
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
                .put("lanPort", runCatching { URL(lanBaseUrl).port }.getOrNull()?.takeIf { it > 0 } ?: ConfigStore.DEFAULT_LAN_PORT)
                .put("printerBound", printer.isBound())
                .put("paperWidthDots", printer.paperWidthDots)
                .put("printerStatus", runCatching { printer.status }.getOrNull())
                .put("printerState", runCatching { printer.printerState() }.getOrDefault("unknown"))
                .put("labelPrinterAvailable", CapabilityProbe.flag(false) { labelPrinter.isAvailable(printerProfiles.loadLabel()?.address) })
                .put("labelPrinterModel", runCatching { printerProfiles.loadLabel()?.model ?: if (labelPrinter.isAvailable()) "DL-750W" else JSONObject.NULL }.getOrDefault(JSONObject.NULL))
                .put("debugTools", debugTools)
                // Дисплеи покупателя для пикера; used — выбранный сейчас.
                .put("displays", JSONArray().apply {
                    customerDisplay.displays.forEach { display ->
                        put(JSONObject()
                            .put("id", display.id)
                            .put("name", display.name)
                            .put("width", display.width)
                            .put("height", display.height)
                            .put("kind", CustomerDisplayPicker.kind(display))
                            .put("used", display.id == customerDisplay.usedDisplayId))
                    }
                })
        )
    }

    // ── Весы ─────────────────────────────────────────────────────────────────


    private fun logWeightFrame(reading: ScaleFrameParser.Reading) {
        // The frame text lists every reading field. The same text within 5000 ms of the last log
        // is skipped, while a changed text is logged at once. For example, two identical frames 2
        // s apart log once; the same frame 6 s later logs again.
        val frame = "kg=${reading.kilogramValue} mg=${reading.weightMilligrams} negative=${reading.negative} stable=${reading.stable} " +
            "unit=${reading.unit} valid=${reading.valid} overload=${reading.overload} zero=${reading.zero} tare=${reading.tare}"
        val now = android.os.SystemClock.elapsedRealtime()
        if (frame == lastWeightLog && now - lastWeightLogAt < 5_000) return
        lastWeightLog = frame
        lastWeightLogAt = now
        Log.i(
            "PosBridge",
            "readWeight frame $frame",
        )
    }

    /**
     * Читает стабильный вес в фоновом потоке: path/baud из запроса, иначе из ConfigStore;
     * таймаут ограничен 200..15000 мс.
     */
    private fun handleReadWeight(requestId: String, payload: JSONObject) {
        // Missing request values fall back to the stored scale settings: a blank path to the
        // stored path, a baud of zero or less to the stored baud. The timeout is clamped, so 50
        // becomes 200 and 60000 becomes 15000.
        Thread {
            val path = payload.optString("path").ifBlank { configStore.scaleSerialPath() }
            val baud = payload.optInt("baud", 0).takeIf { it > 0 } ?: configStore.scaleSerialBaud()
            val timeoutMs = payload.optLong("timeoutMs", ScaleChannel.DEFAULT_READ_TIMEOUT_MS).coerceIn(200L, 15_000L)
            val reading = scale.readStable(path, baud, timeoutMs)
            // A missing reading uses the channel's lastError as the code, or else a generic one,
            // with the path used as detail.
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
     * A sent command gives a key built from the name, for example "scale.tare.sent". A failed one
     * uses the channel's last error, or a generic code, and puts the command name in detail.
     */
    private fun scaleCommandResult(name: String, sent: Boolean, error: String?) =
        if (sent) ok("scale.$name.sent") else fail(error ?: "scale_command_failed", "scale.commandFailed", name)

    /**
     * Success answers start with retryable false, and handlers add their fields to this object.
     */
    private fun ok(messageKey: String) = JSONObject()
        .put("success", true)
        .put("messageKey", messageKey)
        .put("retryable", false)

    /**
     * Failures start with retryable true. Callers that must stop retries overwrite it with put
     * afterwards, as the ledger replies do.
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
     * A suppressed duplicate is a success that reports both printed and sentToPrinter as false, so
     * the page does not count it as an error.
     */
    private fun duplicateSuppressed(jobKey: String?) = ok("print.duplicateSuppressed")
        .put("duplicateSuppressed", true)
        .put("printed", false)
        .put("sentToPrinter", false)
        .put("printJobKey", jobKey)

    /**
     * Not retryable, and the ledger's state name is reported in lower case, so the page can tell
     * an uncertain job apart from an ordinary failure.
     */
    private fun uncertainPrint(jobKey: String?, state: PhysicalPrintLedger.State) = fail(
        "PRINT_STATE_UNCERTAIN",
        "printer.uncertain",
    )
        .put("retryable", false)
        .put("ledgerState", state.name.lowercase())
        .put("printJobKey", jobKey)

    /**
     * The same job key was seen with a different payload fingerprint. This is not retryable, so
     * the page has to send a new key.
     */
    private fun printPayloadConflict(jobKey: String?) = fail(
        "PRINT_PAYLOAD_CONFLICT",
        "printer.payloadConflict",
    )
        .put("retryable", false)
        .put("printJobKey", jobKey)

    /**
     * Both arguments are passed through JSONObject.quote so they arrive as JS string literals. The
     * shim then parses the result text, resolves the pending promise with it (success false
     * included), and ignores ids it no longer holds.
     */
    private fun resolve(requestId: String, result: JSONObject) {
        // Both arguments are quoted. The call can be made from any thread because runJs hands it
        // to the main looper. An id that the page has already timed out is ignored by the page.
        runJs(
            "window.__posHostResolve && window.__posHostResolve(${JSONObject.quote(requestId)}, ${JSONObject.quote(result.toString())});",
        )
    }

    /**
     * evaluateJavascript is always called on the main looper. A throw is logged so it does not
     * escape the posted callback.
     */
    private fun runJs(js: String) {
        main.post {
            // A failing evaluateJavascript is logged instead of escaping the main-thread callback.
            try {
                webView.evaluateJavascript(js, null)
            } catch (e: Throwable) {
                android.util.Log.w("PosBridge", "evaluateJavascript failed: ${e.message}")
            }
        }
    }

    /**
     * Returns the same text every time. If the facades are already present in the current
     * document, the script only logs and returns.
     */
    fun injectedShim(): String = SHIM_JS

    /**
     * The server's code is appended to the message only when present.
     * An empty wireCode is left out of the message, so status 404 with "" gives "LAN HTTP 404".
     */
    private class LanHttpException(val status: Int, val wireCode: String) :
        IllegalStateException(if (wireCode.isEmpty()) "LAN HTTP $status" else "LAN HTTP $status $wireCode")

    companion object {
        /**
         * Measured from the start of a hardware scan request, after which a still-waiting request
         * opens the camera.
         */
        private const val CAMERA_FALLBACK_DELAY_MS = 800L

        const val LEGACY_V5_MANIFEST_URL = "https://v5.updates.example/download/updates/manifest.json"

        /** JS 侧可见的原生对象名 */
        const val NATIVE_OBJECT = "__PosHostNative"

        /**
         * updateManifestUrlFor matches these production package names as literal strings.
         */
        const val PRODUCTION_CASHIER_PACKAGE = "com.pelnoza.poshost"
        const val PRODUCTION_WAITER_PACKAGE = "com.pelnoza.waiter"

        /**
         * Shorter than the page's 50,000 ms scan timeout, so the native SCAN_TIMEOUT normally
         * arrives before the page gives up on its own.
         */
        private const val SCAN_TIMEOUT_MS = 45_000L

        private const val TAG = "PosBridge"

        /** v6 正式更新清单。 */
        const val UPDATE_MANIFEST_URL = "https://v5.updates.example/download/v6/manifest.json"

        // Commands that physically render to a printer; a hardware dry-run build suppresses them.
        /** 硬件 dry-run 时拦下的打印类命令 */
        private val DRY_RUN_COMMANDS = setOf(
            "printReceipt", "printCupLabel", "printQr", "printTableQr",
            "printQueueTicket", "testPrinter", "calibrateLabelPrinter",
        )

        // Debug tooling is enabled when the application flags mark the app debuggable.
        fun debugToolsEnabled(applicationFlags: Int): Boolean =
            (applicationFlags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        // Only a package ending in .v6dev runs printing as a dry run.
        fun isHardwareDryRun(packageName: String): Boolean =
            packageName.endsWith(".v6dev")

        /** 空覆盖源:使用默认更新源策略 */
        val updateOrigins: UpdateOriginPolicy by lazy {
            // Created on first use with an empty override. Callers of updateManifestUrlFor can
            // pass their own policy instead.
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
            // Only the listed production packages map to a family. Any other package gets null,
            // which the update handlers treat as no update channel.
            val family = when (packageName) {
                "com.pelnoza.poshost", "com.pelnoza.waiter" -> AppFamily.V6
                AppFamily.V7.cashierPackage, AppFamily.V7.waiterPackage -> AppFamily.V7
                else -> return null
            }
            // An override is used only when its path matches the family: V7 URLs must contain
            // "/download/v7/" and V6 URLs must not. For example, a V6 package given a v7 override
            // falls back to the V6 manifest.
            origins.overrideManifestUrl
                ?.takeIf { (family == AppFamily.V7) == it.contains("/download/v7/") }
                ?.let { return it }
            return family.manifestUrl
        }

        /**
         * force chooses forceSync and otherwise triggerSync. The core's boolean result is passed
         * back unchanged.
         */
        fun dispatchSyncWake(core: LocalCoreRuntime, force: Boolean): Boolean =
            if (force) core.forceSync() else core.triggerSync()
    }
}
