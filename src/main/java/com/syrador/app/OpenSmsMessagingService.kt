package com.syrador.app

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/*
 * FCM data message handling.
 *
 * Dispatches on the `type` field of the message data: job and schedule
 * pushes wake the gateway, presence checks are acknowledged, test pushes
 * are only forwarded to the plugin.
 *
 * Diagnostic tags: OpenSMS
 */

class OpenSmsMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Only the first 6 characters of the token are logged.
        Log.d(TAG, "FCM token refreshed: ${token.take(6)}…")
        GatewayEngine.registerPushToken(applicationContext, token)
        FcmPlugin.notifyToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val type = data["type"]
        Log.d(TAG, "FCM message received: type=$type")
        // A message without a type gives null and falls through to the ignored branch.
        when (type) {
            TYPE_JOB_AVAILABLE -> {
                Log.d(TAG, "FCM type: $TYPE_JOB_AVAILABLE")
                FcmPlugin.notifyMessage(data)
                wakeGateway()
            }
            TYPE_SCHEDULE_UPDATED -> {
                Log.d(TAG, "FCM type: $TYPE_SCHEDULE_UPDATED")
                FcmPlugin.notifyMessage(data)
                // Schedules are synced before the wake, so the processing pass can see the updated
                // set.
                GatewayEngine.syncSchedules(applicationContext)
                wakeGateway()
            }
            TYPE_TEST_PUSH -> {
                Log.d(TAG, "FCM type: $TYPE_TEST_PUSH (diagnostic)")
                FcmPlugin.notifyMessage(data)
            }
            TYPE_PRESENCE_CHECK -> {
                Log.d(TAG, "FCM type: $TYPE_PRESENCE_CHECK")
                // Presence checks are only acknowledged; they neither wake the gateway nor reach
                // the plugin.
                GatewayEngine.ackPresence(applicationContext)
            }
            else -> Log.d(TAG, "FCM type ignored: $type")
        }
    }

    private fun wakeGateway() {
        // Enqueue a unique-work wake worker as a fallback, then try to
        // wake the foreground service.
        GatewayWakeWorker.enqueue(applicationContext)
        try {
            GatewayService.wake(applicationContext)
            Log.d(TAG, "gateway service wake requested")
        } catch (error: Exception) {
            Log.w(TAG, "gateway service wake failed; worker fallback already enqueued", error)
        }
    }

    companion object {
        private const val TAG = "OpenSMS"
        private const val TYPE_JOB_AVAILABLE = "sms_job_available"
        private const val TYPE_SCHEDULE_UPDATED = "schedule_updated"
        private const val TYPE_TEST_PUSH = "test_push"
        private const val TYPE_PRESENCE_CHECK = "presence_check"
    }
}
