package com.example.templates

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream

/** Fabrique le QR code du ticket, en image PNG intégrée directement dans le HTML. */
object TicketQr {
    /** Longueur maximale acceptée pour le contenu du QR code. */
    private const val MAX_QR_INPUT_LENGTH: Int = 256

    /**
     * Produit un QR code PNG encodé en base64 dans une balise img.
     */
    fun image(code: String): String {
        // Throws IllegalArgumentException on an empty code or one longer than 256 characters,
        // before any encoding work.
        require(code.length in 1..MAX_QR_INPUT_LENGTH)
        val size = 240
        val matrix = QRCodeWriter().encode(
            code,
            BarcodeFormat.QR_CODE,
            size,
            size,
            mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 2,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            ),
        )
        // The pixel array is row-major: index % size is the column and index / size is the row.
        // This matches setPixels with a stride of size.
        val pixels = IntArray(size * size) { index ->
            if (matrix[index % size, index / size]) Color.BLACK else Color.WHITE
        }
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size)
        val png = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
        // Recycling is done only after compress has written the PNG bytes into the stream.
        bitmap.recycle()
        // NO_WRAP keeps the base64 on one line, so no line breaks end up inside the src attribute.
        val src = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        return "<img alt=\"QR du code Wi-Fi\" style=\"display:block;width:100%;height:auto;image-rendering:pixelated\" src=\"$src\">"
    }
}
