package com.syrador.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

/**
 * Drives the delayed-send alarm: the persisted epoch of the gateway's next
 * wake-up gets exactly one pending alarm.
 *
 * `setExactAndAllowWhileIdle` needs SCHEDULE_EXACT_ALARM (API 31+,
 * user-grantable via a Settings redirect on 31+). When that permission is
 * unavailable we fall back to an inexact `setAndAllowWhileIdle` alarm.
 */
object ScheduleAlarmScheduler {
  const val ACTION_FIRE = "com.syrador.app.SCHEDULE_ALARM"

  private const val TAG = "OpenSMS"
  private const val REQUEST_CODE = 9201

  /** Whether the app currently holds the exact-alarm permission. Always true pre-31. */
  fun canScheduleExact(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    // A missing or non-AlarmManager service reports false rather than throwing.
    return context.getSystemService(Context.ALARM_SERVICE)
      ?.let { (it as? AlarmManager)?.canScheduleExactAlarms() }
      ?: false
  }

  /**
   * Persist [epochMs] (or clear it and cancel the alarm when null) and arm an
   * alarm for it. The alarm always uses the same PendingIntent, so arming it
   * replaces any previously-armed one.
   */
  fun schedule(context: Context, epochMs: Long?) {
    // The time is persisted before arming. It is kept even when no AlarmManager is returned below,
    // so rescheduleStored can re-arm it later.
    SecurePrefs.writeNextScheduleAt(context, epochMs)
    if (epochMs == null) {
      cancel(context)
      return
    }
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
    val pendingIntent = pendingIntent(context)
    // A past or imminent time is pushed to at least one second from now. For example, now 10_000
    // and epochMs 5_000 give 11_000, while the stored value keeps 5_000.
    val triggerAtMillis = epochMs.coerceAtLeast(System.currentTimeMillis() + 1_000)
    try {
      if (canScheduleExact(context)) {
        alarmManager.setExactAndAllowWhileIdle(
          AlarmManager.RTC_WAKEUP,
          triggerAtMillis,
          pendingIntent,
        )
        Log.d(TAG, "exact schedule alarm set for $triggerAtMillis")
      } else {
        alarmManager.setAndAllowWhileIdle(
          AlarmManager.RTC_WAKEUP,
          triggerAtMillis,
          pendingIntent,
        )
        Log.w(TAG, "inexact schedule alarm set (exact-alarm permission missing)")
      }
    } catch (e: SecurityException) {
      // The exact alarm was rejected; fall back to an inexact one.
      Log.w(TAG, "exact alarm rejected: ${e.message}")
      try {
        alarmManager.setAndAllowWhileIdle(
          AlarmManager.RTC_WAKEUP,
          triggerAtMillis,
          pendingIntent,
        )
      } catch (inner: Exception) {
        Log.w(TAG, "could not set fallback schedule alarm")
      }
    } catch (e: Exception) {
      Log.w(TAG, "could not set schedule alarm: ${e.message}")
    }
  }

  /**
   * Re-arms the persisted fire time. If the wake-up is already due, request
   * a catch-up process call instead of dropping it.
   */
  fun rescheduleStored(context: Context) {
    val nextScheduleAt = SecurePrefs.nextScheduleAt(context) ?: return
    // A time equal to now counts as due. The stored value is left in place, so a later call finds
    // it due again until something overwrites it.
    if (nextScheduleAt <= System.currentTimeMillis()) {
      // Already due — catch up rather than silently skip this wake-up.
      GatewayService.ensure(context)
      GatewayEngine.requestProcess(context, "schedule-missed")
    } else {
      schedule(context, nextScheduleAt)
    }
  }

  /** Cancel any pending schedule alarm. */
  fun cancel(context: Context) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
    try {
      alarmManager.cancel(pendingIntent(context))
    } catch (e: Exception) {
      // no-op
    }
  }

  /**
   * On API 31+ exact-alarm permission must be granted in Settings ("Alarms &
   * reminders"). This redirects the user there from the UI.
   */
  fun openExactAlarmSettings(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    try {
      val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
        data = Uri.parse("package:${context.packageName}")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
    } catch (e: Exception) {
      Log.w(TAG, "could not open exact alarm settings: ${e.message}")
    }
  }

  /**
   * cancel() and re-arming depend on rebuilding an equal PendingIntent with the same action,
   * receiver, package and REQUEST_CODE. Changing any of these leaves earlier alarms neither
   * replaced nor cancelled.
   */
  private fun pendingIntent(context: Context): PendingIntent {
    val intent = Intent(context, ScheduleAlarmReceiver::class.java).apply {
      action = ACTION_FIRE
      setPackage(context.packageName)
    }
    // PendingIntents need an explicit mutability flag on API 31+. FLAG_UPDATE_CURRENT reuses the
    // existing one rather than creating a second.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags)
  }
}
