package com.pelnoza.poshost

import android.os.Looper
import com.pelnoza.stubs.LanCoreStandIn
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The cashier app started from its launcher; also the README's start command for the cashier. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class CashierStartTest {
    @Test
    fun firstRunBootsTheCoreThenLoadsThePage() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val webView = activity.webView()
        idleUntil(30_000) { shadowOf(webView).lastLoadedUrl != null }

        // The page loads only once the core stand-in that startCore started answers /lan/health.
        val core = LanCoreStandIn.get(BaseHostActivity.DEFAULT_STORE_PORT)
        assertNotNull(core)
        assertTrue(core!!.isRunning)
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("http://appassets.androidplatform.net/assets/posui/index.html"))
        assertNotNull(shadowOf(webView).getJavascriptInterface(PosBridge.NATIVE_OBJECT))
        assertTrue(shadowOf(activity.application).allStartedServices.any { it.component?.className == LocalCoreService::class.java.name })
        showScreen(activity, "cashier")

        // The watchdog restarts a core that stopped answering when the till comes back to the front.
        core.stop()
        controller.pause().resume()
        idleUntil(10_000) { core.isRunning }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
