/*
 * Walks the app through first launch under Robolectric and prints what each step shows instead of
 * asserting. The unconfigured MainActivity hands off to the config screen, its prefilled values
 * are saved, then the main WebView page loads, the shim is injected on page finish, and a few
 * bridge calls are made and printed. A local LAN service runs on the default port for the whole
 * walk and is stopped at the end.
 */
package com.pelnoza.poshost

import android.view.View
import android.widget.EditText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import poscore.LanCoreStandIn

/**
 * The README's start command: the app as Android starts it, with the ZKC stand-in bound, the native
 * core stand-in on the library path and the LAN stand-in running; prints what each screen shows.
 * Not part of the test suite (its name matches none of Surefire's test patterns).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Started on ConfigStore.DEFAULT_LAN_PORT, the port the LAN field's default names.
        val lan = LanCoreStandIn().start(ConfigStore.DEFAULT_LAN_PORT)
        bindZkcStandIn()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With nothing configured, MainActivity starts another activity; its intent is reused to
        // open ConfigActivity as Android would.
        val setupIntent = shadowOf(first).nextStartedActivity
        println("MainActivity: not configured, opens ${setupIntent.component?.shortClassName}")
        val setup = Robolectric.buildActivity(ConfigActivity::class.java, setupIntent).setup().get()
        val fields = listOf(R.id.config_host, R.id.config_ui_port, R.id.config_lan_port, R.id.config_store_note, R.id.config_cloud_base, R.id.config_license_token)
        // Prints each field's hint with its prefilled text, showing the defaults before saving.
        println("ConfigActivity shows: " + fields.joinToString { id -> setup.requireViewById<EditText>(id).let { "${it.hint}=[${it.text}]" } })
        // Saving the untouched defaults is what configures the app for the Host built next.
        setup.requireViewById<View>(R.id.config_save).performClick()
        println("Saved; opens ${shadowOf(setup).nextStartedActivity.component?.shortClassName}")

        val host = Host()
        val url = shadowOf(host.webView).lastLoadedUrl
        println("MainActivity WebView loads $url")
        // onPageFinished is called by hand, since the shadow WebView loads no page; the next line
        // then checks that the last evaluated script is exactly the bridge's shim.
        shadowOf(host.webView).webViewClient.onPageFinished(host.webView, url)
        println("Shim injected: ${shadowOf(host.webView).lastEvaluatedJavascript == host.bridge.injectedShim()}")
        // Each manifest entry carries a capability and a status, printed as pairs.
        val entries = host.call("getCapabilityManifest").getJSONObject("payload").getJSONArray("entries")
        println("Capabilities: " + (0 until entries.length()).map(entries::getJSONObject).joinToString { "${it.getString("capability")}=${it.getString("status")}" })
        println("getLocalStatus: ${host.call("getLocalStatus").getJSONObject("payload")}")
        // A one-item receipt with a total, sent to printReceipt.
        val receipt = JSONObject().put("items", JSONArray().put(JSONObject().put("name", "Milk tea").put("qty", 1).put("amount", "45"))).put("total", "45")
        println("printReceipt: ${host.call("printReceipt", receipt)}")
        println("syncNow: ${host.call("syncNow")}")
        lan.stop()
    }
}
