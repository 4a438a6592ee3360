/*
 * Unit tests of printing rules with no Android runtime. They cover the PhysicalPrintLedger begin
 * decision and fingerprint, cup-label page size and wrapping, TSPL encoding and calibration,
 * chunked Bluetooth sending, and choosing printers by address, name and USB ids.
 */
package com.pelnoza.poshost

import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PrintRulesTest {
    @Test
    fun theLedgerStartsRetriesBlocksAndRefusesConflicts() {
        // decide takes two fingerprints and a recorded state. Nothing recorded starts, FAILED_SAFE
        // may start again, SENT gives AlreadySent, UNCERTAIN blocks, and differing fingerprints
        // conflict.
        val begin = PhysicalPrintLedger.Companion::decide
        assertEquals(PhysicalPrintLedger.BeginResult.Started, begin(null, null, "f"))
        assertEquals(PhysicalPrintLedger.BeginResult.Started, begin("f", PhysicalPrintLedger.State.FAILED_SAFE, "f"))
        assertEquals(PhysicalPrintLedger.BeginResult.AlreadySent, begin("f", PhysicalPrintLedger.State.SENT, "f"))
        assertEquals(PhysicalPrintLedger.BeginResult.Blocked(PhysicalPrintLedger.State.UNCERTAIN), begin("f", PhysicalPrintLedger.State.UNCERTAIN, "f"))
        assertEquals(PhysicalPrintLedger.BeginResult.PayloadConflict, begin("g", PhysicalPrintLedger.State.SENT, "f"))
        // A printFingerprint field is trimmed and used alone, so other fields such as items do not
        // change the result.
        assertEquals(
            PhysicalPrintLedger.fingerprint(JSONObject().put("printFingerprint", "x")),
            PhysicalPrintLedger.fingerprint(JSONObject().put("printFingerprint", " x ").put("items", 1)),
        )
    }

    @Test
    fun cupLabelPagesAndWrappingFollowTheStock() {
        // At 203 dpi, 40 mm is about 319.7 dots and 30 mm about 239.8, giving 320 x 240. A 40 x 20
        // mm stock is refused.
        assertEquals(CupLabelLayout.Page(320, 240, 32, 256, 120), CupLabelLayout.page(40, 30, 203))
        assertThrows(IllegalArgumentException::class.java) { CupLabelLayout.page(40, 20, 203) }
        val measure = { s: String -> s.length.toFloat() }
        // With width measured in characters and a limit of 5, the text breaks at the space and
        // after the slash into three lines of at most 5.
        assertEquals(listOf("Milk", "tea/", "cold"), CupLabelLayout.wrap("Milk tea/cold", 5f, 3, measure))
        // Blank text becomes a single "-".
        assertEquals(listOf("-"), CupLabelLayout.wrap("  ", 5f, 2, measure))
        // At width 2, each one-letter word needs its own line, six in all, but the line limit of 2
        // caps the result.
        assertEquals(2, CupLabelLayout.wrap("a b c d e f", 2f, 2, measure).size)
    }

    @Test
    fun tsplJobsCropToTheInkAndInvertForTheDl750w() {
        // An 8 x 8 image with one dot on 20 x 25 mm stock: SIZE, GAP, DIRECTION and CLS come
        // before BITMAP, and PRINT 1,1 ends the job.
        val job = TsplBitmapEncoder.encode(8, 8, { x, y -> x == 2 && y == 3 }, widthMm = 20, heightMm = 25, dpi = 203)
        val text = String(job, Charsets.ISO_8859_1)
        assertTrue(text.startsWith("SIZE 20 mm,25 mm\nGAP 2 mm,0 mm\nDIRECTION 1\nCLS\nBITMAP "))
        assertTrue(text.endsWith("\nPRINT 1,1\n"))
        // Inverting changes the raster bytes but not the job length, and a DL-750W name requires
        // it.
        val inverted = TsplBitmapEncoder.encode(8, 8, { x, y -> x == 2 && y == 3 }, widthMm = 20, heightMm = 25, dpi = 203, invertRaster = true)
        assertEquals(job.size, inverted.size)
        assertFalse(job.contentEquals(inverted))
        assertTrue(BluetoothSppLabelPrinter.requiresInvertedRaster("DL-750W_1"))
        // Calibration sends SIZE and GAP for the stock, then GAPDETECT.
        assertEquals("SIZE 40 mm,30 mm\nGAP 2 mm,0 mm\nGAPDETECT\n", String(TsplLabelCalibration.command(40, 30, 203)))
    }

    @Test
    fun bluetoothSendsInChunksAndWaitsForTheDrain() {
        val out = ByteArrayOutputStream()
        val sleeps = mutableListOf<Long>()
        // 1100 bytes in 512-byte chunks are 512, 512 and 76, so three chunks are sent. There is a
        // 20 ms pause after each of the first two, then one 846 ms drain wait.
        val result = BluetoothSppTransmission.send(ByteArray(1100) { it.toByte() }, out, sleeps::add, chunkBytes = 512)
        assertEquals(BluetoothSppTransmission.Result(1100, 3, 846), result)
        assertEquals(listOf(20L, 20L, 846L), sleeps)
        assertArrayEquals(ByteArray(1100) { it.toByte() }, out.toByteArray())
        // A 60,000-byte job at the default chunk size gets a 5,000 ms drain wait.
        assertEquals(5_000L, BluetoothSppTransmission.send(ByteArray(60_000), ByteArrayOutputStream(), {}).drainWaitMs)
    }

    @Test
    fun printersAreChosenByAddressNameAndIds() {
        val devices = listOf("DL-750W_A-LE" to "AA:01", "InnerPrinter" to "AA:02", "DL-750W_B" to "AA:03")
        assertEquals("AA:02", BluetoothSppLabelPrinter.selectAddress(devices, "aa:02"))
        assertEquals("AA:03", BluetoothSppLabelPrinter.selectAddress(devices, "BB:00"))
        assertNull(BluetoothSppLabelPrinter.selectAddress(devices.take(2)))
        assertFalse(BluetoothSppLabelPrinter.isTsplCandidate("InnerPrinter"))

        // selectBuiltIn depends on the name as well as the ids, since renaming the device to
        // "Other" makes it return null.
        val masung = UsbBulkPrinter.Device("usb:1305:8211", "MASUNG IP1000", 0x0519, 0x2013, null, true)
        val deli = UsbBulkPrinter.Device("usb:2501:1416", "Deli DL-888", 0x09c5, 0x0588, null, false)
        assertEquals(masung, UsbBulkPrinter.selectBuiltIn(listOf(deli, masung)))
        assertNull(UsbBulkPrinter.selectBuiltIn(listOf(masung.copy(name = "Other"))))
        assertEquals(deli, UsbBulkPrinter.selectDeli(listOf(masung, deli)))
        assertEquals("usb", LocalPrinterProfileStore.Profile.forDetectedDeliUsb(deli)?.transport)
        // Without Sunmi, receipt width is 576 dots when a built-in USB printer exists and 384 when
        // none does.
        assertEquals(576, ZkcPrinter.effectivePaperWidthDots(useSunmi = false, hasBuiltInUsbPrinter = true))
        assertEquals(384, ZkcPrinter.effectivePaperWidthDots(useSunmi = false, hasBuiltInUsbPrinter = false))
        // With a built-in USB device the receipt route speaks escpos, and without one it is named
        // "SUNMI built-in 80mm".
        assertEquals("escpos", ZkcPrinter.receiptRoute(true, masung).protocol)
        assertEquals("SUNMI built-in 80mm", ZkcPrinter.receiptRoute(true, null).name)

        val usbProfile = LocalPrinterProfileStore.Profile.forDetectedDeliUsb(deli)
        // A detected TSPL printer on a USB profile needs USB permission while unavailable, and no
        // longer needs it once available.
        assertTrue(PrinterCapabilityPolicy.needsUsbPermission(usbProfile, tsplDetected = true, available = false))
        assertFalse(PrinterCapabilityPolicy.needsUsbPermission(usbProfile, tsplDetected = true, available = true))
        // A null profile gives the label status "unavailable".
        assertEquals("unavailable", PrinterCapabilityPolicy.labelStatus(null) { it != null })
    }
}
