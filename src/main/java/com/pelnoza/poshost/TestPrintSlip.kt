/*
 * Builds JSON receipt documents for a printer test slip, in the same shape the other receipt
 * payloads use. That shape has a store name, four label/value metas (device, printer, paper,
 * time), no items, one bold summary that shows the width in dots, and a footer with a ruler for
 * checking the right edge. buildV7 reads its labels from an optional JSON object, while build uses
 * fixed Thai/Chinese/English labels. Both builders share the paper-width helpers and meta, and
 * backendName turns a route name into the short printer name passed in as backend.
 */
package com.pelnoza.poshost

import org.json.JSONArray
import org.json.JSONObject

/**
 * Self-labelling printer test slip. [buildV7] takes optional localized labels,
 * falling back to English when a label is missing or blank.
 */
object TestPrintSlip {
    const val TITLE = "DAMO V6 · พิมพ์ทดสอบ / 打印测试 / Test print"
    const val TITLE_V7 = "DAMO V7"

    /**
     * The first match wins, so a route containing both "SUNMI" and "Built-in" gives SUNMI. Any
     * unmatched name, including an empty one, gives USB.
     */
    fun backendName(routeName: String): String = when {
        routeName.contains("SUNMI", ignoreCase = true) -> "SUNMI"
        routeName.contains("iMin", ignoreCase = true) -> "iMin"
        routeName.contains("Built-in", ignoreCase = true) -> "ZKC"
        else -> "USB"
    }

    /**
     * Divides by 8 dots per millimetre and rounds, so 400 dots gives 50 and 380 dots (47.5) gives
     * 48.
     */
    fun paperMm(dots: Int): Int = Math.round(dots / 8f)

    /**
     * Only the two standard head widths have a nominal paper size. Any other width returns null so
     * that paperSpec falls back to the printable width.
     */
    fun paperWidthMm(dots: Int): Int? = when (dots) {
        384 -> 58
        576 -> 80
        else -> null
    }

    /**
     * For example, 576 with the flag set gives "80 mm paper", and 400 gives "50 mm printable"
     * whether or not the flag is set.
     */
    fun paperSpec(dots: Int, withPaperWord: Boolean = false): String =
        paperWidthMm(dots)?.let { "$it mm${if (withPaperWord) " paper" else ""}" }
            ?: "${paperMm(dots)} mm printable"

    /**
     * For example, 384 dots gives "58 mm · 384 dots".
     */
    fun paperLine(dots: Int, withPaperWord: Boolean = false): String =
        "${paperSpec(dots, withPaperWord)} · $dots dots"

    /**
     * A null labels object, a missing key and a blank value all give the fallback.
     */
    private fun labelOr(labels: JSONObject?, key: String, fallback: String): String =
        labels?.optString(key, "")?.takeIf { it.isNotBlank() } ?: fallback

    /**
     * With no labels, the store name is "DAMO V7 · Printer test", and a blank model prints as "-".
     * The ruler lines in the summary and footer are fixed text, so only the dot count in the
     * summary changes with width.
     */
    fun buildV7(model: String, backend: String, widthDots: Int, timestamp: String,
                labels: JSONObject?): JSONObject =
        JSONObject()
            .put("kind", "receipt")
            .put(
                "store",
                JSONObject().put("name", "${TITLE_V7} · ${labelOr(labels, "title", "Printer test")}"),
            )
            .put(
                "metas",
                JSONArray()
                    .put(meta(labelOr(labels, "device", "Device"), model.ifBlank { "-" }))
                    .put(meta(labelOr(labels, "printer", "Printer"), backend))
                    .put(meta(labelOr(labels, "paper", "Paper width"), paperLine(widthDots)))
                    .put(meta(labelOr(labels, "time", "Time"), timestamp)),
            )
            .put("items", JSONArray())
            .put(
                "summaries",
                JSONArray().put(
                    JSONObject().put("label", "|<-- $widthDots dots -->|").put("amount", "").put("bold", true),
                ),
            )
            .put("footer", "${labelOr(labels, "edge", "Right edge OK?")}\n|<------------------------------>|")

    /**
     * Same document as buildV7, but it uses the trilingual TITLE and labels and adds the word
     * "paper" to the paper line.
     */
    fun build(model: String, backend: String, widthDots: Int, timestamp: String): JSONObject =
        JSONObject()
            .put("kind", "receipt")
            .put("store", JSONObject().put("name", TITLE))
            .put(
                "metas",
                JSONArray()
                    .put(meta("เครื่อง 设备 Device", model.ifBlank { "-" }))
                    .put(meta("เครื่องพิมพ์ 打印机 Printer", backend))
                    .put(meta("กระดาษ 纸宽 Paper", paperLine(widthDots, withPaperWord = true)))
                    .put(meta("เวลา 时间 Time", timestamp)),
            )
            .put("items", JSONArray())
            .put(
                "summaries",
                JSONArray().put(
                    JSONObject().put("label", "|<-- $widthDots dots -->|")
                        .put("amount", "").put("bold", true),
                ),
            )
            .put("footer", "ขอบขวาครบ 右边未被切 Right edge OK?\n|<------------------------------>|")

    /**
     * Shared by both builders for each label/value row.
     */
    private fun meta(label: String, value: String): JSONObject =
        JSONObject().put("label", label).put("value", value)
}
