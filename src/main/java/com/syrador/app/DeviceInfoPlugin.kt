/*
 * Capacitor plugin "DeviceInfo" whose single method gathers build, app-version, locale and
 * mobile-network details into one JSObject and resolves the call with it.
 */
package com.syrador.app

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.Locale

@CapacitorPlugin(name = "DeviceInfo")
class DeviceInfoPlugin : Plugin() {

    private val appVersion = "3.3.4"
    private val appVersionCode = 31

    @PluginMethod
    fun getDeviceInfo(call: PluginCall) {
        val manufacturer = Build.MANUFACTURER ?: ""
        val model = Build.MODEL ?: ""
        // Blank parts are dropped before joining, so manufacturer "Maker" and model "One" give
        // "Maker One", a single blank part leaves just the other, and both blank fall back to
        // "Android device".
        val name = listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Android device" }

        val result = JSObject().apply {
            put("name", name)
            put("manufacturer", manufacturer)
            put("model", model)
            put("platform", "android")
            put("androidVersion", Build.VERSION.RELEASE ?: "")
            put("appVersion", appVersion)
            put("appVersionCode", appVersionCode)
            put("locale", Locale.getDefault().toString())
        }

        // The safe cast yields null when no telephony service is returned, and both network fields
        // then resolve as empty strings instead of failing the call.
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        result.put("networkOperator", telephony?.networkOperatorName ?: "")
        result.put("networkCountry", telephony?.networkCountryIso ?: "")

        call.resolve(result)
    }
}
