/*
 * Turns a Receipt into a black-on-white bitmap in one of two ways. render sends every kind through
 * a single draw pass: first with a measuring Pen that has no bitmap, to find the height, then with
 * a Pen on a bitmap of exactly that height, so both passes must lay out identically.
 * renderCupLabelForStock uses the page size from CupLabelLayout and gives its Pen a bottom limit,
 * so rows that would overflow are dropped. Text sizes come from the width or the dpi, and wrapping
 * uses CupLabelLayout.wrap with the Paint's own measurements.
 */
package com.pelnoza.poshost

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.math.roundToInt

/**
 * Draws receipts, queue tickets, table QR posters and cup labels as black-on-white bitmaps.
 * The printers threshold the pixels, so dark pixels become ink.
 */
class ReceiptRenderer(private val widthPx: Int) {

    enum class Kind { RECEIPT, QUEUE_TICKET, TABLE_QR, CUP_LABEL }

    data class Store(
        val name: String,
        val branch: String? = null,
        val address: String? = null,
        val phone: String? = null,
    )

    data class Meta(val label: String, val value: String)

    data class Line(
        val name: String,
        val qty: String,
        val unitPrice: String,
        val amount: String,
        val modifiers: List<String>,
    )

    data class Summary(val label: String, val amount: String, val bold: Boolean)

    /** One uniform model for every kind; each kind sets only its own fields (see ReceiptJson). */
    data class Receipt(
        val kind: Kind,
        val store: Store,
        val qr: String? = null,
        val metas: List<Meta> = emptyList(),
        val lines: List<Line> = emptyList(),
        val summaries: List<Summary> = emptyList(),
        val paidLines: List<Summary> = emptyList(),
        val paymentMethod: String? = null,
        val footer: String? = null,
        val heading: String? = null,
        val number: String? = null,
        val subtitle: String? = null,
        val waitingAhead: String? = null,
        val estimated: String? = null,
        val time: String? = null,
        val label: String? = null,
        val tableSubtitle: String? = null,
        val orderLabel: String? = null,
        val cupLabel: String? = null,
        val productName: String? = null,
        val price: String? = null,
        val cupDetail: String? = null,
        val cupDateLabel: String? = null,
        val cupMode: String? = null,
    )

    /** [widthPx] wide and exactly as tall as the content: laid out once to measure, then drawn. */
    fun render(receipt: Receipt): Bitmap {
        /**
         * The margin is a 32nd of the width but at least 4 px: 384 px gives 12, and 100 px gives
         * 3, raised to 4.
         */
        val margin = (widthPx / 32).coerceAtLeast(4)
        /**
         * Pen.y starts at the margin and ends at the bottom of the content, and adding the margin
         * again gives an equal bottom margin. Content ending at 500 with a margin of 12 makes the
         * bitmap 512 tall.
         */
        val measured = Pen(null, margin, widthPx - margin).also { draw(it, receipt) }.y + margin
        val bitmap = blank(widthPx, measured)
        draw(Pen(bitmap, margin, widthPx - margin), receipt)
        return bitmap
    }

    /**
     * One label of the stock's size ([CupLabelLayout.page]). Landscape stock puts the QR beside
     * the text, portrait stock below it; the brand (store name) heads the text, and text lines that
     * do not fit are left out.
     */
    fun renderCupLabelForStock(receipt: Receipt, widthMm: Int, heightMm: Int, dpi: Int): Bitmap {
        val page = CupLabelLayout.page(widthMm, heightMm, dpi)
        val bitmap = blank(page.widthDots, page.heightDots)
        val m = page.marginDots
        val q = page.qrDots
        val qr = receipt.qr
        // The QR goes beside the text only on landscape stock; square or portrait stock puts it
        // below.
        val beside = qr != null && page.widthDots > page.heightDots
        // Beside layout: the text stops half a margin before the QR column. Width 400, m 16 and q
        // 160 give right = 400 - 16 - 160 - 8 = 216.
        val right = if (beside) page.widthDots - m - q - m / 2 else page.widthDots - m
        // Below layout: the QR's height plus half a margin is reserved, so text rows reaching into
        // it are dropped by the Pen.
        val bottom = if (qr != null && !beside) page.heightDots - m - q - m / 2 else page.heightDots - m
        val pen = Pen(bitmap, m, right, bottom)
        // Text size follows the dpi, so 203 dpi gives about 16.9 px.
        val s = dpi / 12f
        pen.text(receipt.store.name, s, bold = true, maxLines = 1)
        pen.pair(receipt.orderLabel.orEmpty(), receipt.cupLabel.orEmpty(), s, bold = true)
        pen.text(receipt.productName, s * 1.4f, bold = true, maxLines = 2)
        pen.text(receipt.cupDetail, s, maxLines = 2)
        pen.pair(receipt.price.orEmpty(), receipt.cupDateLabel.orEmpty(), s)
        if (qr != null) {
            // Beside, the QR sits against the right margin and is centred vertically; below, it is
            // centred horizontally and sits on the bottom margin.
            val x = if (beside) page.widthDots - m - q else (page.widthDots - q) / 2
            val y = if (beside) (page.heightDots - q) / 2 else page.heightDots - m - q
            drawQr(bitmap, qr, x, y, q)
        }
        return bitmap
    }

    /** Every kind in one pass: the fields a kind does not set are null or empty and skipped. */
    private fun draw(pen: Pen, r: Receipt) {
        // Sizes scale with the width, so 384 px gives a base size of 24.
        val s = widthPx / 16f
        pen.text(r.store.name, s * 1.4f, bold = true, center = true)
        pen.text(r.store.branch, s, center = true)
        pen.text(r.store.address, s * 0.85f, center = true)
        pen.text(r.store.phone, s * 0.85f, center = true)
        pen.gap(s / 2)
        pen.text(r.heading, s * 1.2f, bold = true, center = true)
        // The queue number is four times the base size and is kept to a single line.
        pen.text(r.number, s * 4f, bold = true, center = true, maxLines = 1)
        pen.text(r.label, s * 2.5f, bold = true, center = true, maxLines = 2)
        pen.text(r.subtitle, s, center = true)
        pen.text(r.tableSubtitle, s, center = true)
        // The waiting count and estimate get fixed trilingual prefixes; a null value drops the
        // whole row.
        pen.text(r.waitingAhead?.let { "คิวก่อนหน้า 前面等待 Ahead: $it" }, s, center = true)
        pen.text(r.estimated?.let { "เวลาโดยประมาณ 预计 Est.: $it" }, s, center = true)
        pen.text(r.time, s, center = true)
        pen.pair(r.orderLabel.orEmpty(), r.cupLabel.orEmpty(), s * 1.2f, bold = true)
        pen.text(r.productName, s * 1.4f, bold = true)
        pen.text(r.cupDetail, s)
        pen.pair(r.price.orEmpty(), r.cupDateLabel.orEmpty(), s)
        // A rule goes before each section only when that section has entries.
        if (r.metas.isNotEmpty()) pen.rule(s)
        r.metas.forEach { pen.pair(it.label, it.value, s) }
        if (r.lines.isNotEmpty()) pen.rule(s)
        for (line in r.lines) {
            pen.pair(line.name, line.amount, s, bold = true)
            val qty = when {
                // A unit price "45" with an empty qty gives "1 x 45"; qty "2" without a price
                // gives "x 2"; with neither, there is no row.
                line.unitPrice.isNotEmpty() -> "${line.qty.ifEmpty { "1" }} x ${line.unitPrice}"
                line.qty.isNotEmpty() -> "x ${line.qty}"
                else -> null
            }
            pen.text(qty, s * 0.85f, indent = s.toInt())
            line.modifiers.forEach { pen.text("+ $it", s * 0.85f, indent = s.toInt()) }
        }
        if (r.summaries.isNotEmpty()) pen.rule(s)
        // Bold summaries are also drawn 1.2 times larger.
        r.summaries.forEach { pen.pair(it.label, it.amount, if (it.bold) s * 1.2f else s, it.bold) }
        if (r.paidLines.isNotEmpty()) pen.rule(s)
        r.paidLines.forEach { pen.pair(it.label, it.amount, s, it.bold) }
        r.paymentMethod?.let { pen.pair("ชำระโดย 支付方式 Payment", it, s) }
        r.qr?.let {
            pen.gap(s / 2)
            // A table QR takes three quarters of the width and other kinds take half: 288 or 192
            // px at a width of 384.
            pen.qr(it, if (r.kind == Kind.TABLE_QR) widthPx * 3 / 4 else widthPx / 2)
        }
        r.footer?.let { pen.gap(s / 2) }
        // Each footer line is centred; blank pieces are skipped by text, so empty lines add no
        // height.
        r.footer?.split('\n')?.forEach { pen.text(it, s, center = true) }
    }

    private fun blank(width: Int, height: Int): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }

    /**
     * Lays rows out from the top between [left] and [right]; with a null [bitmap] it only
     * measures ([y] ends as the content's bottom). Rows that would pass [bottom] are dropped.
     */
    private class Pen(
        private val bitmap: Bitmap?,
        private val left: Int,
        private val right: Int,
        private val bottom: Int = Int.MAX_VALUE,
    ) {
        /**
         * The canvas is null in measuring mode, and every drawing call goes through it, so
         * measuring draws nothing.
         */
        private val canvas = bitmap?.let(::Canvas)
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
        private val width = (right - left).toFloat()
        /**
         * y starts at left, so the top margin equals the side margin.
         */
        var y = left

        private fun style(size: Float, bold: Boolean) {
            paint.textSize = size
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }

        /** Advances one row of text [size]; draws it (given its baseline) only when it fits. */
        private fun row(size: Float, draw: (Float) -> Unit) {
            // A row is 1.3 times the size, with the baseline at y + size: size 24 gives a height
            // of 31 and a baseline at y + 24.
            val h = (size * 1.3f).roundToInt()
            // A row that does not fit is dropped without moving y, so a later, smaller row may
            // still fit.
            if (y + h > bottom) return
            canvas?.let { draw(y + size) }
            y += h
        }

        fun gap(px: Float) {
            // Gaps ignore bottom and always move y.
            y += px.roundToInt()
        }

        fun text(
            s: String?, size: Float, bold: Boolean = false, center: Boolean = false,
            maxLines: Int = 4, indent: Int = 0,
        ) {
            // A null or blank string takes no space at all.
            if (s.isNullOrBlank()) return
            style(size, bold)
            for (line in CupLabelLayout.wrap(s, width - indent, maxLines, paint::measureText)) {
                // Centred lines use their own measured width. Otherwise the line starts at left
                // plus the indent, and the wrap width is reduced by that same indent.
                val x = if (center) left + (width - paint.measureText(line)) / 2 else left + indent.toFloat()
                row(size) { canvas?.drawText(line, x, it, paint) }
            }
        }

        /** [l] wrapped on the left, [r] right-aligned on the first row. */
        fun pair(l: String, r: String, size: Float, bold: Boolean = false) {
            if (l.isBlank() && r.isBlank()) return
            style(size, bold)
            // The left text wraps into the width minus the right text and a gap of one size, but
            // never less than one size. Width 360, a right width of 100 and size 24 leave 236.
            val rw = paint.measureText(r)
            // A blank left side still yields one row, so the right text is drawn.
            val lines = if (l.isBlank()) listOf("")
            else CupLabelLayout.wrap(l, (width - rw - size).coerceAtLeast(size), 3, paint::measureText)
            lines.forEachIndexed { i, line ->
                row(size) {
                    canvas?.drawText(line, left.toFloat(), it, paint)
                    if (i == 0) canvas?.drawText(r, right - rw, it, paint)
                }
            }
        }

        fun rule(size: Float) {
            // The rule row is 0.6 of the size tall, with a 2 px bar drawn 0.3 of the size below
            // the row top; the lambda runs before y moves.
            row(size * 0.6f) { canvas?.drawRect(left.toFloat(), y + size * 0.3f, right.toFloat(), y + size * 0.3f + 2, paint) }
        }

        fun qr(content: String, size: Int) {
            // A QR that would pass bottom is dropped whole and y stays put.
            if (y + size > bottom) return
            bitmap?.let { drawQr(it, content, left + (width.toInt() - size) / 2, y, size) }
            y += size
        }
    }

    private companion object {
        /** The QR as black modules on white, written straight into the pixels at ([x], [y]). */
        fun drawQr(bitmap: Bitmap, content: String, x: Int, y: Int, size: Int) {
            val matrix = QRCodeWriter().encode(
                content, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1),
            )
            val w = matrix.width
            // Pixel index it maps to column it % w and row it / w; with w = 200, index 401 is (1,
            // 2).
            val pixels = IntArray(w * matrix.height) { if (matrix[it % w, it / w]) Color.BLACK else Color.WHITE }
            bitmap.setPixels(pixels, 0, w, x, y, w, matrix.height)
        }
    }
}
