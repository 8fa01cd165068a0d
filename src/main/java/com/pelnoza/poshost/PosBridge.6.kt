package com.pelnoza.poshost

import android.os.Build
import android.util.Log
import org.json.JSONObject

class PosBridge(
    private val printer: ZkcPrinter,
    private val labelPrinter: BluetoothSppLabelPrinter,
    private val usbAskLog: UsbPermissionPolicy.AskLog,
) {
    // -- Printer routing / binding -----------------------------------------

    /** The Connected Peripherals list: built-in receipt printer + any bound
     *  label printer (Bluetooth SPP or USB). */
    private fun handleListPrinterRoutes(requestId: String) {
        val routes = org.json.JSONArray()
        val r = printer.receiptRoute
        routes.put(JSONObject()
            .put("name", r.name)
            .put("deviceCategory", "receipt_printer")
            .put("role", "receipt")
            .put("transport", r.transport)
            .put("protocol", r.protocol)
            .put("paperWidthMm", 80)
            .put("available", printer.isBound())
            .put("enabled", printerProfiles.receiptEnabled())
            .also { o ->
                UsbPermissionPolicy.stateOf(printer.usbBuiltInDevice())?.let { o.put("usbPermission", it) }
                r.model?.let { o.put("model", it) }
                r.vendorId?.let { o.put("usbVendorId", it.toInt()) }
                r.productId?.let { o.put("usbProductId", it.toInt()) }
            })
        // The label entry appears only while a label profile is bound.
        printerProfiles.loadLabel()?.let { profile ->
            // The listing carries only a masked form of the address.
            val safe = removeSensitiveAddress(profile.toJson()).put("deviceCategory", "label_printer")
            // USB permission state is reported only for label printers with a "usb:" address.
            if (profile.address.startsWith("usb:")) {
                UsbPermissionPolicy.stateOf(labelPrinter.detectedDeliUsb())?.let { safe.put("usbPermission", it) }
            }
            routes.put(safe.put("available", labelPrinter.isAvailable(profile.address)))
        }
        resolve(requestId, ok("printer.routesOk").put("payload", JSONObject().put("routes", routes)))
    }

    /** Ask for USB permission for every printer that [UsbPermissionPolicy]
     *  reports as due. Each ask is recorded in the ask log and logged. */
    fun requestMissingUsbPermissions(reason: String) {
        // Any failure is only logged and never reaches the caller. A throw midway skips the
        // remaining due devices.
        try {
            val candidates = listOf(printer.usbBuiltInDevice(), labelPrinter.detectedDeliUsb())
            for (device in UsbPermissionPolicy.due(candidates, usbAskLog.snapshot(), usbAskLog.now())) {
                // The ask is marked before the request goes out, so the attempt is recorded in the
                // ask log even if the request call throws.
                usbAskLog.mark(device.address)
                Log.i("PosBridge", "USB permission missing for ${device.name} ($reason): asking now")
                // candidates[0] is the built-in receipt printer, so an address match picks the
                // receipt permission call. Every other due device goes through the label printer.
                // If there is no built-in device, the null-safe compare never matches.
                if (device.address == candidates[0]?.address) {
                    printer.requestUsbPermission()
                } else {
                    labelPrinter.requestAccess(device.address) { granted ->
                        Log.i("PosBridge", "USB permission for ${device.name} granted=$granted")
                    }
                }
            }
        } catch (err: Throwable) {
            Log.w("PosBridge", "usb permission check ($reason): ${err.message}")
        }
    }

    /** Request USB permission for one printer and report the outcome to the
     *  POS. The blocking wait runs off the main thread. */
    private fun handleRequestUsbPermission(requestId: String, payload: JSONObject) {
        // awaitGrant blocks, so the lookup and the wait run on a new thread and resolve from it.
        Thread {
            val role = payload.optString("role", "receipt")
            val device = if (role == "qr_label") {
                labelPrinter.detectedDeliUsb()
            } else {
                printer.usbBuiltInDevice()
            }
            if (device == null) {
                resolve(requestId, fail("USB_PRINTER_NOT_FOUND", "printer.notBound"))
                return@Thread
            }
            // The ask is marked even when permission is already held, so the ask log counts
            // explicit requests too.
            usbAskLog.mark(device.address)
            val granted = if (device.permissionGranted) true else {
                val d = device
                // awaitGrant blocks until the callback fires. When requestUsbPermission returns
                // false, cb(false) is called directly so the wait ends instead of hanging.
                UsbPermissionPolicy.awaitGrant { cb ->
                    if (role == "qr_label") labelPrinter.requestAccess(d.address, cb)
                    else if (!printer.requestUsbPermission(cb)) cb(false)
                }
            }
            val out = ok("printer.usbPermission")
                .put("payload", JSONObject()
                    .put("role", role)
                    .put("granted", granted)
                    .put("usbPermission", if (granted) "granted" else "missing"))
            resolve(requestId, out)
        }.start()
    }

    /** Replaces the address with a masked form that keeps only its last five
     *  characters, so the operator can still tell which printer it is. */
    private fun removeSensitiveAddress(profile: JSONObject): JSONObject {
        val address = profile.optString("address")
        // The address is removed before the masked form is added, so the returned object never
        // carries the full address.
        profile.remove("address")
        // An address of 17 characters ending in "9A:BC" is listed as "••:••:••:••:9A:BC". Anything
        // shorter than 5 characters shows no part of the address.
        val masked = if (address.length >= 5) {
            "\u2022\u2022:\u2022\u2022:\u2022\u2022:\u2022\u2022:" + address.takeLast(5)
        } else {
            "\u2022\u2022\u2022\u2022"
        }
        return profile.put("maskedAddress", masked)
    }

    private fun handleBindPrinter(requestId: String, payload: JSONObject) {
        try {
            val address = payload.getString("address")
            // A printer that fails the TSPL check is refused before any profile is built or access
            // is requested.
            if (!labelPrinter.isTsplAvailable(address)) {
                resolve(requestId, fail("PRINTER_UNAVAILABLE", "printer.notBonded"))
                return
            }
            val profile = labelProfileFrom(payload, address)
            // Without access yet, ask for it first and bind only once granted.
            if (!labelPrinter.isAvailable(address)) {
                // The result is resolved inside the callback, and the return below keeps it from
                // being resolved a second time. Exceptions thrown inside the callback are not
                // caught by the catch further down.
                labelPrinter.requestAccess(address) { granted ->
                    val out = if (granted) {
                        printerProfiles.bindLabel(profile)
                        ok("printer.bound").put("payload", JSONObject().put("profile", removeSensitiveAddress(profile.toJson())))
                    } else {
                        fail("USB_PERMISSION_REQUIRED", "printer.permissionRequired")
                    }
                    resolve(requestId, out)
                }
                return
            }
            printerProfiles.bindLabel(profile)
            resolve(requestId, ok("printer.bound").put("payload", JSONObject().put("profile", removeSensitiveAddress(profile.toJson()))))
        } catch (err: Throwable) {
            resolve(requestId, fail("BAD_ARGS", "printer.bindingInvalid", err.message))
        }
    }

    private fun labelProfileFrom(payload: JSONObject, address: String): LocalPrinterProfileStore.Profile {
        // When transport is not given, it follows the address: a "usb:" prefix means usb, anything
        // else bluetooth_spp.
        val transport = payload.optString("transport", if (address.startsWith("usb:")) "usb" else "bluetooth_spp")
        return LocalPrinterProfileStore.Profile(
            printerId = payload.optLong("printerId").takeIf { it > 0 },
            name = payload.optString("name", "Deli label printer"),
            model = payload.optString("model", "DL-750W"),
            role = payload.optString("role", "qr_label"),
            transport = transport,
            protocol = payload.optString("protocol", "tspl"),
            address = address,
            paperWidthMm = payload.optInt("paperWidthMm", 40).coerceIn(20, 108),
            paperHeightMm = payload.optInt("paperHeightMm", 30).coerceIn(15, 150),
            dpi = payload.optInt("dpi", 203).coerceIn(180, 600),
        )
    }

    // -- Test prints / receipt & label print ---------------------------------

    private fun handleTestPrinter(requestId: String, payload: JSONObject) {
        // The label test prints a fixed cup label through the normal cup-label path. Label sizes
        // are copied only when the payload sets them.
        if (payload.optString("role", "receipt") == "qr_label") {
            val testLabel = JSONObject()
                .put("kind", "cupLabel")
                .put("orderNo", "TEST")
                .put("productName", "TEA HOUSE / \u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e14\u0e37\u0e48\u0e21 / \u996e\u54c1")
                .put("spec", "Sugar 50% · Ice normal")
                .put("qr", "=S37-C01,B02,A02")
            if (payload.has("labelWidthMm")) testLabel.put("labelWidthMm", payload.optInt("labelWidthMm"))
            if (payload.has("labelHeightMm")) testLabel.put("labelHeightMm", payload.optInt("labelHeightMm"))
            handlePrintCupLabel(requestId, testLabel)
            return
        }
        // Waiting for USB readiness blocks, so the receipt test runs off the
        // main thread.
        Thread {
            // USB readiness is awaited first, so isBound reflects a permission granted during the
            // wait.
            val granted = printer.ensureUsbReady()
            // An unbound printer still resolves ok, with printed=false, instead of failing.
            if (!printer.isBound()) {
                val out = ok("printer.testReady")
                    .put("role", "receipt")
                    .put("available", false)
                    .put("permissionGranted", granted)
                    .put("printed", false)
                resolve(requestId, out)
                return@Thread
            }
            val generatedAt = StoreTime.now()
            val model = Build.MODEL ?: ""
            val backend = TestPrintSlip.backendName(printer.receiptRoute.name)
            // v7 test prints use the slip supplied in the payload.
            val slip = if (payload.optString("product") == "v7") {
                TestPrintSlip.buildV7(model, backend, printer.paperWidthDots, generatedAt, payload.optJSONObject("slip"))
            } else {
                TestPrintSlip.build(
                    model = model,
                    backend = backend,
                    paperWidthDots = printer.paperWidthDots,
                    generatedAt = generatedAt,
                )
            }
            // The slip JSON is passed along as the payload as well as rendered.
            renderAndPrint(requestId, ReceiptJson.parse(slip), payload = slip)
        }.start()
    }

    private fun handleCalibrateLabelPrinter(requestId: String) {
        Thread {
            try {
                val profile = printerProfiles.loadLabel()
                if (profile == null) {
                    resolve(requestId, fail("LABEL_PRINTER_UNBOUND", "printer.labelError"))
                    return@Thread
                }
                // Calibration uses the sizes and address stored in the bound profile, not values
                // from the request.
                val result = labelPrinter.calibrate(profile.paperWidthMm, profile.paperHeightMm, profile.dpi, profile.address)
                if (!result.sentToPrinter) {
                    resolve(requestId, fail("LABEL_CALIBRATION_FAILED", "printer.labelError", result.error))
                    return@Thread
                }
                resolve(requestId, ok("printer.calibrated")
                    .put("printerRole", "qr_label")
                    .put("paperWidthMm", profile.paperWidthMm)
                    .put("paperHeightMm", profile.paperHeightMm)
                    .put("dpi", profile.dpi)
                    .put("bytes", result.bytes)
                    .put("chunks", result.chunks)
                    .put("calibrationPerformed", result.calibrationPerformed)
                    .put("maskedAddress", result.maskedAddress))
            } catch (err: Throwable) {
                resolve(requestId, fail("LABEL_CALIBRATION_FAILED", "printer.labelError", err.message))
            }
        }.start()
    }

    private fun handleSetPrinterEnabled(requestId: String, payload: JSONObject) {
        // Only the receipt role can be toggled, and "enabled" must be present. A value that is not
        // a boolean falls back to true.
        if (payload.optString("role") != "receipt" || !payload.has("enabled")) {
            resolve(requestId, fail("BAD_ARGS", "printer.roleProtected"))
            return
        }
        printerProfiles.setReceiptEnabled(payload.optBoolean("enabled", true))
        // The answer reports the enabled state read back from the store, not the requested value.
        resolve(requestId, ok("printer.enabledSet").put("payload", JSONObject().put("enabled", printerProfiles.receiptEnabled())))
    }

    private fun handleUnbindPrinter(requestId: String, payload: JSONObject) {
        // Only the label printer can be unbound, and the built-in receipt printer is refused.
        if (payload.optString("role") != "qr_label") {
            resolve(requestId, fail("BAD_ARGS", "printer.roleProtected"))
            return
        }
        printerProfiles.unbindLabel()
        resolve(requestId, ok("printer.unbound"))
    }

    // -- Print requests (Printer.print) ------------------------------------
    // Every request goes through the one renderAndPrint path.

    private fun handlePrintQr(requestId: String, payload: JSONObject) {
        // "qr" is used only when "data" is absent. A present but empty "data" fails even if "qr"
        // is set.
        val data = payload.optString("data", payload.optString("qr", ""))
        if (data.isEmpty()) {
            resolve(requestId, fail("BAD_ARGS", "print.qrEmpty"))
            return
        }
        // The label is printed as the order number, and an empty label means none.
        val orderNo = payload.optString("label", "").ifEmpty { null }
        renderAndPrint(requestId, ReceiptJson.tableQr(data, orderNo))
    }

    private fun handlePrintTableQr(requestId: String, payload: JSONObject) {
        val data = payload.optString("data", payload.optString("qr", ""))
        if (data.isEmpty()) {
            resolve(requestId, fail("BAD_ARGS", "print.qrEmpty"))
            return
        }
        // label (or else table) becomes the heading title.
        val receipt = ReceiptJson.tableQr(
            data = data,
            headingTitle = payload.optString("label", payload.optString("table", "")).ifEmpty { null },
            storeName = payload.optJSONObject("store")?.optString("name", ""),
            subtitle = payload.optString("subtitle", ""),
        )
        renderAndPrint(requestId, receipt)
    }

    private fun handlePrintQueueTicket(requestId: String, payload: JSONObject) {
        val number = payload.optString("number", payload.optString("no", ""))
        if (number.isEmpty()) {
            resolve(requestId, fail("BAD_ARGS", "print.queueEmpty"))
            return
        }
        val info = payload.optString("info", "").ifEmpty { null }
        val qr = payload.optString("qr", "").ifEmpty { null }
        // The store name is trimmed, and a missing store object or a blank name gives null.
        val storeName = payload.optJSONObject("store")?.optString("name", "")?.trim()
            ?.ifEmpty { null }
        // Blank display fields are passed as null.
        val receipt = ReceiptJson.queueTicket(
            number = number,
            info = info,
            qrData = qr,
            storeName = storeName,
            heading = payload.optString("heading", "").trim().ifEmpty { null },
            ahead = payload.optString("ahead", "").trim().ifEmpty { null },
            estimated = payload.optString("estimated", "").trim().ifEmpty { null },
            printTime = payload.optString("time", "").trim().ifEmpty { null },
            footer = payload.optString("footer", "").trim().ifEmpty { null },
        )
        renderAndPrint(requestId, receipt)
    }
}
