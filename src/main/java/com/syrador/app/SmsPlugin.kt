package com.syrador.app

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telephony.SmsManager
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import java.util.concurrent.ConcurrentHashMap

/**
 * Capacitor plugin that exposes the native SMS-sending capability to the
 * WebView layer.
 *
 * JS bridge:
 *   Sms.sendSms({ phoneNumber, message })
 *
 * The handler splits the message (SmsSegmenter), attaches one SMS_SENT
 * PendingIntent per part, and keeps the call alive until every part's
 * callback has arrived. Permissions are declared via
 * @CapacitorPlugin/@Permission.
 */
@CapacitorPlugin(
  name = "Sms",
  permissions = [
    Permission(
      alias = "sms",
      strings = [android.Manifest.permission.SEND_SMS],
    ),
  ],
)
class SmsPlugin : Plugin() {

  companion object {
    private const val TAG = "OpenSMS"
    private const val SENT_ACTION = "com.syrador.app.SMS_SENT"
  }

  /** Receivers for the SMS_SENT PendingIntents by their call's action, each registered for that call's lifetime. */
  private val sentReceivers = ConcurrentHashMap<String, BroadcastReceiver>()

  @PluginMethod
  fun sendSms(call: PluginCall) {
    val phoneNumber = call.getString("phoneNumber")
    val message = call.getString("message")

    if (phoneNumber.isNullOrBlank() || message.isNullOrBlank()) {
      call.reject("phoneNumber and message are required")
      return
    }

    if (getPermissionState("sms") != PermissionState.GRANTED) {
      Log.w(TAG, "sendSms called without SEND_SMS permission")
      call.reject("SEND_SMS permission not granted")
      return
    }

    val smsManager = resolveSmsManager()
    if (smsManager == null) {
      call.reject("SmsManager is not available on this device")
      return
    }

    // Device-side split into the parts the carrier will deliver.
    val parts = SmsSegmenter.split(message)
    val totalParts = parts.size
    // Only the first four characters of the number are logged.
    Log.d(TAG, "sendSms -> ${phoneNumber.take(4)}… ($totalParts part(s))")

    // Keep the bridge alive until the SMS-sent callback resolves the call.
    call.setKeepAlive(true)
    // Each call has its own action and receiver, so a send that overlaps another neither drops
    // that call's receiver nor counts its parts.
    val action = "$SENT_ACTION.${call.callbackId}"

    // This counts down once per SMS_SENT broadcast, and the call resolves when it reaches zero.
    var remaining = totalParts
    var failureReported = false
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        // Any non-OK part makes the whole send report sent=false, without saying which part
        // failed.
        if (resultCode != Activity.RESULT_OK) failureReported = true
        remaining -= 1
        if (remaining > 0) return
        unregisterSentReceiver(action)
        val result = JSObject()
        result.put("sent", !failureReported)
        result.put("segments", parts.size)
        call.resolve(result)
      }
    }
    // The receiver is registered before sending, so no part's broadcast arrives unobserved.
    sentReceivers[action] = receiver
    registerSentReceiver(receiver, IntentFilter(action))

    try {
      if (totalParts > 1) {
        // One sent intent per part, each with its own request code.
        val sentIntents = ArrayList<PendingIntent>(parts.size).apply {
          for (i in parts.indices) add(sentPendingIntent(action, i))
        }
        smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null)
      } else {
        // With a single part the whole message equals parts[0], so it is sent directly.
        smsManager.sendTextMessage(phoneNumber, null, message, sentPendingIntent(action, 0), null)
      }
    } catch (e: Exception) {
      Log.e(TAG, "sendSms failed", e)
      // The receiver is dropped and the call is rejected here, so it is not resolved later.
      unregisterSentReceiver(action)
      call.reject("Failed to send SMS: ${e.message}", e)
    }
  }

  override fun handleOnDestroy() {
    sentReceivers.keys.forEach { unregisterSentReceiver(it) }
    super.handleOnDestroy()
  }

  /** The SmsManager system service on API 31+; the legacy default below that. */
  private fun resolveSmsManager(): SmsManager? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // getSystemService may return null here, which sendSms turns into a rejection.
      context.getSystemService(SmsManager::class.java)
    } else {
      @Suppress("DEPRECATION")
      SmsManager.getDefault()
    }
  }

  private fun registerSentReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // From API 33 the export flag is passed explicitly. NOT_EXPORTED stops other apps from
      // delivering to this receiver.
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      context.registerReceiver(receiver, filter)
    }
  }

  /** A broadcast PendingIntent naming our app; one request code per part so each fires its own callback. */
  private fun sentPendingIntent(action: String, requestCode: Int): PendingIntent {
    val intent = Intent(action).setPackage(context.packageName)
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    return PendingIntent.getBroadcast(context, requestCode, intent, flags)
  }

  private fun unregisterSentReceiver(action: String) {
    sentReceivers.remove(action)?.let {
      try {
        context.unregisterReceiver(it)
      } catch (e: IllegalArgumentException) {
        // Unregistering twice throws IllegalArgumentException. Catching it lets onReceive, the
        // catch block and handleOnDestroy each clean up in any order.
        Log.w(TAG, "SMS sent receiver already unregistered")
      }
    }
  }
}
