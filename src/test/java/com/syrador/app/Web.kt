package com.syrador.app

import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import com.syrador.app.host.GatewayServer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The web layer's side of the bridge: calls plugins as native-bridge.js does and keeps every answer. */
class Web(activity: MainActivity) {
    private val webView = activity.bridge.webView
    private val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
    private val answers = mutableListOf<JSONObject>()
    private var nextId = 0

    fun call(plugin: String, method: String, options: String = "{}"): String {
        val id = "${++nextId}"
        handler.postMessage("""{"type":"message","callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":$options}""")
        return id
    }

    fun listen(plugin: String, event: String) = call(plugin, "addListener", """{"eventName":"$event"}""")

    /** Every answer to call [id] so far: its data, or {"error": message} when rejected. */
    fun answers(id: String): List<JSONObject> {
        Host.idle()
        record()
        return answers.filter { it.getString("callbackId") == id }
            .map { if (it.getBoolean("success")) it.optJSONObject("data") ?: JSONObject() else JSONObject().put("error", it.getJSONObject("error").getString("message")) }
    }

    /** The first answer to call [id], waiting for it. */
    fun answer(id: String): JSONObject {
        Host.await { answers(id).isNotEmpty() }
        return answers(id).first()
    }

    fun ask(plugin: String, method: String, options: String = "{}") = answer(call(plugin, method, options))

    /** Pairs as the web layer does: the server's device credentials and its URL into SecureStore. */
    fun pair(server: GatewayServer, apiKey: String? = null) {
        val (deviceId, deviceToken) = server.pair()
        val credentials = JSONObject().put("deviceId", deviceId).put("deviceToken", deviceToken).putOpt("apiKey", apiKey)
        ask("SecureStore", "set", JSONObject().put("key", SecurePrefs.CREDENTIALS_KEY).put("value", credentials.toString()).toString())
        ask("SecureStore", "set", JSONObject().put("key", SecurePrefs.API_BASE_KEY).put("value", server.url()).toString())
    }

    private var seen = 0
    private fun record() {
        val scripts = (Shadow.extract<Any>(webView) as RecordingWebView).scripts
        for (script in scripts.drop(seen)) {
            if (script.startsWith("window.Capacitor.fromNative(")) answers += JSONObject(script.substringAfter("(").removeSuffix(")"))
        }
        seen = scripts.size
    }
}

/** ShadowWebView that keeps every script the bridge evaluates, not just the last (robolectric.properties). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
    }
}
