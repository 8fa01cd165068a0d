package com.pelnoza.poshost

import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/** TSPL gap-sensor calibration for gap label stock, in the same command form as [TsplBitmapEncoder]. */
object TsplLabelCalibration {
    /** Gap between labels, mm; the same default gap [TsplBitmapEncoder] prints with. */
    const val GAP_MM = 2

    /**
     * SIZE and GAP describe the stock; GAPDETECT then feeds labels until the sensor has learnt
     * the label and gap lengths, which it takes in dots. Example at 203 dpi, 40×30 mm:
     * "GAPDETECT 240,16".
     */
    fun command(widthMm: Int, heightMm: Int, dpi: Int): ByteArray {
        val dotsPerMm = dpi / 25.4
        val labelDots = (heightMm * dotsPerMm).roundToInt()
        val gapDots = (GAP_MM * dotsPerMm).roundToInt()
        return ByteArrayOutputStream().use { out ->
            fun text(value: String) = out.write(value.toByteArray(Charsets.US_ASCII))
            text("SIZE $widthMm mm,$heightMm mm\n")
            text("GAP $GAP_MM mm,0 mm\n")
            text("GAPDETECT $labelDots,$gapDots\n")
            out.toByteArray()
        }
    }
}
