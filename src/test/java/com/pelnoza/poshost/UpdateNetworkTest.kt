/*
 * Tests the cashier's app update, diagnostics export, network tools and till discovery through the
 * page bridge, plus a waiter's network diagnosis against a local till. Update tests run an
 * UpdateServerStandIn that serves a built package, together with a manifest that offer rewrites
 * before each check, so one started page can see several offers in turn. Two Robolectric shadows
 * declared here let the framework check the package's signature. One restores the framework's own
 * SigningInfo. The other makes IncrementalManager report every descriptor as incremental, so the
 * archive is read with pread. The waiter test uses WaiterRunner and saves the waiter's endpoint
 * before its page starts.
 */
package com.pelnoza.poshost

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.incremental.IncrementalManager
import android.provider.Settings
import android.webkit.WebView
import com.pelnoza.stubs.LanCoreStandIn
import com.pelnoza.stubs.UpdateServerStandIn
import java.io.File
import java.io.FileDescriptor
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The framework's own SigningInfo: Robolectric's default shadow answers only what a test set on it,
 * so the certificate the archive parser found would read as none.
 */
@Implements(SigningInfo::class)
class FrameworkSigningInfo

/**
 * The v2 signature check reads the archive with pread, as it does for an incremental file:
 * Robolectric shadows pread but cannot map a file into memory.
 */
@Implements(value = IncrementalManager::class, isInAndroidSdk = false)
class PreadArchiveReads {
    companion object {
        @JvmStatic
        @Implementation
        fun isIncrementalFileFd(@Suppress("UNUSED_PARAMETER") fd: FileDescriptor): Boolean = true
    }
}

/**
 * Idles up to 30 s for the first load, so bridge calls made next find the page ready.
 */
private fun startedPage(): WebView {
    val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().webView()
    idleUntil(30_000) { shadowOf(webView).lastLoadedUrl != null }
    return webView
}

/** The activity the app started last, draining what it started before. */
private fun lastStarted(): Intent =
    generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.last()

/**
 * Every bridge answer here nests its result under "payload".
 */
private fun JSONObject.payload(): JSONObject = getJSONObject("payload")

/** On the cashier: app update against the update server stand-in, diagnostics, network tools, discovery. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class, FrameworkSigningInfo::class, PreadArchiveReads::class])
class UpdateNetworkTest {
    private val app = RuntimeEnvironment.getApplication()
    // The shadow of this manager is where the tests set the installed version, the signing info
    // and the install permission.
    private val pm = app.packageManager

    /** Built by build/update-package.sh: com.pelnoza.poshost at versionCode 2; the app is at 1. */
    private val apk = File("target/update/pos-update.apk")
    // The server is set to serve the package at this URL's path. The scheme matters: the http
    // variant is refused as manifest_invalid.
    private val apkUrl = "https://downloads.example/download/v6/pos-update.apk"
    private lateinit var server: UpdateServerStandIn

    @Before
    fun startServer() {
        server = UpdateServerStandIn.start()
        // The package served at the offered URL's path; every offer points at it unless its url is
        // overridden.
        server.setPackage("/download/v6/pos-update.apk", apk)
    }

    @After
    fun stopServer() = server.close()

    // Each call replaces the whole manifest and offers the same entry on both the cashier and
    // waiter channels. The defaults describe the real package, so only the field a test overrides
    // is wrong.
    private fun offer(
        versionCode: Long,
        url: String = apkUrl,
        packageName: String = "com.pelnoza.poshost",
        size: Long = apk.length(),
        sha256: String = sha256(apk.readBytes()),
    ) {
        // versionName is derived from the code, so offer(3) publishes "3.0".
        val entry = JSONObject().put("versionCode", versionCode).put("versionName", "$versionCode.0")
            .put("url", url).put("size", size).put("sha256", sha256).put("required", false)
            .put("notes", JSONObject().put("th", "th").put("en", "en").put("zh", "zh"))
        server.setManifest(
            JSONObject().put("schemaVersion", 1).put("packageName", packageName)
                .put("publishedAt", "2025-01-01T00:00:00Z")
                .put("channels", JSONObject().put("cashier", entry).put("waiter", entry)).toString(),
        )
    }

    // Lower-case hex, two digits per byte, 64 characters for SHA-256.
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    // The 30 s wait covers the manifest fetch and the package download.
    private fun WebView.update(command: String): JSONObject = bridgeCall(command, timeoutMs = 30_000).payload()

    @Test
    fun checkAppUpdateComparesVersionCodesAndRefusesForeignOrPlainManifests() {
        // Installed at 2, so the manifest can offer a newer, the same and an older version code.
        shadowOf(pm).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        val webView = startedPage()

        // 3 is above the installed 2, so the state is available and both version codes are
        // reported.
        offer(3)
        val available = webView.update("checkAppUpdate")
        assertEquals("available", available.getString("state"))
        assertEquals(3L, available.getLong("remoteVersionCode"))
        assertEquals(2L, available.getLong("installedVersionCode"))
        // An equal code is up to date, while 1 is below 2 and refused.
        offer(2)
        assertEquals("up_to_date", webView.update("checkAppUpdate").getString("state"))
        offer(1)
        assertEquals("downgrade_refused", webView.update("checkAppUpdate").getString("failure"))
        // A manifest naming another package is invalid even when its version is newer.
        offer(3, packageName = "com.example.other")
        assertEquals("manifest_invalid", webView.update("checkAppUpdate").getString("failure"))
        offer(3, url = apkUrl.replace("https:", "http:"))
        assertEquals("manifest_invalid", webView.update("checkAppUpdate").getString("failure"))
        // getAppUpdateStatus reports the failure left by the last check.
        assertEquals("manifest_invalid", webView.update("getAppUpdateStatus").getString("failure"))
    }

    @Test
    fun downloadStagesOnlyTheVerifiedPackageAndInstallAsksForThePermissionFirst() {
        val webView = startedPage()
        // The installed app carries the certificate the build signed the offered package with.
        val certificate = Signature(File("target/update/signer.cer").readBytes())
        // The installed app is given the certificate the offered package was signed with; the
        // SigningInfo shadow keeps it readable for the comparison.
        shadowOf(pm).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo(2, listOf(certificate), null, null)

        // A size one byte over the file's fails as size_mismatch, and a digest of an unrelated
        // byte fails as hash_mismatch.
        offer(2, size = apk.length() + 1)
        assertEquals("size_mismatch", webView.update("downloadAppUpdate").getString("failure"))
        offer(2, sha256 = sha256(byteArrayOf(1)))
        assertEquals("hash_mismatch", webView.update("downloadAppUpdate").getString("failure"))
        // With the right size and digest and a matching signer, the package is staged and reported
        // as verified.
        offer(2)
        assertEquals("verified", webView.update("downloadAppUpdate").getString("state"))
        assertEquals("verified", webView.update("getAppUpdateStatus").getString("state"))
        // The package is staged under cacheDir/app-update as channel-version.apk, here
        // cashier-2.apk, and the .part download file does not remain.
        val staged = File(app.cacheDir, "app-update/cashier-2.apk")
        assertArrayEquals(apk.readBytes(), staged.readBytes())
        assertFalse(File(app.cacheDir, "app-update/cashier-2.apk.part").exists())

        // Without install permission, the app opens the unknown-sources settings for its own
        // package rather than the installer.
        shadowOf(pm).setCanRequestPackageInstalls(false)
        assertEquals("permission_required", webView.bridgeCall("installAppUpdate").getString("installState"))
        // lastStarted drains the queue, so it reads the intent the bridge call just started.
        val settings = lastStarted()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:com.pelnoza.poshost"), settings.data)

        shadowOf(pm).setCanRequestPackageInstalls(true)
        // With the permission, a view intent opens the staged file through the updates content
        // provider and grants read access to it.
        assertEquals("installer_launched", webView.bridgeCall("installAppUpdate").getString("installState"))
        val installer = lastStarted()
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals(Uri.parse("content://com.pelnoza.poshost.updates/app_update/cashier-2.apk"), installer.data)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun diagnosticsExportAndNetworkToolsAnswer() {
        val webView = startedPage()

        // The export writes a JSON bundle, reports its path and size, and records the terminal
        // role and the scene it was given.
        val exported = webView.bridgeCall("exportDiagnostics", JSONObject().put("scene", "settings").put("locale", "th")).payload()
        val bundle = File(exported.getString("path"))
        assertEquals(bundle.length(), exported.getLong("size"))
        val written = JSONObject(bundle.readText())
        assertEquals("cashier", written.getString("terminalRole"))
        assertEquals("settings", written.getString("scene"))

        // Robolectric's default network: connected, mobile.
        val status = webView.bridgeCall("getNetworkStatus").payload()
        assertTrue(status.getBoolean("connected"))
        assertFalse(status.getBoolean("wifi"))

        // The settings screen is opened through the app, and the page gets the message key back.
        assertEquals("network.wifiSettingsOpened", webView.bridgeCall("openWifiSettings").getString("messageKey"))
        assertEquals(Settings.ACTION_WIFI_SETTINGS, lastStarted().action)

        val manual = JSONObject().put("manual", true)
        // A manual heal succeeds once; a second call right after is throttled with a positive
        // wait.
        assertTrue(webView.bridgeCall("healWifi", manual).payload().getBoolean("healed"))
        val again = webView.bridgeCall("healWifi", manual).payload()
        assertEquals("THROTTLED", again.getString("reason"))
        assertTrue(again.getLong("waitMs") > 0)

        // No Wi-Fi or Ethernet address: nothing is swept, nothing found.
        val found = webView.bridgeCall("discoverTill", timeoutMs = 20_000)
        assertTrue(found.getBoolean("success"))
        assertEquals(0, found.payload().getJSONArray("cores").length())
    }
}

/** On a configured waiter: the till probe reaches a loopback till, then finds its port closed. */
@RunWith(WaiterRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class UpdateNetworkWaiterTest {
    /**
     * Started when the test instance is built, before the endpoint is saved; its port is read back
     * with port().
     */
    private val till = LanCoreStandIn.start(0, "Network Test Store")

    @After
    fun stopTill() = till.stop()

    @Test
    fun diagnoseNetworkReportsTheLoopbackTillAndThenTillDown() {
        val app = RuntimeEnvironment.getApplication()
        // The endpoint is saved before the page starts, so the waiter launches already configured
        // with the till's loopback address and port.
        assertTrue(ConfigStore(app).save("127.0.0.1", null, till.port(), "waiter endpoint", terminalRole = "waiter"))
        val webView = startedPage()
        // On Wi-Fi whose gateway is this machine's loopback, so the gateway probe stays local.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The active network is marked as Wi-Fi, so the diagnosis takes the Wi-Fi path and reads
        // the DHCP gateway.
        shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) },
        )
        // The TILL_DOWN assertion shows the diagnosis reporting this gateway value as 127.0.0.1.
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .setDhcpInfo(DhcpInfo().apply { gateway = 0x0100007f })

        // The 20 s wait covers the gateway and till probes.
        val reachable = webView.bridgeCall("diagnoseNetwork", timeoutMs = 20_000).payload()
        assertEquals("TILL_OK", reachable.getString("verdict"))
        assertEquals(till.port(), reachable.getInt("tillPort"))
        assertTrue(reachable.getBoolean("tillReachable"))

        // Stopping the till closes its port, so the same probe reports TILL_DOWN and canHeal
        // false.
        till.stop()
        val down = webView.bridgeCall("diagnoseNetwork", timeoutMs = 20_000).payload()
        assertEquals("TILL_DOWN", down.getString("verdict"))
        assertEquals("127.0.0.1", down.getString("gateway"))
        assertFalse(down.getBoolean("canHeal"))
    }
}
