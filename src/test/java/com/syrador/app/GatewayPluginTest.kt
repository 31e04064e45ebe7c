/*
 * Exercises the Gateway plugin's permission and settings methods through the web bridge. The tests
 * set grants, the exact-alarm flag and the battery-optimization exemption on Robolectric shadows,
 * then check that the status answers follow them. They also check that each settings call starts
 * its system screen. A permission request answers at once when the permission is already granted;
 * otherwise it waits for the activity's permission result.
 */
package com.syrador.app

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class GatewayPluginTest {
    /**
     * The activity is kept so that the permission test can read its last request and feed the
     * result back to it.
     */
    private val activity = Host.launch()
    private val web = Web(activity)

    @Test
    fun permissionsStatusFollowsGrantsAndSettings() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.SEND_SMS)
        shadowOf(Host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        shadowOf(Host.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(Host.app.packageName, true)
        val status = web.ask("Gateway", "getPermissionsStatus")
        assertTrue(status.getBoolean("sms"))
        assertFalse(status.getBoolean("notifications"))
        assertFalse(status.getBoolean("exactAlarms"))
        // batteryOptimized carries the exemption set above, the same value that
        // isIgnoringBatteryOptimizations returns.
        assertTrue(status.getBoolean("batteryOptimized"))
        assertFalse(web.ask("Gateway", "canScheduleExactAlarms").getBoolean("allowed"))
        assertTrue(web.ask("Gateway", "isIgnoringBatteryOptimizations").getBoolean("ignoring"))

        // Changing both settings without relaunching checks that each call reads the current
        // state.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(Host.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(Host.app.packageName, false)
        assertTrue(web.ask("Gateway", "canScheduleExactAlarms").getBoolean("allowed"))
        assertFalse(web.ask("Gateway", "isIgnoringBatteryOptimizations").getBoolean("ignoring"))
    }

    @Test
    fun openSettingsStartTheirScreens() {
        val started = shadowOf(Host.app)
        web.ask("Gateway", "openAppSettings")
        // nextStartedActivity pops the queue, so each check sees only the intent from the call
        // just made.
        started.nextStartedActivity.let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals("package:com.syrador.app", it.dataString)
        }
        web.ask("Gateway", "openExactAlarmSettings")
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.nextStartedActivity.action)
        web.ask("Gateway", "openBatteryOptimizationSettings")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started.nextStartedActivity.action)
    }

    @Test
    fun requestPermissionAnswersAtOnceOrThroughCallback() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(web.ask("Gateway", "requestNotificationPermission").getBoolean("granted"))

        shadowOf(Host.app).denyPermissions(Manifest.permission.CAMERA)
        // call returns an id without waiting, so the test can check the answer while it is still
        // pending.
        val id = web.call("Gateway", "requestCameraPermission")
        Host.await { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // No answer yet: the plugin holds the call until the permission result arrives.
        assertTrue(web.answers(id).isEmpty())
        // The grant is set before the result is delivered, so a re-check of the permission sees it
        // granted.
        shadowOf(Host.app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(web.answer(id).getBoolean("granted"))
    }
}
