package com.pelnoza.poshost

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.pelnoza.stubs.CloudStandIn
import com.pelnoza.stubs.LanCoreStandIn
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The waiter's setup screen, pairing with a till, the cloud join, paired sign-in. */
@RunWith(WaiterRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class WaiterPairingTest {
    /**
     * Getters, so each use builds a fresh ConfigStore that reads whatever the screens have saved
     * so far.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val config get() = ConfigStore(app)
    private var till: LanCoreStandIn? = null

    /**
     * Fixes the UI language so the toasts and screen texts the tests match are the English ones.
     */
    @Before
    fun english() = UiLanguage.save(app, "en")

    @After
    fun stopTill() {
        till?.stop()
    }

    @Test
    fun setupSavesOnlyAValidHostWhoseHealthAnswersThenRestartsOnThePage() {
        // The LAN list: Robolectric's network has no Wi-Fi link, so the discovery sweeps nothing.
        assertNull(StoreCoreDiscovery.localNetwork(app))
        // Unconfigured, so MainActivity starts the setup screen for result, which openSetup picks
        // up.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val (request, setup) = openSetup(main)
        // The retry button becoming visible marks the end of the discovery sweep.
        idleUntil { find(setup, "find-till-retry").visibility == View.VISIBLE }

        // Refused at once with a toast; nothing is saved, as the isConfigured check below
        // confirms.
        connect(setup, "127.0.0.1:9275")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("192.168.1.100"))
        connect(setup, "127.0.0.3") // valid, but no till answers there
        // The long wait lets the health probe give up on the silent host before the error text
        // shows.
        idleUntil(30_000) { shownTexts(setup.window.decorView).any { it.contains("Cannot reach the till") } }
        assertFalse(config.isConfigured())

        // The default port, which the probe tries.
        till = LanCoreStandIn.start(BaseHostActivity.DEFAULT_STORE_PORT, "Setup Store")
        // A bare host is probed on the default port, so the assertion below also pins that port at
        // 9275.
        connect(setup, "127.0.0.1")
        // The setup screen finishes only after the health answer and the save.
        idleUntil { setup.isFinishing }
        assertEquals("127.0.0.1" to 9275, config.host() to config.lanPort())
        val page = returnToMain(main, request, setup)
        // The page URL carries the saved base as a URL-encoded lanBaseUrl query parameter.
        assertTrue(shadowOf(page.webView()).lastLoadedUrl.contains("lanBaseUrl=http%3A%2F%2F127.0.0.1%3A9275"))
    }

    @Test
    fun scannedPairQrRestartsWithTheCodeHandedOnceToTheReadyPage() {
        till = LanCoreStandIn.start(0, "QR Store")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val (request, setup) = openSetup(main)
        edit(setup, "store-host").setText("127.0.0.1")
        find(setup, "scan-pair-qr").performClick()
        // The scan button starts a scanner for result; the test answers it with the QR text in
        // SCAN_RESULT.
        val scan = shadowOf(setup).nextStartedActivityForResult
        // The QR carries the code and port only; the host is the one typed.
        shadowOf(setup).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "pelnoza://pair?code=4821&port=${till!!.port()}"))
        idleUntil { setup.isFinishing }
        assertEquals("127.0.0.1" to till!!.port(), config.host() to config.lanPort())

        val page = returnToMain(main, request, setup)
        val webView = page.webView()
        // Before the page is ready, the code is held back: ready is false and code is null, and
        // the code is not used up.
        val early = webView.bridgeCall("takePendingPairCode").getJSONObject("payload")
        assertFalse(early.getBoolean("ready"))
        assertTrue(early.isNull("code"))
        pageReady(page)
        // Once the page is ready, the first call hands out 4821 and the next gets null, so the
        // code is given only once.
        assertEquals("4821", webView.bridgeCall("takePendingPairCode").getJSONObject("payload").getString("code"))
        assertTrue(webView.bridgeCall("takePendingPairCode").getJSONObject("payload").isNull("code"))
    }

    @Test
    fun pairByCodeThenManagerApprovalOpensPairedSignInAndRoster() {
        // also copies the till into the field so stopTill stops it; the local val shadows the
        // nullable field.
        val till = LanCoreStandIn.start(0, "Pair Store").also { till = it }
        val base = "http://127.0.0.1:${till.port()}"
        assertTrue(config.save("127.0.0.1", null, till.port(), "waiter endpoint", terminalRole = "waiter"))
        val page = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = page.webView()
        idleUntil(30_000) { shadowOf(webView).lastLoadedUrl != null }
        val pin = JSONObject().put("baseUrl", base).put("cashierId", LanCoreStandIn.CASHIER_ID).put("pin", LanCoreStandIn.CASHIER_PIN)

        // Sign-in goes from DEVICE_PAIRING_REQUIRED (never paired) to DEVICE_PAIRING_NOT_APPROVED
        // (pending) to a token (approved).
        assertEquals("DEVICE_PAIRING_REQUIRED", webView.bridgeCall("loginPairedDevice", pin).getString("errorCode"))
        val code = till.issueCode()
        // A code one off the issued one: 4821 gives 4822, and 9999 wraps to 0000, padded to four
        // digits by %04d.
        val wrong = "%04d".format((code.toInt() + 1) % 10_000)
        assertEquals("DEVICE_PAIRING_REJECTED",
            webView.bridgeCall("pairByCode", JSONObject().put("baseUrl", base).put("code", wrong)).getString("errorCode"))
        val paired = webView.bridgeCall("pairByCode", JSONObject().put("baseUrl", base).put("code", code)).getJSONObject("payload")
        assertEquals("pending_approval", paired.getString("status"))
        val peerId = paired.getString("peerId")
        assertEquals("pending_approval", till.peerStatus(peerId))
        assertEquals("DEVICE_PAIRING_NOT_APPROVED", webView.bridgeCall("loginPairedDevice", pin).getString("errorCode"))

        // The manager approves the waiter on the till.
        lanPost(till, "/lan/pairing/peers/$peerId", JSONObject().put("status", "approved"))
        // After approval, the same PIN request yields a non-blank token.
        assertTrue(webView.bridgeCall("loginPairedDevice", pin).getJSONObject("payload").getString("token").isNotBlank())
        val account = JSONObject().put("baseUrl", base).put("username", LanCoreStandIn.CASHIER_USERNAME)
            .put("password", LanCoreStandIn.CASHIER_PASSWORD).put("account", true)
        val signedIn = webView.bridgeCall("loginPairedDevice", account).getJSONObject("payload")
        assertEquals("cashier", signedIn.getJSONObject("staff").getString("role"))
        assertTrue(signedIn.getString("token").isNotBlank())
        val roster = webView.bridgeCall("listStaffRoster", JSONObject().put("baseUrl", base)).getJSONObject("payload")
        assertEquals(2, roster.getJSONArray("staff").length())

        // The page's startWaiterJoin opens the setup screen in its cloud-join flow.
        assertTrue(webView.bridgeCall("startWaiterJoin").getBoolean("success"))
        // startWaiterJoin answers success and starts an activity for result whose intent names the
        // waiter-join flow.
        val join = shadowOf(page).nextStartedActivityForResult.intent
        assertEquals(BaseConfigActivity.FLOW_WAITER_JOIN, join.getStringExtra(BaseConfigActivity.EXTRA_FLOW))
    }

    @Test
    fun waiterPairingLinkRegistersWithPinAndTokenOnlyWhereAllowed() {
        val till = LanCoreStandIn.start(0, "Link Store").also { till = it }
        // A fresh pairing code and token issued through the till's manager route; link builds the
        // waiter link from them.
        val issued = lanPost(till, "/lan/pairing/code", JSONObject())
        fun link(token: String) =
            "pelnoza://pair/waiter?host=127.0.0.1&port=${till.port()}&pin=${issued.getString("code")}&token=$token"

        // A launch link is read only by a debuggable build; Robolectric's build of the app is not one.
        assertFalse(externalRuntimeOverridesAllowed(app.applicationInfo.flags))
        // Opened with the link as a VIEW intent; the config stays unsaved because the link is not
        // read.
        val launched = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(link(issued.getString("token"))))).setup().get()
        assertFalse(config.isConfigured())

        // The unconfigured waiter's first run opens the plain setup screen, which offers the link field.
        val setup = Robolectric.buildActivity(ConfigActivity::class.java,
            shadowOf(launched).nextStartedActivityForResult.intent).setup().get()
        // A two-digit pin makes the link invalid: it is refused with a toast and nothing is saved.
        pasteLink(setup, "pelnoza://pair/waiter?host=127.0.0.1&port=${till.port()}&pin=12&token=t")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Invalid pairing link"))
        assertFalse(config.isConfigured())
        // A well-formed link with the wrong token is refused; the screen shows the error and stays
        // open.
        pasteLink(setup, link("not-the-token"))
        idleUntil { shownTexts(setup.window.decorView).any { it.contains("Pairing not confirmed") } }
        assertFalse(setup.isFinishing)
        // The right token registers the waiter: the screen finishes with RESULT_OK and says
        // approval is pending.
        pasteLink(setup, link(issued.getString("token")))
        idleUntil { setup.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(setup).resultCode)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Waiting for manager approval"))
        val device = android.provider.Settings.Secure.getString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
        // The peer id is built from the role and the device's ANDROID_ID, or from the model name
        // when that id is null.
        assertEquals("pending_approval", till.peerStatus(PairedDeviceAuthClient.peerIdFor("waiter", device ?: android.os.Build.MODEL)))
        assertEquals("127.0.0.1" to till.port(), config.host() to config.lanPort())
    }

    @Test
    fun cloudJoinSavesOnlyALanTillAndARejectedJoinLeavesTheWaiterUnconfigured() {
        val cloud = CloudStandIn.start()
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            val (_, setup) = openSetup(main)
            // Opens a second ConfigActivity for result, in the join flow.
            find(setup, "waiter-sign-in-phone").performClick()
            val joinRequest = shadowOf(setup).nextStartedActivityForResult
            val join = Robolectric.buildActivity(ConfigActivity::class.java, joinRequest.intent).setup().get()
            edit(join, "phone").setText("0812345678")
            // Requests an OTP; the SMS code field appears once the cloud answers with a challenge.
            find(join, "get-code").performClick()
            idleUntil { findOrNull(join, "sms-code") != null }
            // Approved for a till on loopback: the endpoint must be a private LAN address, so
            // nothing is saved (and no private address is ever contacted here).
            cloud.setTill("127.0.0.1", 9275, "4821")
            // The phone owns one store, which is joined at once.
            edit(join, "sms-code").setText(cloud.lastOtpCode())
            // Entering the code joins the only store, and the approved loopback till is refused
            // with a toast.
            awaitPoll(join) { ShadowToast.getTextOfLatestToast()?.contains("Invalid till address") == true }
            assertFalse(join.isFinishing)
            assertFalse(config.isConfigured())

            // From now on the cloud answers rejected; after cancel-join, the poll ends with the
            // retry-join button shown.
            cloud.setJoinStatus("rejected")
            find(join, "cancel-join").performClick()
            awaitPoll(join) { findOrNull(join, "retry-join") != null }
            // Leaving now hands the setup screen the preset cancel, and nothing was saved.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(join).resultCode)
            assertTrue(shadowOf(join).resultIntent.getBooleanExtra(BaseConfigActivity.EXTRA_JOIN_CANCELLED, false))
            assertFalse(config.isConfigured())
        } finally {
            cloud.close()
        }
    }

    /** The setup screen the unconfigured waiter opens, with the request that opened it. */
    private fun openSetup(main: ActivityController<MainActivity>): Pair<Intent, Activity> {
        // The intent MainActivity started for result is both the setup screen's launch intent and
        // the request returnToMain answers.
        val request = shadowOf(main.get()).nextStartedActivityForResult.intent
        return request to Robolectric.buildActivity(ConfigActivity::class.java, request).setup().get()
    }

    /** Hands the setup result back to the launcher, which restarts on the page. */
    private fun returnToMain(main: ActivityController<MainActivity>, request: Intent, setup: Activity): Activity {
        val first = main.get()
        // Passes the setup screen's result code and intent to the launcher as the answer to its
        // request.
        shadowOf(first).receiveResult(request, shadowOf(setup).resultCode, shadowOf(setup).resultIntent)
        // Android relaunches with the intent the activity last set (ActivityThread keeps
        // Activity#setIntent over recreate()); Robolectric's controller would reuse its first one.
        org.robolectric.util.ReflectionHelpers.setField(main, "intent", first.intent)
        // Waits for a new activity instance, the recreated one, whose WebView has loaded a URL.
        idleUntil(30_000) { main.get() !== first && findWebView(main.get().window.decorView)?.let { shadowOf(it).lastLoadedUrl } != null }
        return main.get()
    }

    private fun connect(setup: Activity, host: String) {
        edit(setup, "store-host").setText(host)
        find(setup, "connect-store-manual").performClick()
    }

    private fun pasteLink(setup: Activity, link: String) {
        edit(setup, "device-pairing-link").setText(link)
        find(setup, "connect-store").performClick()
    }

    /** The page finished loading and already holds this host's runtime config: it becomes ready. */
    private fun pageReady(page: Activity) {
        val webView = page.webView()
        val url = shadowOf(webView).lastLoadedUrl
        // Fires the page-finished callback that a real load would deliver.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        val stored = JSONObject().put(RuntimeConfigInjection.KEY_ROLE, "waiter")
            .put(RuntimeConfigInjection.KEY_LAN_BASE, Uri.parse(url).getQueryParameter("lanBaseUrl"))
            .put(RuntimeConfigInjection.KEY_LOCAL_MODE, "1").put(RuntimeConfigInjection.KEY_LAN_MODE, "1")
        // Answers the last recorded run of the runtime-config read script, JSON-quoted as
        // evaluateJavascript returns a string, so the page sees this host's role and LAN base and
        // becomes ready.
        webView.recorder().callbacks.last { it.first == RuntimeConfigInjection.readScript() }
            .second!!.onReceiveValue(JSONObject.quote(stored.toString()))
    }

    /** Lets the join screen's status poll (every 3 s of the looper's clock) run until [done]. */
    private fun awaitPoll(join: Activity, done: () -> Boolean) = idleUntil(20_000) {
        // Each check advances the looper clock by 1 s, so a 3 s poll runs about every third check;
        // a finishing screen's clock is left alone.
        if (!join.isFinishing) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        done()
    }

    /** A manager call on the till's LAN core, as the till's own page makes it. */
    private fun lanPost(till: LanCoreStandIn, path: String, body: JSONObject): JSONObject {
        val conn = URL("http://127.0.0.1:${till.port()}$path").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        // Sends the manager's bearer token as the till's page would; any status but 200 fails the
        // test.
        conn.setRequestProperty("Authorization", "Bearer " + till.managerToken())
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        assertEquals(200, conn.responseCode)
        return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    }

    private fun findOrNull(activity: Activity, desc: String): View? = views(activity.window.decorView).firstOrNull { it.contentDescription == desc }

    /**
     * Flattens the tree depth first, each parent before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Throws when no view has that description, which fails the test at that step.
     */
    private fun find(activity: Activity, desc: String): View = findOrNull(activity, desc)!!

    private fun edit(activity: Activity, desc: String) = find(activity, desc) as EditText
}
