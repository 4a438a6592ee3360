/*
 * Converts a label size in millimetres and a printer resolution into dot measurements. It also
 * wraps text into a bounded number of lines, using a width function the caller supplies. The page
 * and wrap functions are independent. Wrap works on code points so that surrogate pairs are never
 * split, and it uses the private trimming helper to shorten the last line.
 */
package com.pelnoza.poshost

import kotlin.math.roundToInt

object CupLabelLayout {
    data class Page(
        val widthDots: Int,
        val heightDots: Int,
        val marginDots: Int,
        val contentWidthDots: Int,
        val qrDots: Int
    )

    /**
     * Example: 40×30 mm at 203 dpi gives 7.992 dots/mm. That yields width 320, height 240 and
     * margin 32 (31.97 rounded), so content is 256. The QR side is 30×0.42×7.992≈101, raised to
     * 120.
     */
    fun page(widthMm: Int, heightMm: Int, dpi: Int): Page {
        require(widthMm in 20..100)
        require(heightMm in 25..150)
        require(dpi in 180..600)
        val dots = dpi / 25.4
        val width = (widthMm * dots).roundToInt()
        val height = (heightMm * dots).roundToInt()
        val margin = (4 * dots).roundToInt().coerceAtLeast(16)
        val content = width - margin * 2
        /**
         * The QR side is capped at the content width, so the 120-dot floor holds only when the
         * content is at least that wide.
         */
        val qr = minOf(
            content,
            (minOf(widthMm, heightMm) * 0.42 * dots).roundToInt().coerceAtLeast(120)
        )
        return Page(width, height, margin, content, qr)
    }

    /**
     * Greedy wrap: each line extends until the measured text exceeds maxWidth. It then breaks
     * after the last whitespace, slash or hyphen that fit. Blank input becomes "-".
     */
    fun wrap(
        text: String,
        maxWidth: Float,
        maxLines: Int,
        measure: (String) -> Float
    ): List<String> {
        require(maxWidth > 0f && maxLines > 0)
        val codePoints = text.trim().ifEmpty { "-" }.codePoints().toArray()
        val lines = mutableListOf<String>()
        var start = 0
        while (start < codePoints.size && lines.size < maxLines) {
            var breakAt = -1
            var index = start
            while (index < codePoints.size) {
                val candidate = String(codePoints, start, index - start + 1)
                if (measure(candidate) > maxWidth) break
                val cp = codePoints[index]
                if (Character.isWhitespace(cp) || cp == '/'.code || cp == '-'.code) {
                    breakAt = index + 1
                }
                index++
            }
            if (index == codePoints.size) {
                lines += String(codePoints, start, index - start).trim()
                break
            }
            // With no usable break character, the line is cut before the first overflowing code
            // point. It takes at least one code point, so the loop advances even when one
            // character is too wide.
            val endExclusive = if (breakAt > start) breakAt else maxOf(start + 1, index)
            var line = String(codePoints, start, endExclusive - start).trim()
            var nextStart = endExclusive
            while (nextStart < codePoints.size && Character.isWhitespace(codePoints[nextStart])) {
                nextStart++
            }
            // On the last permitted line with text still left, the line is shortened until it
            // fits. Setting nextStart to the end discards the remaining text.
            if (lines.size == maxLines - 1 && nextStart < codePoints.size) {
                while (line.isNotEmpty() && measure("$line") > maxWidth) {
                    line = line.dropLastCodePoint()
                }
                line = "$line"
                while (measure(line) > maxWidth && line.codePointCount(0, line.length) > 1) {
                    line = line.dropLast(1).dropLastCodePoint() + ""
                }
                nextStart = codePoints.size
            }
            lines += line
            start = nextStart
        }
        // Drops lines that trimmed to blank.
        return lines.filter(String::isNotBlank)
    }

    /**
     * Returns an empty string for zero or one code points.
     */
    private fun String.dropLastCodePoint(): String {
        val total = codePointCount(0, length)
        return if (total <= 1) "" else substring(0, offsetByCodePoints(0, total - 1))
    }
}
