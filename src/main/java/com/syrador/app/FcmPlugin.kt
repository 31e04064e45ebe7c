/*
 * Bridges Firebase Cloud Messaging to the web layer. The Capacitor methods check Play Services
 * availability and fetch or delete the FCM token. The companion lets native code push token and
 * message events to the web side. load stores the live plugin in a static field and
 * handleOnDestroy clears it, so notifyToken and notifyMessage reach listeners only between those
 * two calls and are silently dropped otherwise.
 */
package com.syrador.app

import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging

@CapacitorPlugin(name = "Fcm")
class FcmPlugin : Plugin() {

    override fun load() {
        instance = this
        super.load()
    }

    override fun handleOnDestroy() {
        // Clears the static reference only if it still points at this instance, so a newer plugin
        // that has already loaded is not unset.
        if (instance === this) instance = null
        super.handleOnDestroy()
    }

    @PluginMethod
    fun isSupported(call: PluginCall) {
        // The raw ConnectionResult code is returned as well, letting the caller see why Play
        // Services is unusable; supported is true only for SUCCESS.
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        call.resolve(
            JSObject().apply {
                put("supported", status == ConnectionResult.SUCCESS)
                put("status", status)
            },
        )
    }

    @PluginMethod
    fun getToken(call: PluginCall) {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e(TAG, "FCM getToken failed", task.exception)
                    call.reject("Failed to get FCM token: ${task.exception?.message}", task.exception)
                    return@addOnCompleteListener
                }
                val token = task.result
                // A successful task can still carry a null or blank token, and that case is
                // rejected rather than resolved with an empty value.
                if (token.isNullOrBlank()) {
                    call.reject("FCM returned an empty token")
                    return@addOnCompleteListener
                }
                call.resolve(JSObject().apply { put("token", token) })
            }
    }

    @PluginMethod
    fun deleteToken(call: PluginCall) {
        FirebaseMessaging.getInstance().deleteToken()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) call.resolve() else
                    call.reject("Failed to delete FCM token", task.exception)
            }
    }

    private fun emitToken(token: String) {
        dispatch("token", JSObject().apply { put("token", token) })
    }

    private fun emitMessage(payload: Map<String, String>) {
        val data = JSObject()
        for ((key, value) in payload) data.put(key, value)
        dispatch("message", data)
    }

    private fun dispatch(event: String, data: JSObject) {
        try {
            // Posting runs notifyListeners on the web view's thread; if the bridge or web view
            // cannot be reached, the exception is logged and the event is lost.
            bridge.webView.post { notifyListeners(event, data) }
        } catch (e: Exception) {
            Log.w(TAG, "Could not dispatch FCM '$event' event", e)
        }
    }

    companion object {
        private const val TAG = "OpenSMS"

        /**
         * Volatile so the writes from load and handleOnDestroy are visible to whichever thread
         * calls notifyToken or notifyMessage.
         */
        @Volatile
        private var instance: FcmPlugin? = null

        fun notifyToken(token: String) {
            instance?.emitToken(token)
        }

        fun notifyMessage(payload: Map<String, String>) {
            instance?.emitMessage(payload)
        }
    }
}
