/*
 * Drives the gateway through its system entry points: push intents delivered to the registered
 * messaging service, WorkManager wake and recovery work, AlarmManager schedule alarms and the boot
 * broadcast. Each test pairs through the web side with a GatewayServer, triggers one entry point,
 * then uses Host.await or Host.idle to run the main looper and the started services. It then
 * checks the outcome in the server's request log, the shadow alarm manager or WorkManager's
 * unique-work states. The @After step stops the service, closes the server and outwaits the
 * longest send pause, so that a paced pass cannot reach the next test.
 */
package com.syrador.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.os.Build
import android.telephony.SmsManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.syrador.app.host.GatewayServer
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class EntryPointsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server and a freshly
     * booted host.
     */
    private val server = GatewayServer("api-key")
    private val web = Web(Host.launch())
    private val alarms = shadowOf(Host.app.getSystemService(AlarmManager::class.java))
    /**
     * One hour past the wall clock, a trigger time that stays in the future while the test runs.
     */
    private val future = System.currentTimeMillis() + 3_600_000
    /**
     * Declared as a getter, so each use calls WorkManager.getInstance for the current instance
     * instead of keeping one captured at construction.
     */
    private val work get() = WorkManager.getInstance(Host.app)

    init {
        // SEND_SMS is granted up front because the sending tests expect the shadow radio to
        // receive a message.
        shadowOf(Host.app).grantPermissions(Manifest.permission.SEND_SMS)
    }

    @After
    fun stop() {
        GatewayService.stop(Host.app)
        Host.idle()
        server.close()
        // Waits out the longest pacing gap, MIN_GAP_MS plus MAX_JITTER_MS, so that a follow-up
        // pass timed by SendPacer fires before the next test boots.
        Thread.sleep(SendPacer.MIN_GAP_MS + SendPacer.MAX_JITTER_MS)
    }

    /** Delivers a push as the push host does, to the service the manifest registers for it. */
    private fun push(vararg data: Pair<String, String>, action: String = "com.google.firebase.MESSAGING_EVENT") {
        // The intent keeps the requested action, since new-token deliveries use ACTION_NEW_TOKEN,
        // but it is routed by explicit class name.
        val intent = Intent(action).setPackage(Host.app.packageName)
        val filter = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(Host.app.packageName)
        // The service is resolved through the MESSAGING_EVENT filter, so the test follows
        // whichever class the manifest registers; the !! fails the test if none is registered.
        intent.setClassName(Host.app, Host.app.packageManager.resolveService(filter, 0)!!.serviceInfo.name)
        data.forEach { (k, v) -> intent.putExtra(k, v) }
        // startService only queues the intent; Host.idle or Host.await creates the service and
        // delivers onStartCommand.
        Host.app.startService(intent)
    }

    /**
     * An empty list means nothing was ever enqueued under that unique name.
     */
    private fun workStates(name: String) = work.getWorkInfosForUniqueWork(name).get().map { it.state }

    @Test
    fun jobPushReachesPluginAndWakesGatewayToSend() {
        web.pair(server)
        server.queueJob("j1", "+15550101", "pushed")
        val messages = web.listen("Fcm", "message")
        push("type" to "sms_job_available")
        // radioSends waits until the engine hands an SMS to the shadow SmsManager, fires its sent
        // intent with RESULT_OK and returns the text.
        assertEquals("pushed", Host.radioSends(Activity.RESULT_OK))
        // The status report follows the sent intent, so the test waits for it before checking the
        // plugin event.
        Host.await { server.status("j1") != null }
        // single() also asserts that the push reached the Fcm listener exactly once.
        assertEquals("sms_job_available", web.answers(messages).single().getString("type"))
    }

    @Test
    fun schedulePushSyncsSchedules() {
        web.pair(server)
        server.addSchedule("2031-02-03T04:05:06.007Z")
        push("type" to "schedule_updated")
        Host.await { alarms.peekNextScheduledAlarm() != null }
        // The trigger time must match the schedule's instant to the millisecond.
        assertEquals(Instant.parse("2031-02-03T04:05:06.007Z").toEpochMilli(), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test
    fun testPushOnlyReachesPluginAndPresenceOnlyAcks() {
        web.pair(server)
        val messages = web.listen("Fcm", "message")
        push("type" to "test_push")
        push("type" to "presence_check")
        // Waits until both effects appear, then sleeps half a second so that any extra request or
        // service start from either push has time to appear.
        Host.await { server.requests().isNotEmpty() && web.answers(messages).isNotEmpty() }
        Thread.sleep(500)
        // Only presence_check reaches the server, and only as a presence ack; test_push reaches
        // only the plugin, and neither push starts GatewayService.
        assertEquals(listOf("POST /api/gateway/presence"), server.requests())
        assertEquals(listOf("test_push"), web.answers(messages).map { it.getString("type") })
        assertNull(Host.service(GatewayService::class.java))
    }

    @Test
    fun newTokenIsRegisteredAndReachesPlugin() {
        web.pair(server)
        val tokens = web.listen("Fcm", "token")
        push("token" to "token-2", action = FirebaseMessagingService.ACTION_NEW_TOKEN)
        Host.await { web.answers(tokens).isNotEmpty() && server.pushTokens().isNotEmpty() }
        // The server holds exactly the new token, so a refresh is registered with the server and
        // not only passed to the plugin.
        assertEquals(listOf("token-2"), server.pushTokens())
        assertEquals("token-2", web.answers(tokens).single().getString("token"))
    }

    @Test
    fun recoveryWorkIsQueuedByTheServiceAndCancelledByStop() {
        web.pair(server)
        web.ask("Gateway", "start")
        Host.await { workStates(GatewayWakeWorker.RECOVERY_WORK_NAME).isNotEmpty() }
        val recovery = work.getWorkInfosForUniqueWork(GatewayWakeWorker.RECOVERY_WORK_NAME).get().single()
        // Recovery is periodic work that repeats every 30 minutes.
        assertEquals(TimeUnit.MINUTES.toMillis(30), recovery.periodicityInfo!!.repeatIntervalMillis)
        GatewayService.stop(Host.app)
        // Stopping the service must cancel the recovery work, not leave it enqueued.
        Host.await { workStates(GatewayWakeWorker.RECOVERY_WORK_NAME) == listOf(WorkInfo.State.CANCELLED) }
    }

    @Test
    fun wakeWorkerHeartbeatsAndProcesses() {
        web.pair(server)
        server.queueJob("j1", "+15550101", "from the worker")
        GatewayWakeWorker.enqueue(Host.app)
        // The worker claims and sends the queued job itself; the heartbeat is checked after the
        // work has succeeded.
        assertEquals("from the worker", Host.radioSends(Activity.RESULT_OK))
        Host.await { workStates(GatewayWakeWorker.WORK_NAME) == listOf(WorkInfo.State.SUCCEEDED) }
        assertTrue("POST /api/gateway/heartbeat" in server.requests())
        assertEquals("sent", server.status("j1")["status"])
    }

    @Test
    fun expeditedWakeWorkRunsInTheForegroundBelowAndroid12() {
        web.pair(server)
        server.queueJob("j1", "+15550101", "below 12")
        val sdk = Build.VERSION.SDK_INT
        // Forces SDK_INT down to R so that the pre-Android-12 path runs: expedited work in the
        // foreground.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            GatewayWakeWorker.enqueue(Host.app)
            // Below Android 12 the engine sends through SmsManager.getDefault().
            val radio = shadowOf(SmsManager.getDefault())
            Host.await { radio.lastSentTextMessageParams != null }
            // The sent intent is fired by hand on the getDefault() manager, because
            // Host.radioSends reads the manager from getSystemService instead.
            radio.lastSentTextMessageParams.sentIntent.send(Host.app, Activity.RESULT_OK, null)
            Host.await { workStates(GatewayWakeWorker.WORK_NAME).single().isFinished }
        } finally {
            // Restores the real SDK level even if a wait times out, because Robolectric keeps
            // statics between tests.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), workStates(GatewayWakeWorker.WORK_NAME))
        assertEquals("sent", server.status("j1")["status"])
    }

    @Test
    fun wakeWorkerWithoutCredentialsSucceedsAndDoesNothing() {
        // Nothing is paired here, so the worker finds no stored credentials.
        GatewayWakeWorker.enqueue(Host.app)
        // Without credentials the work still ends SUCCEEDED, makes no server request and starts no
        // service.
        Host.await { workStates(GatewayWakeWorker.WORK_NAME) == listOf(WorkInfo.State.SUCCEEDED) }
        assertEquals(emptyList<String>(), server.requests())
        assertNull(Host.service(GatewayService::class.java))
    }

    @Test
    fun scheduleArmsOneExactOrInexactAlarmAndNullCancels() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ScheduleAlarmScheduler.schedule(Host.app, future)
        // With exact alarms allowed, schedule arms an exact alarm.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.scheduledAlarms.single().windowLengthMs)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        ScheduleAlarmScheduler.schedule(Host.app, future + 1)
        // The second call replaces the first alarm, hence single(), and arms it inexactly once
        // exact alarms are refused; the new time future + 1 is stored.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms.scheduledAlarms.single().windowLengthMs)
        assertEquals(future + 1, SecurePrefs.nextScheduleAt(Host.app))
        // Null cancels the alarm and clears the stored time.
        ScheduleAlarmScheduler.schedule(Host.app, null)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertNull(SecurePrefs.nextScheduleAt(Host.app))
    }

    @Test
    fun rescheduleStoredRearmsFutureAndCatchesUpDue() {
        web.pair(server)
        SecurePrefs.writeNextScheduleAt(Host.app, future)
        ScheduleAlarmScheduler.rescheduleStored(Host.app)
        // A stored time in the future is re-armed exactly as stored.
        assertEquals(future, alarms.scheduledAlarms.single().triggerAtMs)
        // A time one millisecond in the past counts as missed, so the engine starts and fetches
        // the next job at once instead of arming an alarm.
        SecurePrefs.writeNextScheduleAt(Host.app, System.currentTimeMillis() - 1)
        ScheduleAlarmScheduler.rescheduleStored(Host.app)
        Host.await { GatewayEngine.isRunning() && "GET /api/gateway/jobs/next" in server.requests() }
    }

    @Test
    fun firedAlarmReconcilesOrCancelsWhenUnpaired() {
        ScheduleAlarmScheduler.schedule(Host.app, future)
        // While unpaired, the fired alarm leaves no alarm armed.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        Host.idle()
        assertTrue(alarms.scheduledAlarms.isEmpty())

        web.pair(server)
        server.addSchedule("2032-01-01T00:00:00.000Z")
        ScheduleAlarmScheduler.schedule(Host.app, future)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // The fired alarm is gone until the pass re-arms it from the server's next schedule.
        val next = Instant.parse("2032-01-01T00:00:00Z").toEpochMilli()
        // Both conditions are required: the heartbeat shows that the pass ran, and the new trigger
        // time shows that it re-armed.
        Host.await { "POST /api/gateway/heartbeat" in server.requests() && alarms.peekNextScheduledAlarm()?.triggerAtTime == next }
    }

    @Test
    fun bootRestartsAPairedGatewayAndRearmsTheAlarm() {
        SecurePrefs.writeNextScheduleAt(Host.app, future)
        // An unpaired boot neither starts the service nor re-arms the stored alarm.
        Host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.idle()
        assertNull(Host.service(GatewayService::class.java))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        web.pair(server)
        // Even when paired, TIME_CHANGED delivered straight to the receiver does not start the
        // service.
        BootReceiver().onReceive(Host.app, Intent(Intent.ACTION_TIME_CHANGED))
        Host.idle()
        assertNull(Host.service(GatewayService::class.java))

        Host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.await { Host.service(GatewayService::class.java) != null }
        // After a paired boot the stored future time is the only armed alarm.
        assertEquals(future, alarms.scheduledAlarms.single().triggerAtMs)
    }
}
