/*
 * Packs a bitmap into an ESC/POS raster image command (GS v 0, normal mode), one bit per pixel.
 * The header carries the row width in bytes and the height, each as two little-endian bytes. Rows
 * follow top to bottom. The public overload thresholds Android pixels into the predicate-based
 * encoder.
 */
package com.pelnoza.poshost

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

object EscPosBitmapEncoder {
    /**
     * Alpha is masked off, and the RGB value is compared as one integer, so the red channel
     * dominates the threshold.
     */
    fun encode(bitmap: Bitmap): ByteArray = encode(bitmap.width, bitmap.height) { x, y ->
        (bitmap.getPixel(x, y) and 0x00FFFFFF) < 0x808080
    }

    internal fun encode(width: Int, height: Int, isBlack: (Int, Int) -> Boolean): ByteArray {
        require(width in 1..2048 && height in 1..8192)
        // Bytes per row rounds up: width 385 gives 49 bytes, and the unused trailing bits stay
        // white.
        val xl = (width + 7) / 8
        val output = ByteArrayOutputStream(xl * height + 8)
        output.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
        output.write(xl and 0xFF)
        output.write(xl shr 8 and 0xFF)
        output.write(height and 0xFF)
        output.write(height shr 8 and 0xFF)
        for (y in 0 until height) {
            for (byteIndex in 0 until xl) {
                var value = 0
                for (bit in 0 until 8) {
                    val x = byteIndex * 8 + bit
                    // The most significant bit is the leftmost pixel of each group of eight.
                    if (x < width && isBlack(x, y)) value = value or (0x80 shr bit)
                }
                output.write(value)
            }
        }
        output.write(byteArrayOf())
        return output.toByteArray()
    }
}
