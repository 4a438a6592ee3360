/*
 * Feeds hand-written JSON objects to ReceiptJson.parse and checks the Receipt fields that come
 * out, including the defaults used when a key is missing, empty or names an unknown kind. One test
 * covers a plain receipt; the other covers queue tickets, table QR cards and cup labels, each read
 * from its own keys.
 */
package com.pelnoza.poshost

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReceiptJsonTest {
    @Test
    fun receiptsTakeTheirFallbacks() {
        // The unknown kind parses as a receipt, and the items mix key spellings (displayName or
        // name, quantity or qty), a null amount, a line without a name and a bare string; only the
        // first two come back as lines.
        val receipt = ReceiptJson.parse(JSONObject(
            """{"kind":"other","title":"T","qrContent":"Q","total":12.5,
               "lines":[{"displayName":"Tea","quantity":2,"price":"40"},{"name":"Ice","amount":null,"price":"5"},{"qty":1},"x"]}""",
        ))
        assertEquals(ReceiptRenderer.Kind.RECEIPT, receipt.kind)
        assertEquals("T", receipt.store.name)
        assertEquals("Q", receipt.qr)
        // Tea's price 40 lands in the fourth field, while Ice's null amount leaves that field
        // empty instead of taking its price.
        assertEquals(
            listOf(ReceiptRenderer.Line("Tea", "2", "", "40", emptyList()), ReceiptRenderer.Line("Ice", "", "", "", emptyList())),
            receipt.lines,
        )
        // With no summary keys, total alone becomes one summary under the default total label with
        // its flag true, and the footer falls back to a three-line default.
        assertEquals(listOf(ReceiptRenderer.Summary("รวม 合计 Total", "12.5", true)), receipt.summaries)
        assertEquals("ขอบคุณค่ะ\n谢谢惠顾\nThank You", receipt.footer)
    }

    @Test
    fun queueTablesAndCupLabelsReadTheirOwnKeys() {
        // An empty no falls back to the total (7 becomes "7"), an empty subtitle becomes null, and
        // an empty store name takes the default while the branch is kept.
        val queue = ReceiptJson.parse(JSONObject("""{"kind":"queueTicket","no":"","total":7,"subtitle":"","info":"i","store":{"name":"","branch":"B"}}"""))
        assertEquals("7", queue.number)
        assertNull(queue.subtitle)
        assertEquals(ReceiptRenderer.Store("PELNOZA", branch = "B"), queue.store)

        val table = ReceiptJson.parse(JSONObject("""{"kind":"tableQr","qr":"https://t/5","tableLabel":"T5"}"""))
        assertEquals("https://t/5", table.qr)
        assertEquals("T5", table.label)
        assertEquals("สแกนเพื่อสั่งอาหาร", table.heading)

        // For a cup label, an empty mode keeps qr and price and the cup position defaults to 1/1,
        // while mode manual leaves qr null.
        val machine = ReceiptJson.parse(JSONObject("""{"kind":"cupLabel","mode":"","qr":"M","price":45}"""))
        assertEquals("M", machine.qr)
        assertEquals("45", machine.price)
        assertEquals("1/1", machine.cupLabel)
        assertNull(ReceiptJson.parse(JSONObject("""{"kind":"cupLabel","mode":"manual","qr":"M"}""")).qr)
    }
}
