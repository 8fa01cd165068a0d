/*
 * Drives the till's scanner and scale commands from end to end under Robolectric. Each test starts
 * MainActivity and waits for its WebView's first load. It then issues commands through the page
 * bridge, either with call, which waits for the answer, or with send and awaitAnswer when the test
 * must act before the answer arrives. Answers are read from the scripts the recording WebView
 * shadow captured, by finding the resolve call tagged with the request id. Scale tests talk to a
 * ScaleStandIn rooted in a temporary folder. Scan tests drive the hardware engine by broadcast,
 * the camera fallback by activity results, and the camera screen through its barcode view's
 * callback.
 */
package com.pelnoza.poshost

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.webkit.WebView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.pelnoza.stubs.ScaleStandIn
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Hardware and camera scans and the serial scale, through the started till's bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class ScanScaleTest {
    /**
     * A fresh folder for each test: ScaleStandIn creates its port under it, and the open-failure
     * case builds a path inside it that does not exist.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Both fields are set by startTill, which every test must call before call, send or any other
     * WebView helper is used.
     */
    private lateinit var activity: Activity
    private lateinit var webView: WebView

    /**
     * The debuggable flag is ORed into the shared application's flags before the activity is
     * built, so the till sees it from the start; it is never cleared here. The method then idles
     * up to 30 s for the first page load, so the bridge interface is in place before any command
     * is sent.
     */
    private fun startTill(debuggable: Boolean = false) {
        val app = RuntimeEnvironment.getApplication()
        if (debuggable) app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.webView()
        idleUntil(30_000) { shadowOf(webView).lastLoadedUrl != null }
    }

    /**
     * This is the synchronous form: bridgeCall sends the command and waits for its answer.
     */
    private fun call(command: String, payload: JSONObject = JSONObject()) = webView.bridgeCall(command, payload)

    @Test
    fun scaleReadsTheStableWeightAndSendsTareAndZero() {
        // use closes the scale even when an assertion inside fails.
        ScaleStandIn(tmp.root).use { scale ->
            startTill(debuggable = true)
            // Tare and zero never open the port themselves.
            assertEquals("scale_not_open", call("scaleTare").getString("errorCode"))

            // setScaleConfig echoes the stored config in its payload, and getScaleConfig reads the
            // same baud back.
            val config = call("setScaleConfig", JSONObject().put("path", scale.path()).put("baud", 19200))
            assertEquals(scale.path(), config.getJSONObject("payload").getString("path"))
            assertEquals(19200, call("getScaleConfig").getJSONObject("payload").getInt("baud"))

            // readWeight without a path reads the configured port; the unstable frame is passed over.
            scale.answerWith(ScaleStandIn.frame('U', "01.100"), ScaleStandIn.frame('S', "01.250"))
            // Only the stable frame counts, so "01.250" is reported three ways: as 1,250,000 mg,
            // as 1.25 kilograms, and with the unit kg.
            val weight = call("readWeight").getJSONObject("payload")
            assertEquals(scale.path(), weight.getString("path"))
            assertEquals(1_250_000L, weight.getLong("weightMilligrams"))
            assertEquals(1.25, weight.getDouble("kilograms"), 0.0)
            assertEquals("kg", weight.getString("unit"))
            assertTrue(weight.getBoolean("stable") && weight.getBoolean("valid"))

            assertTrue(call("scaleTare").getBoolean("success"))
            assertTrue(call("scaleZero").getBoolean("success"))
            // The port writes can land after the bridge has answered, so the test idles until
            // three writes arrive, then checks their bytes in order.
            idleUntil { scale.received().size == 3 }
            assertEquals(listOf("AA0115162F", "AA0117182F", "AA01191A2F"), scale.received())

            // A baud outside 300..230400 falls back to the default.
            call("setScaleConfig", JSONObject().put("path", scale.path()).put("baud", 1_000_000))
            // 1,000,000 is above 230400, so the stored baud becomes ConfigStore.DEFAULT_SCALE_BAUD
            // rather than being clamped to the top of the range.
            assertEquals(ConfigStore.DEFAULT_SCALE_BAUD, call("getScaleConfig").getJSONObject("payload").getInt("baud"))

            // This is allowed only because startTill set the debuggable flag; the next test shows
            // the refusal without it.
            val injected = call("debugInjectScaleOverload").getJSONObject("payload")
            assertTrue(injected.getBoolean("overload") && !injected.getBoolean("valid"))
        }
    }

    @Test
    fun readWeightReportsUnstableSilentAndUnopenableScales() {
        ScaleStandIn(tmp.root).use { scale ->
            startTill()
            // Each read names the port explicitly and sets a 400 ms timeout, so the silent case
            // fails quickly.
            fun read(path: String) = call("readWeight", JSONObject().put("path", path).put("timeoutMs", 400))

            // With only an unstable frame on offer, readWeight still answers: the weight is 0.48
            // kg, marked not stable.
            scale.answerWith(ScaleStandIn.frame('U', "00.480"))
            val unstable = read(scale.path()).getJSONObject("payload")
            assertFalse(unstable.getBoolean("stable"))
            assertEquals(0.48, unstable.getDouble("kilograms"), 0.0)

            // With no frames queued, the 400 ms timeout expires.
            scale.answerWith()
            assertEquals("scale_read_timeout", read(scale.path()).getString("errorCode"))
            // An earlier failure does not stand in for the open failure.
            val missing = tmp.root.path + "/no-such-tty"
            // The path names a file that does not exist, so opening fails, and the error's detail
            // carries that path.
            val failed = read(missing)
            assertEquals("scale_open_failed", failed.getString("errorCode"))
            assertEquals(missing, failed.getString("detail"))
        }
        // Without a debuggable build the overload injection is refused.
        assertEquals("DEBUG_TOOLS_DISABLED", call("debugInjectScaleOverload").getString("errorCode"))
    }

    @Test
    fun scanCodeTakesTheEnginesCodeAndStopScanStopsIt() {
        startTill()
        val app = RuntimeEnvironment.getApplication()
        // send returns at once, and the request stays open until either the engine or the camera
        // answers it.
        val id = webView.send("scanCode")
        // Idling lets the start-scan broadcast go out before the test looks for it.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == ZkcScanner.ACTION_START_SCAN })

        // The engine's data ends in a newline, which is absent from both the answer and the page's
        // scan callback.
        app.sendBroadcast(Intent(ZkcScanner.ACTION_SCAN_RESULT).putExtra(ZkcScanner.EXTRA_SCAN_DATA, "6901234567892\n"))
        assertEquals("6901234567892", webView.awaitAnswer(id).getString("code"))
        assertTrue(webView.recorder().scripts.any { it.contains("__posHostOnScan(\"6901234567892\")") })
        // The code answered the request: neither the camera fallback nor the timeout follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        // 46 s runs past both the 800 ms camera delay and the 45 s timeout seen in the fallback
        // test.
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
        // Exactly one resolve script for this id shows that the timeout never answered the request
        // a second time.
        assertEquals(1, webView.recorder().scripts.count { it.contains(marker(id)) })

        assertTrue(call("stopScan").getBoolean("success"))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == ZkcScanner.ACTION_STOP_SCAN })
    }

    @Test
    fun scanCodeFallsBackToTheCameraThenTimesOut() {
        startTill()
        val looper = shadowOf(Looper.getMainLooper())
        // No engine answers: after 800 ms zxing's capture screen opens, and its code answers.
        val first = webView.send("scanCode")
        // After 800 ms with no engine answer, the camera capture is started for a result.
        looper.idleFor(Duration.ofMillis(800))
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", capture.intent.action)
        // The capture's request code must differ from the config screen's, which the same activity
        // also starts for a result.
        assertTrue(capture.requestCode != BaseConfigActivity.REQUEST_CODE)
        // SCAN_RESULT is the extra zxing's capture screen returns the decoded text in.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "5012345678900"))
        assertEquals("5012345678900", webView.awaitAnswer(first).getString("code"))

        // A cancelled capture leaves the request to the 45 s timeout.
        val second = webView.send("scanCode")
        looper.idleFor(Duration.ofMillis(800))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        looper.idle()
        // Right after the cancel the request is still open, with nothing recorded for it.
        assertEquals(null, webView.answer(second))
        // Idling another 45 s lets the request's timeout fire and answer SCAN_TIMEOUT.
        looper.idleFor(Duration.ofSeconds(45))
        assertEquals("SCAN_TIMEOUT", webView.awaitAnswer(second).getString("errorCode"))
    }

    @Test
    fun scanCameraInContinuousModeDeliversEachCodeAndClosesWithItsCount() {
        startTill()
        // The CAMERA permission is granted up front, so scanCamera is exercised only with the
        // permission held.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val id = webView.send("scanCamera", JSONObject().put("continuous", true))
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric records started intents rather than launching them, so the test builds
        // CameraScanActivity from the intent MainActivity started.
        val scan = Robolectric.buildActivity(CameraScanActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()

        // The decoded results go to the callback the scanner gave its barcode view.
        val view = findBarcodeView(scan.window.decorView)!!.barcodeView
        // Reflection reads BarcodeView's private callback, the one the scan screen registered, so
        // results can be fed in without a camera.
        val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(view) as BarcodeCallback
        for (code in listOf("4006381333931", "96385074")) {
            callback.barcodeResult(BarcodeResult(Result(code, null, null, BarcodeFormat.EAN_13), null))
        }
        // The test waits for the last code, then checks that the first code also reached the page.
        idleUntil { webView.recorder().scripts.any { it.contains("__posHostOnScan(\"96385074\")") } }
        assertTrue(webView.recorder().scripts.any { it.contains("__posHostOnScan(\"4006381333931\")") })

        assertTrue(call("scanFeedback", JSONObject().put("text", "Added: Cola").put("tone", "ok")).getBoolean("success"))
        assertTrue(shownTexts(scan.window.decorView).contains("Added: Cola"))
        // In continuous mode, delivering codes and showing feedback leave the request open; only a
        // close answers it.
        assertEquals(null, webView.answer(id))
        call("scanFeedback", JSONObject().put("close", true))
        val closed = webView.awaitAnswer(id)
        assertTrue(scan.isFinishing)
        assertTrue(closed.getBoolean("success"))
        // count is 2, one for each code delivered to the callback.
        assertEquals(2, closed.getJSONObject("payload").getInt("count"))
    }
}

/**
 * The counter is shared by every test in the JVM, so request ids run s1, s2, … and never repeat.
 */
private val sentIds = AtomicInteger()

/**
 * The prefix of the resolve script for one request. Quoting the id and keeping the trailing comma
 * and space stop "s1" from matching the answer to "s10".
 */
private fun marker(requestId: String) = "window.__posHostResolve(" + JSONObject.quote(requestId) + ", "

/** Starts a bridge call as the page does, without waiting; returns its request id. */
internal fun WebView.send(command: String, payload: JSONObject = JSONObject()): String {
    // The id comes from the shared counter, so answers to other requests in the recorder cannot be
    // taken for this one.
    val requestId = "s" + sentIds.incrementAndGet()
    // The shadow returns the interface the activity registered under the native object's name, and
    // the test calls it directly, as the page would.
    val native = shadowOf(this).getJavascriptInterface(PosBridge.NATIVE_OBJECT) as BaseHostActivity.BridgeEntry
    // The envelope has version 1 and repeats the command inside the JSON as well as passing it as
    // the first argument.
    native.invoke(command, JSONObject().put("version", 1).put("command", command).put("payload", payload).toString(), requestId)
    return requestId
}

/** The answer to [requestId] so far, or null. */
internal fun WebView.answer(requestId: String): JSONObject? =
    recorder().scripts.firstOrNull { it.contains(marker(requestId)) }?.let { script ->
        JSONObject(JSONObject("{\"v\":" + script.substringAfter(marker(requestId)).removeSuffix(");") + "}").getString("v"))
    }

/**
 * Idles the looper for up to timeoutMs until a resolve script for the id is recorded, then parses
 * and returns it.
 */
internal fun WebView.awaitAnswer(requestId: String, timeoutMs: Long = 10_000): JSONObject {
    idleUntil(timeoutMs) { answer(requestId) != null }
    return answer(requestId)!!
}

/**
 * A depth-first search in child order that returns the first DecoratedBarcodeView found, or null
 * when the tree has none.
 */
private fun findBarcodeView(view: android.view.View): DecoratedBarcodeView? = when (view) {
    is DecoratedBarcodeView -> view
    is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findBarcodeView(view.getChildAt(it)) }
    else -> null
}
