/*
 * Stores one label-printer profile and a receipt on/off flag in a private SharedPreferences file.
 * A profile is written as JSON by toJson and read back by fromJson, which fills defaults, clamps
 * paper size and dpi, and returns null on any parse failure. bindLabel checks role, transport and
 * protocol before it writes. forDetectedDeliUsb builds a fixed profile only for a USB device whose
 * IDs and name all match.
 */
package com.pelnoza.poshost

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class LocalPrinterProfileStore(context: Context) {
    data class Profile(
        val printerId: Long?,
        val name: String,
        val model: String,
        val role: String,
        val transport: String,
        val protocol: String,
        val address: String,
        val paperWidthMm: Int,
        val paperHeightMm: Int,
        val dpi: Int,
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("printerId", printerId)
            .put("name", name)
            .put("model", model)
            .put("role", role)
            .put("transport", transport)
            .put("protocol", protocol)
            .put("address", address)
            .put("paperWidthMm", paperWidthMm)
            .put("paperHeightMm", paperHeightMm)
            .put("dpi", dpi)

        companion object {
            // All three checks must hold or the result is null. The profile gets a null printerId,
            // so it is stored with no id.
            fun forDetectedDeliUsb(device: UsbBulkPrinter.Device): Profile? {
                val match = device.takeIf {
                    it.vendorId == 0x09C5 &&
                        it.productId == 0x0588 &&
                        it.name.contains("Deli", ignoreCase = true)
                } ?: return null
                return Profile(
                    printerId = null,
                    name = match.name,
                    model = "DL-750W",
                    role = "qr_label",
                    transport = "usb",
                    protocol = "tspl",
                    address = match.address,
                    paperWidthMm = 40,
                    paperHeightMm = 30,
                    dpi = 203,
                )
            }

            // Missing role, transport, protocol or address throws inside runCatching, so the whole
            // profile becomes null. A printerId of 0 or no printerId gives null, and out-of-range
            // sizes are clamped, e.g. paperWidthMm 200 gives 108.
            fun fromJson(text: String): Profile? = runCatching {
                val json = JSONObject(text)
                Profile(
                    printerId = json.optLong("printerId").takeIf { it > 0 },
                    name = json.optString("name", "Bluetooth label printer"),
                    model = json.optString("model", "TSPL"),
                    role = json.getString("role"),
                    transport = json.getString("transport"),
                    protocol = json.getString("protocol"),
                    address = json.getString("address"),
                    paperWidthMm = json.optInt("paperWidthMm", 40).coerceIn(20, 108),
                    paperHeightMm = json.optInt("paperHeightMm", 30).coerceIn(15, 150),
                    dpi = json.optInt("dpi", 203).coerceIn(180, 600),
                )
            }.getOrNull()
        }
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("pelnoza_printer_profiles", Context.MODE_PRIVATE)

    /**
     * No stored key and unreadable stored JSON both give null.
     */
    fun loadLabel(): Profile? = prefs.getString(LABEL_KEY, null)?.let { Profile.fromJson(it) }

    fun bindLabel(profile: Profile) {
        require(profile.role == "qr_label") { "label printer role must be qr_label" }
        require(profile.transport in setOf("bluetooth_spp", "usb")) { "label printer transport unsupported" }
        require(profile.protocol == "tspl") { "unsupported local label protocol" }
        // apply updates the in-memory copy at once and writes to disk in the background.
        prefs.edit().putString(LABEL_KEY, profile.toJson().toString()).apply()
    }

    fun unbindLabel() {
        prefs.edit().remove(LABEL_KEY).apply()
    }

    /**
     * Receipts count as enabled until setReceiptEnabled(false) is called.
     */
    fun receiptEnabled(): Boolean = prefs.getBoolean(RECEIPT_ENABLED_KEY, true)

    fun setReceiptEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(RECEIPT_ENABLED_KEY, enabled).apply()
    }

    private companion object {
        const val LABEL_KEY = "role.qr_label"
        const val RECEIPT_ENABLED_KEY = "role.receipt.enabled"
    }
}
