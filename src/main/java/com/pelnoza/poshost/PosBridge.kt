package com.pelnoza.poshost

import android.content.Context
import android.graphics.Bitmap
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.pelnoza.poshost.update.AndroidArchiveInspector
import com.pelnoza.poshost.update.ApkInstaller
import com.pelnoza.poshost.update.AppUpdateManager
import com.pelnoza.poshost.update.UpdateOriginPolicy

/**
 * poshost JS↔Native 桥:把本地收银内核接入 pos-ui。
 *
 * 两路门面:
 *  - 轨A(pos-ui):`window.DamoAndroidBridge.invoke(command, envelope)`
 *  - 轨B(任务点名):`window.NativePrinter.*` / `window.NativeScanner.*`
 * 两路都经 JS 侧同一个 `send` 调 `native.invoke(command, envelopeJson, requestId)`,
 * 原生完成后经 `__posHostResolve(requestId, resultJson)` 兑现 pending Promise。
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
    private val terminalRole: String,
    private val installedVersionCode: Long,
    private val installedVersionName: String,
    /** 启动时的 LAN 基址 */
    lanBaseUrlAtStart: String,
    private val localCoreRuntime: LocalCoreRuntime?,
    private val configStore: ConfigStore,
    private val scale: ScaleChannel = ScaleChannel(),
    private val hardwareDryRun: Boolean = false,
    private val customerDisplay: CustomerDisplayHub = CustomerDisplayHub(),
    private val forgotPinEntry: ForgotPinEntry? = null,
    private val debugTools: Boolean = false,
    private val pendingPairCode: PendingPairCode? = null,
    private val waiterJoinEntry: WaiterJoinEntry? = null,
    private val tillSetup: TillSetupBridge? = null,
    ) {
    /** 渲染出票据位图后的预览回调 */
    var onPreview: ((Bitmap) -> Unit)? = null

    /** 最近一次渲染出的票据位图 */
    @Volatile
    var lastRendered: Bitmap? = null

    private var lastWeightLogAt: Long = 0L

    /**
     * Uses the package name reported at runtime, not the PRODUCTION_* constants, so an installed
     * build with another package reports its own name.
     */
    private val identity: AppIdentity by lazy {
        AppIdentity.of(webView.context.packageName, installedVersionName, installedVersionCode)
    }

    /** 主线程投递 */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Lazy, so webView.context is not touched until pairing is first used; the file name must stay
     * the same or existing pairings are no longer found.
     */
    private val pairingPrefs: SharedPreferences by lazy {
        webView.context.getSharedPreferences("pelnoza_lan_pairing", Context.MODE_PRIVATE)
    }

    /** LAN 配对登记表,持久化在 [pairingPrefs] 的 "registry" 键 */
    private val pairingRegistry: LanPairingRegistry by lazy {
        // Reads an empty string when "registry" has never been written; apply() queues the disk
        // write, so a crash right after saving may lose it.
        LanPairingRegistry(
            { pairingPrefs.getString("registry", "") ?: "" },
            { pairingPrefs.edit().putString("registry", it).apply() },
        )
    }

    /**
     * Starts as lanBaseUrlAtStart and can be replaced later; volatile so a write on one thread is
     * seen by readers on another.
     */
    @Volatile
    private var lanBaseUrl: String = lanBaseUrlAtStart

    /**
     * Created on first use from the WebView's context.
     */
    private val printerProfiles: LocalPrinterProfileStore by lazy {
        LocalPrinterProfileStore(webView.context)
    }

    /**
     * Created on first use from the WebView's context.
     */
    private val physicalPrintLedger: PhysicalPrintLedger by lazy {
        PhysicalPrintLedger(webView.context)
    }

    /**
     * Lazy for the same reason; results stored here survive app restarts.
     */
    private val lastPrintPrefs: SharedPreferences by lazy {
        webView.context.getSharedPreferences("pelnoza_last_print_result", Context.MODE_PRIVATE)
    }

    /**
     * Separate from the constructor's hardwareDryRun flag, and true from construction.
     */
    @Volatile
    var dryRun: Boolean = true

    /**
     * Init blocks and property initializers run in textual order, so the properties declared below
     * this block are not yet set when it runs.
     */
    init {
        // Every hardware scan goes through dispatchScan, which replaces any earlier onScan handler
        // on this scanner.
        scanner.onScan = { code -> dispatchScan(code) }
    }

    private val usbAskLog = UsbPermissionPolicy.AskLog()

    private val pendingScanIds = ArrayList<String>()

    private var lastWeightLog: String = ""

    /**
     * Injected on every document load; it skips reinstalling only when the flag and all three
     * facades already exist, so a document whose native object attached late still gets the
     * facades on the next run. JS-side timeouts: downloadAppUpdate 1,200,000 ms, print* 45,000 ms,
     * other *AppUpdate 180,000 ms, everything else 20,000 ms. Scan commands wait for either a
     * native result or keyboard-wedge input, whichever comes first.
     */
    private val SHIM_JS =
        ("""
(function(){
  // ACC-2 D2 (2026-10-26 real device): the host re-runs this script on EVERY document load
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

  // 底层:发一条带 requestId 的命令,返回 Promise<BridgeResult>
  function dispatchNativeScan(code){
    if (!code) return;
    if (typeof window.__posHostOnScan === 'function') window.__posHostOnScan(code);
  }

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
        if (done) return;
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

  // 2) 任务点名的便捷打印门面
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
""".trimIndent()).replace("\$NATIVE_OBJECT", "__PosHostNative")

    companion object {
        private const val CAMERA_FALLBACK_DELAY_MS = 800L

        const val LEGACY_V5_MANIFEST_URL = "https://v5.updates.example/download/updates/manifest.json"

        /** JS 侧可见的原生对象名 */
        const val NATIVE_OBJECT = "__PosHostNative"

        // Equals this source package; the waiter constant below names the second app.
        const val PRODUCTION_CASHIER_PACKAGE = "com.pelnoza.poshost"
        const val PRODUCTION_WAITER_PACKAGE = "com.pelnoza.waiter"

        // Matches the timeoutMs the shim puts in scan envelopes; the shim's own 50,000 ms fallback
        // fires only after this has passed.
        private const val SCAN_TIMEOUT_MS = 45_000L

        private const val TAG = "PosBridge"

        /** v6 正式更新清单。 */
        const val UPDATE_MANIFEST_URL = "https://v5.updates.example/download/v6/manifest.json"

        /** 硬件 dry-run 时拦下的打印类命令 */
        private val DRY_RUN_COMMANDS = setOf(
            "printReceipt", "printCupLabel", "printQr", "printTableQr",
            "printQueueTicket", "testPrinter", "calibrateLabelPrinter",
        )

        /** 空覆盖源:使用默认更新源策略 */
        private val updateOrigins by lazy { UpdateOriginPolicy.forOverride("") }
    }
}
