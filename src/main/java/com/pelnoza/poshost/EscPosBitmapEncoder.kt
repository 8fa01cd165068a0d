package com.pelnoza.poshost

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream

/**
 * ESC/POS bytes for a rendered receipt on the raw routes (built-in USB and iMin): ESC @, the
 * image as GS v 0 raster bands, then GS V 66 0, which feeds the last line past the cutter and
 * cuts. Those routes get no separate feed, so the cut is part of the job.
 */
object EscPosBitmapEncoder {
    /** Rows per GS v 0 command; many printers refuse taller raster blocks. */
    const val BAND_ROWS = 256

    private val INIT = byteArrayOf(0x1B, 0x40)
    private val FEED_AND_CUT = byteArrayOf(0x1D, 0x56, 0x42, 0x00)

    fun encode(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        // Each row is padded to whole bytes; the most significant bit is the leftmost dot.
        val bytesPerRow = (width + 7) / 8
        val out = ByteArrayOutputStream()
        out.write(INIT)
        val pixels = IntArray(width)
        val row = ByteArray(bytesPerRow)
        var top = 0
        while (top < height) {
            val rows = minOf(BAND_ROWS, height - top)
            out.write(
                byteArrayOf(
                    0x1D, 0x76, 0x30, 0x00,
                    (bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte(),
                    (rows and 0xFF).toByte(), (rows shr 8).toByte(),
                ),
            )
            for (y in top until top + rows) {
                bitmap.getPixels(pixels, 0, width, 0, y, width, 1)
                row.fill(0)
                for (x in 0 until width) {
                    if (isBlack(pixels[x])) row[x / 8] = (row[x / 8].toInt() or (0x80 ushr (x % 8))).toByte()
                }
                out.write(row)
            }
            top += rows
        }
        out.write(FEED_AND_CUT)
        return out.toByteArray()
    }

    /** Transparent pixels are blank paper; others print when darker than mid-grey. */
    private fun isBlack(pixel: Int): Boolean {
        if (Color.alpha(pixel) < 128) return false
        val luma = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
        return luma < 128
    }
}
