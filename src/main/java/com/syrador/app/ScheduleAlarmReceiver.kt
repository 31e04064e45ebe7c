package com.syrador.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/*
 * Receives the schedule alarm, runs a blocking reconcile pass on a
 * background thread and wakes the gateway.
 *
 * Diagnostic tags: OpenSMS
 */

class ScheduleAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Broadcasts with any other action, or with no intent, are ignored.
        if (intent?.action != ScheduleAlarmScheduler.ACTION_FIRE) return
        Log.d("OpenSMS", "schedule alarm fired")

        if (!SecurePrefs.hasCredentials(context)) {
            // Credentials gone.  Clear anything scheduled so the next
            // re-pair can start with a clean slate.
            ScheduleAlarmScheduler.cancel(context)
            return
        }
        // Keep the broadcast alive until the background pass finishes.
        val pending = goAsync()
        Thread {
            try {
                // One-shot blocking reconcile pass.
                GatewayEngine.reconcileOnceBlocking(context, "schedule-alarm")
            } catch (error: Exception) {
                Log.w("OpenSMS", "schedule pass failed: ${error.message}")
            } finally {
                pending.finish()
            }
        }.start()
        // Wake the gateway foreground service, resync schedules and
        // request a processing pass.
        try {
            // These calls run on the receiver thread while the background pass may still be in
            // progress.
            GatewayService.ensure(context)
            GatewayEngine.syncSchedules(context)
            GatewayEngine.requestProcess(context, "schedule")
        } catch (error: Exception) {
            Log.w("OpenSMS", "schedule alarm wake failed: ${error.message}")
            // Last-ditch: enqueue an expedited WorkManager tick.
            GatewayWakeWorker.enqueue(context)
        }
    }
}
