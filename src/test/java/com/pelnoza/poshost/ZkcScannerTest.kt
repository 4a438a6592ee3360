/*
 * Tests ZkcScanner's two paths: the hardware scanner, reached through the service ZkcPrinter
 * binds, and the camera fallback, which starts a scan activity and reads its result. Every code
 * reaches the test through the setOnScan callback into scanned, so that list shows which scans
 * were handed over, trimmed, and which were dropped after stop or release.
 */
package com.pelnoza.poshost

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import com.smartdevice.aidl.ZkcStandInService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZkcScannerTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The scanner is built on the printer, because it scans through the service the printer binds.
     */
    private val printer = ZkcPrinter(activity)
    private val scanner = ZkcScanner(activity, printer)
    private val scanned = mutableListOf<String>()

    init {
        scanner.setOnScan { scanned += it }
    }

    @Test
    fun hardwareScanNeedsTheServiceAndHandsItsCodeOver() {
        // Before any service is bound, startScan returns false.
        assertFalse(scanner.startScan())

        val standIn = ZkcStandInService()
        val intent = Intent("com.zkc.aidl.all").setPackage("com.smartdevice.aidl")
        val application = RuntimeEnvironment.getApplication() as Application
        // Binding the com.zkc.aidl.all intent now resolves to the in-process service object, so
        // printer.bind() connects without a device.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName("com.smartdevice.aidl", ZkcStandInService::class.java.name), standIn
        )
        assertTrue(printer.bind())
        // The service connection is delivered on the main looper; idling runs it before startScan.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(scanner.startScan())
        // Surrounding spaces and the CR LF are trimmed before the code is handed over.
        assertTrue(standIn.deliverScan(" 8850999320014\r\n"))
        assertEquals(listOf("8850999320014"), scanned)

        scanner.stopScan()
        // After stopScan, the service refuses delivery and deliverScan returns false.
        assertFalse(standIn.deliverScan("again"))
        scanner.startScan()
        // release after a fresh startScan must still stop delivery, so nothing after it reaches
        // scanned.
        scanner.release()
        standIn.deliverScan("after release")
        assertEquals(listOf("8850999320014"), scanned)
    }

    @Test
    fun cameraFallbackNeedsAScanActivityAndHandsItsResultOver() {
        // No activity handles the scan action yet, so the fallback returns false.
        assertFalse(scanner.startCameraFallback())

        val scanIntent = Intent("com.google.zxing.client.android.SCAN")
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.scan"; name = "ScanActivity" }
        }
        shadowOf(activity.packageManager).addResolveInfoForIntent(scanIntent, info)
        assertTrue(scanner.startCameraFallback())
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(scanIntent.action, started.intent.action)

        // A result with another request code is not claimed; a cancel with the right code is
        // claimed but gives no code; only the OK result's SCAN_RESULT is handed on.
        assertFalse(scanner.onActivityResult(started.requestCode + 1, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "other")))
        assertTrue(scanner.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null))
        assertTrue(scanner.onActivityResult(started.requestCode, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "QR-42")))
        assertEquals(listOf("QR-42"), scanned)
    }
}
