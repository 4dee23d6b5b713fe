/*
 * Turns a string into a QR code image and shows it in Compose. QrCodeView gets its bitmap from
 * QrCodeUtil.generateBitmap, caches it, and wraps it in a rounded surface; when generation yields
 * null, nothing is drawn.
 */
package com.example.petrolheadtalk.util

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

@Composable
fun QrCodeView(
    content: String,
    modifier: Modifier = Modifier,
    size: Int = 512,
    backgroundColor: Color = Color.White
) {
    // Keyed on content and size only, so the code is re-encoded when either changes, while changes
    // to backgroundColor or modifier reuse the cached bitmap.
    val qrBitmap = remember(content, size) { QrCodeUtil.generateBitmap(content, size) }
    if (qrBitmap != null) {
        // backgroundColor fills only the surface and padding, while the bitmap's own light modules
        // stay white.
        Surface(modifier = modifier, shape = RoundedCornerShape(16.dp), color = backgroundColor) {
            Image(bitmap = qrBitmap.asImageBitmap(), contentDescription = "QR-Code", modifier = Modifier.padding(12.dp))
        }
    }
}

/**
 * Encodes text as a black-on-white QR code bitmap.
 */
object QrCodeUtil {
    /**
     * Returns null for blank content or when encoding fails. The bitmap takes the matrix size, which
     * is larger than size when the code does not fit.
     */
    fun generateBitmap(content: String, size: Int): Bitmap? {
        if (content.isBlank()) return null
        return try {
            val hints = mapOf(EncodeHintType.MARGIN to 1)
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
            val width = matrix.width
            val height = matrix.height
            // Fills pixels row by row: index i maps to column i % width and row i / width, so with
            // width 4, i = 6 reads module (2, 1).
            val pixels = IntArray(width * height) { i ->
                if (matrix[i % width, i / width]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
            }
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        } catch (e: Exception) {
            null
        }
    }
}
