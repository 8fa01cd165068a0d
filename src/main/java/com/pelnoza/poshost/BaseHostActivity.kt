package com.pelnoza.poshost

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewAssetLoader

import com.pelnoza.poshost.update.AndroidArchiveInspector
import com.pelnoza.poshost.update.ApkInstaller
import com.pelnoza.poshost.update.AppUpdateManager
import com.pelnoza.poshost.update.HttpsUpdateTransport
import com.pelnoza.poshost.update.UpdateLog

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder

import org.json.JSONObject
import org.json.JSONTokener

import kotlin.math.ceil

/** Width of the reconfigure zone: 240dp capped at a quarter of the screen, but at least 48dp. */
fun reconfigureZoneWidthPx(screenWidthPx: Int, density: Float): Int {
    val desired = (240 * density).toInt()
    // The 48dp floor is applied last, so on narrow screens it beats the quarter cap. For example,
    // with density 2 and width 1080, min(480, 270) = 270px.
    return minOf(desired, screenWidthPx / 4).coerceAtLeast((48 * density).toInt())
}

/** CSS pixels that the status bar (top system inset) overlaps the top of this WebView, given the
 * visible content frame top and the WebView's top in the same coordinate space. */
fun statusBarOverlapCssPx(visibleFrameTopPx: Int, webViewTopPx: Int, density: Float): Int {
    val overlapPx = (visibleFrameTopPx - webViewTopPx).coerceAtLeast(0)
    // Rounds up so a partial CSS pixel is still covered. For example, 25px at density 2.625 gives
    // 10.
    return if (overlapPx == 0 || density <= 0f) 0 else ceil(overlapPx / density).toInt()
}

/** Inline-JS snippet to inject the overlap into the WebView as a CSS custom property. */
fun safeTopScript(cssPx: Int): String =
    "document.documentElement&&document.documentElement.style.setProperty('--damo-safe-top','${cssPx.coerceAtLeast(0)}px')"

/**
 * The index.html served for a deep path, with a `<base>` right after `<head>` (or in front of
 * the document when it has none) so that its relative asset paths resolve from posui/ under
 * the asset loader's /assets/ path rather than from the deep path.
 */
fun withEmbeddedSpaBase(index: String): String {
    val base = "<base href=\"/assets/posui/\">"
    val head = Regex("<head(\\s[^>]*)?>", RegexOption.IGNORE_CASE).find(index)
        ?: return base + index
    return index.substring(0, head.range.last + 1) + base + index.substring(head.range.last + 1)
}

/** Launch extras and pairing links may override the runtime only in a debuggable build. */
fun externalRuntimeOverridesAllowed(flags: Int): Boolean =
    (flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

/**
 * WebView shell shared by the cashier and waiter terminal builds.
 *
 * Subclasses supply the terminal profile and the optional in-process core; hardware facades,
 * printer and update workflows, WebView setup, permission handling and lifecycle stay here.
 */
abstract class BaseHostActivity : AppCompatActivity() {

    protected abstract val terminalAppProfile: TerminalAppProfile
    protected abstract val localCoreRuntime: LocalCoreRuntime?

    private lateinit var printer: ZkcPrinter
    private lateinit var labelPrinter: BluetoothSppLabelPrinter
    private lateinit var renderer: ReceiptRenderer
    private lateinit var scanner: ZkcScanner
    private lateinit var scaleChannel: ScaleChannel
    private lateinit var webView: WebView
    private lateinit var bridge: PosBridge
    private val wifiKeeper: WifiKeeper by lazy { WifiKeeper(this) }
    private var assetLoader: WebViewAssetLoader? = null
    private var customerPresentation: CustomerPresentation? = null

    // Set in onCreate.
    private lateinit var configStore: ConfigStore
    // The native setup fallback after a failed main frame is launched at most once per Activity.
    private var setupFallbackLaunched = false
    private var corePort = DEFAULT_STORE_PORT
    private var lanBaseUrl = DEFAULT_LAN_BASE_URL
    private var startUrl = DEFAULT_URL
    private var localMode = true
    private var selfHost = false
    private var damoRole = "cashier"
    private var cloudBase = ""
    private var licenseToken = ""
    /** True once the WebView has been loaded (gates watchdog + foreground USB re-request). */
    @Volatile
    private var webViewLoaded = false

    // Reload the page at most once after the runtime config changed.
    private var runtimeConfigReloaded = false

    // Last safe-top inset sent to the page; -1 forces the next publish.
    @Volatile
    private var publishedSafeTopCssPx = -1

    private val mainHandler = Handler(Looper.getMainLooper())
    private val customerDisplayHub = CustomerDisplayHub()

    private val customerDisplayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {
            showCustomerPresentation()
        }

        override fun onDisplayRemoved(displayId: Int) {
            showCustomerPresentation()
        }

        override fun onDisplayChanged(displayId: Int) {}
    }

    private class SpaFallbackPathHandler(private val context: Context) : WebViewAssetLoader.PathHandler {
        override fun handle(path: String): WebResourceResponse? {
            val rel = path.trimStart(*charArrayOf())
            if (rel.isNotEmpty() && !rel.endsWith("/")) {
                val direct = try {
                    val stream = context.assets.open("$SPA_ASSET_ROOT/$rel")
                    WebResourceResponse(guessMimeType(rel), null, stream)
                } catch (_: IOException) {
                    null
                }
                if (direct != null) return direct
            }

            val index = try {
                context.assets.open("$SPA_ASSET_ROOT/index.html")
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
            } catch (_: IOException) {
                return null
            }
            val withSpaBase = withEmbeddedSpaBase(index)
            return WebResourceResponse(
                "text/html",
                "utf-8",
                ByteArrayInputStream(withSpaBase.toByteArray(Charsets.UTF_8))
            )
        }

        private fun guessMimeType(rel: String): String {
            val ext = rel.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            return when (ext) {
                "html", "htm" -> "text/html"
                "js", "mjs" -> "text/javascript"
                "css" -> "text/css"
                "json", "map" -> "application/json"
                "svg" -> "image/svg+xml"
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "webp" -> ""
                "gif" -> "image/gif"
                "ico" -> "image/x-icon"
                "woff" -> "font/woff"
                "woff2" -> "font/woff2"
                "ttf" -> ""
                "otf" -> ""
                "eot" -> "application/vnd.ms-fontobject"
                "wasm" -> "application/wasm"
                "txt" -> "text/plain"
                else -> "application/octet-stream"
            }
        }
    }

    private fun readSeedAsset(name: String): String {
        return try {
            assets.open(name).bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (ex: Throwable) {
            Log.w(TAG, "seed asset '$name' not bundled or unreadable (${ex.message}); core will skip this seed")
            ""
        }
    }

    // Pair code from a waiter pairing QR, held for the bridge.
    private val pendingPairCode = PendingPairCode()
    private var pendingWaiterPairing: WaiterPairingLink? = null

    private val tillSetupHost = object : TillSetupHost {
        override fun deviceCode(): String {
            val id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotBlank() } ?: Build.MODEL
            return "till-" + id.take(100)
        }

        override fun cloudBase(): String =
            this@BaseHostActivity.cloudBase.ifBlank { "https://cloud.example" }

        override fun licensed(): Boolean = configStore.licenseToken() != null

        override fun storeId(): Long? = configStore.storeId()

        override fun saveActivation(result: ActivationResult): Boolean =
            configStore.save(
                configStore.host() ?: "",
                configStore.uiPort(),
                configStore.lanPort(),
                configStore.storeNote(),
                true,
                result.cloudBaseUrl,
                result.licenseToken,
                "pos",
            ) && configStore.setStoreId(result.storeId)

        override fun restartHost() {
            runOnUiThread { recreate() }
        }

        override fun openNativeSetup() {
            runOnUiThread { startActivityForResult(configActivityIntent(), REQ_CONFIG) }
        }

        override fun clearActivation(): Boolean = configStore.forgetStore()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        configStore = ConfigStore(this)

        // Launch extras and pairing links override the runtime only when the build allows it.
        val overrideIntent = intent.takeIf { externalRuntimeOverridesAllowed(applicationInfo.flags) }
        if (terminalAppProfile == TerminalAppProfile.WAITER) {
            parsePairQrPayload(intent?.dataString)?.let { payload ->
                val savedHost = payload.host ?: configStore.host()?.takeIf { it.isNotBlank() } ?: ""
                val savedPort = payload.port ?: configStore.lanPort()
                // Only the endpoint is stored here; the pair code is held for the bridge.
                if (configStore.save(savedHost, null, savedPort, "waiter endpoint", terminalRole = "waiter")) {
                    pendingPairCode.set(payload.code)
                    setIntent(Intent(intent).setData(null))
                }
            }

            parseWaiterPairingLink(overrideIntent?.dataString)?.let { pairing ->
                if (
                    configStore.save(
                        pairing.host,
                        null,
                        pairing.port,
                        "waiter endpoint",
                        terminalRole = "waiter",
                    )
                ) {
                    pendingWaiterPairing = pairing
                }
            }
        }
        // First run & no config & no intent url -> dedicated setup activity.
        val noStartUrlExtra = !(overrideIntent?.getStringExtra("url")?.isNotBlank() == true)
        if (noStartUrlExtra && !configStore.isConfiguredFor(terminalAppProfile) && !seedWebSetupConfig() && !seedWaiterFirstRunConfig()) {
            Log.i(TAG, "first run & no config -> launch app-owned ConfigActivity")
            startActivityForResult(configActivityIntent().putExtra(BaseConfigActivity.EXTRA_SHOW_PAIRING_LINK, true), REQ_CONFIG)
            return
        }

        // Role comes from the build profile.
        selfHost = terminalAppProfile.runsLocalCore
        damoRole = terminalAppProfile.damoRole
        RuntimeRolePolicy.require(terminalAppProfile, localCoreRuntime != null)
        applyRoleOrientation()
        corePort = configStore.lanPort()
        startUrl = "http://appassets.androidplatform.net/assets/posui/index.html"

        if (selfHost) {
            lanBaseUrl = RuntimeConfigInjection.localCoreBase(corePort)
            // Cloud base and license token go to startCore; extras win over the stored values.
            cloudBase = overrideIntent?.getStringExtra("cloudBase")?.takeIf { it.isNotBlank() }
                ?: configStore.cloudBase()?.let { ConfigStore.resolveCloudBase(it) }
                ?: ""
            licenseToken = overrideIntent?.getStringExtra("licenseToken")?.takeIf { it.isNotBlank() }
                ?: configStore.licenseToken()
                ?: ""
        } else {
            lanBaseUrl = configStore.host()?.takeIf { it.isNotBlank() }
                ?.let { RuntimeConfigInjection.clientCoreBase(it, corePort) }
                ?: run {
                    Log.w(TAG, "client role has no configured core host; keeping default LAN base")
                    lanBaseUrl
                }
        }
        overrideIntent?.getStringExtra("url")?.takeIf { it.isNotBlank() }?.let { startUrl = it }
        overrideIntent?.getStringExtra("lanBaseUrl")?.takeIf { it.isNotBlank() }?.let { lanBaseUrl = it }

        pendingWaiterPairing?.let { pairing ->
            Thread { registerWaiterPairing(pairing) }.start()
        }

        val dryRun = overrideIntent?.getBooleanExtra("", false) ?: false
        localMode = overrideIntent?.getBooleanExtra("localMode", true) ?: true

        // Keep the screen on and hide the system bars so the WebView owns the whole display.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        applyKioskBars()

        val root = FrameLayout(this)
        webView = WebView(this).apply { setBackgroundColor(0xFFF6F7F9.toInt()) }
        root.addView(webView, FrameLayout.LayoutParams(-1, -1))
        // Hidden long-press in the top corner opens the reconfigure dialog.
        installReconfigureGesture()
        setContentView(root)
        installStatusBarInsetBridge(root)

        configureWebView()
        installWebBackKey()

        printer = ZkcPrinter(this).also {
            labelPrinter = BluetoothSppLabelPrinter(this)
        }
        // Prefer the pure-Java QR encoder; fall back to the printer SDK's QR when it fails.
        val qrRenderer: (String, Int, Int) -> Bitmap? = { data, widthDots, size ->
            QrEncoder.encode(data, maxOf(widthDots, size)) ?: printer.createQrCode(data, widthDots, size)
        }
        // Receipts are sized to the printer's paper width; hand-tear printers get a 64-dot offset.
        renderer = ReceiptRenderer(
            qrRenderer,
            printer.paperWidthDots,
            { if (printer.handTear) 64 else 0 },
        )
        scanner = ZkcScanner(this).also { it.register() }
        val archiveInspector = AndroidArchiveInspector(this)
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
        }
        if (!::scaleChannel.isInitialized) {
            scaleChannel = ScaleChannel()
        }

        val updateManager = AppUpdateManager(
            cacheDir,
            HttpsUpdateTransport(PosBridge.updateOrigins),
            archiveInspector,
            packageName,
            PosBridge.updateOrigins,
        )
        val forgotPinEntry = object : ForgotPinEntry {
            override fun available(): Boolean = canOfferForgotPin()

            override fun launch(): Boolean = launchForgotPinFlow(null)

            override fun launch(employeeId: Long): Boolean = launchForgotPinFlow(employeeId)
        }
        bridge = PosBridge(
            webView,
            printer,
            labelPrinter,
            renderer,
            scanner,
            updateManager,
            archiveInspector,
            ApkInstaller(this),
            damoRole,
            appVersionCode,
            packageInfo.versionName.orEmpty(),
            lanBaseUrl,
            localCoreRuntime,
            configStore,
            scaleChannel,
            PosBridge.isHardwareDryRun(packageName),
            customerDisplayHub,
            forgotPinEntry,
            PosBridge.debugToolsEnabled(applicationInfo.flags),
            pendingPairCode,
            WaiterJoinEntry { launchWaiterJoinFlow() },
            if (terminalAppProfile.runsLocalCore) TillSetupBridge(tillSetupHost) else null,
        ).also { it.dryRun = dryRun }
        webView.addJavascriptInterface(BridgeEntry(bridge), "__PosHostNative")
        bridge.requestMissingUsbPermissions("app start")

        // Once the printer service is ready, configure the print module and initialize it.
        printer.onReady = { ok ->
            runOnUiThread {
                Log.i(TAG, "printer.onReady=$ok bound=${printer.isBound()}")
                if (ok) {
                    try { printer.setModuleForPrint(); printer.printerInit() } catch (e: Throwable) {
                        Log.w(TAG, "printerInit: ${e.message}")
                    }
                }
            }
        }

        if (selfHost) {
            // Self-host: bind the printer, then boot the in-process core; the page loads once
            // the core answers health checks (or the wait times out).
            Log.i(TAG, "bindService for printer+scanner ...")
            printer.bind()
            Log.i(TAG, "role=self-host: booting in-process core on 127.0.0.1:$corePort before loadUrl")
            startCoreAndLoad(dryRun)
        } else {
            Log.i(TAG, "role=client: loadUrl($startUrl), lanBaseUrl=$lanBaseUrl$dryRun, localMode=$localMode, damoRole=$damoRole")
            loadWebViewOnce()
            // Bind the printer service only after the first load has been queued.
            webView.post {
                Log.i(TAG, "client first load requested -> bindService for printer+scanner")
                printer.bind()
            }
        }
    }

    /** Milliseconds since this process started, or -1 before API 24. */
    private fun sinceProcessStartMs(): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()
    } else {
        -1L
    }

    /** Loads the shell SPA exactly once for this Activity instance (idempotency guard). */
    private fun loadWebViewOnce() {
        if (webViewLoaded) return
        webViewLoaded = true
        val loadedUrl = startupUrlWithLanBase()
        Log.i(TAG, "loadUrl($loadedUrl), lanBaseUrl=$lanBaseUrl, localMode=$localMode, selfHost=$selfHost")
        Log.i(TAG, "[pelnoza-perf] loadUrl at +${sinceProcessStartMs()}ms since process start")
        webView.loadUrl(loadedUrl)
    }

    /** Waiter builds in local mode pass the LAN base to the page as a startup query parameter. */
    private fun startupUrlWithLanBase(): String =
        if (terminalAppProfile == TerminalAppProfile.WAITER && localMode) {
            Uri.parse(startUrl).buildUpon()
                .appendQueryParameter("lanBaseUrl", lanBaseUrl)
                .build()
                .toString()
        } else {
            startUrl
        }

    /**
     * Reads the page's stored runtime config, injects this host's role and base when they differ,
     * and reloads the page once if the plan asks for it.
     */
    private fun applyRuntimeConfig(view: WebView) {
        val desired = RuntimeConfigInjection.Desired(
            damoRole,
            if (localMode) lanBaseUrl else null,
            localMode,
        )
        view.evaluateJavascript(RuntimeConfigInjection.readScript()) { raw ->
            val plan = RuntimeConfigInjection.plan(desired, parseDerivedKeys(raw))
            if (!plan.changed) {
                Log.i(TAG, "runtime config unchanged: role=$damoRole base=${if (localMode) lanBaseUrl else "<none>"}")
                pendingPairCode.markReady()
                return@evaluateJavascript
            }
            view.evaluateJavascript(
                RuntimeConfigInjection.applyScript(plan, if (localMode) lanBaseUrl else null),
                null,
            )
            Log.i(
                TAG,
                "runtime config injected: role=$damoRole localMode=$localMode " +
                    "reload=${plan.reload} cleared=${plan.clearKeys.size} (no credentials logged)",
            )
            if (!plan.reload) pendingPairCode.markReady()
            // Reload at most once per Activity.
            if (plan.reload && !runtimeConfigReloaded) {
                runtimeConfigReloaded = true
                view.post {
                    val reloadUrl = startupUrlWithLanBase()
                    Log.i(TAG, "runtime config changed -> boot reload($reloadUrl)")
                    webView.loadUrl(reloadUrl)
                }
            }
        }
    }

    private fun parseDerivedKeys(raw: String?): Map<String, String?> {
        if (raw.isNullOrBlank() || raw == "null") return emptyMap()
        val serialized = try {
            JSONTokener(raw).nextValue() as? String
        } catch (_: Exception) {
            null
        } ?: return emptyMap()
        val json = try {
            JSONObject(serialized)
        } catch (_: Exception) {
            return emptyMap()
        }
        return RuntimeConfigInjection.DERIVED_KEYS.associateWith { key ->
            if (json.isNull(key)) null else json.optString(key, null)
        }
    }

    private fun applyRoleOrientation() {
        requestedOrientation = RoleOrientationPolicy.requested(
            damoRole,
            packageName,
            resources.configuration.smallestScreenWidthDp,
        )
        Log.i(TAG, "orientation applied for damoRole=$damoRole -> requested=$requestedOrientation")
    }

    private fun installStatusBarInsetBridge(root: View) {
        // Re-publish the status-bar overlap after system UI visibility changes and layout passes.
        @Suppress("DEPRECATION")
        window.decorView.setOnSystemUiVisibilityChangeListener {
            root.post { publishStatusBarOverlap() }
        }
        root.viewTreeObserver.addOnGlobalLayoutListener { publishStatusBarOverlap() }
    }

    /** Sends the measured status-bar overlap to the page as --damo-safe-top when it changed. */
    private fun publishStatusBarOverlap() {
        if (!::webView.isInitialized) return
        val visibleFrame = Rect()
        window.decorView.getWindowVisibleDisplayFrame(visibleFrame)
        val location = IntArray(2)
        webView.getLocationOnScreen(location)
        val safeTopCss = statusBarOverlapCssPx(
            visibleFrame.top,
            location[1],
            resources.displayMetrics.density,
        )
        if (safeTopCss == publishedSafeTopCssPx) return
        publishedSafeTopCssPx = safeTopCss
        Log.i(
            TAG,
            "status bar overlap -> --damo-safe-top=${safeTopCss}px " +
                "(visibleTop=${visibleFrame.top}, webViewTop=${location[1]})",
        )
        webView.evaluateJavascript(safeTopScript(safeTopCss), null)
    }

    /** Immersive kiosk bars; re-applied on resume and when focus returns. */
    private fun applyKioskBars() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
    }

    /**
     * Starts the embedded core on a background thread, waits up to 20s for /lan/health, then
     * loads the page on the main thread. Without a usable core the page loads anyway.
     */
    private fun startCoreAndLoad(dryRun: Boolean) {
        val runtime = localCoreRuntime
        if (runtime == null || !runtime.isAvailable()) {
            Log.e(TAG, "self-host: native core unavailable (${runtime?.loadError()?.message}); loading UI anyway")
            loadWebViewOnce()
            return
        }
        val dbPath = filesDir.resolve("pelnoza-pos.sqlite3").path
        // Export the device identity to the core's environment before startCore.
        AppIdentity.exportToCoreEnv(this)
        // Keep-alive foreground service; without it background availability is not guaranteed.
        try {
            runtime.keepAlive(this, corePort, cloudBase, licenseToken)
        } catch (e: Exception) {
            Log.w(TAG, "local-core foreground service unavailable; background availability is not guaranteed")
        }
        // Missing seed assets are passed as empty strings.
        val seedMenu = readSeedAsset(SEED_MENU_ASSET)
        val seedCashiers = readSeedAsset(SEED_CASHIER_ASSET)
        Thread {
            try {
                Log.i(TAG, "self-host: PosCore.startCore(db=$dbPath, port=$corePort, cloud=${if (cloudBase.isBlank()) "<offline>" else cloudBase}, license=${if (licenseToken.isBlank()) "<none>" else "set(${licenseToken.length})"}, seedMenu=${seedMenu.length}B, seedCashiers=${seedCashiers.length}")
                // A blank cloud base and license token start the core offline.
                runtime.startCore(dbPath, corePort, cloudBase, licenseToken, seedMenu, seedCashiers)
            } catch (e: Throwable) {
                Log.e(TAG, "self-host: startCore threw: ${e.message}", e)
            }
            // Load the page once the core answers /lan/health, or after the timeout.
            val healthOk = waitForCoreHealth(CORE_HEALTH_TIMEOUT_MS)
            Log.i(TAG, "self-host: core health ready=$healthOk")
            Log.i(TAG, "[pelnoza-perf] core health ready=$healthOk${sinceProcessStartMs()}ms since process start")
            mainHandler.post { loadWebViewOnce() }
        }.apply { name = "pos-core-boot"; isDaemon = true }.start()
    }

    private fun waitForCoreHealth(timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (probeCoreHealth()) return true
            try {
                Thread.sleep(CORE_HEALTH_POLL_MS)
            } catch (_: InterruptedException) {
                return false
            }
        }
        return probeCoreHealth()
    }

    /** True when the local core answers /lan/health with a 2xx status. */
    private fun probeCoreHealth(): Boolean {
        return try {
            val url = URL("http://127.0.0.1:$corePort/lan/health")
            (url.openConnection() as HttpURLConnection).run {
                connectTimeout = HEALTH_PROBE_TIMEOUT_MS
                readTimeout = HEALTH_PROBE_TIMEOUT_MS
                requestMethod = "GET"
                val code = responseCode
                disconnect()
                code in 200..299
            }
        } catch (_: Throwable) {
            false
        }
    }

    /** Registers this waiter with the core named by a pairing link. */
    private fun registerWaiterPairing(link: WaiterPairingLink) {
        registerWaiterPairingByCode(link.host, link.port, link.pin)
    }

    /** Parses the 4-digit code from a pelnoza://pair link; anything else yields null. */
    private fun parsePairingCodeDeepLink(uri: String?): String? {
        uri ?: return null
        return try {
            val parsed = URI(uri)
            if (parsed.scheme != "pelnoza" || parsed.host != "pair") return null
            val query = parsed.rawQuery.orEmpty()
                .split(*charArrayOf())
                .mapNotNull { pair ->
                    val parts = pair.split(*charArrayOf(), limit = 2)
                    if (parts.size != 2) null else URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts[1], "UTF-8")
                }
                .toMap()
            val code = query["code"] ?: ""
            if (Regex("^[0-9]{4}$").matches(code)) code else null
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Registers this device with the core by pair code and reports the result in a toast.
     * Failures are logged and shown, never thrown.
     */
    fun registerWaiterPairingByCode(host: String, port: Int, code: String) {
        try {
            val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty().ifBlank { Build.MODEL }
            val store = DevicePairingCredentialStore(this)
            val client = PairedDeviceAuthClient(
                "http://$host:$port",
                "waiter",
                deviceId,
                store::getOrCreate,
            )
            val credential = store.getOrCreate(host, port, client.peerId)
            val result = client.registerByCode(code, credential, Build.MODEL, currentLanIpv4() ?: "")
            val text = if (result == "pending_approval") "" else ""
            runOnUiThread { Toast.makeText(this, text, Toast.LENGTH_LONG).show() }
            Log.i(TAG, "waiter pairing registration verified status=$result")
        } catch (e: Throwable) {
            Log.w(
                TAG,
                "waiter pairing registration unavailable: ${e.javaClass.simpleName}: ${e.message}",
            )
            runOnUiThread { Toast.makeText(this, "", Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * A 3s long-press in the top corner zone opens the reconfigure dialog. The logic lives in
     * [ReconfigureLongPress]; touches are never consumed.
     */
    private fun installReconfigureGesture() {
        val density = resources.displayMetrics.density
        val gesture = ReconfigureLongPress(
            reconfigureZoneWidthPx(resources.displayMetrics.widthPixels, density),
            (72 * density).toInt(),
            16f * density,
            3000L,
        )
        val mainHandler = Handler(Looper.getMainLooper())
        val fire = Runnable {
            if (gesture.checkHeld(SystemClock.uptimeMillis())) showReconfigureDialog()
        }
        webView.setOnTouchListener { _, event ->
            when (gesture.onTouch(event.actionMasked, event.x, event.y, event.eventTime)) {
                ReconfigureLongPress.Signal.ARM -> {
                    mainHandler.removeCallbacks(fire)
                    mainHandler.postDelayed(fire, 3000L)
                }
                ReconfigureLongPress.Signal.DISARM -> mainHandler.removeCallbacks(fire)
                ReconfigureLongPress.Signal.NONE -> Unit
            }
            false // never consume: the WebView keeps its own touch handling
        }
    }

    /** Seeds a blank waiter config on first run. */
    private fun seedWaiterFirstRunConfig(): Boolean {
        if (terminalAppProfile != TerminalAppProfile.WAITER) return false
        return configStore.save(
            "",
            null,
            ConfigStore.DEFAULT_LAN_PORT,
            "waiter first run",
            terminalRole = "waiter",
        )
    }

    /** Seeds a blank self-host config on first run. */
    private fun seedWebSetupConfig(): Boolean {
        if (!terminalAppProfile.runsLocalCore) return false
        return configStore.save(
            "",
            null,
            null,
            null,
            true,
            terminalRole = "pos",
        )
    }

    private fun canOfferForgotPin(): Boolean {
        // Only licensed self-host tills offer PIN recovery.
        return terminalAppProfile.runsLocalCore &&
            configStore.licenseToken() != null
    }

    /** Opens ConfigActivity in the forgot-PIN flow, optionally for one employee. */
    private fun launchForgotPinFlow(employeeId: Long? = null): Boolean {
        if (!canOfferForgotPin()) return false
        runOnUiThread {
            val intent = configActivityIntent().putExtra("pelnoza.config.flow", "forgot_pin")
            if (employeeId != null) {
                intent.putExtra("pelnoza.config.employee_id", employeeId)
            }
            startActivityForResult(intent, REQ_CONFIG)
        }
        return true
    }

    /** Opens ConfigActivity in the waiter-join flow; self-host builds return false. */
    private fun launchWaiterJoinFlow(): Boolean {
        if (terminalAppProfile.runsLocalCore) return false
        runOnUiThread {
            startActivityForResult(
                configActivityIntent().putExtra("pelnoza.config.flow", "waiter_join"),
                REQ_CONFIG,
            )
        }
        return true
    }

    /** Licensed tills get the recovery menu; others a confirmation that opens ConfigActivity. */
    private fun showReconfigureDialog() {
        if (canOfferForgotPin()) {
            val items = arrayOf<CharSequence>("", "", "")
            AlertDialog.Builder(this)
                .setTitle("")
                .setItems(items) { _, which ->
                    if (which == 0) {
                        launchForgotPinFlow()
                    } else {
                        val intent = configActivityIntent()
                        if (which == 1) intent.putExtra("pelnoza.config.flow", "switch_store")
                        startActivityForResult(intent, REQ_CONFIG)
                    }
                }
                .setNegativeButton("", null)
                .show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(if (terminalAppProfile.runsLocalCore) "\u6253\u5f00\u8bbe\u5907\u8bbe\u7f6e\uff1f" else "")
            .setMessage("\u53ea\u6709\u6362\u4e86\u6536\u94f6\u673a\u6216\u6362\u4e86\u7f51\u7edc\u624d\u9700\u8981\u3002")
            .setPositiveButton("") { _, _ ->
                startActivityForResult(configActivityIntent().putExtra(BaseConfigActivity.EXTRA_SHOW_PAIRING_LINK, true), REQ_CONFIG)
            }
            .setNegativeButton("", null)
            .show()
    }

    @Deprecated("onActivityResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (::scanner.isInitialized && scanner.handleActivityResult(requestCode, resultCode, data)) return
        if (requestCode == REQ_CONFIG) {
            val saved = resultCode == Activity.RESULT_OK && configStore.isConfiguredFor(terminalAppProfile)
            if (saved) {
                Log.i(TAG, "config saved -> recreate with ${configStore.derivedStartUrl()}")
                // A pairing QR returned by setup is replayed as the new launch intent.
                val pairingQr = data?.getStringExtra("pelnoza.config.pairingQr")
                    ?.takeIf { parsePairQrPayload(it) != null }
                if (pairingQr != null) setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(pairingQr)))
                recreate()
                return
            }
            // A cancelled waiter join stays on the web first screen.
            if (data?.getBooleanExtra("pelnoza.config.joinCancelled", false) == true) {
                Log.i(TAG, "waiter join cancelled -> keep the web first screen")
                return
            }
            if (!configStore.isConfiguredFor(terminalAppProfile)) {
                Log.w(TAG, "config cancelled & still unconfigured -> finish")
                finish()
            }
        }
    }

    /** App-owned setup activity, addressed by class name. */
    private fun configActivityIntent(): Intent =
        Intent().setClassName(this, "com.pelnoza.poshost.ConfigActivity")

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // USB reattach re-requests permissions; any other intent is re-processed through recreate().
        when {
            intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                try { printer.requestUsbPermission() } catch (e: Throwable) {
                    Log.w(TAG, "usb attached: ${e.message}")
                }
                if (::bridge.isInitialized) bridge.requestMissingUsbPermissions("usb attached")
            }
            intent != null -> {
                setIntent(intent)
                recreate()
            }
        }
    }

    /**
     * Hardware back is offered to the page first (window.__damoHandleBack); only presses the
     * page does not handle fall through to the default back behavior.
     */
    private fun installWebBackKey() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val defaultBackBehavior = {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
                if (!this@BaseHostActivity::webView.isInitialized ||
                    isFinishing ||
                    isDestroyed
                ) {
                    defaultBackBehavior()
                    return
                }
                WebBackKey.dispatch(
                    { onResult ->
                        webView.evaluateJavascript("(function(){try{return window.__damoHandleBack ? window.__damoHandleBack() === true : false;}catch(e){return false;}})()") { onResult(it) }
                    },
                    defaultBackBehavior,
                )
            }
        })
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            loadWithOverviewMode = true
            useWideViewPort = true
            userAgentString =
                "${userAgentString.orEmpty()} PelnozaPosHost/0.1 PELNOZA-POS-V5/Android-Host"
        }
        WebView.setWebContentsDebuggingEnabled(true)
        val assetsHandler = WebViewAssetLoader.AssetsPathHandler(this)
        val loader = WebViewAssetLoader.Builder()
            .setHttpAllowed(true)
            .addPathHandler("/assets/", assetsHandler)
            // Every other path is served from posui/, falling back to index.html.
            .addPathHandler("/", SpaFallbackPathHandler(applicationContext))
            .build()
        assetLoader = loader
        webView.webChromeClient = object : WebChromeClient() {}
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? = assetLoader?.shouldInterceptRequest(request.url)

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                super.onReceivedError(view, request, error)
                // An unlicensed self-host till whose main frame fails opens native setup once.
                if (request.isForMainFrame &&
                    terminalAppProfile.runsLocalCore
                ) {
                    val unconfigured = configStore.licenseToken() == null
                    if (unconfigured && !setupFallbackLaunched) {
                        setupFallbackLaunched = true
                        Log.w(TAG, "main frame failed on an unlicensed till -> native ConfigActivity fallback")
                        startActivityForResult(configActivityIntent(), REQ_CONFIG)
                    }
                }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                Log.i(TAG, "onPageFinished: $url (localMode=$localMode, damoRole=$damoRole)")
                Log.i(TAG, "[pelnoza-perf] onPageFinished at +${sinceProcessStartMs()}ms since process start")
                // Replay role/base into every loaded page.
                applyRuntimeConfig(view)
                // Re-inject the bridge shim into the loaded page.
                view.evaluateJavascript(bridge.injectedShim()) { value ->
                    Log.i(TAG, "bridge shim (re)injected after page load -> $value")
                }
                // Every loaded page gets the current safe-top inset.
                publishedSafeTopCssPx = -1
                publishStatusBarOverlap()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Log whether package installs are allowed, for update diagnostics.
        try {
            val ok = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                packageManager.canRequestPackageInstalls()
            UpdateLog.i("app resumed canInstallPackages=$ok")
        } catch (_: Throwable) { }
        // Re-hide the bars every time we come back.
        applyKioskBars()
        if (!selfHost) wifiKeeper.acquire()
        (getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
            .registerDisplayListener(customerDisplayListener, mainHandler)
        showCustomerPresentation()
        if (webViewLoaded) {
            // Re-request USB permission if the printer lost it.
            if (this::printer.isInitialized) {
                try {
                    if (printer.usbPermissionMissing()) printer.requestUsbPermission()
                } catch (e: Throwable) {
                    Log.w(TAG, "usb permission re-request: ${e.message}")
                }
            }
        }
        if (::bridge.isInitialized) bridge.requestMissingUsbPermissions("foreground")
        // Watchdog: restart the self-host core if it stopped answering /lan/health.
        val runtime = localCoreRuntime
        if (selfHost && webViewLoaded && runtime != null && runtime.isAvailable()) {
            Thread {
                if (!probeCoreHealth()) {
                    Log.w(TAG, "watchdog: self-host core health down -> re-invoke startCore")
                    val dbPath = filesDir.resolve("pelnoza-pos.sqlite3").path
                    try {
                        runtime.startCore(
                            dbPath,
                            corePort,
                            cloudBase,
                            licenseToken,
                            readSeedAsset(SEED_MENU_ASSET),
                            readSeedAsset(SEED_CASHIER_ASSET),
                        )
                    } catch (e: Throwable) {
                        Log.e(TAG, "watchdog: startCore threw: ${e.message}", e)
                    }
                }
            }.apply { name = "pos-core-watchdog"; isDaemon = true }.start()
        }
    }

    private fun showCustomerPresentation() {
        // A display or WebView failure must never take down the app it decorates.
        try {
            val displayManager = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            val displays = displayManager.displays
            val candidates = displays.map { display ->
                val size = Point()
                display.getRealSize(size)
                DisplayInfo(display.displayId, display.name.orEmpty(), display.flags, display.state, size.x, size.y)
            }
            val index = CustomerDisplayPicker.pickIndex(candidates)
            customerDisplayHub.displays = candidates
            customerDisplayHub.usedDisplayId = index?.let { candidates[it].id }
            Log.i(
                TAG,
                "displays: " + candidates.joinToString("; ") {
                    "${it.id} '${it.name}' ${it.width}${it.height} flags=${it.flags} state=${it.state} ${CustomerDisplayPicker.kind(it)}"
                } + " -> use=${customerDisplayHub.usedDisplayId}",
            )

            val loader = assetLoader
            if (index == null || loader == null) {
                dismissCustomerPresentation()
                return
            }
            val display = displays[index]
            val currentPresentation = customerPresentation
            if (currentPresentation?.isShowing == true && currentPresentation.display.displayId == display.displayId) {
                return
            }
            dismissCustomerPresentation()

            val presentation = CustomerPresentation(this, display, loader, customerDisplayHub)
            presentation.show()
            customerPresentation = presentation
            customerDisplayHub.presentationAvailable = true
            Log.i(TAG, "customer screen shown on display ${display.displayId} (${display.name})")
        } catch (t: Throwable) {
            Log.w(TAG, "customer screen unavailable: ${t.message}")
            customerDisplayHub.presentationAvailable = false
        }
    }

    private fun dismissCustomerPresentation() {
        try {
            customerPresentation?.dismiss()
        } catch (_: Throwable) {
        }
        customerPresentation = null
        customerDisplayHub.detach()
        customerDisplayHub.presentationAvailable = false
    }

    override fun onPause() {
        wifiKeeper.release()
        try {
            (getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
                .unregisterDisplayListener(customerDisplayListener)
        } catch (_: Throwable) {
        }
        dismissCustomerPresentation()
        super.onPause()
    }

    override fun onDestroy() {
        wifiKeeper.release()
        dismissCustomerPresentation()
        try {
            scanner.detach()
        } catch (t: Throwable) {
        }
        try {
            printer.unbind()
        } catch (t: Throwable) {
        }
        try {
            labelPrinter.close()
        } catch (t: Throwable) {
        }
        try {
            if (::scaleChannel.isInitialized) scaleChannel.close()
        } catch (t: Throwable) {
        }
        try {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        } catch (t: Throwable) {
        }
        super.onDestroy()
    }

    // Re-hide the bars when focus returns.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyKioskBars()
    }

    /** JavaScript entry point exposed to the page as __PosHostNative. */
    class BridgeEntry(private val delegate: PosBridge) {
        @JavascriptInterface
        fun invoke(command: String, payloadJson: String, requestId: String): String =
            delegate.invoke(command, payloadJson, requestId)

        @JavascriptInterface
        fun setUiLanguage(code: String) {
            delegate.setUiLanguage(code)
        }

        @JavascriptInterface
        fun canOpenForgotPin(): Boolean = delegate.canOpenForgotPin()

        @JavascriptInterface
        fun openForgotPin(): Boolean = delegate.openForgotPin()

        @JavascriptInterface
        fun openForgotPinFor(employeeId: String): Boolean =
            delegate.openForgotPinFor(employeeId.toLongOrNull() ?: 0L)
    }

    companion object {
        const val DEFAULT_STORE_HOST = ""
        const val DEFAULT_STORE_PORT = 9275
        private const val DEFAULT_LAN_BASE_URL = "http://192.168.1.50:9275"
        private const val DEFAULT_URL = "http://192.168.1.50:9275"
        private const val SPA_ASSET_ROOT = "posui"
        private const val REQ_CONFIG = BaseConfigActivity.REQUEST_CODE
        private const val CORE_HEALTH_TIMEOUT_MS = 20_000L
        private const val CORE_HEALTH_POLL_MS = 300L
        private const val HEALTH_PROBE_TIMEOUT_MS = 800
        // Seed JSONs bundled with the app and passed to startCore.
        private const val SEED_MENU_ASSET = "seed/menu-snapshot.json"
        private const val SEED_CASHIER_ASSET = "seed/cashiers-snapshot.json"
        private const val TAG = "PosHost"
    }
}
