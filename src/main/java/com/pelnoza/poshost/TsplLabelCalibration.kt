package com.pelnoza.poshost

import java.util.Locale

object TsplLabelCalibration {
    /**
     * Static TSPL preflight for the connected label printer.
     *
     * It asks the printer to probe the physical gap.
     */
    fun command(widthMm: Int, heightMm: Int, dpi: Int): ByteArray {
        // These are the same ranges the encoder accepts.
        require(widthMm in 20..100 && heightMm in 25..150) { "unsafe label dimensions" }
        require(dpi in 180..600) { "unsupported dpi" }
        return "SIZE $widthMm mm,$heightMm mm\nGAP 2 mm,0 mm\nGAPDETECT\n".toByteArray(Charsets.US_ASCII)
    }

    /** Printer- and media-specific key. */
    fun signature(address: String, widthMm: Int, heightMm: Int, dpi: Int): String =
        "${address.uppercase(Locale.ROOT)}|${widthMm}x$heightMm|$dpi|gap"
}
