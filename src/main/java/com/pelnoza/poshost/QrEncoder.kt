package com.pelnoza.poshost

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** Pure-Java QR codes (zxing core), so receipts get a QR on every printer route. */
object QrEncoder {

    /**
     * A black-on-white [sizePx]×[sizePx] QR of [data] in UTF-8, or null when it cannot be encoded
     * (empty data, a size below 1, or data too long for a QR code).
     */
    fun encode(data: String, sizePx: Int): Bitmap? {
        if (data.isEmpty() || sizePx < 1) return null
        val matrix = try {
            QRCodeWriter().encode(
                data,
                BarcodeFormat.QR_CODE,
                sizePx,
                sizePx,
                // Printed receipts and labels already leave white paper around the code, so a
                // one-module quiet zone keeps the modules as large as the size allows.
                mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1),
            )
        } catch (e: Exception) {
            return null
        }
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                pixels[y * width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
