/*
 * Runs the SMS gateway engine inside a foreground service and lets the rest of the app start,
 * wake, stop or relabel it through the companion functions. ensure and wake start the service with
 * an action. onCreate promotes it to the foreground, and onStartCommand then starts GatewayEngine
 * according to the action. The companion fields isRunning and intentionalStop are shared with
 * callers on other threads, hence @Volatile. intentionalStop must be set before stopSelf or
 * stopService runs, because onDestroy reads it to decide whether to queue a one-time wake worker.
 */
package com.syrador.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.work.WorkManager

/*
 * Foreground service that keeps the gateway engine running in the
 * background, with an ongoing notification showing the gateway status.
 * If the service dies without an intentional stop, a wake worker is
 * queued to bring it back.
 *
 * Diagnostic tags: OpenSMS
 */

class GatewayService : Service() {

    // Whether this instance reached the foreground state in onCreate.
    @Volatile
    private var foregroundStarted: Boolean = false

    /**
     * intentionalStop is cleared first so a stop flag left by an earlier instance cannot suppress
     * recovery for this one. The periodic recovery worker is queued before promotion, so it exists
     * even if startForeground throws.
     */
    override fun onCreate() {
        super.onCreate()
        intentionalStop = false
        createNotificationChannel(this)
        GatewayWakeWorker.enqueueRecovery(applicationContext)
        try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildNotification(this, DEFAULT_TEXT),
                foregroundServiceType()
            )
        } catch (error: Exception) {
            Log.w(TAG, "foreground start failed: ${error.javaClass.simpleName}: ${error.message}")
            // foregroundStarted stays false here, so onStartCommand ignores every start.
            // intentionalStop is still false, so onDestroy queues a wake worker if credentials
            // exist.
            stopSelf()
            return
        }
        // Both flags are set only after promotion succeeded; isRunning makes ensure and wake call
        // requestProcess instead of starting the service again.
        foregroundStarted = true
        isRunning = true
        try {
            // A failure to cancel this old unique work is only logged and does not affect the
            // running service.
            WorkManager.getInstance(applicationContext).cancelUniqueWork(LEGACY_WATCHDOG_WORK_NAME)
        } catch (error: Exception) {
            Log.w(TAG, "could not cancel legacy watchdog: ${error.message}")
        }
        Log.d(TAG, "gateway service created (foreground)")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY keeps the system from recreating a service that never reached the
        // foreground.
        if (!foregroundStarted) {
            Log.d(TAG, "service start ignored: no foreground")
            stopSelf()
            return START_NOT_STICKY
        }
        when (intent?.action) {
            // The flag is set before stopSelf so the onDestroy that follows skips the recovery
            // worker.
            ACTION_STOP -> {
                Log.d(TAG, "gateway service stop requested")
                intentionalStop = true
                stopSelf()
                return START_NOT_STICKY
            }
            // This branch skips the credential check below; wake already checked credentials
            // before sending this action.
            ACTION_WAKE -> {
                GatewayEngine.start(applicationContext)
                GatewayEngine.requestProcess(applicationContext, "fcm")
                return START_STICKY
            }
        }
        // ACTION_START, any other action and a null intent all reach this check, for example on a
        // sticky restart.
        if (!SecurePrefs.hasCredentials(applicationContext)) {
            Log.d(TAG, "gateway service stopping: no credentials")
            intentionalStop = true
            stopSelf()
            return START_NOT_STICKY
        }
        GatewayEngine.start(applicationContext)
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(TAG, "task removed from recents; gateway service retained")
        // The engine is restarted only when this instance is in the foreground, credentials exist
        // and the engine is not already running.
        if (foregroundStarted && SecurePrefs.hasCredentials(applicationContext) && !GatewayEngine.isRunning()) {
            GatewayEngine.start(applicationContext)
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // The old value is kept only for the log line, because the flag is cleared next.
        val wasForeground = foregroundStarted
        // isRunning is cleared before the engine stops, so a concurrent ensure or wake starts a
        // new service instead of calling requestProcess on one that is going away.
        isRunning = false
        foregroundStarted = false
        GatewayEngine.stop(applicationContext)
        Log.d(TAG, "gateway service destroyed")
        // An intentional stop, or missing credentials, means no recovery worker is queued.
        if (!intentionalStop && SecurePrefs.hasCredentials(applicationContext)) {
            Log.d(TAG, "service died unexpectedly; queuing recovery worker (wasForeground=$wasForeground)")
            GatewayWakeWorker.enqueue(applicationContext)
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * On API 34 and above the remote-messaging type is passed; on older versions 0 is passed.
     */
    private fun foregroundServiceType(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
        } else {
            0
        }

    companion object {
        const val ACTION_START = "com.syrador.app.GATEWAY_START"
        const val ACTION_STOP = "com.syrador.app.GATEWAY_STOP"
        const val ACTION_WAKE = "com.syrador.app.GATEWAY_WAKE"

        private const val TAG = "OpenSMS"
        private const val CHANNEL_ID = "opensms_gateway"
        private const val CHANNEL_NAME = "OpenSMS Gateway"
        /**
         * updateStatus reuses this id, so notify replaces the ongoing notification instead of
         * adding a second one.
         */
        private const val NOTIFICATION_ID = 4711
        private const val DEFAULT_TEXT = "Gateway running — monitoring SMS jobs"
        private const val LEGACY_WATCHDOG_WORK_NAME = "opensms-gateway-watchdog"

        @Volatile
        var isRunning: Boolean = false
            private set

        // Set to `true` for explicit stops so onDestroy doesn't queue
        // the recovery worker.
        @Volatile
        private var intentionalStop: Boolean = false

        @JvmStatic
        fun ensure(context: Context) {
            val appContext = context.applicationContext
            if (!SecurePrefs.hasCredentials(appContext)) return
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                Log.d(TAG, "gateway not started: SEND_SMS permission missing")
                return
            }
            if (isRunning) {
                GatewayEngine.requestProcess(appContext, "ensure")
                return
            }
            try {
                ContextCompat.startForegroundService(
                    appContext,
                    Intent(appContext, GatewayService::class.java).setAction(ACTION_START)
                )
            } catch (error: Exception) {
                Log.w(TAG, "could not start gateway service: ${error.message}")
            }
        }

        /**
         * Called from FCM [OpenSmsMessagingService] when a push arrives with
         * work available.  Asks the running service to process, or starts it
         * as a foreground service with the wake action.
         */
        fun wake(context: Context) {
            val appContext = context.applicationContext
            // Unlike ensure, this does not check the SEND_SMS permission, and it rethrows a start
            // failure so the caller can fall back to its worker.
            if (!SecurePrefs.hasCredentials(appContext)) return
            if (isRunning) {
                GatewayEngine.requestProcess(appContext, "fcm")
                return
            }
            try {
                ContextCompat.startForegroundService(
                    appContext,
                    Intent(appContext, GatewayService::class.java).setAction(ACTION_WAKE)
                )
            } catch (error: Exception) {
                Log.w(TAG, "could not wake gateway service: ${error.message}")
                throw error
            }
        }

        fun stop(context: Context) {
            // intentionalStop is set before stopService so onDestroy sees it. If no service is
            // running, the flag stays set until the next onCreate clears it.
            val appContext = context.applicationContext
            // Cancel the periodic recovery worker before stopping.
            GatewayWakeWorker.cancelRecovery(appContext)
            // Explicit-stop flag so onDestroy doesn't queue a recovery worker.
            intentionalStop = true
            try {
                appContext.stopService(Intent(appContext, GatewayService::class.java))
            } catch (error: Exception) {
                Log.w(TAG, "could not stop gateway service: ${error.message}")
            }
        }

        /**
         * Quietly update the foreground notification with fresh status text.
         * No-op if the service isn't running.
         */
        fun updateStatus(context: Context, text: String) {
            // isRunning is true only after a successful foreground start, so no notification is
            // posted for a service that is not in the foreground.
            if (!isRunning) return
            try {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // A fresh notification with the same id replaces the old one; setOnlyAlertOnce
                // keeps each update from alerting again.
                manager.notify(NOTIFICATION_ID, buildNotification(context, text))
            } catch (error: Exception) {
                Log.w(TAG, "could not update gateway notification: ${error.message}")
            }
        }

        /** Also called by GatewayWakeWorker, whose expedited work shows a notification below Android 12. */
        fun createNotificationChannel(context: Context) {
            // Channels exist only from API 26. An existing channel makes this return early, so
            // repeated calls from the service and the worker leave it unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            if (manager.getNotificationChannel(CHANNEL_ID) != null) return
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
                .apply {
                    description = "Keeps the OpenSMS SMS gateway running in the background"
                    setShowBadge(false)
                }
            manager.createNotificationChannel(channel)
        }

        fun buildNotification(context: Context, text: String): Notification {
            val tapIntent = Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
                // stacking a new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // Request code 0 with FLAG_UPDATE_CURRENT means every build reuses the same
            // PendingIntent.
            val pending = PendingIntent.getActivity(context, 0, tapIntent, pendingFlags)
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(CHANNEL_NAME)
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pending)
                .build()
        }
    }
}
