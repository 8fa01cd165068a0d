/*
 * Chooses one printing channel (the iMin SDK, a built-in USB printer sent raw ESC/POS, the SUNMI
 * inner printer service, or the ZKC remote AIDL service) and routes printing, status, cash-drawer
 * and paper-feed calls to whichever one is active. The active channel is held in flags. Most
 * methods test useImin first, then useUsbBackend, then useSunmiBackend, and fall through to ZKC.
 * useSunmiBackend is fixed from Build.MANUFACTURER. bind() must run first. On iMin hardware it
 * polls the SDK on a background thread and falls back to bindLegacy(). Otherwise bindLegacy()
 * tries a built-in USB device, then SUNMI, then ZKC. Binding and permission results arrive through
 * onReady. unbind() cancels any pending rebind and releases the active channel.
 */
package com.pelnoza.poshost

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.smartdevice.aidl.IZKCService
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterException
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 内置打印机封装:按机型选择 iMin SDK、内置 USB 打印机(raw ESC/POS)、SUNMI 内置打印服务
 * 或 ZKC 远端服务(com.smartdevice.aidl)。
 *
 * ZKC 路径下所有打印调用都是对该远端 Service 的远程调用;开钱箱走 `sendRAWData` 透传。
 */
class ZkcPrinter(private val context: Context) {

    /**
     * ZKC binder proxy. It is set when the service connects and cleared on disconnect or unbind.
     * It is volatile so writes from the connection callbacks are visible to callers on other
     * threads.
     */
    @Volatile
    private var service: IZKCService? = null

    /**
     * Almost every getter asks this for builtInDevice(). That call can return a device whose
     * permission has not been granted yet.
     */
    private val usbPrinter = UsbBulkPrinter(context)

    // iMin SDK 打印通道,bind() 的后台初始化中创建。
    @Volatile
    private var iminSdk: IminSdkPrinter? = null

    // true = 打印走 iMin SDK。
    @Volatile
    private var useImin = false

    /**
     * Becomes true only once USB permission is known to be granted. It is cleared when iMin takes
     * over and when the USB channel is unbound.
     */
    private var usbReady = false
    /**
     * Address of the chosen built-in USB device. transmit() and queryStatus() need it.
     */
    private var usbAddress: String? = null

    /** 纸宽(点数),按当前使用的打印通道决定。 */
    val paperWidthDots: Int
        get() = effectivePaperWidthDots(
            useSunmiBackend, useUsbBackend || usbPrinter.builtInDevice() != null,
            usbPrinter.builtInDevice()?.let { d -> UsbBulkPrinter.headDots(d) }, useImin)

    /**
     * True only when no SUNMI, iMin or USB backend is in use and no built-in USB device is
     * detected, which leaves the ZKC path.
     */
    val handTear: Boolean
        get() = !useSunmiBackend && !useImin && !useUsbBackend &&
            usbPrinter.builtInDevice() == null

    /** Which printer + transport + protocol printing will go through right now. */
    val receiptRoute: ReceiptRoute
        get() = Companion.receiptRoute(
            useSunmiBackend, usbPrinter.builtInDevice(), useImin)

    /** 当前通道是否可用:iMin 恒为 true;USB 看权限;SUNMI / ZKC 看 binder 是否存活。 */
    fun isBound(): Boolean {
        // iMin counts as bound without asking the SDK whether it is still connected.
        if (useImin) return true
        if (useUsbBackend) return usbReady
        if (useSunmiBackend) return sunmiService?.asBinder()?.isBinderAlive == true
        return service?.asBinder()?.isBinderAlive == true
    }

    /** 服务断开后 1.5s 解绑并重新绑定。 */
    private val rebindHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Clearing the handler first means several disconnects within 1.5 s produce a single rebind.
     * It also cancels a pending iMin fallback bind posted to the same handler.
     */
    private fun scheduleRebind() {
        rebindHandler.removeCallbacksAndMessages(null)
        rebindHandler.postDelayed({
            // useSunmiBackend never changes, so this value only decides which unbind call is made.
            val sunmi = useSunmiBackend
            runCatching {
                // Failures are ignored because the old connection may already be gone. bindLegacy()
                // runs regardless.
                if (sunmi) InnerPrinterManager.getInstance().unBindService(context, sunmiCallback)
                else context.unbindService(connection)
            }
            Log.i(TAG, "rebind bindService ...")
            // Runs the full legacy selection again. If a built-in USB device is now present, the
            // rebind switches to USB instead of the old service.
            bindLegacy()
        }, 1500)
    }

    // true = 打印走内置 USB 打印机(raw ESC/POS)。
    private var useUsbBackend = false

    // SUNMI 设备走 SUNMI 内置打印服务
    private val useSunmiBackend = Build.MANUFACTURER.equals("SUNMI", ignoreCase = true)
    /**
     * Set by sunmiCallback.onConnected. requireSunmi() throws while it is null.
     */
    @Volatile
    private var sunmiService: SunmiPrinterService? = null
    var onReady: ((Boolean) -> Unit)? = null

    /**
     * The same instance must be passed to both bindService and unBindService.
     */
    private val sunmiCallback = object : InnerPrinterCallback() {
        override fun onConnected(service: SunmiPrinterService) {
            Log.i(TAG, "SUNMI printer connected model=${safeSunmiModel(service)}")
            sunmiService = service
            onReady?.invoke(true)
        }

        // Reports false to listeners before scheduling the rebind. Printing on SUNMI throws until
        // onConnected fires again.
        override fun onDisconnected() {
            Log.w(TAG, "SUNMI printer disconnected")
            sunmiService = null
            onReady?.invoke(false)
            scheduleRebind()
        }
    }

    /**
     * The same instance is handed to bindService and unbindService. A different object would not
     * undo this binding.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: android.content.ComponentName?, binder: IBinder?) {
            Log.i(TAG, "onServiceConnected: name=$name binder=$binder")
            // The generated asInterface returns null for a null binder. In that case setup is
            // skipped and onReady reports false.
            service = IZKCService.Stub.asInterface(binder)
            // setModuleFlag/registerCallBack 抛错时仍保留 service 引用。
            val svc = service
            if (svc != null) {
                runCatching {
                    Log.i(TAG, "getDeviceModel() = ${svc.deviceModel}")
                    // The printer module is selected right after connecting. setModuleForPrint
                    // repeats this before each ZKC printerInit.
                    svc.setModuleFlag(MODULE_PRINTER)
                    Log.i(TAG, "setModuleFlag(8) OK")
                }.onFailure { Log.e(TAG, "post-connect setup failed", it) }
                // registerCallBack 失败不影响打印主流程
                runCatching {
                    // CALLBACK_FLAG is also the key used by unregisterCallBack in unbind and by
                    // the ZKC drawer pulse.
                    svc.registerCallBack(CALLBACK_FLAG, callback)
                    Log.i(TAG, "registerCallBack($CALLBACK_FLAG) OK")
                }.onFailure { Log.w(TAG, "registerCallBack failed (non-fatal): ${it.message}") }
            }
            // Reports ready whenever a proxy exists, even if the module or callback setup above
            // failed.
            onReady?.invoke(svc != null)
        }

        // The proxy is dropped at once. Calls made before the rebind completes throw from
        // requireZkc().
        override fun onServiceDisconnected(name: android.content.ComponentName?) {
            Log.w(TAG, "onServiceDisconnected: name=$name -> 自动重绑")
            service = null
            onReady?.invoke(false)
            scheduleRebind()
        }
    }

    /**
     * Kept as a field so unbind can unregister the exact instance that was registered.
     */
    private val callback = ZkcPrinterCallback()

    /** 权限请求进行中的起始时间(0 = 无)与等待结果的回调。 */
    private val permissionRequestedAt = java.util.concurrent.atomic.AtomicLong(0L)
    /**
     * Callers add entries from any thread while the permission callback drains them.
     * CopyOnWriteArrayList allows both without locking.
     */
    private val permissionWaiters =
        java.util.concurrent.CopyOnWriteArrayList<(Boolean) -> Unit>()

    /** 请求内置 USB 打印机权限;没有该设备或已走 iMin 时返回 false。 */
    fun requestUsbPermission(onResult: ((Boolean) -> Unit)? = null): Boolean {
        // On iMin the caller is told true, but false is returned to mean no USB request was made.
        if (useImin) { onResult?.invoke(true); return false }
        // Without a built-in device the method returns false and never calls onResult.
        val device = usbPrinter.builtInDevice() ?: return false
        // Selects the USB backend even before permission. Until it is granted, printerInit fails
        // its check and status returns null.
        useUsbBackend = true
        usbAddress = device.address
        if (device.permissionGranted) {
            // The changed flag stops repeated calls from sending onReady(true) again after the
            // device is already ready.
            val changed = !usbReady
            usbReady = true
            if (changed) onReady?.invoke(true)
            onResult?.invoke(true)
            return true
        }
        usbReady = false
        // The waiter is queued even when the system request below is skipped, so it is answered by
        // whichever request is still pending.
        if (onResult != null) permissionWaiters.add(onResult)
        val now = System.currentTimeMillis()
        val requestedAt = permissionRequestedAt.get()
        // A request younger than 60 s counts as pending. For example, a first call at t=0 asks the
        // system. A second call at t=30 s only joins the waiters. A call at t=61 s sends a new
        // request.
        if (requestedAt != 0L && now - requestedAt < PERMISSION_PENDING_MAX_MS) return true
        permissionRequestedAt.set(now)
        usbPrinter.requestPermission(device.address) { granted ->
            permissionRequestedAt.set(0L)
            usbReady = granted
            Log.i(TAG, "USB built-in printer permission=$granted model=${device.name}")
            onReady?.invoke(granted)
            // Waiters are copied and the copied ones removed before they are called, so each
            // queued callback gets this result once.
            val snapshot = permissionWaiters.toList()
            permissionWaiters.removeAll(snapshot)
            snapshot.forEach { it(granted) }
        }
        return true
    }

    /** 当前候选内置 USB 打印机(可能尚未授权)。 */
    fun usbBuiltInDevice(): UsbBulkPrinter.Device? =
        if (useImin) null else usbPrinter.builtInDevice()

    /** 内置 USB 打印已配置但系统仍缺权限时返回 true;无该设备或已授权返回 false。 */
    fun usbPermissionMissing(): Boolean {
        // On iMin, USB permission is never reported as missing.
        if (useImin) return false
        val device = usbPrinter.builtInDevice() ?: return false
        // Besides answering, this branch switches to the USB backend when permission was granted
        // outside requestUsbPermission. It does not call onReady in that case.
        if (device.permissionGranted) {
            if (!usbReady) {
                useUsbBackend = true
                usbAddress = device.address
                usbReady = true
            }
            return false
        }
        return true
    }

    /** 打印前确保内置 USB 打印机已获授权;最多等待 timeoutMs。 */
    fun ensureUsbReady(timeoutMs: Long = PERMISSION_WAIT_MS): Boolean {
        // Blocks the calling thread. If the permission result is delivered on that same thread,
        // the wait runs until the full timeout.
        if (!usbPermissionMissing()) return true
        val answered = CountDownLatch(1)
        var granted = false
        val accepted = requestUsbPermission {
            granted = it
            answered.countDown()
        }
        // False from requestUsbPermission means there is no device or iMin is active, so there is
        // nothing to wait for.
        if (!accepted) return true
        // The return value of await is ignored. On timeout, granted stays false and false is
        // returned. The queued waiter still runs later and writes to the now-unused local.
        answered.await(timeoutMs, TimeUnit.MILLISECONDS)
        // Also requires usbReady, which the permission callback sets just before it notifies the
        // waiters.
        return granted && usbReady
    }

    /** true = iMin 设备且未关闭 SDK 开关(printer_flags / imin_sdk_enabled),打印优先走 [IminSdkPrinter]。 */
    private val iminHardware: Boolean =
        IminPrinterPolicy.isIminDevice(Build.MANUFACTURER, Build.BRAND) &&
            IminPrinterPolicy.sdkEnabled(
                runCatching {
                    // When the key is absent, or reading the preference throws, null is passed to
                    // sdkEnabled and the policy decides the default.
                    context.getSharedPreferences("printer_flags", Context.MODE_PRIVATE)
                        .let { p ->
                            if (p.contains("imin_sdk_enabled")) p else null
                        }?.getBoolean("imin_sdk_enabled", true)
                }.getOrNull()
            )

    /**
     * One-shot allowance for promoteIminIfReady. It is used up on the first print or drawer call
     * and reset by unbind.
     */
    @Volatile
    private var iminRetryOnPrint = true
    /**
     * Prevents a second imin-init thread for the same bind cycle. unbind clears it.
     */
    @Volatile
    private var iminInitTried = false

    fun bind(): Boolean {
        // This branch is taken only on iMin hardware whose SDK channel is not yet active. bind()
        // returns true straight away and reports the outcome later through onReady.
        if (iminHardware && !useImin) {
            // 在后台线程初始化 iMin SDK;未就绪时退回 bindLegacy()。
            if (!iminInitTried) {
                // The flag is set before the thread starts, so a repeated bind() returns true
                // without starting another thread.
                iminInitTried = true
                Thread({
                    val sdk = runCatching {
                        // Reuses an SDK object kept from an earlier attempt. If construction
                        // throws, sdk is null and the code goes straight to the fallback.
                        iminSdk ?: IminSdkPrinter(context).also { iminSdk = it }
                    }.getOrElse {
                        Log.w(TAG, "iMin SDK unavailable: ${it.message}"); null
                    }
                    if (sdk != null) {
                        sdk.startInit()
                        var attempt = 0
                        while (true) {
                            val device = usbPrinter.builtInDevice()
                            val usbPermissionPending = device != null &&
                                !device.permissionGranted
                            // Each round, initStep weighs the SDK connection, the attempt count
                            // and whether USB permission is still pending. READY switches
                            // channels, FALLBACK stops polling, and any other step sleeps 1.5 s
                            // and asks again.
                            when (IminPrinterPolicy.initStep(
                                sdk.isConnected(), attempt, usbPermissionPending)) {
                                IminPrinterPolicy.InitStep.READY -> {
                                    // USB flags are cleared so every channel check from here on
                                    // picks iMin.
                                    useImin = true
                                    useUsbBackend = false
                                    usbReady = false
                                    Log.i(TAG, "iMin SDK printer ready")
                                    onReady?.invoke(true)
                                    // Leaves the thread without posting the fallback bind.
                                    return@Thread
                                }
                                IminPrinterPolicy.InitStep.FALLBACK -> break
                                else -> {}
                            }
                            attempt++
                            try { Thread.sleep(1500L) }
                            catch (_: InterruptedException) { break }
                        }
                    }
                    // Reached on FALLBACK, on an interrupt during the sleep, or when the SDK could
                    // not be created. scheduleRebind or unbind can cancel the posted bind by
                    // clearing the handler.
                    Log.w(TAG, "iMin SDK not ready -> using the USB path for now")
                    // Posted to the main-looper handler so bindLegacy() runs on the main thread
                    // rather than on imin-init; skipped when unbind() released this SDK meanwhile.
                    rebindHandler.post { if (iminSdk === sdk) bindLegacy() }
                }, "imin-init").start()
            }
            // 初始化结果通过 onReady 回调。
            return true
        }
        return bindLegacy()
    }

    /**
     * The order is fixed: a built-in USB device wins over SUNMI, and SUNMI wins over ZKC.
     * receiptRoute and paperWidthDots rank a detected USB device the same way.
     */
    private fun bindLegacy(): Boolean {
        // 1) 有内置 USB 打印机:走 raw USB。
        val usbTarget = usbPrinter.builtInDevice()
        if (usbTarget != null) {
            // Returns true whether or not permission is granted. The grant is reported through
            // onReady.
            requestUsbPermission()
            return true
        }
        // 2) SUNMI devices use the SDK binding.
        if (useSunmiBackend) {
            return try {
                val ok = InnerPrinterManager.getInstance().bindService(context, sunmiCallback)
                Log.i(TAG, "SUNMI bindService() -> $ok")
                // A refused bind is reported through onReady too, so listeners hear about both
                // outcomes.
                if (!ok) onReady?.invoke(false)
                ok
            } catch (e: InnerPrinterException) {
                Log.e(TAG, "SUNMI bindService failed", e); onReady?.invoke(false); false
            }
        }
        // 3) ZKC 或其他远端服务
        val intent = Intent(ACTION).setPackage(PACKAGE)
        // BIND_AUTO_CREATE starts the remote service if it is not running. A false result means
        // the system found nothing to bind, and onReady(false) follows.
        val ok = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        Log.i(TAG, "bindService(action=$ACTION pkg=$PACKAGE) -> $ok")
        if (!ok) onReady?.invoke(false)
        return ok
    }

    /**
     * Gives a fallback channel one chance to switch to the SDK. If the first print after falling
     * back to USB finds the SDK connected, iMin takes over. If not, the flag stays false and later
     * prints stay on USB until unbind resets it.
     */
    private fun promoteIminIfReady(): Boolean {
        val sdk = iminSdk
        if (!iminHardware || useImin || sdk == null || !iminRetryOnPrint) return false
        iminRetryOnPrint = false
        if (!sdk.isConnected()) return false
        // SDK 已连接:切到 iMin 通道(每轮绑定只尝试一次)。
        useImin = true
        useUsbBackend = false
        usbReady = false
        Log.i(TAG, "iMin SDK became ready on first print")
        return true
    }

    fun unbind() {
        // A pending rebind or fallback bind would bind again after this release.
        rebindHandler.removeCallbacksAndMessages(null)
        // Releases an SDK that was created but never activated. Nulling iminSdk also makes a
        // still-pending fallback bind skip itself. The legacy channel is released below because
        // useImin is false.
        if (!useImin && iminSdk != null) {
            iminSdk?.release()
            iminSdk = null
            iminInitTried = false
            iminRetryOnPrint = true
        }
        // When iMin is active, only the SDK is released. USB, SUNMI and ZKC resources are left
        // untouched in this case.
        if (useImin) {
            iminSdk?.release()
            iminSdk = null
            useImin = false
            iminInitTried = false
        } else if (useUsbBackend) {
            usbReady = false
            usbPrinter.close()
        } else if (useSunmiBackend) {
            // Unbind failures are only logged, because the SUNMI connection may already be gone.
            runCatching { InnerPrinterManager.getInstance().unBindService(context, sunmiCallback) }
                .onFailure { Log.w(TAG, "SUNMI unbind: ${it.message}") }
            sunmiService = null
        } else {
            // Unregistering happens before unbinding, while the proxy may still be reachable.
            // Failures here do not stop the unbind.
            runCatching { service?.unregisterCallBack(CALLBACK_FLAG, callback) }
                .onFailure { Log.w(TAG, "unregisterCallBack: ${it.message}") }
            try {
                context.unbindService(connection)
            } catch (e: Exception) {
                Log.w(TAG, "unbind: $e")
            }
            // Cleared even when unbindService threw, so later calls fail fast in requireZkc().
            service = null
        }
    }

    /**
     * Throws IllegalStateException when unbound. Callers either catch it or let it propagate.
     */
    private fun requireZkc(): IZKCService =
        service ?: error("打印服务未绑定(service=null)")

    /** 原始 ZKC 服务句柄,未绑定时为 null。 */
    fun serviceHandle(): IZKCService? = service

    /** 切回打印模块(setModuleFlag)。 */
    fun setModuleForPrint() {
        // Returns early for SUNMI and iMin. On USB, requireZkc() throws and the failure is only
        // logged.
        if (useSunmiBackend || useImin) return
        runCatching { requireZkc().setModuleFlag(MODULE_PRINTER) }
            .onFailure { Log.w(TAG, "setModuleForPrint: ${it.message}") }
    }

    /**
     * Prepares the active channel before printing. iMin resets the SDK, USB only asserts
     * permission, SUNMI and ZKC run their own printerInit.
     */
    fun printerInit() {
        if (useImin) {
            iminSdk?.reset()
            return
        }
        if (useUsbBackend) {
            // check() throws IllegalStateException while USB permission is still missing.
            check(usbReady) { "USB printer permission missing" }
            return
        }
        if (useSunmiBackend) {
            requireSunmi().printerInit(null)
            return
        }
        setModuleForPrint()
        requireZkc().printerInit()
    }

    val status: String?
        get() {
            // For iMin and USB, ok and unknown are both reported as "1", the SUNMI ready code.
            // Other states pass through as text, such as "paper_out".
            if (useImin) {
                val state = iminPrinterState()
                return if (state == "ok" || state == "unknown") "1" else state
            }
            if (useUsbBackend) {
                // Null while USB permission is still missing.
                if (!usbReady) return null
                val state = usbPrinterState()
                return if (state == "ok" || state == "unknown") "1" else state
            }
            if (useSunmiBackend) {
                // SUNMI failures become null. On ZKC, an unbound service throws from requireZkc().
                return runCatching { requireSunmi().updatePrinterState().toString() }.getOrNull()
            }
            return requireZkc().printerStatus
        }

    /**
     * A missing SDK counts as offline.
     */
    private fun iminPrinterState(): String =
        iminSdk?.let { IminPrinterPolicy.statusToPrinterState(it.status()) }
            ?: "offline"

    /** 内置 USB 打印机状态;force 原样传给 queryStatus。 */
    fun usbPrinterState(force: Boolean = false): String {
        // iMin takes priority even for this USB query. Without the USB backend the answer is
        // "unknown", and without permission it is "offline".
        if (useImin) return iminPrinterState()
        if (!useUsbBackend) return "unknown"
        if (!usbReady) return "offline"
        val addr = usbAddress ?: return "unknown"
        return usbPrinter.queryStatus(addr, force)
    }

    /** 结构化打印机状态(ok / offline / paper_out / cover_open / error / unknown)。
     * 任意抛错都降级成 "unknown"。 */
    fun printerState(force: Boolean = false): String = try {
        // Same channel order as elsewhere. Each branch maps its own status format onto the shared
        // vocabulary.
        when {
            useImin -> iminPrinterState()
            useUsbBackend -> usbPrinterState(force)
            useSunmiBackend -> sunmiStateToPrinterState(requireSunmi().updatePrinterState())
            else -> zkcStatusToPrinterState(requireZkc().printerStatus)
        }
    } catch (_: Throwable) {
        "unknown"
    }

    /** 打印受阻时的错误码(仅 iMin / 内置 USB 通道),否则 null。 */
    fun usbBlockingCode(): String? = when {
        // Only iMin and USB produce a blocking code. SUNMI and ZKC always give null here.
        useImin -> iminSdk?.let { IminPrinterPolicy.rejectCode(it.lastCode) }
        useUsbBackend -> UsbBulkPrinter.errorCodeFor(usbPrinter.lastKnownState())
        else -> null
    }

    /**
     * iMin and USB return fixed labels. SUNMI and ZKC ask their services, and any throw becomes
     * null.
     */
    fun serviceVersion(): String? = try {
        when {
            useImin -> "imin-sdk-1.0-usb"
            useUsbBackend -> "usb-printer-class"
            useSunmiBackend -> requireSunmi().serviceVersion
            else -> requireZkc().serviceVersion
        }
    } catch (_: Throwable) {
        null
    }

    fun checkAvailable(): Boolean = try {
        when {
            // The iMin state is fetched twice. Printing is refused on a hard block and also when
            // offline.
            useImin -> !UsbBulkPrinter.isHardBlock(iminPrinterState()) &&
                iminPrinterState() != "offline"
            useUsbBackend -> usbReady
            // Only state 1 counts as available, even though sunmiStateToPrinterState also maps 8
            // to ok.
            useSunmiBackend -> requireSunmi().updatePrinterState() == 1
            else -> requireZkc().checkPrinterAvailable()
        }
    } catch (_: Throwable) {
        false
    }

    /**
     * Each channel returns sent, chunks and an error code. Rejections found before sending report
     * 0 chunks.
     */
    fun printReceiptBitmapDetailed(bitmap: Bitmap): ReceiptTransmission {
        // iMin SDK 可能在首次打印时才就绪。
        promoteIminIfReady()
        if (useImin) {
            // iMin active but without an SDK object reports PRINTER_OFFLINE.
            val sdk = iminSdk ?: return ReceiptTransmission(false, 0, "PRINTER_OFFLINE")
            // 状态已阻断打印时不发送。
            val status = sdk.status()
            if (IminPrinterPolicy.blocksPrinting(status)) {
                Log.w(TAG, "iMin print refused before sending: status=$status")
                return ReceiptTransmission(false, 0, IminPrinterPolicy.rejectCode(status))
            }
            return runCatching {
                val outcome = sdk.send(EscPosBitmapEncoder.encode(bitmap))
                Log.i(TAG, "iMin SDK write sent=${outcome.sent} chunks=${outcome.chunks} " +
                    "error=${outcome.error} width=${bitmap.width} height=${bitmap.height}")
                if (outcome.sent) {
                    ReceiptTransmission(true, outcome.chunks)
                } else {
                    // A status-derived code such as paper-out is preferred over the SDK's own send
                    // error.
                    val code = IminPrinterPolicy.rejectCode(sdk.status())
                        ?: outcome.error
                    ReceiptTransmission(false, outcome.chunks, code)
                }
            }.getOrElse {
                Log.w(TAG, "iMin SDK send failed: ${it.message}")
                val code = IminPrinterPolicy.rejectCode(sdk.status()) ?: "IMIN_WRITE_FAILED"
                ReceiptTransmission(false, 0, code)
            }
        }
        if (useUsbBackend) {
            val addr = usbAddress ?: return ReceiptTransmission(false, 0, "USB_ADDRESS_MISSING")
            val result = usbPrinter.transmit(addr, EscPosBitmapEncoder.encode(bitmap), true)
            Log.i(TAG, "USB receipt print sent=${result.sent} bytes=${result.bytes} " +
                "chunks=${result.chunks} error=${result.error}")
            // Only USB_WRITE_FAILED errors trigger a forced status query. Other USB errors pass
            // through unchanged.
            val error = if (!result.sent && result.error?.startsWith("USB_WRITE_FAILED") == true) {
                // The write failed but the device may already be cover-open/paper-out/offline;
                // prefer that status code over the generic transport error.
                UsbBulkPrinter.errorCodeFor(usbPrinterState(force = true)) ?: result.error
            } else {
                result.error
            }
            return ReceiptTransmission(result.sent, result.chunks, error)
        }
        if (useSunmiBackend) {
            val sunmi = requireSunmi()
            // For example, state 4 maps to paper_out, so the rejection code is
            // "PAPER_OUT:SUNMI_STATE_4".
            val state = sunmi.updatePrinterState()
            if (state != 1) {
                Log.w(TAG, "SUNMI print rejected: printerState=$state")
                return ReceiptTransmission(false, 0, sunmiRejectCode(state))
            }

            // The SUNMI call gets no callback. Success is reported once the call returns, counted
            // as 1 chunk.
            sunmi.printBitmap(bitmap, null)
            Log.i(TAG, "SUNMI printBitmap() accepted width=${bitmap.width} height=${bitmap.height}")
            return ReceiptTransmission(true, 1)
        }

        // Called outside runCatching, so an unbound ZKC service throws to the caller.
        val svc = requireZkc()
        return runCatching {
            svc.printBitmap(bitmap)
            Log.i(TAG, "printBitmap() primary path completed")
            ReceiptTransmission(true, 1)
        }.getOrElse { first ->
            Log.w(TAG, "printBitmap failed, fallback printRasterImage: ${first.message}")
            // If the raster fallback also throws, that exception propagates to the caller.
            val raster = svc.printRasterImage(bitmap)
            Log.i(TAG, "fallback printRasterImage() -> $raster")
            // On failure, the error carries the message of the first printBitmap failure.
            ReceiptTransmission(raster, if (raster) 1 else 0, if (raster) null else first.message)
        }
    }

    /**
     * Every throw, including one from ensureUsbReady or requireZkc, ends in the catch below as a
     * routeless failure.
     */
    fun openCashDrawer(): CashDrawerPolicy.Result {
        try {
            // iMin SDK 可能此时才就绪,开钱箱前再检查一次。
            promoteIminIfReady()
            // May block for up to PERMISSION_WAIT_MS while USB permission is requested.
            if (!useImin) ensureUsbReady()
            // The policy is given five flags in this order: iMin usable, built-in USB present
            // (ignored when iMin is active), USB ready, SUNMI binder alive, and ZKC bound.
            val decision = CashDrawerPolicy.decide(
                useImin && iminSdk != null,
                // iMin 通道已启用时不走内置 USB
                !useImin && usbPrinter.builtInDevice() != null,
                usbReady && useUsbBackend && usbAddress != null,
                useSunmiBackend && sunmiService?.asBinder()?.isBinderAlive == true,
                !useSunmiBackend && service != null)
            return when (decision) {
                is CashDrawerPolicy.Decision.Refuse ->
                    CashDrawerPolicy.Result(false, null, decision.code)
                is CashDrawerPolicy.Decision.Use -> {
                    val route = decision.route
                    // iMin, USB and ZKC all send these same pulse bytes. SUNMI uses openDrawer
                    // instead.
                    val pulse = CashDrawerPolicy.KICK_PIN2
                    when (route) {
                        CashDrawerPolicy.Route.IMIN -> {
                            val outcome = iminSdk!!.send(pulse)
                            if (outcome.sent) CashDrawerPolicy.Result(true, route, null)
                            else CashDrawerPolicy.Result(
                                false, route,
                                CashDrawerPolicy.writeFailure(outcome.error))
                        }
                        CashDrawerPolicy.Route.USB -> {
                            val result = usbPrinter.transmit(usbAddress!!, pulse)
                            if (result.sent) CashDrawerPolicy.Result(true, route, null)
                            else CashDrawerPolicy.Result(
                                false, route, CashDrawerPolicy.writeFailure(result.error))
                        }
                        CashDrawerPolicy.Route.SUNMI -> {
                            // SUNMI success is assumed once openDrawer returns without throwing.
                            requireSunmi().openDrawer(null)
                            CashDrawerPolicy.Result(true, route, null)
                        }
                        CashDrawerPolicy.Route.ZKC -> {
                            // ZKC:把开钱箱指令作为 RAW 数据透传。
                            requireZkc().sendRAWData(CALLBACK_FLAG, pulse)
                            CashDrawerPolicy.Result(true, route, null)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Only the message is logged. The caller receives the generic write-failure code.
            Log.w(TAG, "openCashDrawer failed: ${e.message}")
            // Any throw, including an unbound service from requireZkc(), ends as a failure with no
            // route.
            return CashDrawerPolicy.Result(false, null, "CASH_DRAWER_WRITE_FAILED")
        }
    }

    /** 打印票据位图,返回是否已发送。 */
    fun printReceiptBitmap(bitmap: Bitmap): Boolean = printReceiptBitmapDetailed(bitmap).sent

    /** 二维码位图(仅 ZKC 服务);其它通道或失败返回 null。 */
    fun createQrCode(data: String, w: Int, h: Int): Bitmap? =
        if (useSunmiBackend || useUsbBackend || useImin) null
        else runCatching { requireZkc().createQRCode(data, w, h) }
            .onFailure { Log.w(TAG, "createQRCode failed: ${it.message}") }.getOrNull()

    /** 直接打印位图;USB / iMin 通道走 printReceiptBitmap。 */
    fun printBitmap(bitmap: Bitmap) {
        // USB and iMin go through the receipt path. Its result is discarded here.
        if (useUsbBackend || useImin) {
            printReceiptBitmap(bitmap)
            return
        }
        if (useSunmiBackend) {
            requireSunmi().printBitmap(bitmap, null)
            return
        }
        // On ZKC an unbound service throws from requireZkc() to the caller.
        requireZkc().printBitmap(bitmap)
    }

    /** 走纸 lines 行;SUNMI 上 cut=true 时再切纸。 */
    fun feed(lines: Int = 3, cut: Boolean = true) {
        // Every failure is swallowed and logged. USB and iMin do nothing. ZKC prints newlines, so
        // lines=3 sends "\n\n\n", and cut is ignored there.
        runCatching {
            when {
                useUsbBackend || useImin -> Unit  // USB / iMin 不单独走纸
                useSunmiBackend -> {
                    val svc = requireSunmi()
                    svc.lineWrap(lines, null)
                    if (cut) cutSunmiPaper(svc)
                }
                else -> requireZkc().printUnicodeText("\n".repeat(lines))
            }
        }.onFailure { Log.w(TAG, "feed: ${it.message}") }
    }

    /**
     * A failed cut is logged and ignored, so feed still completes after lineWrap.
     */
    private fun cutSunmiPaper(svc: com.sunmi.peripheral.printer.SunmiPrinterService) {
        runCatching {
            svc.cutPaper(null)
            Log.i(TAG, "SUNMI cutPaper() sent")
        }.onFailure { Log.w(TAG, "SUNMI cutPaper skipped: ${it.message}") }
    }

    /**
     * Throws IllegalStateException until sunmiCallback.onConnected has stored a service.
     */
    private fun requireSunmi(): SunmiPrinterService =
        sunmiService ?: error("SUNMI 打印服务未绑定(service=null)")

    /**
     * Used only for the connection log. A null model gives an empty string and a throw gives
     * "unknown".
     */
    private fun safeSunmiModel(service: SunmiPrinterService): String = try {
        service.printerModal ?: ""
    } catch (_: Throwable) {
        "unknown"
    }

    /**
     * model, vendorId and productId are filled only for the USB route.
     */
    data class ReceiptRoute(
        val name: String,
        val transport: String,
        val protocol: String,
        val model: String? = null,
        val vendorId: Int? = null,
        val productId: Int? = null
    )

    /**
     * chunks is 0 when a rejection happens before sending. error is null on success.
     */
    data class ReceiptTransmission(
        val sent: Boolean,
        val chunks: Int,
        val error: String? = null
    )

    companion object {
        /** 对齐常量。 */
        const val ALIGN_LEFT = 0

        const val ALIGN_CENTER = 1

        const val ALIGN_RIGHT = 2

        /**
         * The ZKC bind intent uses both this package and ACTION.
         */
        private const val PACKAGE = "com.smartdevice.aidl"

        // ZKC registerCallBack / sendRAWData 使用的标识
        private const val CALLBACK_FLAG = "printbridge"

        private const val ACTION = "com.zkc.aidl.all"

        /**
         * Passed to setModuleFlag after connecting and before each ZKC printerInit.
         */
        private const val MODULE_PRINTER = 8

        private const val TAG = "ZkcPrinter"

        /**
         * Window in which an unanswered USB permission request is still treated as pending.
         */
        private const val PERMISSION_PENDING_MAX_MS = 60_000L

        // USB 权限等待上限
        private const val PERMISSION_WAIT_MS = 20_000L

        /** SUNMI updatePrinterState() 返回码 -> 打印机状态。 */
        fun sunmiStateToPrinterState(code: Int): String = when (code) {
            1 -> "ok"
            // Both 1 and 8 map to ok. Print and availability checks still accept only 1.
            8 -> "ok"
            2 -> "unknown"
            3 -> "offline"
            4 -> "paper_out"
            5 -> "error"
            6 -> "cover_open"
            505 -> "offline"
            507 -> "error"
            7, 9 -> "error"
            else -> "unknown"
        }

        /** ZKC getPrinterStatus() 文本 -> 打印机状态。 */
        fun zkcStatusToPrinterState(raw: String?): String {
            // Input is trimmed, and empty or the text "null" gives unknown. Checks run in order:
            // ok first, then paper, then cover. For example, " 缺纸 " gives paper_out, "3" gives
            // error, and "busy" gives unknown.
            val text = raw?.trim()
            if (text.isNullOrEmpty() || text.equals("null", true)) return "unknown"
            val lower = text.lowercase()
            if (text == "0" || text == "正常" || lower == "ok" || lower == "normal") return "ok"
            if (text.contains("缺纸") || text.contains("没纸") || text.contains("无纸") ||
                lower.contains("paper")
            ) return "paper_out"
            if (text.contains("开盖") || text.contains("盖") || lower.contains("cover")) return "cover_open"
            return if (text.toIntOrNull() != null) "error" else "unknown"
        }

        /**
         * Paper-out and cover-open states get a prefix in front of the generic code. For example,
         * state 6 gives "COVER_OPEN:SUNMI_STATE_6".
         */
        fun sunmiRejectCode(state: Int): String {
            val generic = "SUNMI_STATE_$state"
            return when (sunmiStateToPrinterState(state)) {
                "paper_out" -> "PAPER_OUT:$generic"
                "cover_open" -> "COVER_OPEN:$generic"
                else -> generic
            }
        }

        /** 渲染票据时使用的纸宽(点数)。 */
        internal fun effectivePaperWidthDots(
            useSunmiBackend: Boolean,
            hasBuiltInUsbPrinter: Boolean,
            builtInHeadDots: Int? = null,
            useIminSdk: Boolean = false
        ): Int = when {
            // iMin and SUNMI always render at 576 dots and the ZKC path at 384. A built-in USB
            // device uses its head width, or 576 when that is unknown.
            useIminSdk -> 576
            useSunmiBackend -> 576
            !hasBuiltInUsbPrinter -> 384
            else -> builtInHeadDots ?: 576
        }

        /** 当前打印通道的描述。 */
        internal fun receiptRoute(
            useSunmiBackend: Boolean,
            usbDevice: UsbBulkPrinter.Device?,
            useIminSdk: Boolean = false
        ): ReceiptRoute = when {
            // iMin wins. Any detected built-in USB device comes next, even one without permission.
            // Otherwise the SUNMI or generic built-in description is used.
            useIminSdk -> ReceiptRoute("iMin built-in 80mm", "android_builtin", "escpos")
            usbDevice != null -> ReceiptRoute(
                usbDevice.name,
                "usb",
                "escpos",
                model = usbDevice.name,
                vendorId = usbDevice.vendorId,
                productId = usbDevice.productId
            )
            else -> ReceiptRoute(
                if (useSunmiBackend) "SUNMI built-in 80mm" else "Built-in 80mm",
                "android_builtin",
                "sunmi_bitmap"
            )
        }
    }
}
