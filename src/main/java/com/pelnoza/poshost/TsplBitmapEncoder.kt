/*
 * Converts an image into a TSPL label print job. The Bitmap overload treats pixels with luminance
 * below 0.55 as black and passes that test to the main encode. The main encode fits the source
 * into the label's pixel area and finds the black pixels' bounding box, then packs that box into a
 * one-bit raster framed by TSPL commands. Both passes over the image share one nearest-neighbour
 * mapping, so the box found first matches the pixels packed later.
 */
package com.pelnoza.poshost

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

object TsplBitmapEncoder {
    fun encode(
        bitmap: Bitmap,
        widthMm: Int = 40,
        heightMm: Int = 30,
        dpi: Int = 203,
        invertRaster: Boolean = false,
    ): ByteArray = encode(bitmap.width, bitmap.height, { x, y -> Color.luminance(bitmap.getPixel(x, y)) < 0.55f }, widthMm, heightMm, dpi, invertRaster)

    /**
     * Scales the source to fit the label, crops the raster to the byte-aligned
     * bounding box of the black pixels and wraps it in a TSPL BITMAP job.
     */
    fun encode(
        sourceWidth: Int,
        sourceHeight: Int,
        isBlack: (Int, Int) -> Boolean,
        widthMm: Int = 40,
        heightMm: Int = 30,
        dpi: Int = 203,
        invertRaster: Boolean = false,
    ): ByteArray {
        require(sourceWidth > 0 && sourceHeight > 0) { "source bitmap must be non-empty" }
        require(widthMm in 20..100 && heightMm in 25..150) { "unsafe label dimensions" }
        require(dpi in 180..600) { "unsupported dpi" }

        // Millimetres become dots at dpi/25.4 per mm, so 40 mm at 203 dpi gives 320 and 30 mm
        // gives 240.
        val printerWidthPx = (widthMm * (dpi / 25.4)).roundToInt().coerceAtLeast(8)
        val printerHeightPx = (heightMm * (dpi / 25.4)).roundToInt().coerceAtLeast(1)
        // Taking the smaller ratio keeps the aspect ratio, so the image fits the label in both
        // directions. A 400x300 source at 320x240 scales by 0.8 to 320x240, with zero offset.
        val scale = minOf(printerWidthPx / sourceWidth.toDouble(), printerHeightPx / sourceHeight.toDouble())
        val scaledWidth = (sourceWidth * scale).roundToInt().coerceIn(1, printerWidthPx)
        val scaledHeight = (sourceHeight * scale).roundToInt().coerceIn(1, printerHeightPx)
        val offsetX = (printerWidthPx - scaledWidth) / 2
        val offsetY = (printerHeightPx - scaledHeight) / 2

        // The first and last values start outside the valid range, so if no black pixel is found,
        // they stay inverted.
        var firstX = scaledWidth
        var lastX = -1
        var firstY = scaledHeight
        var lastY = -1
        for (y in 0 until scaledHeight) {
            // Each scaled pixel samples the source by integer division, and the result is clamped
            // to the last source row or column.
            val sourceY = (y.toLong() * sourceHeight / scaledHeight).toInt().coerceAtMost(sourceHeight - 1)
            for (x in 0 until scaledWidth) {
                val sourceX = (x.toLong() * sourceWidth / scaledWidth).toInt().coerceAtMost(sourceWidth - 1)
                if (isBlack(sourceX, sourceY)) {
                    if (x < firstX) firstX = x
                    if (x > lastX) lastX = x
                    if (y < firstY) firstY = y
                    if (y > lastY) lastY = y
                }
            }
        }

        // With no black pixels, the whole scaled area is encoded instead of an empty raster.
        val empty = lastX < firstX || lastY < firstY
        // The horizontal bounds snap to whole bytes, so the raster columns stay byte-aligned. For
        // example, firstX 13 and lastX 50 give startX 8 and endX 56, which is 6 bytes per row.
        val startX = if (empty) 0 else (firstX / 8) * 8
        val endX = if (empty) scaledWidth else minOf(scaledWidth, ((lastX + 8) / 8) * 8)
        val startY = if (empty) 0 else firstY
        val endY = if (empty) scaledHeight else lastY + 1
        val bytesPerRow = (endX - startX + 7) / 8
        val heightRows = endY - startY
        val drawX = offsetX + startX
        val drawY = offsetY + startY
        val rasterSize = bytesPerRow * heightRows
        val raster = ByteArray(rasterSize)

        // In inverted mode, every bit starts set and black pixels clear their bits. Otherwise,
        // bits start clear and black pixels set them.
        if (invertRaster) {
            for (i in raster.indices) raster[i] = 0xFF.toByte()
        }
        for (row in 0 until heightRows) {
            val sourceY = ((startY + row).toLong() * sourceHeight / scaledHeight).toInt().coerceAtMost(sourceHeight - 1)
            for (bitX in 0 until bytesPerRow * 8) {
                val x = startX + bitX
                // endX is capped at scaledWidth, so trailing bits of the last byte can fall
                // outside the image and keep their fill value.
                if (x >= scaledWidth) continue
                val sourceX = (x.toLong() * sourceWidth / scaledWidth).toInt().coerceAtMost(sourceWidth - 1)
                if (isBlack(sourceX, sourceY)) {
                    val index = row * bytesPerRow + bitX / 8
                    val mask = 0x80 ushr (bitX % 8)
                    raster[index] = if (invertRaster) (raster[index].toInt() and mask.inv()).toByte() else (raster[index].toInt() or mask).toByte()
                }
            }
        }

        // The job sets the label size and gap, clears the buffer, places the cropped raster at its
        // centred position with the raw bytes, then prints one copy.
        return ByteArrayOutputStream().use { output ->
            output.write("SIZE $widthMm mm,$heightMm mm\n".toByteArray(Charsets.US_ASCII))
            output.write("GAP 2 mm,0 mm\nDIRECTION 1\nCLS\n".toByteArray(Charsets.US_ASCII))
            output.write("BITMAP $drawX,$drawY,$bytesPerRow,$heightRows,0,".toByteArray(Charsets.US_ASCII))
            output.write(raster)
            output.write("\nPRINT 1,1\n".toByteArray(Charsets.US_ASCII))
            output.toByteArray()
        }
    }
}
