/*
 * Capacitor plugin "Gateway" that lets the web layer start and stop the gateway service, read its
 * status, check and request the permissions it relies on, and open the matching system settings
 * screens. Commands for pending reports and schedules are passed straight to GatewayEngine. While
 * loaded, the plugin is registered as a GatewayEngine listener, and it turns status updates and
 * authentication failures into "status" and "authFailure" events for web listeners.
 * handleOnDestroy unregisters it, so no events are emitted after teardown.
 */
package com.syrador.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

/**
 * The aliases declared here are the keys used by getPermissionState and requestPermissionForAlias
 * below. SEND_SMS is not among them and is only checked in getPermissionsStatus, never requested.
 */
@CapacitorPlugin(
    name = "Gateway",
    permissions = [
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS]),
        Permission(alias = "camera", strings = [Manifest.permission.CAMERA]),
    ],
)
class GatewayPlugin : Plugin(), GatewayEngine.Listener {

    companion object {
        private const val TAG = "OpenSMS"
    }

    override fun load() {
        GatewayEngine.addListener(this)
        super.load()
    }

    override fun handleOnDestroy() {
        GatewayEngine.removeListener(this)
        super.handleOnDestroy()
    }

    @PluginMethod
    fun start(call: PluginCall) {
        // The status is read right after ensure returns, so the caller gets the engine's state at
        // that moment rather than waiting for a later status event.
        GatewayService.ensure(context)
        call.resolve(statusObject())
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        GatewayService.stop(context)
        call.resolve()
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        call.resolve(statusObject())
    }

    @PluginMethod
    fun canScheduleExactAlarms(call: PluginCall) {
        call.resolve(JSObject().apply { put("allowed", ScheduleAlarmScheduler.canScheduleExact(context)) })
    }

    @PluginMethod
    fun getPermissionsStatus(call: PluginCall) {
        val result = JSObject().apply {
            put(
                "sms",
                ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) ==
                    PackageManager.PERMISSION_GRANTED,
            )
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on older
            // versions notifications are reported as granted.
            put(
                "notifications",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED
                } else {
                    true
                },
            )
            put("exactAlarms", ScheduleAlarmScheduler.canScheduleExact(context))
            // This key carries the result of isIgnoringBatteryOptimizations, so true means the app
            // is exempt from battery optimization.
            put("batteryOptimized", isIgnoringBatteryOptimizations())
        }
        call.resolve(result)
    }

    @PluginMethod
    fun openAppSettings(call: PluginCall) {
        try {
            // Opens this app's own details page through its package: URI. The NEW_TASK flag lets
            // startActivity run from a non-Activity context, and any failure rejects the call.
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            call.reject("Could not open app settings", e)
        }
    }

    @PluginMethod
    fun openExactAlarmSettings(call: PluginCall) {
        try {
            ScheduleAlarmScheduler.openExactAlarmSettings(context)
            call.resolve()
        } catch (e: Exception) {
            call.reject("Could not open exact alarm settings", e)
        }
    }

    /** Retries delivery of the pending status reports. */
    @PluginMethod
    fun retryPendingReports(call: PluginCall) {
        GatewayEngine.retryPendingReports(context)
        call.resolve()
    }

    /** Discards the pending status reports. */
    @PluginMethod
    fun clearPendingReports(call: PluginCall) {
        GatewayEngine.clearPendingReports(context)
        call.resolve()
    }

    /** Asks the engine to bring the on-device schedules in sync. */
    @PluginMethod
    fun syncSchedules(call: PluginCall) {
        GatewayEngine.syncSchedules(context)
        call.resolve()
    }

    @PluginMethod
    fun isIgnoringBatteryOptimizations(call: PluginCall) {
        call.resolve(JSObject().apply { put("ignoring", isIgnoringBatteryOptimizations()) })
    }

    @PluginMethod
    fun openBatteryOptimizationSettings(call: PluginCall) {
        try {
            // Opens the system-wide list of battery optimization settings rather than a per-app
            // prompt; failures are logged and rejected.
            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            Log.w(TAG, "could not open battery settings: ${e.message}")
            call.reject("Could not open battery optimization settings", e)
        }
    }

    @PluginMethod
    fun requestNotificationPermission(call: PluginCall) {
        // Below Android 13 there is nothing to request, so the call resolves at once with granted
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            resolveNotificationPermission(call)
            return
        }
        if (getPermissionState("notifications") == PermissionState.GRANTED) {
            resolveNotificationPermission(call)
        } else {
            // The call is held until the system dialog closes. Capacitor then invokes
            // notificationsCallback, found by this method name, which re-reads the state.
            requestPermissionForAlias("notifications", call, "notificationsCallback")
        }
    }

    @PermissionCallback
    fun notificationsCallback(call: PluginCall) {
        resolveNotificationPermission(call)
    }

    @PluginMethod
    fun requestCameraPermission(call: PluginCall) {
        // Follows the same flow as notifications but without a version check. The callback
        // re-reads the state after the dialog, so a denial resolves with granted false instead of
        // rejecting.
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            resolveCameraPermission(call)
        } else {
            requestPermissionForAlias("camera", call, "cameraCallback")
        }
    }

    @PermissionCallback
    fun cameraCallback(call: PluginCall) {
        resolveCameraPermission(call)
    }

    private fun resolveCameraPermission(call: PluginCall) {
        call.resolve(JSObject().apply { put("granted", getPermissionState("camera") == PermissionState.GRANTED) })
    }

    private fun resolveNotificationPermission(call: PluginCall) {
        // Rechecks the version so the permission-callback path gives the same answer as the early
        // return in requestNotificationPermission.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            getPermissionState("notifications") == PermissionState.GRANTED
        call.resolve(JSObject().apply { put("granted", granted) })
    }

    /**
     * Any failure while getting PowerManager or querying it is reported as false, meaning not
     * exempt.
     */
    private fun isIgnoringBatteryOptimizations(): Boolean {
        return try {
            val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            power.isIgnoringBatteryOptimizations(context.packageName)
        } catch (e: Exception) {
            false
        }
    }

    private fun statusObject(): JSObject = toJsObject(GatewayEngine.statusSnapshot(context))

    /**
     * Nullable fields are added only when set, so on the web side they are absent rather than
     * null, while the other six fields are always present.
     */
    private fun toJsObject(status: GatewayEngine.GatewayStatus): JSObject {
        return JSObject().apply {
            put("running", status.running)
            put("online", status.online)
            put("connection", status.connection)
            put("sent", status.sent)
            put("failed", status.failed)
            status.lastSyncAt?.let { put("lastSyncAt", it) }
            status.lastHeartbeatAt?.let { put("lastHeartbeatAt", it) }
            put("lastActivity", status.lastActivity)
            status.lastError?.let { put("lastError", it) }
            status.deviceId?.let { put("deviceId", it) }
        }
    }

    /**
     * Posting runs notifyListeners on the web view's thread whichever thread the engine calls
     * from; if the bridge or web view cannot be reached, the error is logged and the event is
     * dropped.
     */
    private fun dispatch(event: String, data: JSObject) {
        try {
            bridge.webView.post { notifyListeners(event, data) }
        } catch (e: Exception) {
            Log.w(TAG, "could not dispatch gateway '$event' event", e)
        }
    }

    override fun onStatus(status: GatewayEngine.GatewayStatus) {
        dispatch("status", toJsObject(status))
    }

    /**
     * The code is passed through unchanged, and message is left out of the event when it is null.
     */
    override fun onAuthFailure(code: Int, message: String?) {
        dispatch(
            "authFailure",
            JSObject().apply {
                put("code", code)
                message?.let { put("message", it) }
            },
        )
    }
}
