package com.pelnoza.poshost

import com.pelnoza.stubs.LanCoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The waiter app started from its launcher; also the README's start command for the waiter. */
@RunWith(WaiterRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class WaiterStartTest {
    private val till = LanCoreStandIn.start(0, "Waiter Test Store")

    @After
    fun stopTill() = till.stop()

    @Test
    fun unconfiguredWaiterOpensNativeSetup() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The package name shows that the waiter build is the one under test.
        assertEquals("com.pelnoza.waiter", activity.packageName)
        val next = shadowOf(activity).nextStartedActivityForResult
        // The setup screen is then built from that same intent and must show the waiter setup.
        assertEquals("com.pelnoza.poshost.ConfigActivity", next.intent.component!!.className)
        val setup = Robolectric.buildActivity(ConfigActivity::class.java, next.intent).setup().get()
        showScreen(setup, "waiter-setup")
    }

    @Test
    fun configuredWaiterLoadsThePageWithTheLanBase() {
        // Saving the till's host and port for the waiter role lets the launcher skip setup.
        assertTrue(ConfigStore(RuntimeEnvironment.getApplication()).save("127.0.0.1", null, till.port(), "waiter endpoint", terminalRole = "waiter"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.webView()
        idleUntil { shadowOf(webView).lastLoadedUrl != null }
        // The URL carries the LAN base, and with it the till's host.
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("lanBaseUrl="))
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("127.0.0.1"))
        showScreen(activity, "waiter")
    }
}
