/*
 * Renders receipts, QR cards, queue tickets and cup labels with ReceiptRenderer and checks the
 * bitmaps that come out. QR content is checked by decoding the bitmap back with ZXing, and ink
 * placement by scanning rows for dark pixels. Most tests check sizes and QR codes only; one opts
 * into native graphics so that drawn text, margins and the brand line can be measured.
 */
package com.pelnoza.poshost

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.GraphicsMode.Mode.NATIVE

/** Runs in Robolectric's default (legacy) graphics mode unless a test opts into NATIVE. */
@RunWith(RobolectricTestRunner::class)
class ReceiptRendererTest {
    /**
     * The paper width in dots; every receipt bitmap must be exactly this wide.
     */
    private val renderer = ReceiptRenderer(384)

    /**
     * Builds a receipt with the given number of identical lines, each carrying a modifier, and a
     * total of 50 per line, so receipt(3) totals 150; qr is null unless given.
     */
    private fun receipt(lines: Int, qr: String? = null) = ReceiptRenderer.Receipt(
        kind = ReceiptRenderer.Kind.RECEIPT,
        store = ReceiptRenderer.Store("Shop", branch = "Central", phone = "02 000"),
        qr = qr,
        metas = listOf(ReceiptRenderer.Meta("Order", "A-1")),
        lines = List(lines) { ReceiptRenderer.Line("Milk tea $it", "2", "25", "50", listOf("less sugar")) },
        summaries = listOf(ReceiptRenderer.Summary("Total", "${50 * lines}", true)),
        paymentMethod = "cash",
        footer = "Thank you\nBye",
    )

    /**
     * A cup label with a long product name and detail line; store can be changed to test the brand
     * line.
     */
    private fun cup(qr: String?, store: String = "Shop") = ReceiptRenderer.Receipt(
        kind = ReceiptRenderer.Kind.CUP_LABEL,
        store = ReceiptRenderer.Store(store),
        orderLabel = "A-12", cupLabel = "1/2", productName = "Brown sugar milk tea with pearls",
        cupDetail = "Large / less ice / 50% sugar", price = "65", cupDateLabel = "2024-05-01 10:00",
        qr = qr,
    )

    /**
     * Returns the QR payload found anywhere in the bitmap, or null when decoding throws, which is
     * how the tests assert that no QR was drawn.
     */
    private fun decode(bitmap: Bitmap): String? {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // RGBLuminanceSource reads packed ARGB ints in rows of width, the layout getPixels filled
        // above.
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return runCatching {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
        }.getOrNull()
    }

    /**
     * Lists the rows that hold at least one pixel with red below 128, which on black-on-white
     * output are the rows with ink.
     */
    private fun inkRows(bitmap: Bitmap): List<Int> = (0 until bitmap.height).filter { y ->
        (0 until bitmap.width).any { x -> Color.red(bitmap.getPixel(x, y)) < 128 }
    }

    @Test
    fun receiptIsPaperWideAndGrowsWithItsLines() {
        val short = renderer.render(receipt(1))
        val long = renderer.render(receipt(4))
        assertEquals(384, short.width)
        assertEquals(384, long.width)
        // Four lines must give a taller bitmap than one line, so the height follows the content.
        assertTrue("${short.height} < ${long.height}", short.height < long.height)
    }

    @Test
    fun qrIsDrawnWithItsPayloadOnlyWhenSet() {
        assertEquals("https://pos.test/r/7", decode(renderer.render(receipt(2, qr = "https://pos.test/r/7"))))
        // Without a qr, decoding must fail, which shows no code is drawn.
        assertNull(decode(renderer.render(receipt(2))))
        // ReceiptJson.tableQr and queueTicket build receipts directly, and their QR payloads must
        // survive rendering.
        assertEquals("https://pos.test/t/5", decode(renderer.render(ReceiptJson.tableQr("https://pos.test/t/5", "T5"))))
        assertEquals("Q9", decode(renderer.render(ReceiptJson.queueTicket("9", "2 people", "Q9"))))
    }

    @Test
    fun cupLabelHasTheStockSizeWithTheQrBesideOrBelowTheText() {
        // For both the shorter and the taller stock, the bitmap must be exactly the page size
        // CupLabelLayout.page reports, and the QR must still decode.
        for ((w, h) in listOf(40 to 30, 40 to 60)) {
            val page = CupLabelLayout.page(w, h, 203)
            val label = renderer.renderCupLabelForStock(cup("M-12-1"), w, h, 203)
            assertEquals(page.widthDots to page.heightDots, label.width to label.height)
            assertEquals("M-12-1", decode(label))
        }
        // A cup label without a qr has nothing to decode.
        assertNull(decode(renderer.renderCupLabelForStock(cup(null), 40, 30, 203)))
    }

    @Test
    @GraphicsMode(NATIVE)
    fun nativeTextIsInkAndTheReceiptEndsAtItsContent() {
        val receipt = renderer.render(receipt(3))
        val rows = inkRows(receipt)
        // A white margin of widthPx / 32 = 12 rows above and below: no text cut off, no slack.
        assertTrue("top border ${rows.first()}", rows.first() in 12..40)
        assertTrue("bottom border ${receipt.height - 1 - rows.last()}", receipt.height - 1 - rows.last() in 12..40)
        // Even without a QR, the cup label must put some ink on the page.
        assertTrue(inkRows(renderer.renderCupLabelForStock(cup(null), 40, 30, 203)).isNotEmpty())
        // The brand line: on 40x30 stock beside the QR, another store name is another label.
        val label = renderer.renderCupLabelForStock(cup("M-12-1"), 40, 30, 203)
        // sameAs compares pixels, so two different bitmaps prove that the store name is drawn.
        assertFalse(label.sameAs(renderer.renderCupLabelForStock(cup("M-12-1", store = "Tea House"), 40, 30, 203)))
    }
}
