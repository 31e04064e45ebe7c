package com.syrador.app

import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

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

    /** Runs the host until [until] holds, failing after 20 seconds. */
    fun await(until: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            Host.idle(::record)
            if (until()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(5)
        }
    }

    /** Every answer to call [id] so far: its data, or {"error": message} when rejected. */
    fun answers(id: String): List<JSONObject> {
        Host.idle(::record)
        return answers.filter { it.getString("callbackId") == id }
            .map { if (it.getBoolean("success")) it.optJSONObject("data") ?: JSONObject() else JSONObject().put("error", it.getJSONObject("error").getString("message")) }
    }

    /** The first answer to call [id], waiting for it. */
    fun answer(id: String): JSONObject {
        await { answers(id).isNotEmpty() }
        return answers(id).first()
    }

    fun ask(plugin: String, method: String, options: String = "{}") = answer(call(plugin, method, options))

    private var last: String? = null
    private fun record() {
        val js = shadowOf(webView).lastEvaluatedJavascript
        if (js == null || js === last) return
        last = js
        answers += JSONObject(js.substringAfter("window.Capacitor.fromNative(").removeSuffix(")"))
    }
}
