package com.pelnoza.poshost

import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.EditText
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HostJobsTest {
    @Test
    fun firstStartOpensSetupThatRefusesABadCloudUrlAndSavesIntoPosUi() {
        // With no saved configuration, MainActivity finishes at once and starts ConfigActivity.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(first.isFinishing)
        val setupIntent = shadowOf(first).nextStartedActivity
        assertEquals(ConfigActivity::class.java.name, setupIntent.component?.className)

        // Setup is built from the very intent MainActivity started, so whatever that intent
        // carries reaches the form.
        val setup = Robolectric.buildActivity(ConfigActivity::class.java, setupIntent).setup().get()
        setup.requireViewById<EditText>(R.id.config_cloud_base).setText("ftp://x")
        setup.requireViewById<View>(R.id.config_save).performClick()
        // An ftp cloud URL is refused with the config_cloud_invalid toast, and nothing is saved,
        // so the cashier profile stays unconfigured.
        assertEquals(setup.getString(R.string.config_cloud_invalid), ShadowToast.getTextOfLatestToast())
        assertFalse(ConfigStore(app()).isConfiguredFor(TerminalAppProfile.CASHIER))

        // These three fields are all the test fills in before the save succeeds and returns to
        // MainActivity.
        setup.requireViewById<EditText>(R.id.config_lan_port).setText("9275")
        setup.requireViewById<EditText>(R.id.config_cloud_base).setText("https://cloud.test")
        setup.requireViewById<EditText>(R.id.config_license_token).setText("licence-1")
        setup.requireViewById<View>(R.id.config_save).performClick()
        assertTrue(setup.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(setup).nextStartedActivity.component?.className)
        val saved = ConfigStore(app())
        assertEquals("https://cloud.test", saved.cloudBase())
        assertEquals("licence-1", saved.licenseToken())
        assertEquals(9275, saved.lanPort())

        // A new Host built after setup loads the self-host UI URL, so MainActivity reads the saved
        // configuration when it starts.
        assertEquals(ConfigStore.SELF_HOST_UI_URL, shadowOf(Host().webView).lastLoadedUrl)
    }

    @Test
    fun mainScreenServesPosUiInjectsTheShimAndRunsTheNativeCore() {
        configureSelfHost()
        val host = Host()
        val url = ConfigStore.SELF_HOST_UI_URL
        assertEquals(url, shadowOf(host.webView).lastLoadedUrl)
        val client = shadowOf(host.webView).webViewClient
        // The WebViewClient serves the self-host URL itself, and the page it returns contains the
        // DamoAndroidBridge text.
        val page = client.shouldInterceptRequest(host.webView, request(url))!!
        assertTrue(page.data.bufferedReader().readText().contains("DamoAndroidBridge"))
        // The same path on another host is not intercepted, so the WebView would fetch it
        // normally.
        assertEquals(null, client.shouldInterceptRequest(host.webView, request("http://example.test/assets/posui/index.html")))
        // The test calls onPageFinished itself. After that call, the last JavaScript evaluated
        // must be exactly the bridge's injected shim.
        client.onPageFinished(host.webView, url)
        assertEquals(host.bridge.injectedShim(), shadowOf(host.webView).lastEvaluatedJavascript)

        // roomDatabase must be listed as available, while syncNow reports SYNC_OFFLINE_ONLY in
        // this self-host setup.
        val entries = host.call("getCapabilityManifest").getJSONObject("payload").getJSONArray("entries")
        val room = (0 until entries.length()).map(entries::getJSONObject).first { it.getString("capability") == "roomDatabase" }
        assertEquals("available", room.getString("status"))
        assertEquals("SYNC_OFFLINE_ONLY", host.call("syncNow").getString("errorCode"))
    }

    @Test
    fun exportDiagnosticsWritesTheValuesItIsHanded() {
        configureSelfHost()
        // Scene and locale from the payload come back as currentScene and localeTag in the written
        // file, beside the cashier appRole.
        val result = Host().call("exportDiagnostics", JSONObject().put("scene", "checkout").put("locale", "th-TH"))
        assertEquals("diagnostics.exported", result.getString("messageKey"))
        val file = File(result.getJSONObject("payload").getString("path"))
        val written = JSONObject(file.readText())
        // The reported size must equal the length of the file on disk.
        assertEquals(file.length(), result.getJSONObject("payload").getLong("size"))
        assertEquals("checkout", written.getString("currentScene"))
        assertEquals("th-TH", written.getString("localeTag"))
        assertEquals("cashier", written.getString("appRole"))
    }

    @Test
    fun plainCommandsAnswerThroughTheBridge() {
        configureSelfHost()
        val host = Host()
        // None of these needs hardware. openCashDrawer is refused with PERMISSION_DENIED, the
        // update state starts at idle, and an unknown command gets the UNKNOWN_COMMAND error code.
        assertEquals("localStatus.ok", host.call("getLocalStatus").getString("messageKey"))
        assertEquals("keyboard.shown", host.call("showKeyboard").getString("messageKey"))
        assertEquals("PERMISSION_DENIED", host.call("openCashDrawer").getString("errorCode"))
        assertEquals("idle", host.call("getAppUpdateStatus").getJSONObject("payload").getString("state"))
        assertEquals("UNKNOWN_COMMAND", host.call("noSuchCommand").getString("errorCode"))
    }

    /**
     * WebResourceRequest is an interface, so the test builds a main-frame GET with no headers to
     * pass straight to shouldInterceptRequest.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
