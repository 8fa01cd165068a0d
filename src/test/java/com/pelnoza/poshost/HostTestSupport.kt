package com.pelnoza.poshost

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import java.io.FileInputStream
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the app evaluates, since Robolectric's WebView runs no JavaScript. */
@Implements(WebView::class)
class RecordingWebViewShadow : ShadowWebView() {
    val scripts = CopyOnWriteArrayList<String>()
    val callbacks = CopyOnWriteArrayList<Pair<String, ValueCallback<String>?>>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        callbacks.add(script to callback)
        super.evaluateJavascript(script, callback)
    }
}

/** Loads the waiter app (package com.pelnoza.waiter) that the build wrote beside the cashier's. */
class WaiterRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun getBuildSystemApiProperties(): Properties = Properties().apply {
        FileInputStream(File("target/waiter/test_config.properties")).use { load(it) }
    }
}

private val requestIds = AtomicInteger()

fun WebView.recorder(): RecordingWebViewShadow = shadowOf(this) as RecordingWebViewShadow

/** Runs the main looper until [done] holds, for at most [timeoutMs] of real time. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("condition not met within $timeoutMs ms")
        Thread.sleep(20)
    }
}

/**
 * Plays the page's part of a bridge call: invokes the object registered as __PosHostNative, as the
 * shim does, and returns the result the app hands to window.__posHostResolve.
 */
fun WebView.bridgeCall(command: String, payload: JSONObject = JSONObject(), timeoutMs: Long = 10_000): JSONObject {
    val requestId = "t" + requestIds.incrementAndGet()
    val native = shadowOf(this).getJavascriptInterface(PosBridge.NATIVE_OBJECT) as BaseHostActivity.BridgeEntry
    val envelope = JSONObject().put("version", 1).put("command", command).put("payload", payload)
    native.invoke(command, envelope.toString(), requestId)
    val marker = "window.__posHostResolve(" + JSONObject.quote(requestId) + ", "
    var script: String? = null
    idleUntil(timeoutMs) { script = recorder().scripts.firstOrNull { it.contains(marker) }; script != null }
    val quoted = script!!.substringAfter(marker).removeSuffix(");")
    return JSONObject(JSONObject("{\"v\":$quoted}").getString("v"))
}

/** The first WebView under [view]. */
fun findWebView(view: android.view.View): WebView? = when (view) {
    is WebView -> view
    is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}

fun android.app.Activity.webView(): WebView = findWebView(window.decorView)!!

/** Texts shown under [view], in order. */
fun shownTexts(view: android.view.View): List<String> = when (view) {
    is android.widget.TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    is android.view.ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Prints what [activity] shows and writes its screen to target/screens/[name].png. */
fun showScreen(activity: android.app.Activity, name: String) {
    val root = activity.window.decorView
    root.measure(
        android.view.View.MeasureSpec.makeMeasureSpec(1280, android.view.View.MeasureSpec.EXACTLY),
        android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY),
    )
    root.layout(0, 0, 1280, 800)
    val bitmap = android.graphics.Bitmap.createBitmap(1280, 800, android.graphics.Bitmap.Config.ARGB_8888)
    root.draw(android.graphics.Canvas(bitmap))
    val out = File("target/screens/$name.png").apply { parentFile.mkdirs() }
    out.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    val web = findWebView(root)?.let { shadowOf(it).lastLoadedUrl }
    println("[$name] ${activity.javaClass.simpleName} shows: " + (web?.let { "WebView $it" } ?: shownTexts(root).joinToString(" | ")))
    println("[$name] screen written to ${out.absolutePath}")
}
