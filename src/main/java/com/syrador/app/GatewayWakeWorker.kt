package com.syrador.app

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/*
 * Wake and recovery worker for the gateway.
 *
 * Enqueued as one-time expedited work on FCM wakes and when the service
 * dies unexpectedly, and as a 30-minute periodic recovery worker.  Each
 * run tries to ensure the foreground service and reconciles inline.
 * Actual ongoing processing is owned by [GatewayService].
 */
class GatewayWakeWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        Log.d(TAG, "wake worker running")
        if (!SecurePrefs.hasCredentials(applicationContext)) {
            Log.d(TAG, "wake worker skipped: no credentials")
            // Returning success with no credentials avoids WorkManager retries, and the periodic
            // schedule carries on.
            return Result.success()
        }
        // Best-effort: also try to start the foreground service so the
        // polling loop owns the work from here.  If the service is already
        // running, this just requests a processing pass.
        try {
            GatewayService.ensure(applicationContext)
        } catch (error: Exception) {
            Log.w(TAG, "service ensure failed; direct fallback", error)
        }
        // Always also reconcile inline so a push can be processed even
        // when startForegroundService is blocked by the OS.
        Log.d(TAG, "wake worker: reconciling (heartbeat + fetch)")
        try {
            GatewayEngine.reconcileOnceBlocking(applicationContext, "work")
            return Result.success()
        } catch (error: Exception) {
            Log.w(TAG, "wake worker processing failed: ${error.message}")
            // Failures also report success, with no retry or backoff. The next attempt comes from
            // the next wake or the periodic tick.
            return Result.success()
        }
    }

    /**
     * Below Android 12 WorkManager runs expedited work in a foreground service, which shows this
     * notification; without it the work fails before doWork.
     */
    override fun getForegroundInfo(): ForegroundInfo {
        GatewayService.createNotificationChannel(applicationContext)
        return ForegroundInfo(NOTIFICATION_ID, GatewayService.buildNotification(applicationContext, "Gateway waking — checking for SMS jobs"))
    }

    companion object {
        private const val TAG = "OpenSMS"
        // Not the service's id, so ending this work never removes the service's notification.
        private const val NOTIFICATION_ID = 4712
        const val WORK_NAME = "opensms-gateway-wake"       // transient wake (FCM)
        const val RECOVERY_WORK_NAME = "opensms-gateway-recovery"  // 30-min periodic recovery

        fun enqueue(context: Context) {
            try {
                val request = OneTimeWorkRequestBuilder<GatewayWakeWorker>()
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build()
                WorkManager.getInstance(context.applicationContext)
                    .beginUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
                    .enqueue()
                Log.d(TAG, "wake worker enqueued")
            } catch (error: Exception) {
                Log.w(TAG, "wake worker enqueue failed", error)
            }
        }

        /**
         * Schedule the 30-minute recovery worker, which runs even when the
         * foreground gateway service is gone.  Uses the UPDATE policy.
         */
        fun enqueueRecovery(context: Context) {
            try {
                // Runs only while connected. Thirty minutes is above the 15-minute floor
                // WorkManager sets for periodic work.
                val request = PeriodicWorkRequestBuilder<GatewayWakeWorker>(
                    repeatInterval = 30,
                    repeatIntervalTimeUnit = TimeUnit.MINUTES
                )
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .build()
                WorkManager.getInstance(context.applicationContext)
                    .enqueueUniquePeriodicWork(
                        RECOVERY_WORK_NAME,
                        ExistingPeriodicWorkPolicy.UPDATE,
                        request
                    )
                Log.d(TAG, "recovery worker enqueued")
            } catch (error: Exception) {
                Log.w(TAG, "recovery worker enqueue failed", error)
            }
        }

        fun cancelRecovery(context: Context) {
            try {
                WorkManager.getInstance(context.applicationContext)
                    .cancelUniqueWork(RECOVERY_WORK_NAME)
            } catch (error: Exception) {
                Log.w(TAG, "recovery worker cancel failed", error)
            }
        }

    }
}
