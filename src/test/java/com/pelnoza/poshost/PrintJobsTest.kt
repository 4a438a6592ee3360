/*
 * Prints through the bridge to a bound ZkcStandInService receipt printer and a shadow Bluetooth
 * label printer. The first test counts the Bitmaps the ZKC service received, which shows duplicate
 * suppression by printJobKey and shows each print kind reaching the printer. The second discovers,
 * binds, prints to and unbinds a DL-750W, and a second thread reads the TSPL bytes from the
 * socket's output sink.
 */
package com.pelnoza.poshost

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class PrintJobsTest {
    @Test
    fun receiptGoesOnceToTheZkcPrinterAndEveryKindPrints() {
        // This is registered before Host starts MainActivity, so the bind that ZkcPrinter makes is
        // mapped to this service.
        val zkc = bindZkcStandIn()
        configureSelfHost()
        val host = Host()
        val receipt = JSONObject()
            .put("printJobKey", "order-1")
            .put("store", JSONObject().put("name", "Tea House"))
            .put("items", JSONArray()
                .put(JSONObject().put("name", "Milk tea").put("qty", 2).put("unitPrice", "45").put("amount", "90"))
                .put(JSONObject().put("name", "Green tea").put("qty", 1).put("amount", "40"))
                .put(JSONObject().put("name", "Toast").put("qty", 1).put("amount", "35")))
            .put("total", "165")

        // One receipt renders as one Bitmap, and the on-screen receipt preview becomes visible.
        val printed = host.call("printReceipt", receipt)
        assertTrue(printed.toString(), printed.getBoolean("printed"))
        assertEquals(1, zkc.printed.filterIsInstance<Bitmap>().size)
        assertEquals(View.VISIBLE, host.activity.requireViewById<ImageView>(R.id.receipt_preview).visibility)
        // The same printJobKey sent again is answered print.duplicateSuppressed, and no second
        // Bitmap appears.
        assertEquals("print.duplicateSuppressed", host.call("printReceipt", receipt).getString("messageKey"))
        assertEquals(1, zkc.printed.filterIsInstance<Bitmap>().size)

        // The count goes 1 receipt, plus 2 for these kinds, plus the queue ticket and the table
        // QR, for 5. The empty QR and testPrinter leave it at 5.
        for (kind in listOf("queueTicket", "tableQr")) {
            assertTrue(host.call("printReceipt", JSONObject().put("kind", kind).put("number", "12").put("data", "https://menu.test/t/5")).getBoolean("printed"))
        }
        assertTrue(host.call("printQueueTicket", JSONObject().put("number", "A7")).getBoolean("printed"))
        assertTrue(host.call("printTableQr", JSONObject().put("data", "https://menu.test/t/5").put("label", "T5")).getBoolean("printed"))
        assertEquals("print.qrEmpty", host.call("printQr", JSONObject().put("data", "")).getString("messageKey"))
        assertTrue(host.call("testPrinter", JSONObject().put("role", "receipt")).getBoolean("available"))
        assertEquals(5, zkc.printed.filterIsInstance<Bitmap>().size)
    }

    @Test
    fun cupLabelGoesToTheBoundBluetoothLabelPrinterAsATsplJobOfTheLabelSize() {
        // Only BLUETOOTH_CONNECT is granted, which is why BLUETOOTH_SCAN is the permission
        // MainActivity asks for when it starts.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("DL-750W_0001")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        // The test reads the label job from this sink on the reader thread below.
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        configureSelfHost()
        val host = Host()
        // Android 12+: the label printer cancels discovery before it connects, which needs BLUETOOTH_SCAN.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN), shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList())

        // Before binding, a bonded DL-750W alone gives no label printer, and calibration reports
        // it unbound.
        assertEquals("LABEL_PRINTER_UNAVAILABLE", host.call("printCupLabel").getString("errorCode"))
        assertEquals("LABEL_PRINTER_UNBOUND", host.call("calibrateLabelPrinter").getString("errorCode"))
        val discovered = host.call("discoverPrinters").getJSONObject("payload").getJSONArray("devices").getJSONObject(0)
        assertEquals("DL-750W_0001", discovered.getString("name"))
        // Binds by address with 40 x 30 mm paper, and the job's first line later repeats those
        // millimetres.
        val bound = host.call("bindPrinter", JSONObject().put("address", device.address).put("paperWidthMm", 40).put("paperHeightMm", 30))
        assertEquals("printer.bound", bound.getString("messageKey"))
        val routes = host.call("listPrinterRoutes").getJSONObject("payload").getJSONArray("routes")
        // The receipt route comes first, followed by the newly bound label route.
        assertEquals(listOf("receipt_printer", "label_printer"), (0 until routes.length()).map { routes.getJSONObject(it).getString("deviceCategory") })

        val received = ByteArrayOutputStream()
        // Reading the sink blocks, so this thread collects bytes until the final PRINT 1,1 line
        // arrives or the stream ends. ISO-8859-1 maps each byte to one char, which keeps the byte
        // count and the text check aligned.
        val reader = Thread {
            runCatching {
                val buffer = ByteArray(4096)
                while (!received.toString(Charsets.ISO_8859_1).endsWith("PRINT 1,1\n")) {
                    val n = sink.read(buffer)
                    if (n < 0) break
                    synchronized(received) { received.write(buffer, 0, n) }
                }
            }
        }.apply { start() }
        val label = host.call("printCupLabel", JSONObject().put("orderNo", "A12").put("itemIndex", "1/2").put("productName", "Milk tea").put("specText", "Sugar 50%"))
        // Waits up to 10 seconds for the reader so the whole job is collected before it is
        // checked.
        reader.join(10_000)
        assertTrue(label.toString(), label.getBoolean("sentToPrinter"))
        val job = synchronized(received) { received.toByteArray() }
        // The byte count the command reports must equal what reached the socket.
        assertEquals(label.getInt("bytes"), job.size)
        assertTrue(String(job, Charsets.ISO_8859_1).startsWith("SIZE 40 mm,30 mm\n"))
        // printed stays false even though sentToPrinter is true, because the two flags are
        // reported separately.
        assertFalse(label.getBoolean("printed"))
        // The receipt role cannot be unbound. The qr_label role can, and after that cup labels are
        // unavailable again.
        assertEquals("printer.roleProtected", host.call("unbindPrinter", JSONObject().put("role", "receipt")).getString("messageKey"))
        assertEquals("printer.unbound", host.call("unbindPrinter", JSONObject().put("role", "qr_label")).getString("messageKey"))
        assertEquals("LABEL_PRINTER_UNAVAILABLE", host.call("printCupLabel").getString("errorCode"))
    }
}
