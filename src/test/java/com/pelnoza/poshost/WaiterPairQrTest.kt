package com.pelnoza.poshost

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.pelnoza.stubs.LanCoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The waiter scans the till's pairing QR and registers with its code. */
@RunWith(WaiterRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class WaiterPairQrTest {
    private val till = LanCoreStandIn.start(0, "Waiter QR Store")

    @After
    fun stopTill() = till.stop()

    @Test
    fun scanPairQrRegistersWithTheScannedCodeAndReportsRefusedAndCancelledScans() {
        ConfigStore(RuntimeEnvironment.getApplication()).save("127.0.0.1", null, till.port(), "waiter endpoint", terminalRole = "waiter")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.webView()
        idleUntil { shadowOf(webView).lastLoadedUrl != null }

        fun scan(resultCode: Int, text: String?): org.json.JSONObject {
            val id = webView.send("scanPairQr")
            shadowOf(Looper.getMainLooper()).idle()
            val capture = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(capture.intent, resultCode, text?.let { Intent().putExtra("SCAN_RESULT", it) })
            return webView.awaitAnswer(id)
        }

        // A link without a host registers with the till the waiter already talks to.
        val paired = scan(Activity.RESULT_OK, "pelnoza://pair?code=${till.issueCode()}").getJSONObject("payload")
        assertEquals("pending_approval", till.peerStatus(paired.getString("peerId")))
        assertFalse(paired.getBoolean("hostChanged"))

        // The link's host must be a LAN address: a loopback one is refused before any contact.
        assertEquals("PAIR_QR_INVALID", scan(Activity.RESULT_OK, "pelnoza://pair?code=1234&host=127.0.0.1").getString("errorCode"))
        assertEquals("PAIR_QR_CANCELLED", scan(Activity.RESULT_CANCELED, null).getString("errorCode"))
    }
}
