/*
 * Rasterises a label image into a single TSPL print job for gap stock. The image is scaled to fit
 * the printable dots and centred. Its inked bounds are then widened to whole bytes horizontally,
 * and only that region is packed into a one-bit BITMAP payload. The Bitmap overload only supplies
 * a luminance threshold as isBlack.
 */
package com.pelnoza.poshost

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Fits a label image onto a gap-stock TSPL page and emits only the inked-pixel bounds. */
object TsplBitmapEncoder {
    fun encode(
        bitmap: Bitmap,
        widthMm: Int = 40,
        heightMm: Int = 30,
        dpi: Int = 203,
        invertRaster: Boolean = false,
        gapMm: Int = TsplLabelCalibration.GAP_MM,
    ): ByteArray = encode(
        sourceWidth = bitmap.width,
        sourceHeight = bitmap.height,
        isBlack = { x, y -> Color.luminance(bitmap.getPixel(x, y)) < 0.55f },
        widthMm = widthMm,
        heightMm = heightMm,
        dpi = dpi,
        invertRaster = invertRaster,
        gapMm = gapMm,
    )

    fun encode(
        sourceWidth: Int,
        sourceHeight: Int,
        isBlack: (Int, Int) -> Boolean,
        widthMm: Int = 40,
        heightMm: Int = 30,
        dpi: Int = 203,
        invertRaster: Boolean = false,
        gapMm: Int = TsplLabelCalibration.GAP_MM,
    ): ByteArray {
        require(sourceWidth > 0 && sourceHeight > 0) { "source bitmap must be non-empty" }
        require(widthMm in 20..100 && heightMm in 25..150) { "unsafe label dimensions" }
        require(dpi in 180..600) { "unsupported dpi" }
        // At 203 dpi a 40 x 30 mm label gives 40 × 7.992 = 319.7, rounded to 320, by 30 × 7.992 =
        // 239.8, rounded to 240 dots.
        val printableWidth = (widthMm * (dpi / 25.4)).roundToInt().coerceAtLeast(8)
        val printableHeight = (heightMm * (dpi / 25.4)).roundToInt().coerceAtLeast(1)
        // Taking the smaller ratio keeps the aspect ratio. A 640 x 240 source gets scale 0.5 and
        // becomes 320 x 120, centred with originY 60.
        val scale = min(printableWidth.toDouble() / sourceWidth, printableHeight.toDouble() / sourceHeight)
        val scaledWidth = (sourceWidth * scale).roundToInt().coerceIn(1, printableWidth)
        val scaledHeight = (sourceHeight * scale).roundToInt().coerceIn(1, printableHeight)
        val originX = (printableWidth - scaledWidth) / 2
        val originY = (printableHeight - scaledHeight) / 2
        fun inked(x: Int, y: Int): Boolean {
            // Nearest-neighbour mapping back to source pixels; the Long product keeps large sizes
            // from overflowing Int.
            val sx = (sourceWidth.toLong() * x / scaledWidth).toInt().coerceAtMost(sourceWidth - 1)
            val sy = (sourceHeight.toLong() * y / scaledHeight).toInt().coerceAtMost(sourceHeight - 1)
            return isBlack(sx, sy)
        }
        // The sentinels start out crossed, so hasInk stays false when no pixel is inked.
        var left = scaledWidth
        var top = scaledHeight
        var right = -1
        var bottom = -1
        for (y in 0 until scaledHeight) for (x in 0 until scaledWidth) if (inked(x, y)) {
            left = min(left, x); right = max(right, x); top = min(top, y); bottom = max(bottom, y)
        }
        val hasInk = right >= left && bottom >= top
        // left rounds down and right rounds up to multiples of 8. For example, ink in columns
        // 13..50 gives a crop of 8..56, keeping the crop byte-aligned and capped at scaledWidth.
        val cropLeft = if (hasInk) left / 8 * 8 else 0
        val cropRight = if (hasInk) min(scaledWidth, (right + 1 + 7) / 8 * 8) else scaledWidth
        val cropTop = if (hasInk) top else 0
        // With no ink, the whole scaled area is sent blank.
        val cropBottom = if (hasInk) bottom + 1 else scaledHeight
        val bitmapWidth = cropRight - cropLeft
        val bitmapHeight = cropBottom - cropTop
        val bytesPerRow = (bitmapWidth + 7) / 8
        val payloadSize = bytesPerRow * bitmapHeight
        // In invert mode the bits start set and ink clears them, so ink is always the opposite of
        // the fill.
        val payload = ByteArray(payloadSize) { if (invertRaster) 0xFF.toByte() else 0.toByte() }
        for (y in 0 until bitmapHeight) {
            val sourceY = (sourceHeight.toLong() * (cropTop + y) / scaledHeight).toInt().coerceAtMost(sourceHeight - 1)
            for (x in 0 until bytesPerRow * 8) {
                val scaledX = cropLeft + x
                // Skips padding bits past the scaled width in the last byte.
                if (scaledX >= scaledWidth) continue
                val sourceX = (sourceWidth.toLong() * scaledX / scaledWidth).toInt().coerceAtMost(sourceWidth - 1)
                if (!isBlack(sourceX, sourceY)) continue
                val idx = y * bytesPerRow + x / 8
                // Bits are MSB-first: column x % 8 == 0 maps to 0x80.
                val bit = 0x80 ushr (x % 8)
                payload[idx] = if (invertRaster) (payload[idx].toInt() and bit.inv()).toByte()
                else (payload[idx].toInt() or bit).toByte()
            }
        }
        return ByteArrayOutputStream().use { out ->
            fun text(value: String) = out.write(value.toByteArray(Charsets.US_ASCII))
            text("SIZE $widthMm mm,$heightMm mm\n")
            text("GAP $gapMm mm,0 mm\n")
            text("DIRECTION 1\n")
            text("CLS\n")
            // The position is the centring origin plus the crop offset. The raw payload bytes
            // follow straight after the header, then a newline and PRINT.
            text("BITMAP ${originX + cropLeft},${originY + cropTop},$bytesPerRow,$bitmapHeight,0,")
            out.write(payload)
            text("\nPRINT 1,1\n")
            out.toByteArray()
        }
    }
}
