package com.pelnoza.poshost

import com.pelnoza.stubs.LanCoreStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The till side of LAN pairing, through the cashier app's bridge with a manager session. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class TillPairingTest {
    @Test
    fun managerIssuesACodeSeesTheWaiterAndApprovesIt() {
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().webView()
        idleUntil(30_000) { shadowOf(webView).lastLoadedUrl != null }
        val till = LanCoreStandIn.get(BaseHostActivity.DEFAULT_STORE_PORT)!!
        val manager = JSONObject().put("sessionToken", till.managerToken())

        // The code goes out with the till's own Wi-Fi address; a machine without a private LAN
        // address has none to give, and the page is told so.
        val lan = currentLanIpv4()
        val started = webView.bridgeCall("startLanPairing", manager)
        val code = if (lan == null) {
            assertEquals("LAN_ADDRESS_UNAVAILABLE", started.getString("errorCode"))
            till.issueCode()
        } else {
            val payload = started.getJSONObject("payload")
            assertEquals(lan to 9275, payload.getString("host") to payload.getInt("port"))
            payload.getString("code")
        }
        // A waiter registers with that code.
        val waiter = PairedDeviceAuthClient("http://127.0.0.1:9275", "waiter", "till-test", { _, _, _ -> null })
        assertEquals("pending_approval", waiter.registerByCode(code, "s".repeat(64), "Waiter", ""))

        val peers = webView.bridgeCall("listLanPeers", manager).getJSONObject("payload").getJSONArray("peers")
        assertTrue((0 until peers.length()).any { peers.getJSONObject(it).getString("peer_id") == waiter.peerId })
        val approve = JSONObject(manager.toString()).put("peerId", waiter.peerId)
        assertEquals("approved", webView.bridgeCall("configureLanPeer", approve).getJSONObject("payload")
            .getJSONObject("peer").getString("status"))
        assertEquals("approved", till.peerStatus(waiter.peerId))

        // Without a manager session the till refuses, and the page is told a manager is needed.
        val cashier = JSONObject().put("sessionToken", "not-a-manager-session").put("peerId", waiter.peerId)
        assertEquals("lan.managerRequired", webView.bridgeCall("configureLanPeer", cashier).getString("messageKey"))
    }
}
