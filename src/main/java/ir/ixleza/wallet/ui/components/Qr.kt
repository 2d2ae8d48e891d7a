/*
 * Encodes text into a square QR bitmap with ZXing, and decodes base64 data-URL images back into
 * bitmaps. Both functions return null rather than throwing when anything fails.
 */
package ir.ixleza.wallet.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * تولید بیت‌مپ QR با ZXing + decode از data:image.
 */
object Qr {
    fun generate(content: String, size: Int = 760): Bitmap? = try {
        // A margin of 1 keeps a one-module quiet zone.
        val hints = mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Colors dark modules teal and the rest white, one setPixel call per pixel. At the default
        // size that is 760 × 760 = 577,600 calls.
        for (x in 0 until size) for (y in 0 until size) bmp.setPixel(x, y, if (matrix.get(x, y)) 0xFF0C7569.toInt() else Color.WHITE)
        bmp
    } catch (_: Exception) {
        null
    }

    /** data:image/png;base64,… */
    fun fromDataUrl(dataUrl: String): Bitmap? = try {
        // Input without a "base64," marker gives an empty string, so it returns null without
        // decoding.
        val b64 = dataUrl.substringAfter("base64,", "")
        if (b64.isEmpty()) null
        else {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    } catch (_: Exception) {
        null
    }
}
