/*
 * Turns a JSONObject into one ReceiptRenderer.Receipt. parse reads the kind field and hands the
 * whole object to one of four private builders, and each builder reads its own keys into the
 * matching Receipt fields. Every builder uses parseStore for the header and relies on optAny and
 * firstNonEmpty, so an absent or empty key falls through to the next alias or to a fixed default
 * instead of throwing. The object holds no state between calls, and its two public shortcuts build
 * queue and table receipts straight from strings without any JSON.
 */
package com.pelnoza.poshost

import org.json.JSONArray
import org.json.JSONObject

/**
 * Tolerant JSON -> Receipt builder.
 *
 * Parses every supported kind into ONE uniform Receipt model.
 *
 * Tolerance rules:
 * - Unknown / missing `kind` => "receipt" (forgiving default).
 * - qr: `qr` wins, then `qrContent`.
 * - queue: number := number | no | total.
 * - table qr: data := data | qr | qrContent; label := label | table | tableLabel; heading default "สแกนเพื่อสั่งอาหาร".
 * - cupLabel: mode default "machine"; machine mode => qrPayload | qr | qrContent.
 * - store := store{name,branch,address,phone} + top-level title fallback.
 * - items := items | lines.
 * - summaries := array of {label, amount, bold}; without them a bold total line is built from `total`.
 * - amounts/qty accept string OR number -> string.
 */
object ReceiptJson {

    /**
     * Any kind value other than the three listed goes to parseReceipt, including an unrecognised
     * or empty string.
     */
    fun parse(json: JSONObject): ReceiptRenderer.Receipt =
        when (json.optString("kind", "receipt")) {
            "queueTicket" -> parseQueue(json)
            "tableQr" -> parseTableQr(json)
            "cupLabel" -> parseCupLabel(json)
            else -> parseReceipt(json)
        }

    // --- receipt ---
    private fun parseReceipt(json: JSONObject): ReceiptRenderer.Receipt {
        val store = parseStore(json)
        // The "qr" key wins when it is non-empty, otherwise "qrContent" is used. When both are
        // empty the value becomes null, so the receipt carries no QR.
        val qr = firstNonEmpty(json.optString("qr", ""), json.optString("qrContent", ""))
            .takeIf { it.isNotEmpty() }
        val metas = parseMetas(json.optJSONArray("metas"))
        // "lines" is only read when "items" is not an array. For example,
        // {"items":[],"lines":[...]} yields no lines, because the empty items array still wins.
        val items = json.optJSONArray("items") ?: json.optJSONArray("lines")
        val lines = parseLines(items)
        // This is a var because the total fallback below may replace it.
        var summaries = parseSummaries(json.optJSONArray("summaries"))
        // Paid lines share the summary shape of label, amount and bold.
        val paidLines = parseSummaries(json.optJSONArray("paidLines"))
        val paymentMethod = json.optString("paymentMethod", "").takeIf { it.isNotEmpty() }

        // Total line built from receipt.total — only when summaries are absent.
        if (summaries.isEmpty()) {
            // The check runs on the parsed list, so an empty summaries array, or one holding no
            // objects, also triggers it. For example, {"total":120} becomes a single bold summary
            // with amount "120".
            val total = optAny(json, "total")
            if (total.isNotEmpty()) {
                summaries = listOf(ReceiptRenderer.Summary("รวม 合计 Total", total, true))
            }
        }
        // Because ifEmpty is used, an explicit "footer":"" still gets the default text.
        val footer = json.optString("footer", "").ifEmpty {
            "ขอบคุณค่ะ\n谢谢惠顾\nThank You"
        }
        return ReceiptRenderer.Receipt(
            kind = ReceiptRenderer.Kind.RECEIPT,
            store = store, qr = qr,
            metas = metas, lines = lines, summaries = summaries,
            paidLines = paidLines, paymentMethod = paymentMethod, footer = footer
        )
    }

    // --- queue ticket ---
    private fun parseQueue(json: JSONObject): ReceiptRenderer.Receipt {
        val store = parseStore(json)
        // The number comes from the first non-empty of number, no, then total, and total is read
        // with optAny. For example, {"total":12} with neither of the others gives "12".
        val number = firstNonEmpty(
            json.optString("number", ""),
            json.optString("no", ""),
            optAny(json, "total")
        )
        val qr = firstNonEmpty(json.optString("qr", ""), json.optString("qrContent", ""))
            .takeIf { it.isNotEmpty() }
        // The "info" key is only the fallback when "subtitle" is missing entirely. A present but
        // empty subtitle gives null and info is ignored. An all-empty number prints as "-".
        return ReceiptRenderer.Receipt(
            kind = ReceiptRenderer.Kind.QUEUE_TICKET,
            store = store, qr = qr,
            heading = json.optString("heading", "").ifEmpty { "คิว 排队取号 QUEUE" },
            number = number.ifEmpty { "-" },
            subtitle = json.optString("subtitle", json.optString("info", "")).takeIf { it.isNotEmpty() },
            waitingAhead = json.optString("waitingAhead", "").takeIf { it.isNotEmpty() },
            estimated = json.optString("estimated", "").takeIf { it.isNotEmpty() },
            time = json.optString("time", "").takeIf { it.isNotEmpty() },
            footer = json.optString("footer", "").ifEmpty {
                "กรุณารอเรียกคิว\n请留意叫号\nPlease wait for your number"
            }
        )
    }

    // --- table QR ---
    private fun parseTableQr(json: JSONObject): ReceiptRenderer.Receipt {
        val store = parseStore(json)
        // The QR data is the first non-empty of data, qr and qrContent. When all three are empty,
        // qr is set to null below.
        val data = firstNonEmpty(
            json.optString("data", ""),
            json.optString("qr", ""),
            json.optString("qrContent", "")
        )
        // The label is the first non-empty of label, table and tableLabel, and it becomes null
        // when all are empty.
        val label = firstNonEmpty(
            json.optString("label", ""),
            json.optString("table", ""),
            json.optString("tableLabel", "")
        )
        return ReceiptRenderer.Receipt(
            kind = ReceiptRenderer.Kind.TABLE_QR,
            store = store, qr = data.takeIf { it.isNotEmpty() },
            label = label.takeIf { it.isNotEmpty() },
            tableSubtitle = json.optString("subtitle", "").takeIf { it.isNotEmpty() },
            heading = json.optString("heading", "").ifEmpty { "สแกนเพื่อสั่งอาหาร" }
        )
    }

    // --- cup label (one physical label per cup) ---
    private fun parseCupLabel(json: JSONObject): ReceiptRenderer.Receipt {
        // ifEmpty also covers an explicit "mode":"", which the optString default alone would let
        // through. Other values, such as "manual", pass through unchanged as cupMode.
        val mode = json.optString("mode", "machine").ifEmpty { "machine" }
        // The payload is read whatever the mode, but only machine mode uses it.
        val payload = firstNonEmpty(
            json.optString("qrPayload", ""),
            json.optString("qr", ""),
            json.optString("qrContent", "")
        )
        // Price goes through optAny, so a numeric 45.5 becomes "45.5", and a missing or null price
        // stays null instead of "-".
        return ReceiptRenderer.Receipt(
            kind = ReceiptRenderer.Kind.CUP_LABEL,
            store = parseStore(json),
            orderLabel = json.optString("orderNo", "").ifEmpty { "-" },
            cupLabel = json.optString("itemIndex", "").ifEmpty { "1/1" },
            productName = json.optString("productName", "").ifEmpty { "-" },
            price = optAny(json, "price").ifEmpty { null },
            cupDetail = json.optString("specText", "").takeIf { it.isNotEmpty() },
            cupDateLabel = json.optString("date", "").takeIf { it.isNotEmpty() },
            cupMode = mode,
            // machine mode QR = payload; any other mode gets no QR.
            qr = if (mode == "machine") payload.takeIf { it.isNotEmpty() } else null
        )
    }

    // --- helpers ---
    private fun parseStore(json: JSONObject): ReceiptRenderer.Store {
        // With no store object, the name is title when the key is present, even if it is empty.
        // Otherwise it is "PELNOZA".
        val store = json.optJSONObject("store") ?: return ReceiptRenderer.Store(
            name = json.optString("title", "PELNOZA")
        )
        // With a store object, the name comes from store.name, then the top-level title, then
        // "PELNOZA". For example, {"store":{"branch":"B"},"title":""} yields "PELNOZA".
        return ReceiptRenderer.Store(
            name = firstNonEmpty(store.optString("name", ""), json.optString("title", ""), "PELNOZA"),
            branch = store.optString("branch", "").takeIf { it.isNotEmpty() },
            address = store.optString("address", "").takeIf { it.isNotEmpty() },
            phone = store.optString("phone", "").takeIf { it.isNotEmpty() }
        )
    }

    /**
     * Entries that are not objects are skipped, and numeric values become strings through optAny.
     */
    private fun parseMetas(arr: JSONArray?): List<ReceiptRenderer.Meta> {
        if (arr == null) return emptyList()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(ReceiptRenderer.Meta(
                    label = o.optString("label", ""),
                    value = optAny(o, "value"),
                ))
            }
        }
    }

    private fun parseLines(arr: JSONArray?): List<ReceiptRenderer.Line> {
        if (arr == null) return emptyList()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // The name comes from name, then displayName, then title.
                val name = firstNonEmpty(o.optString("name", ""), o.optString("displayName", ""), o.optString("title", ""))
                // The quantity key wins over quantity when it is non-empty.
                val qty = optAny(o, "qty").ifEmpty { optAny(o, "quantity") }
                // A non-empty unitPrice wins. Otherwise price is used, so
                // {"unitPrice":"","price":30} still ends up with unitPrice "30" below.
                val price = optAny(o, "unitPrice").ifEmpty { optAny(o, "price") }
                // The price fallback only applies when "amount" is absent. For example,
                // {"price":30} gives amount "30", but {"amount":null,"price":30} leaves the amount
                // empty.
                val amount = optAny(o, "amount").ifEmpty {
                    if (o.has("amount")) "" else optAny(o, "price")
                }
                // Empty modifier entries are dropped, and the order of the rest is kept.
                val mods = buildList {
                    o.optJSONArray("modifiers")?.let { m ->
                        for (j in 0 until m.length()) {
                            val s = m.optString(j, "")
                            if (s.isNotEmpty()) add(s)
                        }
                    }
                }
                // A line with neither a name nor an amount is dropped, even when it has a
                // quantity.
                if (name.isNotEmpty() || amount.isNotEmpty()) {
                    // The unit price is only filled when the key unitPrice exists, so a line with
                    // just "price" uses that price as its amount and shows no unit price.
                    add(ReceiptRenderer.Line(
                        name = name, qty = qty,
                        unitPrice = if (o.has("unitPrice")) price else "",
                        amount = amount, modifiers = mods
                    ))
                }
            }
        }
    }

    /**
     * Non-object entries are skipped, bold defaults to false, and an empty label is kept as is.
     */
    private fun parseSummaries(arr: JSONArray?): List<ReceiptRenderer.Summary> {
        if (arr == null) return emptyList()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(ReceiptRenderer.Summary(
                    label = o.optString("label", ""),
                    amount = optAny(o, "amount"),
                    bold = o.optBoolean("bold", false)
                ))
            }
        }
    }

    /** Convenience: canned queue-ticket receipt. */
    fun queueTicket(number: String, info: String?, qr: String?): ReceiptRenderer.Receipt =
        ReceiptRenderer.Receipt(
            kind = ReceiptRenderer.Kind.QUEUE_TICKET,
            store = ReceiptRenderer.Store("PELNOZA"),
            qr = qr?.takeIf { it.isNotEmpty() },
            number = number,
            subtitle = info?.takeIf { it.isNotEmpty() },
            footer = "กรุณารอเรียกคิว\n请留意叫号\nPlease wait for your number",
            heading = "คิว 排队取号 QUEUE"
        )

    /** Convenience: canned table-QR poster. */
    fun tableQr(data: String, label: String?): ReceiptRenderer.Receipt =
        ReceiptRenderer.Receipt(
            kind = ReceiptRenderer.Kind.TABLE_QR,
            store = ReceiptRenderer.Store("PELNOZA"),
            qr = data,
            label = label?.takeIf { it.isNotEmpty() },
            heading = "สแกนเพื่อสั่งอาหาร"
        )

    /**
     * A missing key or a JSON null gives "". Every other value goes through toString, so 12.0
     * becomes "12.0" and true becomes "true".
     */
    private fun optAny(o: JSONObject, key: String): String {
        if (!o.has(key) || o.isNull(key)) return ""
        val v = o.opt(key)
        return when (v) {
            is String -> v
            is Int, is Long, is Double -> v.toString()
            null -> ""
            else -> v.toString()
        }
    }

    /**
     * Returns the first non-empty argument in order, or "" when there is none. All arguments are
     * evaluated before the call.
     */
    private fun firstNonEmpty(vararg s: String): String {
        for (x in s) if (x.isNotEmpty()) return x
        return ""
    }
}
