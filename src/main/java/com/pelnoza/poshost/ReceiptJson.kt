/*
 * Turns JSON print requests into ReceiptRenderer.Receipt values for four layouts: receipt, queue
 * ticket, table QR card and cup label. parse picks a private builder from "kind". Each builder
 * uses parseStore and the optAny and firstNonEmpty helpers, so a field can arrive under several
 * alias keys and as either a string or a number. Missing values become null or fixed default text.
 * queueTicket and tableQr build the same queue and table layouts straight from Kotlin arguments,
 * and the object holds no state between calls.
 */
package com.pelnoza.poshost

import org.json.JSONArray
import org.json.JSONObject

object ReceiptJson {

    /**
     * A missing, empty or unrecognised "kind" falls through to parseReceipt, so for example
     * "kind":"invoice" produces a RECEIPT.
     */
    fun parse(json: JSONObject): ReceiptRenderer.Receipt {
        return when (json.optString("kind", "receipt")) {
            "queueTicket" -> parseQueue(json)
            "tableQr" -> parseTableQr(json)
            "cupLabel" -> parseCupLabel(json)
            else -> parseReceipt(json)
        }
    }

    private fun parseCupLabel(json: JSONObject): ReceiptRenderer.Receipt {
        // An empty "mode" string also becomes "machine", so only a non-empty, different mode turns
        // the QR off.
        val mode = json.optString("mode", "machine").ifEmpty { "machine" }
        // Key precedence is qrPayload, then qr, then qrContent, and the first non-empty value
        // wins.
        val qrPayload = firstNonEmpty(
            json.optString("qrPayload", ""),
            json.optString("qr", ""),
            json.optString("qrContent", "")
        )
        // Placeholders keep the label printable: "-" for the order number and product, and "1/1"
        // for the item index. price goes through optAny, so a JSON 45 becomes "45".
        return ReceiptRenderer.Receipt(
            kind = ReceiptRenderer.Kind.CUP_LABEL,
            store = parseStore(json),
            cupOrderNo = json.optString("orderNo", "").ifEmpty { "-" },
            cupItemIndex = json.optString("itemIndex", "").ifEmpty { "1/1" },
            cupProductName = json.optString("productName", "").ifEmpty { "-" },
            cupPriceLabel = optAny(json, "price").ifEmpty { null },
            cupSpecText = json.optString("specText", "").ifEmpty { null },
            cupDateText = json.optString("date", "").ifEmpty { null },
            cupMode = mode,
            // The QR payload is only kept in machine mode.
            qrContent = if (mode == "machine" && qrPayload.isNotEmpty()) qrPayload else null,
        )
    }

    private fun parseTableQr(json: JSONObject): ReceiptRenderer.Receipt {
        // If data, qr and qrContent are all empty, qrContent ends up null.
        val data = firstNonEmpty(
            json.optString("data", ""),
            json.optString("qr", ""),
            json.optString("qrContent", ""),
        )
        return ReceiptRenderer.Receipt(
            kind = ReceiptRenderer.Kind.TABLE_QR,
            store = parseStore(json),
            qrContent = data.ifEmpty { null },
            tableLabel = firstNonEmpty(
                json.optString("label", ""),
                json.optString("table", ""),
                json.optString("tableLabel", ""),
            ).ifEmpty { null },
            tableSubtitle = json.optString("subtitle", "").ifEmpty { null },
            heading = json.optString("heading", "").ifEmpty { "สแกนเพื่อสั่งอาหาร" },
        )
    }

    private fun parseQueue(json: JSONObject): ReceiptRenderer.Receipt {
        val qr = firstNonEmpty(
            json.optString("qr", ""),
            json.optString("qrContent", ""),
        )
        // "total" is the last fallback, so {"total": 12} with no "number" or "no" prints queue
        // number "12".
        val number = firstNonEmpty(
            json.optString("number", ""),
            json.optString("no", ""),
            optAny(json, "total"),
        )
        // The info fallback is used only when the "subtitle" key is absent; a present but empty
        // subtitle gives a null queueInfo.
        return ReceiptRenderer.Receipt(
            kind = ReceiptRenderer.Kind.QUEUE_TICKET,
            store = parseStore(json),
            qrContent = qr.ifEmpty { null },
            queueNumber = number.ifEmpty { "-" },
            queueInfo = json.optString("subtitle", json.optString("info", "")).ifEmpty { null },
            queueWaitingAhead = json.optString("waitingAhead", "").ifEmpty { null },
            queueEstimated = json.optString("estimated", "").ifEmpty { null },
            queueTime = json.optString("time", "").ifEmpty { null },
            heading = json.optString("heading", "").ifEmpty { "คิว 排队取号 QUEUE" },
            footerText = json.optString("footer", "").ifEmpty {
                "กรุณารอเรียกคิว\n请留意叫号\nPlease wait for your number"
            },
        )
    }

    private fun parseReceipt(json: JSONObject): ReceiptRenderer.Receipt {
        return ReceiptRenderer.Receipt(
            kind = ReceiptRenderer.Kind.RECEIPT,
            store = parseStore(json),
            metas = parseMetas(json.optJSONArray("metas")),
            lines = parseLines(json.optJSONArray("items") ?: json.optJSONArray("lines")),
            summaries = parseSummaries(json.optJSONArray("summaries")).ifEmpty {
                // The total fallback runs only when "summaries" is missing or empty. For example,
                // "total": 150 becomes one bold summary with amount "150".
                val total = optAny(json, "total")
                if (total.isNotEmpty()) listOf(ReceiptRenderer.Summary("รวม 合计 Total", total, bold = true))
                else emptyList()
            },
            paidLines = parseSummaries(json.optJSONArray("paidLines")),
            paymentMethod = json.optString("paymentMethod", "").ifEmpty { null },
            qrContent = json.optString("qr", "").ifEmpty { json.optString("qrContent", "") }.ifEmpty { null },
            footerText = json.optString("footer", "").ifEmpty { "ขอบคุณค่ะ\n谢谢惠顾\nThank You" },
            pickupNumber = json.optString("pickupNumber", "").ifEmpty { null },
            pickupLabel = json.optString("pickupLabel", "").ifEmpty { null },
            qrTitle = json.optString("qrTitle", "").ifEmpty { null },
            qrCaption = json.optString("qrCaption", "").ifEmpty { null },
            docTitle = json.optString("docTitle", "").ifEmpty { null },
            itemHeaderLeft = json.optJSONObject("itemHeader")?.optString("left", ""),
            itemHeaderRight = json.optJSONObject("itemHeader")?.optString("right", ""),
        )
    }

    /**
     * With a store object, the name falls back to the top-level "title" and then "PELNOZA". Empty
     * branch, address and phone become null.
     */
    private fun parseStore(json: JSONObject): ReceiptRenderer.Store {
        val s = json.optJSONObject("store")
        return if (s != null) {
            ReceiptRenderer.Store(
                name = firstNonEmpty(s.optString("name", ""), json.optString("title", ""), "PELNOZA"),
                branch = s.optString("branch", "").ifEmpty { null },
                address = s.optString("address", "").ifEmpty { null },
                phone = s.optString("phone", "").ifEmpty { null },
            )
        } else {
            // Without a store object, an empty "title" stays empty. "PELNOZA" is used only when
            // "title" is missing.
            ReceiptRenderer.Store(json.optString("title", "PELNOZA"))
        }
    }

    /**
     * Entries that are not JSON objects are skipped. value goes through optAny so numeric values
     * keep their text, and a missing label becomes "".
     */
    private fun parseMetas(arr: JSONArray?): List<ReceiptRenderer.Meta> {
        if (arr == null) return emptyList()
        val out = ArrayList<ReceiptRenderer.Meta>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(ReceiptRenderer.Meta(o.optString("label", ""), optAny(o, "value")))
        }
        return out
    }

    private fun parseLines(arr: JSONArray?): List<ReceiptRenderer.Line> {
        if (arr == null) return emptyList()
        val out = ArrayList<ReceiptRenderer.Line>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // The name is taken from name, then displayName, then title.
            val name = firstNonEmpty(
                o.optString("name", ""),
                o.optString("displayName", ""),
                o.optString("title", ""),
            )
            // qty uses "quantity" when "qty" is absent, null or empty.
            val qty = optAny(o, "qty").ifEmpty { optAny(o, "quantity") }
            var unitPrice = optAny(o, "unitPrice").ifEmpty { optAny(o, "price") }
            // "price" fills amount only when the "amount" key is absent. A present but empty or
            // null amount stays empty, so {"price": 50} gives amount "50" but {"amount": null,
            // "price": 50} gives "".
            val amount = optAny(o, "amount").ifEmpty { if (o.has("amount")) "" else optAny(o, "price") }
            val modifiers = mutableListOf<String>()
            val modArr = o.optJSONArray("modifiers")
            if (modArr != null) {
                for (j in 0 until modArr.length()) {
                    // Only non-empty modifier strings are kept, in array order.
                    val m = modArr.optString(j, "")
                    if (m.isNotEmpty()) modifiers.add(m)
                }
            }
            // An item with neither name nor amount, such as {"qty": 2}, is dropped and not
            // printed.
            if (name.isNotEmpty() || amount.isNotEmpty()) {
                out.add(ReceiptRenderer.Line(
                    name = name,
                    qty = qty,
                    unitPrice = if (o.has("unitPrice")) unitPrice else "",
                    amount = amount,
                    modifiers = modifiers,
                ))
            }
        }
        return out
    }

    /**
     * bold defaults to false, amounts are read through optAny, and non-object entries are skipped.
     */
    private fun parseSummaries(arr: JSONArray?): List<ReceiptRenderer.Summary> {
        if (arr == null) return emptyList()
        val out = ArrayList<ReceiptRenderer.Summary>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(ReceiptRenderer.Summary(
                label = o.optString("label", ""),
                amount = optAny(o, "amount"),
                bold = o.optBoolean("bold", false),
            ))
        }
        return out
    }

    /**
     * Builds a queue ticket from arguments rather than JSON. An empty or null storeName becomes
     * "PELNOZA", and empty info or qr become null. ahead, estimated and time pass through
     * unchanged, even when empty. The heading and footer defaults apply only to null, so an empty
     * heading stays empty.
     */
    fun queueTicket(
        number: String,
        info: String?,
        qr: String?,
        storeName: String? = null,
        heading: String? = null,
        ahead: String? = null,
        estimated: String? = null,
        time: String? = null,
        footer: String? = null,
    ): ReceiptRenderer.Receipt = ReceiptRenderer.Receipt(
        kind = ReceiptRenderer.Kind.QUEUE_TICKET,
        store = ReceiptRenderer.Store(storeName?.ifEmpty { null } ?: "PELNOZA"),
        queueNumber = number,
        queueInfo = info?.takeIf { it.isNotEmpty() },
        queueWaitingAhead = ahead,
        queueEstimated = estimated,
        queueTime = time,
        qrContent = qr?.takeIf { it.isNotEmpty() },
        heading = heading ?: "คิว 排队取号 QUEUE",
        footerText = footer ?: "กรุณารอเรียกคิว\n请留意叫号\nPlease wait for your number",
    )

    /**
     * storeName and subtitle are trimmed before the emptiness check, but label is only checked for
     * emptiness. data is used exactly as given, and the heading is always the fixed default.
     */
    fun tableQr(data: String, label: String?, storeName: String? = null, subtitle: String? = null): ReceiptRenderer.Receipt =
        ReceiptRenderer.Receipt(
            kind = ReceiptRenderer.Kind.TABLE_QR,
            store = ReceiptRenderer.Store(storeName?.trim()?.ifEmpty { null } ?: "PELNOZA"),
            qrContent = data,
            tableLabel = label?.takeIf { it.isNotEmpty() },
            tableSubtitle = subtitle?.trim()?.takeIf { it.isNotEmpty() },
            heading = "สแกนเพื่อสั่งอาหาร",
        )

    /** Get a JSON value as String whether it was written as a JSON string or number. */
    private fun optAny(o: JSONObject, key: String): String {
        // Both a missing key and an explicit JSON null give "".
        if (!o.has(key) || o.isNull(key)) return ""
        val v = o.opt(key)
        return when (v) {
            is String -> v
            is Int, is Long, is Double -> v.toString()
            null -> ""
            else -> v.toString()
        }
    }

    /**
     * Returns "" when every argument is empty.
     */
    private fun firstNonEmpty(vararg s: String): String = s.firstOrNull { it.isNotEmpty() } ?: ""
}
