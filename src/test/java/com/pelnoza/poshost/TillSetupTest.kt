/*
 * Exercises till setup on unactivated and licensed tills, both through the page's tillSetup bridge
 * operations and by clicking through ConfigActivity's native screens. Before each test a
 * CloudStandIn is started and the UI language is saved as English, so the toast and error texts
 * match the English strings asserted. The cloud is closed after each test. Native screens are
 * driven by finding views by content description in the activity's view tree, and SMS codes are
 * read from the cloud's last issued OTP. Licensed cases first seed the ConfigStore with TEST_TOKEN
 * and a store id. The assertions then check what the store holds after each flow.
 */
package com.pelnoza.poshost

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.pelnoza.stubs.CloudStandIn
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Till setup (through the page's bridge and on the cashier's setup screen) against the cloud stand-in on the default
 * cloud hosts: the licence parts always refuse, so no run here gets a licence token from the cloud.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class TillSetupTest {
    /**
     * Set in start and closed in stop, so each test talks to its own cloud instance.
     */
    private lateinit var cloud: CloudStandIn
    /**
     * Built on the shared application, so the test reads whatever the activities saved to the
     * config.
     */
    private val store = ConfigStore(RuntimeEnvironment.getApplication())

    @Before
    fun start() {
        cloud = CloudStandIn.start()
        // English is saved before any activity starts, since the asserted toast and error texts
        // are the English ones.
        UiLanguage.save(RuntimeEnvironment.getApplication(), "en")
    }

    @After
    fun stop() = cloud.close()

    @Test
    fun webSetupOnAnUnactivatedTillEndsStoreNotReadyWithNothingSaved() {
        val activity = startCashier()
        val web = activity.webView()
        // An unactivated till reports activated false, a null storeId, and a device code starting
        // "till-".
        val info = web.bridgeCall("tillSetupInfo").getJSONObject("payload")
        assertFalse(info.getBoolean("activated"))
        assertTrue(info.isNull("storeId"))
        assertTrue(info.getString("deviceCode").startsWith("till-"))
        // No licence, no PIN recovery.
        assertFalse(web.nativeEntry().canOpenForgotPin())
        // openForgotPin is refused as well, not just reported as unavailable.
        assertFalse(web.nativeEntry().openForgotPin())

        // A five-digit phone is rejected as bad_input before any OTP is sent, so lastOtpCode stays
        // null.
        assertEquals("bad_input", web.tillSetup("otp", "phone" to "12345").getString("error"))
        assertNull(cloud.lastOtpCode())
        // Spaces in the phone are accepted, and verify is then sent the compact form, 0812345678.
        val otp = web.tillSetup("otp", "phone" to "081 234 5678")
        val verified = web.tillSetup(
            "verify", "phone" to "0812345678", "challenge" to otp.getString("challenge"), "code" to cloud.lastOtpCode(),
        )
        // The phone owns one of the cloud's stores.
        val stores = verified.getJSONArray("stores")
        assertEquals(listOf(CloudStandIn.STORE_ID), (0 until stores.length()).map { stores.getJSONObject(it).getLong("storeId") })
        // Binding with the verified ticket reaches the cloud, which refuses the licence, so
        // neither a token nor a store id is saved.
        val bound = web.tillSetup("bind", "ticket" to verified.getString("ticket"), "storeId" to CloudStandIn.STORE_ID)
        assertEquals("store_not_ready", bound.getString("error"))
        assertNull(store.licenseToken())
        assertNull(store.storeId())

        // The page can hand over to the native setup screen instead.
        web.bridgeCall("tillSetupNative")
        // The native screen is started through the looper, so the test idles until a
        // started-for-result intent is recorded.
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals(ConfigActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun activationCodeIsRefusedThenOpsModeSavesANormalisedCloudBase() {
        val setup = configActivity(null)
        setup.view("use-activation-code").performClick()
        val code = setup.view("activation-code") as EditText
        val save = setup.view("connect-store")
        // Five digits fail the local length check and show a toast.
        code.setText("12345")
        save.performClick()
        // Refused on the spot, before any network call.
        assertEquals("Enter all 6 digits", ShadowToast.getTextOfLatestToast())
        // Six digits pass locally and go to the cloud, which refuses the licence, so the till
        // stays unconfigured.
        code.setText("123456")
        save.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Store has no live license" }
        assertFalse(store.isConfigured())

        // Seven taps on the title unlock the ops fields.
        val title = setup.views().first { it is TextView && it.text.startsWith("DAMO V6") }
        assertEquals(View.GONE, setup.view("store-port").visibility)
        repeat(7) { title.performClick() }
        assertEquals(View.VISIBLE, setup.view("store-port").visibility)
        // Clicking the view whose text begins with 高级 reveals the cloud base field, which is then
        // found by its hint.
        setup.views().first { it is TextView && it.text.startsWith("高级") }.performClick()
        val cloudEdit = setup.views().first { it is EditText && it.hint == "如 https://v6.cloud.example" } as EditText
        cloudEdit.setText("\u3000ＨＴＴＰＳ：／／cloud.example ")
        // With the activation code empty and the ops fields open, saving finishes the screen with
        // the POS role and no licence token.
        code.setText("")
        save.performClick()
        assertTrue(setup.isFinishing)
        assertEquals("https://cloud.example", store.cloudBase())
        assertEquals(ConfigStore.ROLE_POS, store.terminalRole())
        assertNull(store.licenseToken())
    }

    @Test
    fun switchStoreSignsInWithTheAccountAndTheRefusedBindKeepsTheOldStore() {
        // The till begins licensed for store STORE_ID, so the refused switch can be checked
        // against the values it must keep.
        licensedTill()
        val setup = configActivity(BaseConfigActivity.FLOW_SWITCH_STORE)
        (setup.view("account-username") as EditText).setText(CloudStandIn.USERNAME)
        (setup.view("account-password") as EditText).setText(CloudStandIn.PASSWORD)
        // Account sign-in lists both of the cloud's stores, one view per store id.
        setup.view("account-sign-in").performClick()
        idleUntil { setup.viewOrNull("store-${CloudStandIn.SECOND_STORE_ID}") != null }
        assertTrue(setup.viewOrNull("store-${CloudStandIn.STORE_ID}") != null)
        setup.view("store-${CloudStandIn.SECOND_STORE_ID}").performClick()
        val refused = PhoneOnboardingView.message(TillError.StoreNotReady)
        // The error text is the one PhoneOnboardingView gives for StoreNotReady, so the check
        // follows that message wherever it is defined.
        idleUntil { (setup.view("onboarding-error") as TextView).text.toString() == refused }
        // The refused bind leaves the old token and store id in place.
        assertEquals(TEST_TOKEN, store.licenseToken())
        assertEquals(CloudStandIn.STORE_ID, store.storeId())
    }

    @Test
    fun phoneThatOwnsNoStoreReachesSignUpWhichTheLicenceRefuses() {
        val setup = configActivity(null)
        // This phone owns no store, so after the SMS code the flow offers sign-up instead of a
        // store list.
        setup.signInByPhone("0891234567")
        idleUntil { setup.viewOrNull("signup") != null }
        (setup.view("store-name") as EditText).setText("New Store")
        (setup.view("cashier-pin") as EditText).setText("1357")
        (setup.view("cashier-pin-confirm") as EditText).setText("1357")
        setup.view("signup").performClick()
        val refused = PhoneOnboardingView.message(TillError.StoreNotReady)
        idleUntil { (setup.view("onboarding-error") as TextView).text.toString() == refused }
        // The licence refusal on sign-up leaves nothing saved.
        assertFalse(store.isConfigured())
        assertNull(store.licenseToken())
    }

    @Test
    fun licensedTillResetsThePinByPhoneThenUnbindKeepsTheRole() {
        licensedTill()
        val host = startCashier()
        val web = host.webView()
        // With a licence token saved, PIN recovery is offered and opening it succeeds.
        assertTrue(web.nativeEntry().canOpenForgotPin())
        assertTrue(web.nativeEntry().openForgotPin())
        // Idling lets the start of the config screen be recorded before the test reads it.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(ConfigActivity::class.java.name, started.component!!.className)
        // The forgot-PIN flow is passed to the config screen as EXTRA_FLOW.
        assertEquals(BaseConfigActivity.FLOW_FORGOT_PIN, started.getStringExtra(BaseConfigActivity.EXTRA_FLOW))

        // The config screen is built from the recorded intent, so it runs the same flow the
        // cashier asked for.
        val setup = Robolectric.buildActivity(ConfigActivity::class.java, started).setup().get()
        setup.signInByPhone("0812345678")
        // The till's own store is picked; the owner's PIN is reset.
        idleUntil { setup.viewOrNull("new-pin") != null }
        (setup.view("new-pin") as EditText).setText("4321")
        (setup.view("new-pin-confirm") as EditText).setText("4321")
        setup.view("save-pin").performClick()
        idleUntil { setup.viewOrNull("pin-done-back") != null }
        // The new PIN reaches the cloud under the owner's id, and the till's licence token is
        // untouched.
        assertEquals("4321", cloud.pin(CloudStandIn.OWNER_ID))
        assertEquals(TEST_TOKEN, store.licenseToken())

        // Unbinding clears the token and store id but keeps the POS role, and PIN recovery is no
        // longer offered.
        assertTrue(web.bridgeCall("tillUnbind").getJSONObject("payload").getBoolean("ok"))
        assertNull(store.licenseToken())
        assertNull(store.storeId())
        assertEquals(ConfigStore.ROLE_POS, store.terminalRole())
        assertFalse(web.nativeEntry().canOpenForgotPin())
    }

    /** The test begins behind the licence: the till's config already holds a token. */
    private fun licensedTill() {
        // Both the save and the store id must succeed, or the test stops before the flow under
        // test begins.
        assertTrue(store.save("", null, null, null, true, null, TEST_TOKEN, ConfigStore.ROLE_POS))
        assertTrue(store.setStoreId(CloudStandIn.STORE_ID))
    }

    private fun startCashier(): Activity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil(30_000) { shadowOf(activity.webView()).lastLoadedUrl != null }
        return activity
    }

    /**
     * A null flow adds no extra, so the screen opens in its default onboarding mode.
     */
    private fun configActivity(flow: String?): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ConfigActivity::class.java)
        flow?.let { intent.putExtra(BaseConfigActivity.EXTRA_FLOW, it) }
        return Robolectric.buildActivity(ConfigActivity::class.java, intent).setup().get()
    }

    /** Signs in on the onboarding screen with an SMS code to [phone]. */
    private fun Activity.signInByPhone(phone: String) {
        // After the code is requested, the SMS field appears only once the cloud answers, hence
        // the wait. Filling it in is the last step here; the caller then acts on the screen that
        // follows.
        view("use-phone-sms").performClick()
        (view("phone") as EditText).setText(phone)
        view("get-code").performClick()
        idleUntil { viewOrNull("sms-code") != null }
        (view("sms-code") as EditText).setText(cloud.lastOtpCode())
    }

    private fun WebView.nativeEntry() =
        shadowOf(this).getJavascriptInterface(PosBridge.NATIVE_OBJECT) as BaseHostActivity.BridgeEntry

    /**
     * Builds a payload of op plus the given pairs and returns only the inner payload; the 20 s
     * wait covers the cloud round trip.
     */
    private fun WebView.tillSetup(op: String, vararg args: Pair<String, Any?>): JSONObject {
        val payload = JSONObject().put("op", op)
        args.forEach { (k, v) -> payload.put(k, v) }
        return bridgeCall("tillSetup", payload, 20_000).getJSONObject("payload")
    }

    /**
     * Walks the view tree in pre-order, starting at the decor view itself, and is rebuilt on every
     * call, so views added after a network answer are found.
     */
    private fun Activity.views(): List<View> {
        fun walk(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()
        return walk(window.decorView)
    }

    private fun Activity.viewOrNull(desc: String): View? = views().firstOrNull { it.contentDescription == desc }

    /**
     * Throws when no view has that description, which fails the test at the lookup.
     */
    private fun Activity.view(desc: String): View = viewOrNull(desc)!!

    private companion object {
        /** Set only by this test, for a till that begins behind the licence. */
        const val TEST_TOKEN = "test-licensed-till"
    }
}
