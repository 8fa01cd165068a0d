/*
 * Drives the cashier MainActivity under Robolectric and checks what the page can see through the
 * bridge and the platform. Each test starts the activity through startCashier, which waits for the
 * first page load, then plays the page's part. Bridge calls go through the registered native
 * object, and results are read back from the scripts RecordingWebViewShadow kept. JavaScript
 * callbacks are answered by hand, because no script runs. AskedUsbShadow records permission
 * requests in a static list that a test must clear before the step it checks, and UiLanguage is
 * process-wide, so it is reset after every test.
 */
package com.pelnoza.poshost

import android.app.PendingIntent
import android.app.Presentation
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.MotionEvent
import android.webkit.WebView
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Keeps the devices the app asks USB permission for (the system dialog is not run here). */
@Implements(UsbManager::class)
class AskedUsbShadow : ShadowUsbManager() {
    /**
     * Replaces the system permission request, so no dialog or PendingIntent is involved; only the
     * device's vendor id is noted.
     */
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        asked.add(device.vendorId)
    }

    companion object {
        /**
         * Lives in the companion, so it outlasts each test and each activity; the USB test clears
         * it right before the step it measures.
         */
        val asked = mutableListOf<Int>()
    }
}

/** The cashier shell started from its launcher: bridge basics, core sync, back key, gestures, displays, USB. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class, AskedUsbShadow::class])
class HostShellTest {
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * UiLanguage.current is process-wide; the language test leaves it at "en", which would leak
     * into later tests without this reset.
     */
    @After
    fun resetLanguage() {
        UiLanguage.current = UiLanguage.DEFAULT
    }

    /**
     * Allows up to 30 s of real time for the first page load, where the later bridge calls use
     * bridgeCall's shorter default.
     */
    private fun startCashier(): WebView {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = controller.get().webView()
        idleUntil(30_000) { shadowOf(webView).lastLoadedUrl != null }
        return webView
    }

    /** Calls the native object with a raw payload string, as a page could, and reads the result. */
    private fun WebView.rawCall(command: String, payloadJson: String, requestId: String): JSONObject {
        (shadowOf(this).getJavascriptInterface(PosBridge.NATIVE_OBJECT) as BaseHostActivity.BridgeEntry)
            .invoke(command, payloadJson, requestId)
        // The app answers with a script of the form window.__posHostResolve("blank", "<result as a
        // JSON string>"); this marker picks the one for this request id.
        val marker = "window.__posHostResolve(" + JSONObject.quote(requestId) + ", "
        var script: String? = null
        idleUntil { script = recorder().scripts.firstOrNull { it.contains(marker) }; script != null }
        // Drops the closing ");" and wraps the rest as {"v": ...}, so the JSON parser unescapes
        // the quoted string literal; that string is then parsed as the result object.
        return JSONObject(JSONObject("{\"v\":" + script!!.substringAfter(marker).removeSuffix(");") + "}").getString("v"))
    }

    /**
     * Reads one capability's status from a getCapabilityManifest result; first throws if the
     * manifest has no entry with that name.
     */
    private fun JSONObject.capability(name: String): String {
        val entries = getJSONObject("payload").getJSONArray("entries")
        return (0 until entries.length()).map { entries.getJSONObject(it) }.first { it.getString("capability") == name }.getString("status")
    }

    @Test
    fun bridgeResolvesCommandsAndSyncGoesThroughTheCore() {
        val webView = startCashier()

        // bridgeCall sends a proper versioned envelope, the baseline that the raw calls below are
        // compared with.
        assertEquals("sync.triggered", webView.bridgeCall("syncNow").getString("messageKey"))
        // Blank and malformed payloads reach the handler as {} instead of failing.
        assertEquals("sync.triggered", webView.rawCall("syncNow", "", "blank").getString("messageKey"))
        assertEquals("sync.triggered", webView.rawCall("syncNow", "{oops", "malformed").getString("messageKey"))
        // An unknown command still resolves, with an error code instead of a thrown exception.
        assertEquals("UNKNOWN_COMMAND", webView.bridgeCall("noSuchCommand").getString("errorCode"))

        // The core stand-in runs offline: no cloud base and no licence token.
        val status = webView.bridgeCall("getLocalStatus").getJSONObject("payload")
        assertEquals("offline", status.getString("syncMode"))
        val manifest = webView.bridgeCall("getCapabilityManifest")
        assertEquals("available", manifest.capability("roomDatabase"))
        assertEquals("degraded", manifest.capability("syncQueue"))
    }

    @Test
    fun customerDisplayUpdateReachesAPresentationOnASecondDisplay() {
        val webView = startCashier()
        val state = JSONObject().put("state", JSONObject().put("total", "12.50"))
        // With no second display yet, the update is answered but not delivered, and the manifest
        // lists the customer display as unavailable.
        val absent = webView.bridgeCall("customerDisplayUpdate", state)
        assertEquals("customerDisplay.absent", absent.getString("messageKey"))
        assertFalse(absent.getBoolean("delivered"))
        assertEquals("unavailable", webView.bridgeCall("getCapabilityManifest").capability("customerDisplay"))

        // An external (presentation) display comes up while the till runs: the listener shows the customer screen.
        val external = ShadowDisplayManager.addDisplay("w1024dp-h600dp", 2 /* Display.TYPE_EXTERNAL */)
        // The Presentation is created by the app's display listener on the main looper, so the
        // test idles until it appears.
        idleUntil { ShadowDialog.getLatestDialog() is Presentation }
        val presentation = ShadowDialog.getLatestDialog() as Presentation
        assertEquals(external, presentation.display.displayId)

        val delivered = webView.bridgeCall("customerDisplayUpdate", state)
        assertEquals("customerDisplay.delivered", delivered.getString("messageKey"))
        // The customer screen is a WebView inside the presentation's window; its scripts are
        // recorded by the same shadow.
        val screen = findWebView(presentation.window!!.decorView)!!
        // The state reaches that page as a script naming __damoCustomerDisplay with the total in
        // it; since no JS runs, the script text is all there is to check.
        idleUntil { screen.recorder().scripts.any { it.contains("__damoCustomerDisplay") && it.contains("12.50") } }

        assertEquals("available", webView.bridgeCall("getCapabilityManifest").capability("customerDisplay"))
        val displays = webView.bridgeCall("getLocalStatus").getJSONObject("payload").getJSONArray("displays")
        // Maps each display id to (kind, used), for example the built-in display to ("builtin",
        // false) and the added one to ("presentation", true) once it carries the customer screen.
        val kinds = (0 until displays.length()).map { displays.getJSONObject(it) }.associate { it.getInt("id") to (it.getString("kind") to it.getBoolean("used")) }
        assertEquals("builtin" to false, kinds[Display.DEFAULT_DISPLAY])
        assertEquals("presentation" to true, kinds[external])
    }

    @Test
    fun threeSecondPressInTheCornerOpensReconfigureThenConfigActivity() {
        val webView = startCashier()
        val activity = controller.get()
        val now = SystemClock.uptimeMillis()
        // A finger held at (10, 10), near the top-left corner, with no ACTION_UP, so the hold
        // keeps running.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // idleFor moves the looper's clock; 2 900 ms is just short of a 3 s hold, so no dialog
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_900))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The extra 100 ms reaches 3 000 ms, which is when the reconfigure dialog shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)

        // An unlicensed till gets the plain confirmation, which opens setup without a flow.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Setup is started with startActivityForResult, so it is read from the started-for-result
        // queue.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.pelnoza.poshost.ConfigActivity", started.intent.component!!.className)
        assertFalse(started.intent.hasExtra("pelnoza.config.flow"))
        assertTrue(started.intent.getBooleanExtra(BaseConfigActivity.EXTRA_SHOW_PAIRING_LINK, false))
    }

    @Test
    fun backKeyIsOfferedToThePageBeforeTheDefault() {
        val webView = startCashier()
        val activity = controller.get()
        fun pressBack(answer: String?) {
            // The app first asks the page through window.__damoHandleBack; since no JS runs, the
            // test answers that evaluation's callback itself.
            activity.onBackPressedDispatcher.onBackPressed()
            webView.recorder().callbacks.last { it.first.contains("window.__damoHandleBack") }.second!!.onReceiveValue(answer)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // "true" means the page handled back, so the activity stays.
        pressBack("true")
        assertFalse(activity.isFinishing)
        // "null" means the page gave no answer, so the default back runs and finishes the
        // activity.
        pressBack("null")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun uiLanguageIsKeptAndThePageGetsTheSafeTopInset() {
        val webView = startCashier()
        (shadowOf(webView).getJavascriptInterface(PosBridge.NATIVE_OBJECT) as BaseHostActivity.BridgeEntry).setUiLanguage("en-US")
        // "en-US" is kept as "en", the language part alone.
        assertEquals("en", UiLanguage.current)
        // Clearing the in-memory value and then loading from the activity shows the choice was
        // stored, not only held in memory.
        UiLanguage.current = UiLanguage.DEFAULT
        UiLanguage.load(controller.get())
        assertEquals("en", UiLanguage.current)
        // Robolectric reports no system bar inset, so the page gets the script for an inset of 0.
        assertTrue(webView.recorder().scripts.contains(safeTopScript(0)))
    }

    @Test
    fun attachedUsbDeviceAsksPrinterAndLabelPermissionsAgain() {
        startCashier()
        val usb = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager
        val receipt = printerDevice("/dev/bus/usb/001/002", 19267, 13624, "KCEC")
        val label = printerDevice("/dev/bus/usb/001/003", 0x09C5, 0x0588, "Deli")
        // The false flag adds each device without permission granted.
        shadowOf(usb).addOrUpdateUsbDevice(receipt, false)
        shadowOf(usb).addOrUpdateUsbDevice(label, false)
        // Setup may already have asked for these devices; clearing keeps only the requests that
        // the attach intent causes.
        AskedUsbShadow.asked.clear()

        // onNewIntent is protected, so it is called by reflection with the attach action the
        // system would deliver.
        ReflectionHelpers.callInstanceMethod<Unit>(
            controller.get(), "onNewIntent",
            ClassParameter.from(Intent::class.java, Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)),
        )
        // Compared as a set, so the order of the requests and any repeats don't matter.
        assertEquals(setOf(19267, 0x09C5), AskedUsbShadow.asked.toSet())
    }

    /**
     * Builds a USB device whose only configuration holds a single printer-class interface; name,
     * vendor id, product id and maker vary per call.
     */
    private fun printerDevice(name: String, vendorId: Int, productId: Int, maker: String): UsbDevice {
        val config = UsbConfiguration(1, "", 0, 0)
        config.setInterfaces(arrayOf(UsbInterface(0, 0, "", UsbConstants.USB_CLASS_PRINTER, 1, 2)))
        return UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, maker, "Printer", "1.0", arrayOf(config), "", false, false, false, false, false)
            .build(android.hardware.usb.IUsbSerialReader.Default())
    }
}
