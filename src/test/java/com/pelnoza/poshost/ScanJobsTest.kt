/*
 * Exercises scanning end to end through Host: a hardware scan delivered by the bound scanner
 * service, a keyboard-wedge scan typed into the page and caught by the injected JavaScript shim,
 * the error when no scanner service is bound, and a camera scan returned to the activity. Requests
 * whose answer depends on a later scan are sent first and read with result only after the scan is
 * completed, while call is used where the answer is read at once.
 */
package com.pelnoza.poshost

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context as Js
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanJobsTest {
    @Test
    fun hardwareScanAnswersTheCodeAndFiresOnScan() {
        // The returned handle lets the test push a scan as the hardware would.
        val zkc = bindZkcStandIn()
        configureSelfHost()
        val host = Host()
        // scanCode is sent without waiting, because its answer only comes after deliverScan below.
        val requestId = host.send("scanCode")
        zkc.deliverScan("8850001234567")
        val result = host.result(requestId)
        assertEquals("scan.ok", result.getString("messageKey"))
        assertEquals("8850001234567", result.getString("code"))
        // Besides answering the request, the code is also pushed to the page as a call to
        // __posHostOnScan with the code as a quoted JavaScript string.
        host.awaitJs { it.contains("__posHostOnScan(${JSONObject.quote("8850001234567")})") }
        assertEquals("scanner.stopped", host.call("stopScan").getString("messageKey"))
    }

    /** Runs the injected shim in a JavaScript engine; a page keydown reaches capture listeners on window, then document. */
    @Test
    fun aKeyboardWedgeScanInThePageAnswersTheCodeAsTyped() {
        configureSelfHost()
        // The shim is taken from the bridge exactly as it is injected, and run in Rhino instead of
        // a WebView.
        val shim = Host().bridge.injectedShim()
        val js = Js.enter().apply { languageVersion = Js.VERSION_ES6 }
        try {
            val page = js.initStandardObjects()
            // Minimal page globals: timers and CustomEvent do nothing, listeners are recorded per
            // target so the test can dispatch keys itself, and the native bridge object exists
            // with an invoke that does nothing.
            js.evaluateString(page, """
                var window = this, console = { log: function(){} }, listeners = { window: [], document: [] };
                function setTimeout(){} function clearTimeout(){} function CustomEvent(){}
                function target(name){ return {
                  addEventListener: function(type, fn){ listeners[name].push(fn); },
                  removeEventListener: function(type, fn){ listeners[name] = listeners[name].filter(function(f){ return f !== fn; }); } }; }
                var document = target('document'); document.body = { focus: function(){} };
                window.addEventListener = target('window').addEventListener; window.removeEventListener = target('window').removeEventListener;
                window.dispatchEvent = function(){}; window.${PosBridge.NATIVE_OBJECT} = { invoke: function(){} };
            """, "page", 1, null)
            js.evaluateString(page, shim, "shim", 1, null)
            // Each digit and then Enter goes as a keydown to the window listeners and then the
            // document listeners; the promise from startScan must resolve with the typed digits.
            js.evaluateString(page, """
                var code; NativeScanner.startScan().then(function(c){ code = c; });
                '8850001234567\n'.split('').forEach(function(c){
                  var ev = { key: c === '\n' ? 'Enter' : c, preventDefault: function(){} };
                  listeners.window.concat(listeners.document).forEach(function(fn){ fn(ev); });
                });
            """, "keys", 1, null)
            // The Enter key must not appear in the resolved code.
            assertEquals("8850001234567", page.get("code", page))
        } finally {
            // Js.exit pairs with Js.enter, so the Rhino context is released even when an assertion
            // fails.
            Js.exit()
        }
    }

    @Test
    fun withoutTheScannerServiceScanIsUnavailable() {
        configureSelfHost()
        // Without bindZkcStandIn no scanner service is bound, so startScan fails with this error
        // code.
        assertEquals("SCANNER_UNAVAILABLE", Host().call("startScan").getString("errorCode"))
    }

    @Test
    fun aCameraResultHandedToTheActivityResolvesTheWaitingScan() {
        bindZkcStandIn()
        // Registering an activity for the ZXing scan action makes a camera scan resolvable.
        val scanIntent = Intent("com.google.zxing.client.android.SCAN")
        shadowOf(app().packageManager).addResolveInfoForIntent(
            scanIntent,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "scanner.test"; name = "scanner.test.Scan" } },
        )
        configureSelfHost()
        val host = Host()
        val requestId = host.send("scanCode")
        // Running the main looper for a simulated second lets queued work start the scan activity
        // that the next line picks up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val camera = shadowOf(host.activity).nextStartedActivityForResult
        assertEquals(scanIntent.action, camera.intent.action)
        // The result comes back through the activity with a SCAN_RESULT extra, as a scan app
        // returns it, and must answer the request sent earlier.
        shadowOf(host.activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "CAM-42"))
        assertEquals("CAM-42", host.result(requestId).getString("code"))
    }
}
