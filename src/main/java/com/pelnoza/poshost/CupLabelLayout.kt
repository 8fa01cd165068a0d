package com.pelnoza.poshost

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Pure, Android-free geometry for cup labels: page size in dots, the compact cup
 * face (text runs beside an optional QR column) and code-point based text wrapping.
 */
object CupLabelLayout {
    /** Labels at most this tall (mm) use the compact cup layout. */
    const val COMPACT_MAX_HEIGHT_MM = 50

    /** Labels at least this tall (mm) get a footer line in the compact layout. */
    const val FOOTER_MIN_HEIGHT_MM = 40

    /** Smallest QR side in the compact layout, mm. */
    const val MIN_QR_MM = 12.0

    /** Text measurement supplied by the caller. */
    interface Metrics {
        fun width(text: String, sizePx: Float, bold: Boolean): Float
        /** Positive distance (scene grows downward) from the baseline to the text's top. */
        fun ascent(sizePx: Float, bold: Boolean): Float
        /** Positive distance below the baseline. ascent + descent = the line box height. */
        fun descent(sizePx: Float, bold: Boolean): Float
    }

    data class Page(
        val widthDots: Int,
        val heightDots: Int,
        val marginDots: Int,
        val contentWidthDots: Int,
        val qrDots: Int,
    )

    data class QrBox(val x: Int, val y: Int, val side: Int)

    data class Run(val text: String, val x: Float, val baseline: Float, val sizePx: Float, val bold: Boolean)

    data class CompactPlan(
        val page: Page,
        val runs: List<Run>,
        /** Null when the caller has no QR to place. */
        val qr: QrBox?,
    )

    /**
     * Both ranges are enforced with require, so an out-of-range size or dpi throws
     * IllegalArgumentException instead of producing a page. Example at 203 dpi, 58×40 mm: 464×320
     * dots, margin 32, content 400, QR 134.
     */
    fun page(widthMm: Int, heightMm: Int, dpi: Int): Page {
        require(widthMm in 20..100 && heightMm in 25..150)
        require(dpi in 180..600)
        val px = dpi / 25.4
        val w = (widthMm * px).roundToInt()
        val h = (heightMm * px).roundToInt()
        val margin = maxOf((4.0 * px).roundToInt(), 16)
        val content = w - margin * 2
        /**
         * The QR side is 42 % of the shorter label side, at least 120 dots, but never wider than
         * the content width.
         */
        val qrDots = min(content, maxOf((min(widthMm, heightMm) * 0.42 * px).roundToInt(), 120))
        return Page(w, h, margin, content, qrDots)
    }

    /**
     * This uses the same mm-to-dot rounding as page(), so the two heights agree.
     */
    fun heightDots(heightMm: Int, dpi: Int): Int = (heightMm * (dpi / 25.4)).roundToInt()

    /** True ⇒ the label is short enough (at most [COMPACT_MAX_HEIGHT_MM]) for the compact cup layout. */
    fun isCompact(heightMm: Int): Boolean = heightMm <= COMPACT_MAX_HEIGHT_MM

    /**
     * Lays out the compact cup face: header (order number and item index), product name,
     * subtitle (MANUAL badge · spec) and an optional footer, beside an optional QR column.
     * Tries fewer name/subtitle lines and smaller type (down to 55 %) until the text fits
     * above the footer; if nothing fits, the smallest variant without subtitle is used.
     */
    fun compact(
        widthMm: Int,
        heightMm: Int,
        dpi: Int,
        orderNo: String,
        itemIndex: String,
        productName: String,
        specText: String?,
        manual: Boolean,
        hasQr: Boolean,
        footerLeft: String?,
        footerRight: String?,
        metrics: Metrics,
    ): CompactPlan {
        val page = page(widthMm, heightMm, dpi)
        val px = dpi / 25.4
        // The compact face uses its own 2 mm margin, not page.marginDots. At 203 dpi this is 16
        // dots.
        val margin = (2.0 * px).roundToInt().toFloat()
        val inner = page.widthDots - margin * 2f
        val innerH = page.heightDots - margin * 2f
        val gap = (1.5 * px).toFloat()

        // QR column: 38 % of the content width clamped to MIN_QR_MM..22 mm, never taller
        // than the content height, right-aligned and centered vertically.
        val qrSide = if (hasQr) {
            // Example at 58×40 mm, 203 dpi: inner 432 × 0.38 = 164.2, which lies inside
            // 95.9..175.8 and under innerH 288, so the side is 164.
            min(
                (inner * 0.38).coerceIn(MIN_QR_MM * px, 22.0 * px),
                innerH.toDouble(),
            ).roundToInt()
        } else 0
        val textColW = if (hasQr) inner - qrSide - gap else inner
        val qr = if (hasQr) {
            QrBox(
                x = (page.widthDots - margin - qrSide).roundToInt(),
                y = ((innerH - qrSide) / 2f + margin).roundToInt(),
                side = qrSide,
            )
        } else null

        val showFooter = heightMm >= FOOTER_MIN_HEIGHT_MM
        val badge = if (manual) "MANUAL" else null
        val spec = specText?.trim()?.takeIf { it.isNotEmpty() }
        // When there is no badge and no spec, the subtitle reads "Standard", so the subtitle text
        // is never empty.
        val subtitle = listOfNotNull(badge, spec).joinToString(" · ").ifEmpty { "Standard" }
        // This reserves a 3 mm band at the bottom for the footer, which is drawn from the page
        // bottom rather than in text flow.
        val footerBand = if (showFooter) (px * 3.0).toFloat() else 0f
        val maxTextH = innerH - footerBand
        var runs: List<Run>? = null
        // (product name lines, subtitle lines), tried in order at shrinking scales.
        for ((nameLines, specLines) in listOf(2 to 3, 2 to 2, 2 to 1, 1 to 1, 1 to 0)) {
            var percent = 100
            while (percent >= 55) {
                val scale = percent / 100.0
                val (candidate, height) = buildRuns(
                    px = px, margin = margin, textColW = textColW, gap = gap,
                    scale = scale, orderNo = orderNo, itemLabel = itemIndex,
                    productName = productName, spec = subtitle, showFooter = showFooter,
                    qr = qr, footerRight = footerRight, footerLeft = footerLeft,
                    page = page, measure = metrics, inner = inner,
                    nameLines = nameLines, specLines = specLines,
                )
                // The line-count loop is the outer one, so more lines at smaller type win over
                // fewer lines at larger type. For example, 2/3 at any scale down to 0.55 is tried
                // before 2/2 at full size.
                if (height - margin <= maxTextH) {
                    runs = candidate
                    break
                }
                percent -= 5
            }
            if (runs != null) break
        }
        // Nothing fit: smallest type, one name line, no subtitle.
        return CompactPlan(
            page,
            runs ?: buildRuns(
                px = px, margin = margin, textColW = textColW, gap = gap,
                scale = 0.55, orderNo = orderNo, itemLabel = itemIndex,
                productName = productName, spec = subtitle, showFooter = showFooter,
                qr = qr, footerRight = footerRight, footerLeft = footerLeft,
                page = page, measure = metrics, inner = inner,
                nameLines = 1, specLines = 0,
            ).first,
            qr,
        )
    }

    private fun buildRuns(
        px: Double,
        margin: Float,
        textColW: Float,
        gap: Float,
        scale: Double,
        orderNo: String,
        itemLabel: String,
        productName: String,
        spec: String,
        showFooter: Boolean,
        qr: QrBox?,
        footerRight: String?,
        footerLeft: String?,
        page: Page,
        measure: Metrics,
        inner: Float,
        nameLines: Int,
        specLines: Int,
    ): Pair<List<Run>, Float> {
        val titleSize = (3.4 * px * scale).toFloat()
        val nameSize = (4.2 * px * scale).toFloat()
        val specSize = (2.9 * px * scale).toFloat()
        // Footer type does not shrink with scale.
        val footSize = (2.5 * px).toFloat()
        val lineGap = (0.4 * px * scale).toFloat()

        val runs = ArrayList<Run>()
        // y is the top of the next line. put() turns it into a baseline by adding the ascent.
        var y = margin
        fun put(text: String, x: Float, size: Float, bold: Boolean) {
            val baseline = y + measure.ascent(size, bold)
            runs += Run(text, x, baseline, size, bold)
        }
        fun lineH(size: Float, bold: Boolean): Float = measure.ascent(size, bold) + measure.descent(size, bold)

        // Header row: order number (left, 1 line) · per-item index (right), "1/1" when blank.
        val indexLabel = itemLabel.ifBlank { "1/1" }
        val idxW = measure.width(indexLabel, titleSize, true)
        // This width is kept at 1 or more, because wrap requires maxWidth > 0.
        val orderW = (textColW - idxW - gap).coerceAtLeast(1f)
        put(wrap(orderNo.ifBlank { "-" }, orderW, 1) { measure.width(it, titleSize, true) }.firstOrNull() ?: "-", margin, titleSize, true)
        put(indexLabel, margin + textColW - idxW, titleSize, true)
        y += lineH(titleSize, true) + lineGap

        // Product name, up to nameLines lines.
        for (ln in wrap(productName.ifBlank { "-" }, textColW, nameLines) { measure.width(it, nameSize, true) }) {
            put(ln, margin, nameSize, true)
            y += lineH(nameSize, true) + lineGap
        }
        // ── Subtitle (MANUAL badge · spec), up to specLines lines, skipped at 0 ──
        if (specLines > 0) {
            for (ln in wrap(spec, textColW, specLines) { measure.width(it, specSize, false) }) {
                put(ln, margin, specSize, false)
                y += lineH(specSize, false) + lineGap
            }
        }
        if (showFooter) {
            // Footer baseline sits on the bottom margin, leaving room for the descent.
            val baseline = page.heightDots - margin - measure.descent(footSize, false)
            val footAscent = baseline - measure.ascent(footSize, false)
            // The footer spans the full inner width unless the QR reaches into the footer band.
            val qrReachesFooter = qr != null && qr.y + qr.side > footAscent
            // The footer widens to the full inner width only when the QR ends above the footer's
            // top.
            val textBudget = if (qrReachesFooter) textColW else inner
            val rightWidth = footerRight?.takeIf { it.isNotBlank() }
                ?.let { measure.width(it, footSize, false) } ?: 0f
            val leftTextW = (textBudget - rightWidth - gap).coerceAtLeast(1f)
            val leftLine = footerLeft?.takeIf { it.isNotBlank() }
                ?.let { wrap(it, leftTextW, 1) { s -> measure.width(s, footSize, false) }.firstOrNull() }
            if (leftLine != null) runs += Run(leftLine, margin, baseline, footSize, false)
            if (!footerRight.isNullOrBlank()) {
                // The right footer text is right-aligned to the budget edge and is not wrapped.
                runs += Run(footerRight, margin + textBudget - rightWidth, baseline, footSize, false)
            }
        }
        // The height is the bottom of the last text line measured from the page top, with the
        // trailing gap removed. The footer is not included.
        return runs to (y - lineGap)
    }

    /**
     * Greedy word-wrap on code points, breaking after whitespace, '/' or '-'. At most
     * [maxLines] lines; when text remains, the last line ends with an ellipsis. Blank
     * lines are dropped.
     */
    fun wrap(text: String, maxWidth: Float, maxLines: Int, measure: (String) -> Float): List<String> {
        require(maxWidth > 0f && maxLines > 0)
        val t = text.trim()
        // Blank text becomes "-", so at least one line is always returned.
        val cps = (if (t.isEmpty()) "-" else t).codePoints().toArray()
        val lines = ArrayList<String>()
        var i = 0
        while (i < cps.size && lines.size < maxLines) {
            var end = i
            var lastSpace = -1
            while (end < cps.size) {
                // Each step re-measures the whole prefix. With width = code points and maxWidth 6,
                // "Iced latte" gives ["Iced", "latte"], or ["Iced…"] when maxLines is 1.
                if (measure(cps.copyOfRange(i, end + 1).codePointString()) > maxWidth) break
                val cp = cps[end]
                // The break goes after the delimiter, so "/" and "-" stay on the first line.
                if (Character.isWhitespace(cp) || cp == '/'.code || cp == '-'.code) lastSpace = end + 1
                end++
            }
            if (end == cps.size) {
                lines += cps.copyOfRange(i, end).codePointString().trim()
                break
            }
            // With no break point, the line is hard-broken at the width. At least one code point
            // is always taken, so the loop progresses even when a single glyph is too wide.
            val brk = if (lastSpace > i) lastSpace else maxOf(i + 1, end)
            var line = cps.copyOfRange(i, brk).codePointString().trim()
            i = brk
            while (i < cps.size && Character.isWhitespace(cps[i])) i++
            if (lines.size == maxLines - 1 && i < cps.size) {
                while (line.isNotEmpty() && measure("$line…") > maxWidth) line = line.dropLastCodePoint()
                line = (line + '…').ifEmpty { "…" }
                while (measure(line) > maxWidth && line.codePointCount(0, line.length) > 1) {
                    // dropLast(1) removes '…', which is one UTF-16 unit, and then one whole code
                    // point.
                    line = line.dropLast(1).dropLastCodePoint() + '…'
                }
                i = cps.size
            }
            lines += line
        }
        // Dropping blank lines means the result can be shorter than the number of lines built.
        return lines.filter { it.isNotBlank() }
    }

    private fun IntArray.codePointString(): String = buildString {
        for (cp in this@codePointString) appendCodePoint(cp)
    }

    private fun String.dropLastCodePoint(): String {
        val count = codePointCount(0, length)
        // Cutting at a code-point offset keeps surrogate pairs intact.
        return if (count <= 1) "" else substring(0, offsetByCodePoints(0, count - 1))
    }
}
