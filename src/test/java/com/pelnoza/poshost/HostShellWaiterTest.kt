/*
 * Runs the waiter build of MainActivity, loaded through WaiterRunner, against a LanCoreStandIn
 * till that stands for the store's LAN endpoint. Before each test the config store is saved with
 * the till's address and the waiter role, so the activity starts configured and without a core.
 * One test plays page loads by hand to check the runtime config handshake and the pair code from a
 * deep link. The other checks the bridge answers of a coreless waiter and the Wi-Fi lock tied to
 * resume and pause.
 */
package com.pelnoza.poshost

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import com.pelnoza.stubs.LanCoreStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The configured waiter shell (no core): runtime config on page load, pair code, LAN base, Wi-Fi lock. */
@RunWith(WaiterRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class HostShellWaiterTest {
    /**
     * Started with port 0; the tests always read the real port back from port().
     */
    private val till = LanCoreStandIn.start(0, "Waiter Shell Store")
    private val base get() = "http://127.0.0.1:${till.port()}"

    @Before
    fun configure() {
        // save must report success, or the test stops before the activity is built.
        assertTrue(ConfigStore(RuntimeEnvironment.getApplication()).save("127.0.0.1", null, till.port(), "waiter endpoint", terminalRole = "waiter"))
    }

    @After
    fun stopTill() = till.stop()

    @Test
    fun pageLoadInjectsRuntimeConfigReloadsOnceThenHandsOutThePairCode() {
        // A pair deep link carrying code 4321 and the till's port, delivered as the launch intent.
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("pelnoza://pair?code=4321&port=${till.port()}"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val webView = activity.webView()
        idleUntil { shadowOf(webView).lastLoadedUrl != null }
        val startUrl = shadowOf(webView).lastLoadedUrl
        val client = shadowOf(webView).webViewClient
        // Plays one page load: the app reads the page store through
        // RuntimeConfigInjection.readScript, and the test answers that script's callback with the
        // stored value, either JSON-encoded as evaluateJavascript returns it or "null".
        fun pageFinished(stored: String) {
            client.onPageFinished(webView, startUrl)
            webView.recorder().callbacks.last { it.first == RuntimeConfigInjection.readScript() }.second!!.onReceiveValue(stored)
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun pairCode() = webView.bridgeCall("takePendingPairCode").getJSONObject("payload")
        // The pair code is held back while the page's stored config does not yet match.
        assertFalse(pairCode().getBoolean("ready"))

        // An empty page store gets the waiter's role and LAN base, the bridge shim, and one reload.
        webView.loadUrl("about:blank")
        pageFinished("null")
        val scripts = webView.recorder().scripts
        assertTrue(scripts.any { it.contains("localStorage.setItem(\"damoRole\",\"waiter\")") && it.contains(JSONObject.quote(base)) })
        assertTrue(scripts.any { it.contains("window.__posHostResolve = function") })
        assertEquals(startUrl, shadowOf(webView).lastLoadedUrl)
        assertFalse(pairCode().getBoolean("ready"))

        // Still unaligned after the reload: no second reload.
        webView.loadUrl("about:blank")
        pageFinished("null")
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)

        val aligned = JSONObject().put(RuntimeConfigInjection.KEY_ROLE, "waiter").put(RuntimeConfigInjection.KEY_LAN_BASE, base)
            .put(RuntimeConfigInjection.KEY_LOCAL_MODE, "1").put(RuntimeConfigInjection.KEY_LAN_MODE, "1")
        // Quoted because evaluateJavascript returns a JSON string literal; a store that matches
        // the role, the LAN base and both modes releases the code.
        pageFinished(JSONObject.quote(aligned.toString()))
        val ready = pairCode()
        assertTrue(ready.getBoolean("ready"))
        assertEquals("4321", ready.getString("code"))
    }

    @Test
    fun waiterHasNoCoreKeepsItsLanBaseAndHoldsWifiWhileResumed() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = controller.get().webView()
        idleUntil { shadowOf(webView).lastLoadedUrl != null }

        assertEquals("SYNC_UNAVAILABLE", webView.bridgeCall("syncNow").getString("errorCode"))
        assertEquals("legacy", webView.bridgeCall("getLocalStatus").getJSONObject("payload").getString("syncMode"))
        // The page's own endpoint is kept; a base that is not a private LAN address is never stored.
        val same = webView.bridgeCall("setLanBase", JSONObject().put("baseUrl", base))
        // base is the waiter's own endpoint, so it is reported as unchanged.
        assertEquals("network.baseSame", same.getString("messageKey"))
        assertEquals("INVALID_BASE", webView.bridgeCall("setLanBase", JSONObject().put("baseUrl", "http://127.0.0.1:1")).getString("errorCode"))

        val wifi = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager)
        // One lock is held while the activity is resumed, and none after pause.
        assertEquals(1, wifi.activeLockCount)
        controller.pause()
        assertEquals(0, wifi.activeLockCount)
    }
}
