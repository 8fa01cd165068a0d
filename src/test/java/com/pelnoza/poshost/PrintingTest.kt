package com.pelnoza.poshost

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebView
import com.smartdevice.aidl.IZKCService
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Printing through the started cashier app's bridge: receipts and slips reach the ZKC service
 * stand-in, cup labels the Bluetooth SPP socket of a bonded label printer (Robolectric's shadows).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class PrintingTest {
    private lateinit var web: WebView
    /**
     * A getter onto the stub's static list, so it always reads what the stubs have recorded since
     * the last clear.
     */
    private val sent get() = IZKCService.Stub.bitmaps

    @Before
    fun startCashier() {
        // These lists live on the stub class and outlast each test; without clearing them, counts
        // such as sent.size would include earlier tests.
        sent.clear(); IZKCService.Stub.texts.clear(); IZKCService.Stub.rawData.clear()
        IZKCService.Stub.moduleFlags.clear(); IZKCService.Stub.callbacks.clear()
        // Routes the app's bind for action com.zkc.aidl.all in package com.smartdevice.aidl to a
        // new stub instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.zkc.aidl.all").setPackage("com.smartdevice.aidl"),
            ComponentName("com.smartdevice.aidl", "ZkcService"),
            IZKCService.Stub(),
        )
        web = Robolectric.buildActivity(MainActivity::class.java).setup().get().webView()
        idleUntil(30_000) { shadowOf(web).lastLoadedUrl != null }
    }

    /**
     * Allows 20 s, twice bridgeCall's default, for commands that render and print.
     */
    private fun call(command: String, payload: JSONObject = JSONObject(), timeoutMs: Long = 20_000) =
        web.bridgeCall(command, payload, timeoutMs)

    /**
     * Counts dark pixels by the green byte of each ARGB value: black 0xFF000000 has green 0 and
     * counts, while white 0xFFFFFFFF (255) and grey 0xFF808080 (128) don't.
     */
    private fun inked(bitmap: Bitmap): Int {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return pixels.count { (it shr 8 and 0xFF) < 128 }
    }

    @Test
    fun receiptIsRenderedSentRecordedAndItsKeyPrintsOnce() {
        // The job is keyed by printJobKey, which later comes back as jobId and decides the
        // duplicate and conflict answers below.
        val receipt = JSONObject()
            .put("printJobKey", "order-1001")
            .put("store", JSONObject().put("name", "Tea House").put("branch", "Silom"))
            .put("metas", JSONArray().put(JSONObject().put("label", "Order").put("value", "1001")))
            .put("items", JSONArray().put(JSONObject().put("name", "Thai milk tea").put("qty", 2)
                .put("unitPrice", "45.00").put("amount", "90.00")
                .put("modifiers", JSONArray().put("Less sugar").put("Extra ice"))))
            .put("summaries", JSONArray().put(JSONObject().put("label", "Subtotal").put("amount", "90.00"))
                .put(JSONObject().put("label", "Total").put("amount", "90.00").put("bold", true)))
            .put("paymentMethod", "Cash")
        val printed = call("printReceipt", receipt)
        assertTrue(printed.toString(), printed.getBoolean("success"))
        assertTrue(printed.getBoolean("printed"))
        // dryRun false confirms a real send, unlike the preview in the test receipt test.
        assertFalse(printed.getBoolean("dryRun"))
        assertEquals(1, sent.size)
        val paper = sent[0]
        // The ZKC route prints on 58 mm paper: 384 dots.
        assertEquals(384, paper.width)
        // The height the bridge reports must match the bitmap actually sent.
        assertEquals(printed.getInt("height"), paper.height)
        assertTrue(inked(paper) > 2_000)
        // Hand-tear feed after the receipt.
        assertTrue(IZKCService.Stub.texts.contains("\n".repeat(8)))

        // The ledger keeps the last job: its key as jobId, the result and the role that printed
        // it.
        val last = call("getLastPrintResult").getJSONObject("payload")
        assertEquals("printed", last.getString("result"))
        assertEquals("order-1001", last.getString("jobId"))
        assertEquals("receipt", last.getString("role"))

        // The same key with the same payload is answered as a duplicate and not sent again.
        val again = call("printReceipt", receipt)
        assertEquals("print.duplicateSuppressed", again.getString("messageKey"))
        assertFalse(again.getBoolean("sentToPrinter"))
        // The same key with a changed payment method is refused as a conflict instead of printed.
        val changed = call("printReceipt", JSONObject(receipt.toString()).put("paymentMethod", "Card"))
        assertEquals("PRINT_PAYLOAD_CONFLICT", changed.getString("errorCode"))
        // Neither repeat reached the printer, so only the first bitmap exists.
        assertEquals(1, sent.size)
    }

    @Test
    fun slipsPrintUnlessEmptyOrTheReceiptPrinterIsDisabled() {
        // A QR slip with a label but no data is rejected with BAD_ARGS.
        val empty = call("printQr", JSONObject().put("label", "A1"))
        assertEquals("BAD_ARGS", empty.getString("errorCode"))
        assertEquals("print.qrEmpty", empty.getString("messageKey"))

        // The payload echoes the new state of the receipt role.
        val off = call("setPrinterEnabled", JSONObject().put("role", "receipt").put("enabled", false))
        assertFalse(off.getJSONObject("payload").getBoolean("enabled"))
        // While the receipt role is disabled, a QR slip is refused as well.
        assertEquals("PRINTER_DISABLED", call("printQr", JSONObject().put("data", "https://127.0.0.1/t/1")).getString("errorCode"))
        // Enabling the qr_label role this way is answered with BAD_ARGS.
        assertEquals("BAD_ARGS", call("setPrinterEnabled", JSONObject().put("role", "qr_label").put("enabled", true)).getString("errorCode"))
        call("setPrinterEnabled", JSONObject().put("role", "receipt").put("enabled", true))
        // None of the refused calls sent a bitmap.
        assertTrue(sent.isEmpty())

        val slips = listOf(
            "printQr" to JSONObject().put("data", "https://127.0.0.1/t/1").put("label", "1001"),
            "printTableQr" to JSONObject().put("data", "https://127.0.0.1/t/A1").put("label", "A1")
                .put("store", JSONObject().put("name", "Tea House")),
            "printQueueTicket" to JSONObject().put("number", "A012").put("qr", "https://127.0.0.1/q/A012")
                .put("ahead", "3 ahead"),
            "testPrinter" to JSONObject().put("role", "receipt"),
        )
        // Each slip command, and testPrinter for the receipt role, must report printed; the result
        // goes into the failure message.
        for ((command, payload) in slips) {
            val result = call(command, payload)
            assertTrue("$command: $result", result.getBoolean("printed"))
        }
        // Exactly one bitmap per command, so no slip was split or skipped.
        assertEquals(slips.size, sent.size)
        // Every slip has the 384-dot width and more than 1 000 dark pixels.
        sent.forEach { assertEquals(384, it.width); assertTrue(inked(it) > 1_000) }
    }

    @Test
    fun testReceiptOnlyPreviewsAndTheDrawerGetsItsKick() {
        // printTestReceipt only renders: nothing is sent and the ledger records a preview.
        val preview = call("printTestReceipt", JSONObject().put("storeName", "Tea House"))
        assertEquals("print.testPreview", preview.getString("messageKey"))
        assertFalse(preview.getBoolean("printed"))
        assertEquals(384, preview.getInt("width"))
        assertTrue(sent.isEmpty())
        assertEquals("preview", call("getLastPrintResult").getJSONObject("payload").getString("result"))

        // The drawer kick goes through the ZKC service as raw bytes.
        val drawer = call("openCashDrawer")
        assertTrue(drawer.toString(), drawer.getBoolean("sent"))
        assertEquals("ZKC", drawer.getString("route"))
        // single() also fails if anything else was sent as raw data.
        assertArrayEquals(CashDrawerPolicy.KICK_PIN2, IZKCService.Stub.rawData.single())
    }

    /** The next RFCOMM socket the app opens; what the app writes to it is collected. */
    private fun nextSocket(device: BluetoothDevice): Pair<android.bluetooth.BluetoothSocket, ByteArrayOutputStream> {
        ShadowBluetoothDevice.reset()
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // The shadow socket passes what the app writes to outputStreamSink, so reading it here
        // collects the job.
        val sink = shadowOf(socket).outputStreamSink
        val got = ByteArrayOutputStream()
        // Drains the sink on a daemon thread, which ends at end of stream or on an IOException and
        // cannot keep the test JVM alive.
        Thread {
            val buffer = ByteArray(4096)
            try {
                while (true) {
                    val n = sink.read(buffer)
                    if (n < 0) break
                    // Copies under the same lock that ascii takes, so a read never sees a
                    // half-copied buffer.
                    synchronized(got) { got.write(buffer, 0, n) }
                }
            } catch (_: IOException) {
            }
        }.apply { isDaemon = true }.start()
        return socket to got
    }

    /**
     * ISO-8859-1 maps each byte to one char, so the string's length equals the byte count the
     * bridge reports.
     */
    private fun ascii(out: ByteArrayOutputStream) = synchronized(out) { String(out.toByteArray(), Charsets.ISO_8859_1) }

    @Test
    fun labelPrinterIsFoundBoundPrintsTsplCalibratesAndUnbinds() {
        val address = "00:11:22:33:44:55"
        // A bonded label printer, plus a second bonded device that discovery must list without any
        // protocol.
        val label = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName("DL-750W_4455") }
        val inner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66").also { shadowOf(it).setName("InnerPrinter") }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(label, inner))

        val devices = call("discoverPrinters").getJSONObject("payload").getJSONArray("devices")
        val found = (0 until devices.length()).map { devices.getJSONObject(it) }.associateBy { it.getString("name") }
        // Only the label printer is listed with a protocol, tspl; the other device has none.
        assertEquals("tspl", found.getValue("DL-750W_4455").getJSONArray("supportedProtocols").getString(0))
        assertEquals(0, found.getValue("InnerPrinter").getJSONArray("supportedProtocols").length())

        // Binds the label role to 50 × 40 mm paper; these sizes return in the TSPL SIZE line.
        val bound = call("bindPrinter", JSONObject().put("address", address).put("paperWidthMm", 50).put("paperHeightMm", 40))
        assertEquals(bound.toString(), "printer.bound", bound.getString("messageKey"))
        // The bound profile shows only the last two octets of the address and masks the rest.
        assertEquals("\u2022\u2022:\u2022\u2022:\u2022\u2022:\u2022\u2022:44:55",
            bound.getJSONObject("payload").getJSONObject("profile").getString("maskedAddress"))
        val routes = call("listPrinterRoutes").getJSONObject("payload").getJSONArray("routes")
        // Routes list the receipt printer first, then the newly bound label printer.
        assertEquals(listOf("receipt_printer", "label_printer"), (0 until routes.length()).map { routes.getJSONObject(it).getString("deviceCategory") })
        // No USB printer is attached, so there is no device to ask permission for.
        assertEquals("USB_PRINTER_NOT_FOUND", call("requestUsbPermission", JSONObject().put("role", "qr_label")).getString("errorCode"))

        val cup = JSONObject().put("printJobKey", "cup-1").put("orderNo", "1001").put("productName", "Thai milk tea")
            .put("specText", "Less sugar").put("qr", "=S37-C01")
        // Taken before the print, so the job's bytes are caught.
        val (_, tspl) = nextSocket(label)
        val printed = call("printCupLabel", cup)
        // The label is sent, but the message key says paper is still awaited; the reply also
        // carries the width and the byte count.
        assertEquals(printed.toString(), "print.labelSentAwaitingPaper", printed.getString("messageKey"))
        assertEquals(50, printed.getInt("paperWidthMm"))
        val job = ascii(tspl)
        assertEquals(printed.getInt("bytes"), job.length)
        // The job opens with the paper size, gap, direction and a clear, then the raster, and ends
        // with a single print.
        assertTrue(job.take(80), job.startsWith("SIZE 50 mm,40 mm\nGAP 2 mm,0 mm\nDIRECTION 1\nCLS\nBITMAP "))
        assertTrue(job.endsWith("\nPRINT 1,1\n"))
        // The raster is cropped to its ink but stays where it was drawn: 2 mm (16 dots) margins.
        val (x, y) = job.substringAfter("BITMAP ").split(',').take(2).map { it.toInt() }
        assertTrue("BITMAP at $x,$y", x >= 16 && y >= 16)

        // A send that breaks off leaves the job uncertain, and its reprint is refused.
        val (broken, _) = nextSocket(label)
        // Closing the socket the app is about to write to makes the send fail partway.
        broken.close()
        val cup2 = JSONObject(cup.toString()).put("printJobKey", "cup-2")
        // The broken send is reported as printer unavailable.
        assertEquals("LABEL_PRINTER_UNAVAILABLE", call("printCupLabel", cup2).getString("errorCode"))
        // A second try with the same key is answered from the ledger's uncertain state instead of
        // being sent.
        val blocked = call("printCupLabel", cup2)
        assertEquals("PRINT_STATE_UNCERTAIN", blocked.getString("errorCode"))
        assertEquals("uncertain", blocked.getString("ledgerState"))

        val (_, calibration) = nextSocket(label)
        val calibrated = call("calibrateLabelPrinter")
        assertEquals(calibrated.toString(), "printer.calibrated", calibrated.getString("messageKey"))
        // The socket must receive exactly the calibration command for 50 × 40 mm at 203 dpi,
        // nothing more.
        assertEquals(String(TsplLabelCalibration.command(50, 40, 203), Charsets.US_ASCII), ascii(calibration))

        // unbindPrinter accepts the label role here; the receipt role gives BAD_ARGS.
        assertEquals("BAD_ARGS", call("unbindPrinter", JSONObject().put("role", "receipt")).getString("errorCode"))
        assertEquals("printer.unbound", call("unbindPrinter", JSONObject().put("role", "qr_label")).getString("messageKey"))
        // After unbinding, calibration has no label printer to go to.
        assertEquals("LABEL_PRINTER_UNBOUND", call("calibrateLabelPrinter").getString("errorCode"))

        // Tall type that fits under the bottom margin only at the smallest scale, 55 %, keeps its subtitle.
        val tall = object : CupLabelLayout.Metrics {
            override fun width(text: String, sizePx: Float, bold: Boolean) = text.length * sizePx / 2
            override fun ascent(sizePx: Float, bold: Boolean) = sizePx * 3.4f
            override fun descent(sizePx: Float, bold: Boolean) = sizePx * 0.8f
        }
        // A 58 × 30 mm label at 203 dpi with order number, "1/1", product name and subtitle.
        val plan = CupLabelLayout.compact(58, 30, 203, "1001", "1/1", "Latte", "Hot", false, false, null, null, tall)
        assertEquals(listOf("1001", "1/1", "Latte", "Hot"), plan.runs.map { it.text })
        // 4.2 mm at 203 dpi is about 33.6 px; at 55 % that is about 18.5 px, the expected size of
        // the product name line.
        assertEquals(4.2f * 203 / 25.4f * 0.55f, plan.runs[2].sizePx, 0.01f)
    }
}
