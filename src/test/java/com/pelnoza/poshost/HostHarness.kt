package com.pelnoza.poshost

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.smartdevice.aidl.ZkcStandInService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

internal fun app(): Application = RuntimeEnvironment.getApplication()

/** Saves a self-host cashier configuration, as the setup form does. */
internal fun configureSelfHost(lanPort: Int = ConfigStore.DEFAULT_LAN_PORT) {
    ConfigStore(app()).save("", null, lanPort, null, selfHost = true, terminalRole = ConfigStore.ROLE_POS)
}

/** Hands the ZKC stand-in to the bind that ZkcPrinter makes, through Robolectric's bindService mapping. */
internal fun bindZkcStandIn(): ZkcStandInService = ZkcStandInService().also {
    shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
        Intent("com.zkc.aidl.all").setPackage("com.smartdevice.aidl"),
        ComponentName("com.smartdevice.aidl", "com.smartdevice.aidl.ZkcStandInService"),
        it,
    )
}

/** MainActivity as Android starts it, with its WebView and the bridge that it registered there. */
internal class Host {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val webView: WebView = activity.requireViewById(R.id.web_view)
    val bridge = shadowOf(webView).getJavascriptInterface(PosBridge.NATIVE_OBJECT) as PosBridge
    private var seq = 0

    init {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Sends a command as the shim does and returns the result passed to window.__posHostResolve. */
    fun call(command: String, payload: JSONObject = JSONObject()): JSONObject = result(send(command, payload))

    fun send(command: String, payload: JSONObject = JSONObject()): String =
        "r${++seq}".also { bridge.invoke(command, JSONObject().put("payload", payload).toString(), it) }

    fun result(requestId: String): JSONObject {
        val call = "__posHostResolve(${JSONObject.quote(requestId)}, "
        val js = awaitJs { it.contains(call) }
        return JSONObject(JSONArray("[" + js.substringAfter(call).substringBeforeLast(");") + "]").getString(0))
    }

    /** Runs the main looper's due tasks one by one until the WebView evaluates matching JavaScript. */
    fun awaitJs(timeoutMs: Long = 15_000, match: (String) -> Boolean): String {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle) {
                Thread.sleep(5)
                continue
            }
            looper.runOneTask()
            shadowOf(webView).lastEvaluatedJavascript?.takeIf(match)?.let { return it }
        }
        fail("no matching JavaScript within $timeoutMs ms")
        error("unreachable")
    }
}
