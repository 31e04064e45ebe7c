/*
 * Reacts to device boot and to this app's own package being replaced. When SecurePrefs reports
 * stored credentials, it starts the gateway service and re-arms the stored schedule alarms;
 * otherwise it only logs. Any other broadcast action matches no branch of the when and does
 * nothing.
 */
package com.syrador.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** Restart the gateway after a reboot / app update when already paired. */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "OpenSMS"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // The credentials check gates both steps, so an unpaired device gets neither the
                // service nor the alarms.
                if (SecurePrefs.hasCredentials(context)) {
                    Log.d(TAG, "boot/app-update: starting gateway service")
                    GatewayService.ensure(context)
                    // Re-arm the stored schedule alarms.
                    ScheduleAlarmScheduler.rescheduleStored(context)
                } else {
                    Log.d(TAG, "boot/app-update: not paired, gateway not started")
                }
            }
        }
    }
}
