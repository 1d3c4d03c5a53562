/*
 * Encodes with ZXing into a BitMatrix, copies it pixel by pixel into an ARGB_8888 bitmap, and
 * returns null on any failure.
 */
package com.braderel.douyaorg.utils.QRCode

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

object QRCodeUtil {
    /** A size x size black-on-white QR code of content, or null when it can't be encoded. */
    @JvmStatic
    fun createQRCodeBitmap(content: String, size: Int): Bitmap? = try {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1))
        // Index i maps to x = i % size and y = i / size, the row-major order createBitmap expects:
        // with size 200, i = 401 is pixel (1, 2).
        val pixels = IntArray(size * size) { if (matrix.get(it % size, it / size)) Color.BLACK else Color.WHITE }
        Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    } catch (e: Exception) {
        null
    }
}
