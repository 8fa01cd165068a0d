package com.pelnoza.poshost

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.Log
import kotlin.math.roundToInt

/**
 * Draws what the till prints as black-on-white bitmaps: receipts, table QR cards and queue
 * tickets at the receipt paper's width, and cup labels at the size of the label stock. Text is
 * wrapped with [ReceiptText.wrapClusters], cup labels are laid out by [CupLabelLayout], and QR
 * codes come from [qr] (content, width, height), which may give none.
 *
 * Sizes are in printer dots (8 per mm on receipt printers), so type keeps its physical size on
 * 58 mm and 80 mm paper and wider paper fits more per line.
 */
class ReceiptRenderer(
    private val qr: (String, Int, Int) -> Bitmap?,
    private val paperWidthDots: Int,
    /** Blank dots added below every paper print, so its end clears a hand-tear bar. */
    private val handTearOffset: () -> Int,
) {
    enum class Kind { RECEIPT, CUP_LABEL, TABLE_QR, QUEUE_TICKET }

    data class Store(
        val name: String,
        val branch: String? = null,
        val address: String? = null,
        val phone: String? = null,
    )

    data class Meta(val label: String, val value: String)

    data class Line(
        val name: String,
        val qty: String,
        val unitPrice: String,
        val amount: String,
        val modifiers: List<String>,
    )

    data class Summary(val label: String, val amount: String, val bold: Boolean = false)

    /** One printout; each kind reads only its own fields (see [ReceiptJson]). */
    data class Receipt(
        val kind: Kind,
        val store: Store,
        val metas: List<Meta> = emptyList(),
        val lines: List<Line> = emptyList(),
        val summaries: List<Summary> = emptyList(),
        val paidLines: List<Summary> = emptyList(),
        val paymentMethod: String? = null,
        val qrContent: String? = null,
        val footerText: String? = null,
        val pickupNumber: String? = null,
        val pickupLabel: String? = null,
        val qrTitle: String? = null,
        val qrCaption: String? = null,
        val docTitle: String? = null,
        val itemHeaderLeft: String? = null,
        val itemHeaderRight: String? = null,
        val heading: String? = null,
        val tableLabel: String? = null,
        val tableSubtitle: String? = null,
        val queueNumber: String? = null,
        val queueInfo: String? = null,
        val queueWaitingAhead: String? = null,
        val queueEstimated: String? = null,
        val queueTime: String? = null,
        val cupOrderNo: String? = null,
        val cupItemIndex: String? = null,
        val cupProductName: String? = null,
        val cupPriceLabel: String? = null,
        val cupSpecText: String? = null,
        val cupDateText: String? = null,
        val cupMode: String? = null,
    )

    /**
     * Renders [receipt] at the paper width, followed by the hand-tear offset. A cup label sent to
     * the receipt printer is drawn as a label as wide as the paper and
     * [CupLabelLayout.FOOTER_MIN_HEIGHT_MM] tall.
     */
    fun render(receipt: Receipt): Bitmap {
        val p = Paints()
        val sheet = when (receipt.kind) {
            Kind.RECEIPT -> receiptSheet(receipt, p)
            Kind.TABLE_QR -> tableQrSheet(receipt, p)
            Kind.QUEUE_TICKET -> queueTicketSheet(receipt, p)
            Kind.CUP_LABEL -> {
                val widthMm = (paperWidthDots * 25.4 / RECEIPT_DPI).roundToInt().coerceIn(20, 100)
                val face = renderCupLabelForStock(receipt, widthMm, CupLabelLayout.FOOTER_MIN_HEIGHT_MM, RECEIPT_DPI, false)
                val bitmap = Bitmap.createBitmap(paperWidthDots, face.height + handTearOffset(), Bitmap.Config.ARGB_8888)
                Canvas(bitmap).apply { drawColor(Color.WHITE); drawBitmap(face, 0f, 0f, null) }
                return bitmap
            }
        }
        return sheet.toBitmap(handTearOffset())
    }

    /**
     * Renders a cup label exactly the size of the label stock ([CupLabelLayout.page]): the compact
     * face for labels up to [CupLabelLayout.COMPACT_MAX_HEIGHT_MM] tall, the tall face otherwise.
     * [explicitLabelSize] tells whether the size came from the request rather than the printer
     * profile; it is logged so a label printed on the wrong stock can be traced.
     */
    fun renderCupLabelForStock(
        receipt: Receipt,
        widthMm: Int,
        heightMm: Int,
        dpi: Int,
        explicitLabelSize: Boolean,
    ): Bitmap {
        Log.i(TAG, "cup label ${widthMm}x${heightMm} mm @$dpi dpi explicitSize=$explicitLabelSize")
        val page = CupLabelLayout.page(widthMm, heightMm, dpi)
        val bitmap = Bitmap.createBitmap(page.widthDots, page.heightDots, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val metrics = PaintMetrics()
        // Only machine-made cups carry a QR; any other mode is made by hand.
        val manual = receipt.cupMode != "machine"
        val content = receipt.qrContent
        if (CupLabelLayout.isCompact(heightMm)) {
            val plan = CupLabelLayout.compact(
                widthMm = widthMm,
                heightMm = heightMm,
                dpi = dpi,
                orderNo = receipt.cupOrderNo ?: "-",
                itemIndex = receipt.cupItemIndex ?: "1/1",
                productName = receipt.cupProductName ?: "-",
                specText = receipt.cupSpecText,
                manual = manual,
                hasQr = content != null,
                footerLeft = receipt.cupDateText,
                footerRight = receipt.cupPriceLabel,
                metrics = metrics,
            )
            for (run in plan.runs) canvas.drawText(run.text, run.x, run.baseline, metrics.paint(run.sizePx, run.bold))
            if (plan.qr != null && content != null) drawQr(canvas, content, plan.qr.x, plan.qr.y, plan.qr.side)
        } else {
            tallCupLabel(canvas, page, dpi, receipt, manual, metrics)
        }
        return bitmap
    }

    /**
     * Labels taller than [CupLabelLayout.COMPACT_MAX_HEIGHT_MM]: header, name and subtitle across
     * the content width, the QR centred under them, date (left) and price (right) on the bottom
     * line. Type sizes are those of the compact face at full scale.
     */
    private fun tallCupLabel(
        canvas: Canvas,
        page: CupLabelLayout.Page,
        dpi: Int,
        receipt: Receipt,
        manual: Boolean,
        metrics: PaintMetrics,
    ) {
        val px = dpi / 25.4
        val left = page.marginDots.toFloat()
        val width = page.contentWidthDots.toFloat()
        val gap = (1.5 * px).toFloat()
        val titleSize = (3.4 * px).toFloat()
        val nameSize = (4.2 * px).toFloat()
        val specSize = (2.9 * px).toFloat()
        val footSize = (2.5 * px).toFloat()
        // y is the top of the next line.
        var y = left
        fun put(text: String, x: Float, size: Float, bold: Boolean) =
            canvas.drawText(text, x, y + metrics.ascent(size, bold), metrics.paint(size, bold))
        fun next(size: Float, bold: Boolean) {
            y += metrics.ascent(size, bold) + metrics.descent(size, bold) + (0.4 * px).toFloat()
        }

        val index = receipt.cupItemIndex ?: "1/1"
        val indexWidth = metrics.width(index, titleSize, true)
        val orderWidth = (width - indexWidth - gap).coerceAtLeast(1f)
        put(CupLabelLayout.wrap(receipt.cupOrderNo ?: "-", orderWidth, 1) { metrics.width(it, titleSize, true) }.firstOrNull() ?: "-", left, titleSize, true)
        put(index, left + width - indexWidth, titleSize, true)
        next(titleSize, true)
        for (text in CupLabelLayout.wrap(receipt.cupProductName ?: "-", width, 3) { metrics.width(it, nameSize, true) }) {
            put(text, left, nameSize, true)
            next(nameSize, true)
        }
        // The same subtitle as the compact face: MANUAL badge · spec, or "Standard".
        val spec = receipt.cupSpecText?.trim()?.takeIf { it.isNotEmpty() }
        val subtitle = listOfNotNull(if (manual) "MANUAL" else null, spec).joinToString(" · ").ifEmpty { "Standard" }
        for (text in CupLabelLayout.wrap(subtitle, width, 3) { metrics.width(it, specSize, false) }) {
            put(text, left, specSize, false)
            next(specSize, false)
        }
        receipt.qrContent?.let { drawQr(canvas, it, (page.widthDots - page.qrDots) / 2, (y + gap).roundToInt(), page.qrDots) }
        val baseline = page.heightDots - page.marginDots - metrics.descent(footSize, false)
        val footPaint = metrics.paint(footSize, false)
        receipt.cupDateText?.let { canvas.drawText(it, left, baseline, footPaint) }
        receipt.cupPriceLabel?.let { canvas.drawText(it, left + width - footPaint.measureText(it), baseline, footPaint) }
    }

    private fun drawQr(canvas: Canvas, content: String, x: Int, y: Int, side: Int) {
        val code = qr(content, side, side) ?: return
        // A null paint scales without filtering, so modules stay sharp.
        canvas.drawBitmap(code, null, Rect(x, y, x + side, y + side), null)
    }

    // -- paper layouts -------------------------------------------------------

    /**
     * Store header, document title, pickup number, metas, items, summaries, payments, QR and
     * footer, each section after a dashed rule and left out when empty.
     */
    private fun receiptSheet(r: Receipt, p: Paints): Sheet {
        val s = Sheet(paperWidthDots)
        storeHeader(s, r.store, p)
        r.docTitle?.let { centered(s, it, p.bold) }
        r.pickupNumber?.let {
            rule(s, p)
            r.pickupLabel?.let { label -> centered(s, label, p.normal) }
            centered(s, it, p.big, 1)
        }
        if (r.metas.isNotEmpty()) {
            rule(s, p)
            r.metas.forEach { kvRow(s, it.label, it.value, p.normal) }
        }
        val header = r.itemHeaderLeft != null || r.itemHeaderRight != null
        if (header || r.lines.isNotEmpty()) {
            rule(s, p)
            if (header) {
                sides(s, r.itemHeaderLeft.orEmpty(), r.itemHeaderRight.orEmpty(), p.bold)
                rule(s, p)
            }
            r.lines.forEach { itemRow(s, it, p) }
        }
        if (r.summaries.isNotEmpty()) {
            rule(s, p)
            r.summaries.forEach { amountRow(s, it, if (it.bold) p.total else p.normal) }
        }
        if (r.paidLines.isNotEmpty() || r.paymentMethod != null) {
            rule(s, p)
            r.paidLines.forEach { amountRow(s, it, if (it.bold) p.total else p.normal) }
            r.paymentMethod?.let { kvRow(s, PAYMENT_LABEL, it, p.normal) }
        }
        r.qrContent?.let {
            rule(s, p)
            r.qrTitle?.let { title -> centered(s, title, p.bold) }
            qrBlock(s, it, minOf(s.contentWidth.toInt(), RECEIPT_QR_DOTS))
            r.qrCaption?.let { caption -> centered(s, caption, p.small) }
        }
        r.footerText?.let {
            rule(s, p)
            centered(s, it, p.normal)
        }
        return s
    }

    /** Store, heading, the table in large type, subtitle, and a QR most of the paper wide. */
    private fun tableQrSheet(r: Receipt, p: Paints): Sheet {
        val s = Sheet(paperWidthDots)
        storeHeader(s, r.store, p)
        r.heading?.let { centered(s, it, p.bold) }
        r.tableLabel?.let { centered(s, it, p.big, 2) }
        r.tableSubtitle?.let { centered(s, it, p.normal) }
        r.qrContent?.let {
            s.y += LINE_GAP
            qrBlock(s, it, (s.contentWidth * TABLE_QR_SHARE).roundToInt())
        }
        return s
    }

    /** Store, heading, the queue number in the largest type, its details, QR and footer. */
    private fun queueTicketSheet(r: Receipt, p: Paints): Sheet {
        val s = Sheet(paperWidthDots)
        storeHeader(s, r.store, p)
        r.heading?.let { centered(s, it, p.bold) }
        rule(s, p)
        centered(s, r.queueNumber ?: "-", p.huge, 1)
        r.queueInfo?.let { centered(s, it, p.normal) }
        listOfNotNull(r.queueWaitingAhead, r.queueEstimated, r.queueTime).forEach { centered(s, it, p.normal) }
        r.qrContent?.let { qrBlock(s, it, minOf(s.contentWidth.toInt(), RECEIPT_QR_DOTS)) }
        r.footerText?.let {
            rule(s, p)
            centered(s, it, p.normal)
        }
        return s
    }

    private fun storeHeader(s: Sheet, store: Store, p: Paints) {
        centered(s, store.name, p.title, 2)
        store.branch?.let { centered(s, it, p.normal) }
        store.address?.let { centered(s, it, p.small) }
        store.phone?.let { centered(s, it, p.small) }
    }

    /** Each line of [text] centred and wrapped to the content width; blank lines are left out. */
    private fun centered(s: Sheet, text: String, paint: Paint, maxLines: Int = 3) {
        for (paragraph in text.split('\n')) {
            if (paragraph.isBlank()) continue
            for (line in ReceiptText.wrapClusters(paragraph, s.contentWidth, maxLines, paint::measureText)) {
                s.text(line, (s.width - paint.measureText(line)) / 2f, paint)
                s.y += lineHeight(paint)
            }
        }
    }

    /** A dashed rule across the content width, with space above and below. */
    private fun rule(s: Sheet, p: Paints) {
        s.y += RULE_SPACE
        val top = s.y
        s.draw { canvas ->
            var x = s.left
            while (x < s.right) {
                canvas.drawRect(x, top, minOf(x + DASH, s.right), top + RULE_THICKNESS, p.ink)
                x += DASH * 2
            }
        }
        s.y += RULE_THICKNESS + RULE_SPACE
    }

    /** Label on the left (at most half the width, two lines), value right-aligned (three lines). */
    private fun kvRow(s: Sheet, label: String, value: String, paint: Paint) {
        val labelLines = ReceiptText.wrapClusters(label, s.contentWidth / 2f, 2, paint::measureText)
        val labelWidth = labelLines.maxOfOrNull { paint.measureText(it) } ?: 0f
        val valueWidth = (s.contentWidth - labelWidth - COLUMN_GAP).coerceAtLeast(1f)
        val valueLines = if (value.isBlank()) emptyList()
        else ReceiptText.wrapClusters(value, valueWidth, 3, paint::measureText)
        for (i in 0 until maxOf(labelLines.size, valueLines.size)) {
            labelLines.getOrNull(i)?.let { s.text(it, s.left, paint) }
            valueLines.getOrNull(i)?.let { s.text(it, s.right - paint.measureText(it), paint) }
            s.y += lineHeight(paint)
        }
    }

    /**
     * Quantity ("2x") in a narrow left column, the name (three lines) with the amount on its
     * first line, then the unit price and the modifiers in small type under the name.
     */
    private fun itemRow(s: Sheet, line: Line, p: Paints) {
        val qtyWidth = if (line.qty.isEmpty()) 0f else s.contentWidth * QTY_COLUMN
        val amountWidth = if (line.amount.isEmpty()) 0f else p.normal.measureText(line.amount) + COLUMN_GAP
        val nameX = s.left + qtyWidth
        val nameWidth = (s.contentWidth - qtyWidth - amountWidth).coerceAtLeast(1f)
        val qtyLines = if (line.qty.isEmpty()) emptyList()
        else ReceiptText.wrapClusters("${line.qty}x", (qtyWidth - COLUMN_GAP).coerceAtLeast(1f), 2, p.normal::measureText)
        val nameLines = ReceiptText.wrapClusters(line.name, nameWidth, 3, p.normal::measureText)
        if (line.amount.isNotEmpty()) s.text(line.amount, s.right - p.normal.measureText(line.amount), p.normal)
        for (i in 0 until maxOf(qtyLines.size, nameLines.size)) {
            qtyLines.getOrNull(i)?.let { s.text(it, s.left, p.normal) }
            nameLines.getOrNull(i)?.let { s.text(it, nameX, p.normal) }
            s.y += lineHeight(p.normal)
        }
        if (line.unitPrice.isNotEmpty()) {
            s.text("@ ${line.unitPrice}", nameX, p.small)
            s.y += lineHeight(p.small)
        }
        for (modifier in line.modifiers) {
            for (text in ReceiptText.wrapClusters("+ $modifier", s.right - nameX, 2, p.small::measureText)) {
                s.text(text, nameX, p.small)
                s.y += lineHeight(p.small)
            }
        }
    }

    /** Label on the left (two lines), the amount right-aligned on its first line. */
    private fun amountRow(s: Sheet, summary: Summary, paint: Paint) {
        val amountWidth = if (summary.amount.isEmpty()) 0f else paint.measureText(summary.amount) + COLUMN_GAP
        val labelWidth = (s.contentWidth - amountWidth).coerceAtLeast(1f)
        val labelLines = ReceiptText.wrapClusters(summary.label, labelWidth, 2, paint::measureText)
        if (summary.amount.isNotEmpty()) s.text(summary.amount, s.right - paint.measureText(summary.amount), paint)
        for (text in labelLines) {
            s.text(text, s.left, paint)
            s.y += lineHeight(paint)
        }
    }

    /** One unwrapped line: [left] at the left edge, [right] right-aligned. */
    private fun sides(s: Sheet, left: String, right: String, paint: Paint) {
        s.text(left, s.left, paint)
        s.text(right, s.right - paint.measureText(right), paint)
        s.y += lineHeight(paint)
    }

    /** The QR of [content], [side] dots square and centred; nothing when [qr] gives none. */
    private fun qrBlock(s: Sheet, content: String, side: Int) {
        val code = qr(content, side, side) ?: return
        val x = (s.width - side) / 2
        val y = s.y.roundToInt()
        s.draw { it.drawBitmap(code, null, Rect(x, y, x + side, y + side), null) }
        s.y += side + LINE_GAP
    }

    private fun lineHeight(paint: Paint): Float = paint.descent() - paint.ascent() + LINE_GAP

    /**
     * A paper layout in progress: drawing steps are recorded while [y] grows, then replayed on a
     * bitmap just tall enough for them.
     */
    private class Sheet(val width: Int) {
        private val steps = ArrayList<(Canvas) -> Unit>()
        val left = MARGIN.toFloat()
        val right = (width - MARGIN).toFloat()
        val contentWidth = right - left

        /** Top of the next line. */
        var y = MARGIN.toFloat()

        fun draw(step: (Canvas) -> Unit) {
            steps += step
        }

        /** One line of [text] with its top at [y]; [y] does not move. */
        fun text(text: String, x: Float, paint: Paint) {
            val baseline = y - paint.ascent()
            steps += { it.drawText(text, x, baseline, paint) }
        }

        fun toBitmap(extraBottom: Int): Bitmap {
            val bitmap = Bitmap.createBitmap(width, (y + MARGIN).roundToInt() + extraBottom, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            steps.forEach { it(canvas) }
            return bitmap
        }
    }

    /** The paints of one render; Paint is not thread-safe and renders run on worker threads. */
    private class Paints {
        val small = textPaint(SMALL_TEXT, false)
        val normal = textPaint(NORMAL_TEXT, false)
        val bold = textPaint(NORMAL_TEXT, true)
        val total = textPaint(TOTAL_TEXT, true)
        val title = textPaint(TITLE_TEXT, true)
        val big = textPaint(BIG_TEXT, true)
        val huge = textPaint(HUGE_TEXT, true)
        val ink = Paint().apply { color = Color.BLACK }
    }

    /** [CupLabelLayout.Metrics] measured with real paints, one per size and weight. */
    private class PaintMetrics : CupLabelLayout.Metrics {
        private val paints = HashMap<Pair<Float, Boolean>, Paint>()

        fun paint(sizePx: Float, bold: Boolean): Paint = paints.getOrPut(sizePx to bold) { textPaint(sizePx, bold) }

        override fun width(text: String, sizePx: Float, bold: Boolean): Float = paint(sizePx, bold).measureText(text)

        override fun ascent(sizePx: Float, bold: Boolean): Float = -paint(sizePx, bold).ascent()

        override fun descent(sizePx: Float, bold: Boolean): Float = paint(sizePx, bold).descent()
    }

    private companion object {
        const val TAG = "ReceiptRenderer"

        /** Receipt printers print 203 dpi (8 dots per mm). */
        const val RECEIPT_DPI = 203

        const val MARGIN = 8
        const val LINE_GAP = 4f
        const val COLUMN_GAP = 12f
        const val RULE_SPACE = 6f
        const val RULE_THICKNESS = 2f
        const val DASH = 6f

        const val SMALL_TEXT = 20f
        const val NORMAL_TEXT = 24f
        const val TOTAL_TEXT = 28f
        const val TITLE_TEXT = 32f
        const val BIG_TEXT = 56f
        const val HUGE_TEXT = 96f

        /** Share of the content width taken by the quantity column. */
        const val QTY_COLUMN = 0.16f

        /** QR side on receipts and queue tickets (30 mm), at most the content width. */
        const val RECEIPT_QR_DOTS = 240

        /** Share of the content width the table QR takes. */
        const val TABLE_QR_SHARE = 0.8f

        const val PAYMENT_LABEL = "ชำระโดย 支付方式 Payment"

        fun textPaint(size: Float, bold: Boolean): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = size
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }
}
